package bk2010.gui;

/** SKELETON (issue 3) */
public class NoExclusiveModeException extends Exception {
	private static final long serialVersionUID = 1L;
}
