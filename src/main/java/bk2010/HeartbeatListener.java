package bk2010;

/**
 * Called by the emulator once per rendered frame.
 */
public interface HeartbeatListener {
	public void invoke();
}
