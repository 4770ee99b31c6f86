/*
 * Collects Shutdownable targets in a static list; the first add registers one JVM shutdown hook,
 * whose runAll calls each target's shutdown() in the order they were added.
 */
package bk2010;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs shutdown() of every registered object once, when the JVM exits.
 */
public final class ShutdownMonitor {
	private static final List<Shutdownable> targets = new ArrayList<Shutdownable>();
	private static boolean hooked = false;

	public static synchronized void add(Shutdownable target) {
		if (!hooked) {
			Runtime.getRuntime().addShutdownHook(new Thread(ShutdownMonitor::runAll, "shutdown"));
			hooked = true;
		}
		targets.add(target);
	}

	static void runAll() {
		List<Shutdownable> copy;
		synchronized (ShutdownMonitor.class) {
			// Copying and clearing under the lock lets the shutdown() calls run without holding
			// it.
			copy = new ArrayList<Shutdownable>(targets);
			targets.clear();
		}
		for (Shutdownable target : copy)
			target.shutdown();
	}
}
