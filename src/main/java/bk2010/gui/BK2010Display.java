package bk2010.gui;

import bk2010.io.KeyMapper;
import bk2010.io.Mouse;

import java.awt.image.BufferedImage;

/**
 * The emulator's screen as Emulator uses it: it shows the image handed to setDisplay, feeds the
 * keys to a KeyMapper and the mouse to a Mouse. BK2010WindowedDisplay and BK2010ExclusiveDisplay
 * are the real ones.
 */
public abstract class BK2010Display {
	public abstract Mouse getMouse();

	public abstract KeyMapper getKeyMapper();

	/** The image to show; it is read again on every repaint */
	public abstract void setDisplay(BufferedImage image);

	/** Gives the keyboard focus to the screen */
	public abstract void requestFocus();

	/** Redraws the image */
	public abstract void repaint();

	public abstract boolean isFullScreen();

	/** Removes the HUD (machine name and hot keys) from the picture */
	public abstract void hideHUD();

	/** Smooths the picture when it is scaled, or keeps its pixels sharp */
	public abstract void setInterpolate(boolean interpolate);
}
