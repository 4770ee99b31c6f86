package bk2010.io;

/** SKELETON (issue 3) */
public class KeyMapper {
	public KeyMapper(JoystickMapper joystickMapper) {}
	public int pollKey() { return -1; }
	public boolean pollKeyHold() { return false; }
	public int pollEvents() { return 0; }
	public int getJoystickState() { return 0; }
}
