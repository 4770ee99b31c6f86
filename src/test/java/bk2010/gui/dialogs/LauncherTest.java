/*
 * Drives the launcher, video settings and disk dialogs as a user would: it finds buttons by their
 * text in the showing windows and clicks them on the event thread from a second thread, because
 * the dialogs block the caller while shown. Tests that need a whole program start a child JVM
 * through this class's main, which clicks the given texts while another class's main runs; the
 * test then reads the child's output and exit code. Settings are checked in several ways: by
 * reading config.ini back into a MachineConfiguration, by matching button states against the
 * configuration's public fields, and by swapping the emulator's drives for FloppyDisk subclasses
 * that log calls.
 */
package bk2010.gui.dialogs;

import static org.junit.Assert.*;

import bk2010.Emulator;
import bk2010.TestDisplay;
import bk2010.gui.BK2010Display;
import bk2010.gui.helpers.DiskImageFileFilter;
import bk2010.io.FloppyDisk;
import bk2010.io.JoystickMapper;
import bk2010.io.KeyMapper;
import bk2010.preferences.MachineConfiguration;
import bk2010.preferences.storage.ConfigFile;
import bk2010.preferences.types.Choice;
import bk2010.preferences.types.Disk;
import bk2010.preferences.types.OnOff;
import bk2010.preferences.types.Tape;

import java.awt.*;
import java.io.File;
import java.lang.reflect.*;
import java.nio.file.Files;
import java.util.*;
import java.util.List;

import javax.swing.*;
import javax.swing.border.TitledBorder;

import org.junit.Test;

/** Launcher, settings and disk dialogs, clicked from another thread (or a child JVM) */
public class LauncherTest {

	/**
	 * The walk is depth-first, so a container comes before its children. It is used on showing
	 * windows and also on a dialog that is never shown.
	 */
	static void add(List<Component> l, Component c) {
		l.add(c);
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				add(l, k);
	}

	/** Components of the showing windows */
	static List<Component> parts() {
		List<Component> l = new ArrayList<>();
		for (Window w : Window.getWindows())
			if (w.isShowing())
				add(l, w);
		return l;
	}

	/** Button texts with their state, text field texts and panel titles */
	static Set<String> texts(List<Component> l) {
		Set<String> s = new HashSet<>();
		// Buttons are recorded as "text=selected" (for example "Amber=true"), so one lookup checks
		// both the label and the state.
		for (Component c : l)
			if (c instanceof AbstractButton)
				s.add(((AbstractButton) c).getText() + "=" + ((AbstractButton) c).isSelected());
			else if (c instanceof JTextField)
				s.add(((JTextField) c).getText());
			else if (c instanceof JComponent && ((JComponent) c).getBorder() instanceof TitledBorder)
				s.add(((TitledBorder) ((JComponent) c).getBorder()).getTitle());
		return s;
	}

