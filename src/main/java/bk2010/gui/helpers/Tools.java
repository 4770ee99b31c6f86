package bk2010.gui.helpers;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * The monospaced font of the debugger views and its metrics: the width of one character, the
 * height of a line and the baseline offset from the top of a line.
 */
public final class Tools {
	public static final Font monoFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);
	public static final int fontWidth, fontHeight, fontBase;

	static {
		// An off-screen image gives the metrics without a window, even when headless
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
		FontMetrics fm = g.getFontMetrics(monoFont);
		fontWidth = fm.charWidth('0');
		fontHeight = fm.getHeight();
		fontBase = fm.getAscent();
		g.dispose();
	}

	private Tools() {}
}
