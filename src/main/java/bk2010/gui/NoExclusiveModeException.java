package bk2010.gui;

/**
 * Thrown by BK2010ExclusiveDisplay where the screen device does not support full-screen exclusive
 * mode.
 */
public class NoExclusiveModeException extends Exception {
	private static final long serialVersionUID = 1L;

	public NoExclusiveModeException() {
		super("Full-screen exclusive mode is not supported");
	}
}
