package bk2010.util;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Screenshots of the emulator's picture: PNG files in the working directory, or the system
 * clipboard.
 */
public final class ScreenshotSaver {
	/**
	 * Writes the image as screenshotNNN.png in the working directory, NNN being the first number
	 * from 1 whose file does not exist yet.
	 */
	public static void save(BufferedImage image) {
		File file;
		int n = 1;
		do {
			file = new File(String.format("screenshot%03d.png", n++));
		} while (file.exists());
		try {
			if (ImageIO.write(image, "PNG", file))
				Log.l("Saved %s", file.getName());
			else
				Log.error("Cannot save %s: no PNG writer", file.getName());
		} catch (IOException e) {
			Log.error("Cannot save %s: %s", file.getName(), e.getMessage());
		}
	}

	/**
	 * Puts a copy of the image on the system clipboard. The copy keeps the picture of this moment,
	 * as the emulator goes on drawing into the image it passes.
	 */
	public static void saveToClipBoard(BufferedImage image) {
		final BufferedImage copy = new BufferedImage(image.getColorModel(), image.copyData(null),
				image.isAlphaPremultiplied(), null);
		Transferable content = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.imageFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.imageFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				if (!isDataFlavorSupported(flavor))
					throw new UnsupportedFlavorException(flavor);
				return copy;
			}
		};
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(content, null);
	}

	private ScreenshotSaver() {
	}
}
