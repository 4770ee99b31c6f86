package bk2010.io;

/**
 * The joystick as the BK reads it on port 0177714. The state set by the emulator (from the
 * joystick keys, see JoystickMapper) is ORed into every read of the port; a set bit means the
 * direction or button is pressed:
 * <ul>
 * <li>bit 0 up, bit 1 right, bit 2 down, bit 3 left</li>
 * <li>bit 5 fire, bit 6 second fire</li>
 * </ul>
 * The Mouse uses the same bits, so a program reads either device the same way.
 */
public class Joystick {
	static final int UP = 0x01, RIGHT = 0x02, DOWN = 0x04, LEFT = 0x08;
	static final int FIRE = 0x20, FIRE2 = 0x40;

	private volatile int state;

	/** Sets the bits of the pressed directions and buttons */
	public void setState(int state) {
		this.state = state;
	}

	/** Bits ORed into the 0177714 read */
	public int getIO() {
		return state;
	}
}
