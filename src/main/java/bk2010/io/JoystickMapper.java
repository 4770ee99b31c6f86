package bk2010.io;

import java.awt.event.KeyEvent;

/**
 * The host keys that act as the joystick: the numeric keypad. 8, 6, 2 and 4 (or the keypad arrows
 * with Num Lock off) are up, right, down and left, 0 is fire and 5 the second fire. KeyMapper asks
 * it for the joystick bits (see Joystick) of every key pressed or released.
 */
public class JoystickMapper {
	/** The Joystick bits of a key, 0 when the key is not a joystick key */
	int getBits(int keyCode) {
		switch (keyCode) {
			case KeyEvent.VK_NUMPAD8: case KeyEvent.VK_KP_UP: return Joystick.UP;
			case KeyEvent.VK_NUMPAD6: case KeyEvent.VK_KP_RIGHT: return Joystick.RIGHT;
			case KeyEvent.VK_NUMPAD2: case KeyEvent.VK_KP_DOWN: return Joystick.DOWN;
			case KeyEvent.VK_NUMPAD4: case KeyEvent.VK_KP_LEFT: return Joystick.LEFT;
			case KeyEvent.VK_NUMPAD0: return Joystick.FIRE;
			case KeyEvent.VK_NUMPAD5: return Joystick.FIRE2;
			default: return 0;
		}
	}
}
