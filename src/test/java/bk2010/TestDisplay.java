package bk2010;

import bk2010.gui.BK2010Display;
import bk2010.io.JoystickMapper;
import bk2010.io.KeyMapper;
import bk2010.io.Mouse;
import bk2010.preferences.MachineConfiguration;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** A display that shows nothing, for tests that build an Emulator as main does; and .bin files */
public class TestDisplay extends BK2010Display {
	final KeyMapper keys;
	final Mouse mouse = new Mouse();

	public TestDisplay(KeyMapper keys) { this.keys = keys; }
	public TestDisplay() { this(new KeyMapper(new JoystickMapper())); }
	public Mouse getMouse() { return mouse; }
	public KeyMapper getKeyMapper() { return keys; }
	public void setDisplay(BufferedImage image) {}
	public void requestFocus() {}
	public void repaint() {}
	public boolean isFullScreen() { return false; }
	public void hideHUD() {}
	public void setInterpolate(boolean interpolate) {}

	/** An Emulator built from command-line switches, with a display that shows nothing */
	public static Emulator emulator(MachineConfiguration conf, String... args) throws IOException {
		conf.parseCommandLine(args);
		return new Emulator(conf, new TestDisplay(), false);
	}

	/** Runs what the program's shutdown runs when it ends */
	public static void shutdown() { ShutdownMonitor.runAll(); }

	/** Writes a .bin file: load address, length, then the words */
	public static File bin(File file, int addr, int... words) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(4 + 2 * words.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short)addr).putShort((short)(2 * words.length));
		for (int w : words) b.putShort((short)w);
		Files.write(file.toPath(), b.array());
		return file;
	}
}
