package bk2010.io;

/** SKELETON (issue 3) */
public class Joystick {
	public void setState(int state) {}
	public int getIO() { return 0; }
}
