/*
 * Checks that command-line switches set configuration fields, and that a switch's optional value
 * is taken only when it names an option. Also checks that settings saved to config.ini read back
 * equal, while comment and blank lines in the file survive. The config file is pointed at a
 * temporary file before any read or save.
 */
package bk2010.preferences;

import static org.junit.Assert.*;

import bk2010.preferences.storage.ConfigFile;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Command-line switches and config.ini */
public class MachineConfigurationTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test public void commandLineSetsTheConfiguration() {
		MachineConfiguration c = new MachineConfiguration();
		// -windowsize 640x480 selects index 2, -trace 1000 reads the trigger as octal 01000, and
		// -a resolves x.img under the disk images path.
		assertTrue(c.parseCommandLine(new String[] {"-bk10bd", "-nofilter", "-silent", "off", "-covox", "SMART",
				"-windowsize", "640x480", "-trace", "1000", "-a", "x.img", "-hud", "-mixframes"}));
		assertEquals(2, c.machine.getSelected());
		assertFalse(c.filterSound.getState());
		// "-silent off" turns the switch off; "-nofilter" with no value just clears it
		assertFalse(c.noSound.getState());
		assertEquals(2, c.Covox.getSelected());
		assertEquals(2, c.windowSize.getSelected());
		assertTrue(c.doTrace);
		assertEquals(01000, c.traceTrigger);
		assertEquals(new File(PathStrings.diskImagesPath + "x.img"), c.diskA.imageFile);
		// -hud clears noHUD.
		assertFalse(c.noHUD);
		assertTrue(c.mixFrames.getState());

		// A value that names no option is not consumed, and unknown switches are not useful
		c = new MachineConfiguration();
		// The result is false because "loud" names no Covox option and -nosuch is unknown, so
		// Covox keeps index 0.
		assertFalse(c.parseCommandLine(new String[] {"-covox", "loud", "-nosuch", "word"}));
		assertEquals(0, c.Covox.getSelected());
		// "-nofilter off" inverts twice; "-trace" followed by a switch keeps the trigger
		assertTrue(c.parseCommandLine(new String[] {"-nofilter", "off", "-trace", "-bk11m"}));
		assertTrue(c.filterSound.getState());
		// The trigger stays 0 because -bk11m is a switch, not a value, yet -bk11m itself is still
		// applied.
		assertEquals(0, c.traceTrigger);
		assertEquals(3, c.machine.getSelected());
	}

	@Test public void configFileKeepsSettingsAndComments() throws Exception {
		File ini = tmp.newFile("config.ini");
		Files.writeString(ini.toPath(), "; Sound settings\nsound.Filter=off\n\n# the end\n");
		MachineConfiguration c = new MachineConfiguration();
		// Pointing at the temporary file keeps the test away from the user's real config.ini.
		c.configFile = new ConfigFile(ini);
		assertTrue(c.readFromFile());
		assertFalse(c.filterSound.getState());

		c.parseCommandLine(new String[] {"-bk11m", "-ay", "on", "-covox", "plain", "-filter", "-silent",
				"-nofaketape", "-b", "b2.img", "-ide", "d.hdi", "-tapein", "t.wav", "-windowsize", "800x600",
				"-interpolate", "edges", "-monocolor", "amber", "-colormode", "grayscale", "-mixframes", "-debug"});
		c.diskB.readOnly.setState(true);
		c.writeTape.useTape.setState(false);
		c.fullScreen.setState(true);
		// Saving rewrites the same file, which already holds the comment lines and the
		// sound.Filter key.
		assertTrue(c.saveToFile());

		MachineConfiguration d = new MachineConfiguration();
		d.configFile = new ConfigFile(ini);
		assertTrue(d.readFromFile());
		assertEquals(3, d.machine.getSelected());
		assertEquals(1, d.AY.getSelected());
		assertEquals(1, d.Covox.getSelected());
		assertTrue(d.filterSound.getState());
		assertTrue(d.noSound.getState());
		assertFalse(d.fakeTape.getState());
		// Disk settings are compared whole by equals, covering the image path as well as the other
		// fields.
		assertEquals(c.diskA, d.diskA);
		assertEquals(c.diskB, d.diskB);
		assertTrue(d.diskB.readOnly.getState());
		assertEquals(c.diskIDE0, d.diskIDE0);
		assertEquals(c.readTape.tapeFile, d.readTape.tapeFile);
		assertFalse(d.writeTape.useTape.getState());
		assertTrue(d.fullScreen.getState());
		assertEquals(4, d.windowSize.getSelected());
		assertEquals(2, d.interpolation.getSelected());
		assertEquals(2, d.monoColor.getSelected());
		assertEquals(2, d.colorMode.getSelected());
		assertTrue(d.mixFrames.getState());
		assertTrue(d.debugger.getState());

		String text = Files.readString(ini.toPath());
		// The leading comment stays first, and the existing key is rewritten on its own line
		// rather than appended.
		assertTrue(text, text.startsWith("; Sound settings\nsound.Filter=on\n"));
		assertTrue(text, text.trim().endsWith("# the end"));
		// A file that cannot be read leaves the defaults
		MachineConfiguration e = new MachineConfiguration();
		e.configFile = new ConfigFile(new File(tmp.getRoot(), "none.ini"));
		assertFalse(e.readFromFile());
		// The default window size index, 5, remains.
		assertEquals(5, e.windowSize.getSelected());
	}
}
