package bk2010.io;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * The mouse as the BK reads it on port 0177714, fed by the mouse events of the display. Reads show
 * the directions the mouse has moved since the last reset (a write to the port with bit 3 set,
 * consumeMove) and the buttons held, in the bits of Joystick: bit 0 up, bit 1 right, bit 2 down,
 * bit 3 left, bit 5 left button, bit 6 right button.
 */
public class Mouse extends MouseAdapter {
	private int moveX, moveY, lastX, lastY, buttons;

	/** Bits ORed into the 0177714 read */
	public synchronized int getIO() {
		int io = buttons;
		if (moveY < 0) io |= Joystick.UP;
		if (moveX > 0) io |= Joystick.RIGHT;
		if (moveY > 0) io |= Joystick.DOWN;
		if (moveX < 0) io |= Joystick.LEFT;
		return io;
	}

	/** Forgets the movement so far (the reset bit written to the port) */
	public synchronized void consumeMove() {
		moveX = moveY = 0;
	}

	@Override
	public synchronized void mouseEntered(MouseEvent e) {
		lastX = e.getX(); lastY = e.getY();
	}

	@Override
	public synchronized void mouseMoved(MouseEvent e) {
		moveX += e.getX() - lastX;
		moveY += e.getY() - lastY;
		lastX = e.getX(); lastY = e.getY();
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		mouseMoved(e);
	}

	@Override
	public synchronized void mousePressed(MouseEvent e) {
		buttons |= buttonBit(e);
	}

	@Override
	public synchronized void mouseReleased(MouseEvent e) {
		buttons &= ~buttonBit(e);
	}

	private static int buttonBit(MouseEvent e) {
		switch (e.getButton()) {
			case MouseEvent.BUTTON1: return Joystick.FIRE;
			case MouseEvent.BUTTON3: return Joystick.FIRE2;
			default: return 0;
		}
	}
}
