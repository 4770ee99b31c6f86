package bk2010.gui;

import bk2010.io.KeyMapper;
import bk2010.io.Mouse;

import java.awt.image.BufferedImage;

/** SKELETON: the emulator's screen (issue 3) */
public abstract class BK2010Display {
	public abstract Mouse getMouse();
	public abstract KeyMapper getKeyMapper();
	public abstract void setDisplay(BufferedImage image);
	public abstract void requestFocus();
	public abstract void repaint();
	public abstract boolean isFullScreen();
	public abstract void hideHUD();
	public abstract void setInterpolate(boolean interpolate);
}
