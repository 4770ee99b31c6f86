package bk2010.util;

import bk2010.ShutdownMonitor;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The CPU tracer's output: one line per event in trace.log in the working directory.
 */
public final class Trace {
	static final String FILE_NAME = "trace.log";
	private static PrintWriter out;

	public static synchronized void appendLine(String line) {
		if (out == null) {
			try {
				out = new PrintWriter(new BufferedWriter(new FileWriter(FILE_NAME)));
			} catch (IOException e) {
				Log.error("Cannot write the trace file %s", FILE_NAME);
				return;
			}
			ShutdownMonitor.add(() -> { synchronized (Trace.class) { out.close(); } });
		}
		out.println(line);
	}
}
