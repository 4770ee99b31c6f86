package bk2010.gui.helpers;

import java.awt.Font;

/** SKELETON (issue 7) */
public final class Tools {
	public static final Font monoFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);
	public static int fontWidth = 7, fontHeight = 14, fontBase = 11;
}
