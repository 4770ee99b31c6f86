package bk2010.gui;

import bk2010.io.KeyMapper;
import bk2010.io.Mouse;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

/**
 * The emulator's screen in full-screen exclusive mode on the default screen device; the picture
 * is scaled to the whole screen.
 */
public class BK2010ExclusiveDisplay extends BK2010WindowedDisplay {
	private final GraphicsDevice device;

	/**
	 * @throws NoExclusiveModeException where the default screen device does not support
	 *             full-screen exclusive mode
	 */
	public BK2010ExclusiveDisplay(KeyMapper keyMapper, Mouse mouse, String title) throws NoExclusiveModeException {
		super(keyMapper, mouse, title);
		device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		if (!device.isFullScreenSupported()) {
			frame.dispose();
			throw new NoExclusiveModeException();
		}
		frame.setUndecorated(true);
		frame.setResizable(false);
		device.setFullScreenWindow(frame);
		show();
	}

	/** The screen device's name */
	public String getDeviceName() {
		return device.getIDstring();
	}

	@Override
	public boolean isFullScreen() {
		return true;
	}
}
