package bk2010.sound;

/** SKELETON (issue 6) */
public class NoSoundException extends Exception {
	private static final long serialVersionUID = 1L;
}
