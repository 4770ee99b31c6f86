package bk2010.gui;

import bk2010.io.KeyMapper;
import bk2010.io.Mouse;

import java.awt.image.BufferedImage;

/** SKELETON (issue 3) */
public class BK2010WindowedDisplay extends BK2010Display {
	final KeyMapper keyMapper; final Mouse mouse;
	public BK2010WindowedDisplay(KeyMapper keyMapper, Mouse mouse, int width, int height, String title) {
		this.keyMapper = keyMapper; this.mouse = mouse;
	}
	public Mouse getMouse() { return mouse; }
	public KeyMapper getKeyMapper() { return keyMapper; }
	public void setDisplay(BufferedImage image) {}
	public void requestFocus() {}
	public void repaint() {}
	public boolean isFullScreen() { return false; }
	public void hideHUD() {}
	public void setInterpolate(boolean interpolate) {}
}
