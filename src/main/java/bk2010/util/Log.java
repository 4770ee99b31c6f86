/*
 * Formats each message with String.format only when arguments are given and adds a missing
 * trailing newline, then write prints it to the log file if one is open, flushing after each
 * message, and to stderr or stdout.
 */
package bk2010.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Run-time log. Messages are printf formats; they go to the log file (-log) and, while the
 * console is enabled (-verbose), to standard output. Warnings and errors always reach stderr.
 */
public final class Log {
	private static PrintWriter logFile;
	private static boolean console = false;

	public static synchronized void setLogFile(File file) {
		try {
			if (logFile != null)
				logFile.close();
			logFile = new PrintWriter(new FileWriter(file));
		} catch (IOException e) {
			System.err.println("Cannot open the log file " + file.getPath());
		}
	}

	public static void enableConsole(boolean enable) {
		console = enable;
	}

	static String format(String format, Object... args) {
		// With no arguments the text is used as it is, so a % in it is never parsed; with
		// arguments, "a%d" and 5 give "a5\n".
		String text = args.length == 0 ? format : String.format(format, args);
		return text.endsWith("\n") ? text : text + "\n";
	}

	static synchronized void write(String text, boolean toConsole, boolean toStderr) {
		if (logFile != null) {
			logFile.print(text);
			logFile.flush();
		}
		// stderr wins over the console flag, so a warning or an error is printed once, even while
		// the console is on.
		if (toStderr)
			System.err.print(text);
		else if (toConsole)
			System.out.print(text);
	}

	public static void l(String format, Object... args) {
		write(format(format, args), console, false);
	}

	public static void verbose(String format, Object... args) {
		write(format(format, args), console, false);
	}

	public static void warning(String format, Object... args) {
		write("Warning: " + format(format, args), console, true);
	}

	public static void error(String format, Object... args) {
		write("Error: " + format(format, args), console, true);
	}
}
