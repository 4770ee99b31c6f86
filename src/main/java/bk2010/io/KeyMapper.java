package bk2010.io;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

/**
 * Turns the keys typed in the display into BK key codes, hot keys into the event bits that
 * Emulator.processInput reads, and the joystick keys of a JoystickMapper into the joystick state.
 * <p>
 * Printable characters are their own codes; Ctrl acts as the BK's SU key (code AND 037) and Alt
 * as AR2 (code with bit 7 set). Enter, Backspace, Tab and the cursor keys are the BK's ENTER, ZB,
 * TAB and arrows; F1 is POVT, F2 KT, F3 RUS and F4 LAT, Esc is STOP. The hot keys:
 * F5 next colour mode, F6 grey, F7/F8 drive A/B dialog, F9 debugger break, F10 trace on/off,
 * F11 reset, F12 exit; Print Screen saves a screenshot (with Shift unscaled, with Ctrl to the
 * clipboard).
 */
public class KeyMapper extends KeyAdapter {
	/** Event bits of pollEvents */
	public static final int EV_STOP = 0x1, EV_RESET = 0x2, EV_BREAK = 0x4, EV_TRACE = 0x8,
			EV_DRIVE_A = 0x20, EV_DRIVE_B = 0x40, EV_COLOR = 0x100, EV_GRAY = 0x200,
			EV_SHOT = 0x400, EV_SHOT_CLIP = 0x800, EV_SHOT_RAW = 0x1000, EV_SHOT_RAW_CLIP = 0x2000,
			EV_EXIT = 0x10000;

	private final JoystickMapper joystickMapper;
	private final ArrayDeque<Integer> keys = new ArrayDeque<Integer>();
	/** Host key codes of the BK keys held down */
	private final Set<Integer> held = new HashSet<Integer>();
	private int events, joystick;
	/** The last key pressed was handled at the press, so its typed character is dropped */
	private boolean pressHandled;

	public KeyMapper(JoystickMapper joystickMapper) {
		this.joystickMapper = joystickMapper;
	}

	/** The next BK key code typed, -1 when none */
	public synchronized int pollKey() {
		Integer key = keys.poll();
		return key == null ? -1 : key;
	}

	/** True while a BK key is held down */
	public synchronized boolean pollKeyHold() {
		return !held.isEmpty();
	}

	/** The event bits of the hot keys pressed since the last poll */
	public synchronized int pollEvents() {
		int result = events;
		events = 0;
		return result;
	}

	/** The Joystick bits of the joystick keys held down */
	public synchronized int getJoystickState() {
		return joystick;
	}

	/** Ends the program as the exit hot key does (the display's window was closed) */
	public synchronized void requestExit() {
		events |= EV_EXIT;
	}

	@Override
	public synchronized void keyPressed(KeyEvent e) {
		int code = e.getKeyCode();
		pressHandled = true;
		int bits = joystickMapper.getBits(code);
		if (bits != 0) {
			joystick |= bits;
			return;
		}
		int event = hotKeyEvent(code, e.isShiftDown(), e.isControlDown());
		if (event != 0) {
			events |= event;
			return;
		}
		switch (code) {
			case KeyEvent.VK_SHIFT: case KeyEvent.VK_CONTROL: case KeyEvent.VK_ALT:
			case KeyEvent.VK_ALT_GRAPH: case KeyEvent.VK_META: case KeyEvent.VK_CAPS_LOCK:
			case KeyEvent.VK_NUM_LOCK:
				return;
		}
		held.add(code);
		int bk = specialKey(code);
		if (bk >= 0)
			queue(bk, e);
		else
			pressHandled = false;
	}

	@Override
	public synchronized void keyTyped(KeyEvent e) {
		if (pressHandled)
			return;
		int c = e.getKeyChar();
		if (e.isControlDown())
			c &= 037;
		else if (c < 040 || c > 0176)
			return;
		queue(c, e);
	}

	@Override
	public synchronized void keyReleased(KeyEvent e) {
		int code = e.getKeyCode();
		joystick &= ~joystickMapper.getBits(code);
		held.remove(code);
	}

	private void queue(int bk, KeyEvent e) {
		if (e.isAltDown())
			bk |= 0200;
		keys.add(bk);
	}

	/** BK codes of the keys that type no character of their own, -1 for the others */
	private static int specialKey(int code) {
		switch (code) {
			case KeyEvent.VK_ENTER: return 012;
			case KeyEvent.VK_BACK_SPACE: return 030;
			case KeyEvent.VK_TAB: return 011;
			case KeyEvent.VK_LEFT: return 010;
			case KeyEvent.VK_RIGHT: return 031;
			case KeyEvent.VK_UP: return 032;
			case KeyEvent.VK_DOWN: return 033;
			case KeyEvent.VK_F1: return 0201;
			case KeyEvent.VK_F2: return 003;
			case KeyEvent.VK_F3: return 016;
			case KeyEvent.VK_F4: return 017;
			default: return -1;
		}
	}

	private static int hotKeyEvent(int code, boolean shift, boolean ctrl) {
		switch (code) {
			case KeyEvent.VK_ESCAPE: return EV_STOP;
			case KeyEvent.VK_F5: return EV_COLOR;
			case KeyEvent.VK_F6: return EV_GRAY;
			case KeyEvent.VK_F7: return EV_DRIVE_A;
			case KeyEvent.VK_F8: return EV_DRIVE_B;
			case KeyEvent.VK_F9: return EV_BREAK;
			case KeyEvent.VK_F10: return EV_TRACE;
			case KeyEvent.VK_F11: return EV_RESET;
			case KeyEvent.VK_F12: return EV_EXIT;
			case KeyEvent.VK_PRINTSCREEN:
				if (ctrl)
					return shift ? EV_SHOT_RAW_CLIP : EV_SHOT_CLIP;
				return shift ? EV_SHOT_RAW : EV_SHOT;
			default: return 0;
		}
	}
}