	/** Waits for a showing button with that text, or for a file chooser when text is null */
	static Component find(String text) throws Exception {
		// This waits about 20 seconds: up to 200 scans, 100 ms apart. The first match wins, so a
		// text should be unique among the windows showing.
		for (int i = 0; i < 200; i++, Thread.sleep(100))
			for (Component c : parts())
				if (text == null ? c instanceof JFileChooser
						: c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
					return c;
		throw new AssertionError("No " + text);
	}

	/** Clicks buttons by their text in turn; a File step picks that file in the file chooser */
	static void click(Object... steps) throws Exception {
		for (Object s : steps) {
			// Each step waits for its own component, so a button in a dialog that an earlier click
			// opens is found once that dialog shows.
			Component c = find(s instanceof File ? null : (String) s);
			// The click runs on the event thread, as Swing requires; the loop goes on to the next
			// step without waiting for it.
			SwingUtilities.invokeLater(() -> {
				if (c instanceof JFileChooser) {
					((JFileChooser) c).setSelectedFile((File) s);
					((JFileChooser) c).approveSelection();
				} else
					((AbstractButton) c).doClick();
			});
		}
	}

	static void later(Object... steps) {
		// A separate thread is used because the caller next makes a blocking call, such as a modal
		// dialog or a main. Exceptions are dropped, so a missing button only stops the clicks, and
		// the test's own assertions report the failure.
		new Thread(() -> {
			try {
				click(steps);
			} catch (Exception e) {
			}
		}).start();
	}

	/** Child JVM: clicks args[1..] while args[0].main runs */
	public static void main(String[] args) throws Exception {
		later((Object[]) Arrays.copyOfRange(args, 1, args.length));
		// The steps start first and wait for their buttons to appear while the named main runs.
		Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
	}

	/** Output of a child JVM in dir (stopped once the emulator runs) and its exit code */
	static String run(File dir, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), LauncherTest.class.getName()));
		cmd.addAll(List.of(args));
		File out = new File(dir, "out.txt");
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
		// This waits up to 30 seconds and kills the child once its output shows the emulation
		// loop. The second destroy ends a child that never got that far, so "exit 0" means the
		// child ended by itself, for example through Quit.
		for (int i = 0; i < 300 && p.isAlive(); i++, Thread.sleep(100))
			if (Files.readString(out.toPath()).contains("Entering emulation loop"))
				p.destroy();
		p.destroy();
		return Files.readString(out.toPath()) + "exit " + p.waitFor();
	}

	static File tempDir() throws Exception {
		File dir = Files.createTempDirectory("launcher").toFile();
		// The child runs in dir, so the ROM files are copied into a roms folder there.
		new File(dir, "roms").mkdir();
		for (File f : new File("roms").listFiles())
			Files.copy(f.toPath(), new File(dir, "roms/" + f.getName()).toPath());
		return dir;
	}

	static void delete(File dir) throws Exception {
		// Reverse order visits files before their folders, so each folder is empty when it is
		// deleted.
		Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
	}

	@Test
	public void startRunsChosenMachineQuitSavesAndNextStartShowsIt() throws Exception {
		File dir = tempDir();
		try {
			// Run 1 picks a machine and a switch, then starts. Run 2 sets Fullscreen and quits
			// without starting. All three choices must be read back from config.ini afterwards.
			String out = run(dir, "bk2010.Emulator", "BK-0011M DISK", "Antiflicker", "Start emulator");
			assertTrue(out, out.contains("Starting up as BK-0011M DISK") && out.contains("Entering emulation loop"));
			out = run(dir, "bk2010.Emulator", "Fullscreen", "Quit");
			assertTrue(out, out.endsWith("exit 0") && !out.contains("Starting up"));
			MachineConfiguration mc = new MachineConfiguration();
			// configFile is private; pointing it at the temp folder's config.ini makes
			// readFromFile load what both runs saved.
			Field f = MachineConfiguration.class.getDeclaredField("configFile");
			f.setAccessible(true);
			f.set(mc, new ConfigFile(new File(dir, "config.ini")));
			mc.readFromFile();
			List<Component> l = new ArrayList<>();
			// The dialog is built but never shown; its component tree alone carries the button
			// states.
			add(l, new LauncherHWConfigurationDialog(mc));
			assertTrue(texts(l).containsAll(List.of("BK-0011M DISK=true", "Antiflicker=true", "Fullscreen=true")));
		} finally {
			delete(dir);
		}
	}

	@Test
	public void launcherShowsEverySavedSettingAndAdvancedDialogChangesIt() throws Exception {
		MachineConfiguration mc = new MachineConfiguration();
		// Non-default values let the check below tell shown state from defaults.
		mc.noSound.setState(true);
		mc.interpolation.select(1);
		LauncherHWConfigurationDialog dlg = new LauncherHWConfigurationDialog(mc);
		// setVisible blocks while the dialog is shown, so it runs on another thread and the clicks
		// run on this one.
		new Thread(() -> dlg.setVisible(true)).start();
		click("Video settings...");
		// This waits for the advanced dialog, so texts sees both windows at once.
		find("1600x1200");
		Set<String> seen = texts(parts());
		List<OnOff> switches = new ArrayList<>();
		// Every public setting field must appear: a Choice by its title and each option with its
		// selected state, a Disk or Tape by its absolute path, and each OnOff, including those
		// inside disks and tapes, as name=state.
		for (Field f : MachineConfiguration.class.getFields()) {
			Object v = f.get(mc);
			if (v instanceof Choice) {
				Choice c = (Choice) v;
				assertTrue(c.title, seen.contains(c.title));
				for (int i = 0; i < c.options.length; i++)
					assertTrue(c.options[i], seen.contains(c.options[i] + "=" + (i == c.getSelected())));
			}
			if (v instanceof OnOff)
				switches.add((OnOff) v);
			if (v instanceof Disk) {
				assertTrue(seen.contains(((Disk) v).imageFile.getAbsolutePath()));
				switches.addAll(List.of(((Disk) v).doMount, ((Disk) v).readOnly));
			}
			if (v instanceof Tape) {
				assertTrue(seen.contains(((Tape) v).tapeFile.getAbsolutePath()));
				switches.add(((Tape) v).useTape);
			}
		}
		for (OnOff o : switches)
			assertTrue(o.name, seen.contains(o.name + "=" + o.getState()));
		click("1600x1200", "Edges", "Amber", "Grayscale", "OK", "Quit");
		// An empty task queued after the clicks runs only once they are done, so mc is read after
		// them.
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals("1600x1200 Edges Amber Grayscale", mc.windowSize.getSelectedName() + " "
				+ mc.interpolation.getSelectedName() + " " + mc.monoColor.getSelectedName() + " "
				+ mc.colorMode.getSelectedName());
	}

	@Test
	public void browseChoosesImageAndSwitchesMountItReadOnly() throws Exception {
		File img = File.createTempFile("disk", ".img");
		img.deleteOnExit();
		Disk d = new Disk("a.img", false);
		d.doMount.setState(false);
		// Browse opens the file chooser and the File step picks img there; Read only and OK then
		// follow. invoke blocks until OK is clicked.
		later("Browse", img, "Read only", "OK");
		Disk r = DiskChangeDialog.invoke("Drive A:", d);
		assertEquals(img, r.imageFile);
		// The returned Disk has the new image, mounted and read-only, while d keeps doMount off.
		assertTrue(r.doMount.getState() && r.readOnly.getState());
		assertFalse(d.doMount.getState());
	}

	@Test
	public void driveHotKeysOpenDiskDialogOkRemountsCancelKeeps() throws Exception {
		int[] events = { 0 };
		KeyMapper keys = new KeyMapper(new JoystickMapper()) {
			// Each event is handed out once and then cleared to 0, so only one processInput call
			// sees it.
			public int pollEvents() {
				int e = events[0];
				events[0] = 0;
				return e;
			}
		};
		BK2010Display display = new TestDisplay(keys);
		MachineConfiguration mc = new MachineConfiguration();
		mc.machine.select(1);
		mc.noSound.setState(true);
		mc.readTape.useTape.setState(false);
		mc.diskA.doMount.setState(false);
		mc.diskB.doMount.setState(false);
		Emulator emu = new Emulator(mc, display, false);
		// This is set after construction, so drive A starts unmounted and the dialog's OK mounts
		// it.
		mc.diskA.doMount.setState(true);
		StringBuilder log = new StringBuilder();
		for (String n : new String[] { "A", "B" }) {
			Field f = Emulator.class.getDeclaredField("drive" + n);
			f.setAccessible(true);
			// The private driveA and driveB fields are replaced by FloppyDisk subclasses that only
			// log mount and unmount calls.
			f.set(emu, new FloppyDisk(3_000_000) {
				public void mountImage(File image, boolean readOnly) { log.append(n + " mount " + image + " " + readOnly + ";"); }
				public void unmountImage() { log.append(n + " unmount;"); }
			});
		}
		Method input = Emulator.class.getDeclaredMethod("processInput");
		input.setAccessible(true);
		Disk b = mc.diskB;
		events[0] = 0x20;
		later("Read only", "OK");
		// 0x20 opens drive A's dialog and 0x40 opens drive B's; processInput returns once the
		// clicks close the dialog.
		input.invoke(emu);
		events[0] = 0x40;
		later("Mount", "Cancel");
		input.invoke(emu);
		// OK on A unmounts and then mounts its image read-only. Cancel on B logs nothing and
		// leaves mc.diskB as the same object.
		assertEquals("A unmount;A mount " + mc.diskA.imageFile + " true;", log.toString());
		assertSame(b, mc.diskB);
	}

	@Test
	public void mainWrappersOpenTheirDialogs() throws Exception {
		File dir = tempDir();
		try {
			assertTrue(run(dir, LauncherHWConfigurationDialog.class.getName(), "Quit").endsWith("exit 0"));
			assertTrue(run(dir, LauncherAdvancedDialog.class.getName(), "OK").endsWith("exit 0"));
			String out = run(dir, DiskChangeDialog.class.getName(), "Cancel");
			// DiskChangeDialog's main prints text ending in test.img even when cancelled, then
			// exits 0.
			assertTrue(out, out.endsWith("test.img\nexit 0"));
		} finally {
			delete(dir);
		}
	}

	@Test
	public void diskFilterTakesDiskAndHddImagesUnderItsRoot() throws Exception {
		File dir = Files.createTempDirectory("disks").toFile();
		try {
			DiskImageFileFilter filter = new DiskImageFileFilter(dir);
			for (String n : new String[] { "a.img", "b.BKD", "c.hdi", "d.txt" })
				new File(dir, n).createNewFile();
			// Sorted by path, the order is a, b, c, d. The .img, upper-case .BKD and .hdi files
			// are accepted, and .txt is not.
			assertEquals("true true true false", Arrays.stream(dir.listFiles()).sorted()
					.map(f -> "" + filter.accept(f)).reduce((x, y) -> x + " " + y).get());
			// A file outside the filter's root is rejected as well.
			assertFalse(filter.accept(new File("roms/fdd.rom")));
		} finally {
			delete(dir);
		}
	}
}
