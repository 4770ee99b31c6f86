package bk2010.util;

import java.awt.image.BufferedImage;

/** SKELETON (issue 8) */
public final class ScreenshotSaver {
	public static void save(BufferedImage image) {}
	public static void saveToClipBoard(BufferedImage image) {}
}
