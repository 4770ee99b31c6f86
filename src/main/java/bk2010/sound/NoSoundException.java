package bk2010.sound;

/**
 * Thrown by StreamOutput when no sound line can be opened.
 */
public class NoSoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public NoSoundException(Throwable cause) {
		super(cause);
	}
}
