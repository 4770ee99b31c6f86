package bk2010.util;

/**
 * Start-up messages: always printed, and kept in the log file too.
 */
public final class BootLog {
	public static void l(String format, Object... args) {
		Log.write(Log.format(format, args), true, false);
	}
}
