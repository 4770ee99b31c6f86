package bk2010;

import static org.junit.Assert.*;

import bk2010.gui.BK2010WindowedDisplay;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.io.JoystickMapper;
import bk2010.io.KeyMapper;
import bk2010.io.Mouse;
import bk2010.preferences.MachineConfiguration;

import java.awt.*;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** The program's window, keys, joystick and mouse; needs an X server (Xvfb) */
public class MainWindowTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Enables the keyboard interrupt, fills the screen with 052417 and inverts it over and over
	 * (one-word instructions only). The keyboard interrupt stores the code at 01122; the STOP key
	 * ends in the trap through vector 4, which counts at 01124.
	 */
	static final int[] PROG = {012737, 01330, 0177664, 012737, 01104, 060, 012737, 0340, 062,
		012737, 01114, 4, 012737, 0340, 6, 05037, 0177660, 012701, 040000, 012702, 0100000,
		010100, 012720, 052417, 020002, 01374, 0106427, 0, 010100, 05120, 020002, 01375, 0773,
		0772, 013737, 0177662, 01122, 2, 05237, 01124, 2, 0, 0};
	static final int BLACK = 0, RED = 0xff0000, GREEN = 0xff00, BLUE = 0xff;
	Robot robot;
	File bin;

	@Before public void setUp() throws Exception {
		robot = new Robot();
		ByteBuffer b = ByteBuffer.allocate(4 + 2 * PROG.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short)01000).putShort((short)(2 * PROG.length));
		for (int w : PROG) b.putShort((short)w);
		bin = tmp.newFile("prog.bin");
		Files.write(bin.toPath(), b.array());
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		boolean met = false;
		for (int i = 0; i < 200 && !(met = condition.getAsBoolean()); i++) Thread.sleep(100);
		assertTrue(met);
	}

	/**
	 * Starts the program as a user does, in a folder holding roms/, waits until its w x h window
	 * shows a picture whose colours pass the check, and ends it with the exit key.
	 */
	void run(int w, int h, Predicate<Set<Integer>> check, String... options) throws Exception {
		File dir = tmp.getRoot(), roms = new File(dir, "roms");
		if (roms.mkdir())
			for (File rom : new File("roms").listFiles())
				Files.copy(rom.toPath(), new File(roms, rom.getName()).toPath());
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "bk2010.Emulator", "-bk10", "-bin", bin.getPath()));
		cmd.addAll(Arrays.asList(options));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "log")).start();
		try {
			Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
			Rectangle window = new Rectangle((screen.width - w) / 2, (screen.height - h) / 2, w, h);
			Set<Integer> colours = new HashSet<Integer>();
			waitFor(() -> {
				// The box around the picture must be the window, centred on the screen
				Rectangle around = new Rectangle(window), box = null;
				around.grow(20, 20);
				around = around.intersection(screen);
				BufferedImage shot = robot.createScreenCapture(around);
				colours.clear();
				for (int y = 0; y < shot.getHeight(); y++)
					for (int x = 0; x < shot.getWidth(); x++) {
						int rgb = shot.getRGB(x, y) & 0xffffff;
						colours.add(rgb);
						if (rgb != BLACK) {
							if (box == null) box = new Rectangle(x + around.x, y + around.y, 1, 1);
							box.add(x + around.x + 1, y + around.y + 1);
						}
					}
				// (up to 8 picture pixels at the edges may be black)
				return box != null && check.test(colours) && Math.abs(box.x - window.x) < 12 && Math.abs(box.y - window.y) < 12
						&& Math.abs(box.width - w) < 12 && Math.abs(box.height - h) < 12;
			});
			robot.mouseMove(screen.width / 2, screen.height / 2);
			type(KeyEvent.VK_F12);
			assertTrue("exit", p.waitFor(10, TimeUnit.SECONDS));
			assertEquals("exit", 0, p.exitValue());
		} finally {
			p.destroyForcibly();
		}
	}

	void type(int key) {
		robot.keyPress(key);
		robot.keyRelease(key);
	}

	@Test public void programStartsInItsWindowAndEndsWithTheExitKey() throws Exception {
		// Default: a 1024x768 window in the monochrome mode, white
		run(1024, 768, Set.of(BLACK, 0xffffff)::equals);
		// Full screen where the screen device supports it, else the window
		Files.write(tmp.getRoot().toPath().resolve("config.ini"), "screen.Fullscreen=on\n".getBytes());
		Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
		boolean full = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().isFullScreenSupported();
		run(full ? s.width : 1024, full ? s.height : 768, Set.of(BLACK, 0xffffff)::equals);
	}

	@Test public void optionsChangeTheWindowAndThePicture() throws Exception {
		run(512, 384, Set.of(BLACK, 0xffb000)::equals,
				"-windowsize", "512X384", "-colormode", "monochrome", "-monocolor", "amber");
		// Both phases of the picture, sharp; smoothing and frame mixing add colours between them
		Set<Integer> sharp = Set.of(BLACK, RED, GREEN, BLUE);
		run(640, 480, sharp::equals, "-windowsize", "640x480", "-colormode", "color");
		run(640, 480, c -> !sharp.containsAll(c), "-windowsize", "640x480", "-colormode", "color",
				"-interpolate", "smooth");
		run(640, 480, c -> !sharp.containsAll(c), "-windowsize", "640x480", "-colormode", "color",
				"-mixframes");
	}

	static Set<Integer> colours(Emulator emu) {
		Set<Integer> colours = new HashSet<Integer>();
		for (byte c : emu.frameBuffer) colours.add((int)c);
		return colours;
	}

	static int read(Emulator emu, int addr) {
		QBusReadDTO dto = new QBusReadDTO();
		emu.machine.readWord(addr, dto, false);
		return dto.getInt();
	}

	@Test public void keysMouseAndHotKeysInTheWindowReachTheMachine() throws Exception {
		MachineConfiguration conf = new MachineConfiguration();
		conf.parseCommandLine(new String[] {"-bk10", "-silent", "-colormode", "color", "-bin", bin.getPath()});
		Emulator emu = new Emulator(conf, new BK2010WindowedDisplay(new KeyMapper(new JoystickMapper()),
				new Mouse(), 512, 256, "Keys"), false);
		Frame frame = Arrays.stream(Frame.getFrames()).filter(f -> f.getTitle().equals("Keys")).findFirst().get();
		Thread loop = new Thread(emu::runEmulator);
		loop.start();
		try {
			Rectangle r = frame.getBounds();
			int x = (int)r.getCenterX(), y = (int)r.getCenterY();
			robot.mouseMove(x, y);
			type(KeyEvent.VK_A);
			waitFor(() -> emu.machine.peekWord(01122) == 'a');
			type(KeyEvent.VK_ESCAPE);
			waitFor(() -> emu.machine.peekWord(01124) == 1);
			assertTrue(Arrays.asList(0, 9, 10, 12).containsAll(colours(emu)));
			type(KeyEvent.VK_F5);
			waitFor(() -> Arrays.asList(0, 15).containsAll(colours(emu)));
			type(KeyEvent.VK_F6);
			waitFor(() -> colours(emu).contains(8) && Arrays.asList(0, 7, 8, 15).containsAll(colours(emu)));
			// Joystick: keypad 8 is up (bit 0) while held
			robot.keyPress(KeyEvent.VK_NUMPAD8);
			waitFor(() -> (read(emu, 0177714) & 1) != 0);
			robot.keyRelease(KeyEvent.VK_NUMPAD8);
			waitFor(() -> (read(emu, 0177714) & 1) == 0);
			// Reset masks the keyboard interrupt again
			type(KeyEvent.VK_F11);
			waitFor(() -> read(emu, 0177660) == 0100);
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			loop.join(5000);
			assertFalse(loop.isAlive());
			// Mouse: moved right and down with the left button held; a write with bit 3 forgets the move
			robot.mouseMove(x + 20, y + 20);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			waitFor(() -> (read(emu, 0177714) & 0x2f) == 0x26);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			emu.machine.writeWord(0177714, (short)010);
			waitFor(() -> (read(emu, 0177714) & 0x2f) == 0);
		} finally {
			loop.interrupt();
			frame.dispose();
		}
	}
}
