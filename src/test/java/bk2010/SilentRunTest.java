package bk2010;

import static org.junit.Assert.*;

import bk2010.preferences.MachineConfiguration;

import java.io.File;

import org.junit.Test;

/** Without a sound line the emulator paces itself by the clock: 50 frames a second */
public class SilentRunTest {
	/** Runs the emulator built from these switches for one second; returns the frames run */
	static int framesInOneSecond(String... args) throws Exception {
		Emulator e = TestDisplay.emulator(new MachineConfiguration(), args);
		assertTrue(Emulator.isSilent);
		Thread t = new Thread(e::runEmulator);
		t.start();
		Thread.sleep(1000);
		t.interrupt();
		t.join();
		return e.machine.getFrameCounter();
	}

	/** 50 frames a second, fewer while the JIT warms up; unpaced it runs hundreds */
	static void assertPaced(int frames) {
		assertTrue("frames " + frames, frames > 10 && frames <= 55);
	}

	@Test public void silentSwitchPacesByClock() throws Exception {
		assertPaced(framesInOneSecond("-bk10", "-silent"));
	}

	/** In a JVM whose ALSA has no device: sound is asked for, none is had */
	public static void main(String[] args) throws Exception {
		System.out.println("frames " + framesInOneSecond("-bk10", "-ay", "On"));
		System.exit(0);
	}

	@Test public void noSoundLinePacesByClock() throws Exception {
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), SilentRunTest.class.getName());
		pb.environment().put("ALSA_CONFIG_PATH", new File("no-such-asound.conf").getAbsolutePath());
		pb.redirectError(ProcessBuilder.Redirect.DISCARD);
		String out = new String(pb.start().getInputStream().readAllBytes());
		assertTrue(out, out.matches("(?s).*frames (\\d+)\\s*"));
		assertPaced(Integer.parseInt(out.replaceAll("(?s).*frames (\\d+)\\s*", "$1")));
	}
}
