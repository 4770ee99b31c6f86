/*
 * Runs the emulator without a window on a program that fills screen memory with a known bit
 * pattern, and checks what its hot keys and recorder produce against that pattern: PNG files in
 * the working directory, clipboard images, and an FLC file that is parsed here down to each
 * BYTE_RUN packet. emu() writes the program as a .bin file and scripts key events through an
 * overridden pollEvents. drawn() predicts each pixel, and same() and frames() compare the outputs
 * with it. A child JVM checks the images written by the palette class's main.
 */
package bk2010;

import static org.junit.Assert.*;

import bk2010.gui.Palette;
import bk2010.io.*;
import bk2010.preferences.MachineConfiguration;
import bk2010.recorder.VideoRecorder;
import java.awt.Toolkit;
import java.awt.datatransfer.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.*;
import java.nio.file.Files;
import java.util.*;
import javax.imageio.ImageIO;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** Screenshot hot keys, the -flc video and Palette.main */
public class ScreenshotVideoTest {
	/**
	 * Each test gets fresh files, so emu can call tmp.newFile("p.bin") once per test without a
	 * clash.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** MOV #1330,@#177664; MOV #40000,R0; MOV #20000,R1; 1: MOV R1,(R0)+; SOB R1,1; BR . */
	static final int[] PROG = {012737, 01330, 0177664, 012700, 040000, 012701, 020000, 010120, 077102, 0777};

	/** The pixel the program draws: word i of the screen holds 8192-i, bit 0 leftmost, white 15 */
	static int drawn(int x, int y) {
		// A row is 32 words and a word is 16 pixels. For example, x=13, y=0 reads word 0, which
		// holds 8192 = 1<<13, so bit 13 gives 15, while x=0 gives 0.
		return ((8192 - y * 32 - x / 16) >> (x & 15) & 1) * 15;
	}

	/** An Emulator as main builds it; its keys report the given event bits, one a frame, after 11 idle frames */
	Emulator emu(File flc, int... keys) throws IOException {
		// The .bin layout is a little-endian load address (01000), the byte length, then the
		// words.
		ByteBuffer bin = ByteBuffer.allocate(4 + 2 * PROG.length).order(ByteOrder.LITTLE_ENDIAN);
		bin.putShort((short)01000).putShort((short)(2 * PROG.length));
		for (int w : PROG) bin.putShort((short)w);
		File f = tmp.newFile("p.bin");
		Files.write(f.toPath(), bin.array());
		MachineConfiguration hwc = new MachineConfiguration();
		// When a file is given, -flc together with the videoName set next makes the run record to
		// that file.
		hwc.parseCommandLine(new String[] {"-bk10", "-silent", flc != null ? "-flc" : "-run", "-bin", f.getPath()});
		if (flc != null) hwc.videoName = flc.getPath();
		KeyMapper km = new KeyMapper(new JoystickMapper()) {
			int polls;
			// Polls 1 to 11 return no event, poll 12 returns keys[0] and poll 13 returns keys[1].
			// Every test's last entry carries 0x10000. The flc test passes only that entry and
			// records 12 frames: 11 idle and one more.
			public int pollEvents() { return ++polls <= 11 ? 0 : keys[polls - 12]; }
		};
		return new Emulator(hwc, new TestDisplay(km), true);
	}

	static void same(BufferedImage expected, BufferedImage image, int sx, int sy) {
		assertEquals(expected.getWidth(), image.getWidth());
		assertEquals(expected.getHeight(), image.getHeight());
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++) {
				assertEquals(expected.getRGB(x, y), image.getRGB(x, y));
				// Pixels must match exactly. A pixel must be white (-1, opaque 0xFFFFFF) exactly
				// where drawn gives 15, with the image scaled sx by sy from 512x256. For example,
				// at scale 2,3 pixel (27,5) follows drawn(13,1).
				assertEquals(drawn(x / sx, y / sy) == 15, image.getRGB(x, y) == -1);
			}
	}

	@Test public void screenshotKeysSaveNumberedPngs() throws Exception {
		// Screenshots land in the working directory, so the names already there are remembered and
		// only new ones count.
		File dir = new File("").getAbsoluteFile();
		List<String> old = Arrays.asList(dir.list());
		Emulator e = emu(null, 0x1400 | 0x10000);
		e.runEmulator();
		List<File> shots = new ArrayList<File>();
		for (String n : dir.list())
			if (n.matches("screenshot\\d{3}\\.png") && !old.contains(n)) shots.add(new File(dir, n));
		// The three-digit names sort the earlier shot first: the display image at 2x3, then the
		// 512x256 rendered image.
		Collections.sort(shots);
		try {
			assertEquals(2, shots.size());
			same(e.displayImage, ImageIO.read(shots.get(0)), 2, 3);
			same(e.renderedImage, ImageIO.read(shots.get(1)), 1, 1);
		} finally {
			// The files are removed even when an assertion fails, so the working directory is left
			// as it was found.
			for (File s : shots) s.delete();
		}
	}

	@Test public void clipboardKeysCopyThePictureOfThatMoment() throws Exception {
		// Once runEmulator returns, the clipboard holds the display image. The second entry, read
		// by the explicit processInput call, replaces it with the 512-wide rendered image.
		Emulator e = emu(null, 0x800 | 0x10000, 0x2000);
		e.runEmulator();
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		same(e.displayImage, (BufferedImage)cb.getData(DataFlavor.imageFlavor), 2, 3);
		e.processInput();
		// The rendered image is painted over after the copy. A clipboard that still holds the
		// pattern, which same(saved, saved, 1, 1) checks through its drawn test alone, shows that
		// the copy kept the picture of that moment.
		e.renderedImage.getGraphics().fillRect(0, 0, 512, 256);
		BufferedImage saved = (BufferedImage)cb.getData(DataFlavor.imageFlavor);
		assertEquals(512, saved.getWidth());
		same(saved, saved, 1, 1);
	}

	/** Checks the header and palette, and decodes every frame's BYTE_RUN picture */
	static List<byte[]> frames(File flc, int w, int h) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(flc.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(b.limit(), b.getInt(0));
		assertEquals(0xAF12, b.getShort(4) & 0xffff);
		assertEquals(w, b.getShort(8));
		assertEquals(h, b.getShort(10));
		// The second frame's offset at 84 must equal the first frame's offset at 80 plus that
		// frame's size, read at 128, where the first frame starts.
		assertEquals(b.getInt(80) + b.getInt(128), b.getInt(84));
		List<byte[]> frames = new ArrayList<byte[]>();
		// Each frame begins with its byte size, which steps pos to the next frame; 0xF1FA marks a
		// frame.
		for (int pos = b.getInt(80); pos < b.limit(); pos += b.getInt(pos)) {
			assertEquals(0xF1FA, b.getShort(pos + 4) & 0xffff);
			byte[] pic = new byte[w * h];
			// Chunks start 16 bytes into the frame. Each chunk has a 4-byte size and a 2-byte
			// type, with its data at c+6.
			for (int c = pos + 16; c < pos + b.getInt(pos); c += b.getInt(c)) {
				int p = c + 6;
				// Type 4 is the palette and is allowed only in the first frame. After a 2-byte
				// packet count, a skip byte and a count byte come 768 RGB bytes, from p+4 to
				// p+772.
				if (b.getShort(c + 4) == 4) {
					assertTrue(frames.isEmpty());
					assertArrayEquals(Palette.getBK2010Palette(), Arrays.copyOfRange(b.array(), p + 4, p + 772));
					continue;
				}
				// Every other chunk must be type 15, a full BYTE_RUN picture decoded line by line.
				assertEquals(15, b.getShort(c + 4));
				for (int i = 0; i < w * h; ) {
					p++; // the line's packet count
					for (int x = 0; x < w; ) {
						// The count is signed. n>0 repeats the next byte n times and n<0 copies -n
						// literal bytes. For example, 3,7 gives 7,7,7 and -2,5,6 gives 5,6.
						int n = b.get(p++);
						if (n > 0)
							for (byte v = b.get(p++); n > 0; n--, x++) pic[i++] = v;
						else
							for (; n < 0; n++, x++) pic[i++] = b.get(p++);
					}
				}
			}
			frames.add(pic);
		}
		assertEquals(b.getShort(6), frames.size());
		return frames;
	}

	@Test public void flcHoldsEveryRenderedFrame() throws Exception {
		File flc = new File(tmp.getRoot(), "bk2010.flc");
		emu(flc, 0x10000).runEmulator();
		List<byte[]> f = frames(flc, 512, 256);
		// The last of the 12 frames holds the finished pattern as palette indexes 0 and 15.
		assertEquals(12, f.size());
		for (int i = 0; i < 512 * 256; i++)
			assertEquals(drawn(i % 512, i / 512), f.get(11)[i]);
	}

	@Test public void byteRunSplitsLongRunsAndLiterals() throws Exception {
		File flc = tmp.newFile("t.flc");
		Palette.getBK2010ColorModel();
		VideoRecorder r = new VideoRecorder(flc.getPath(), 300, 2, Palette.getBK2010Palette(), true);
		byte[] pic = new byte[600];
		// Row 0 alternates 0 and 1 for 300 bytes. Row 1 holds 1 for i=300..579 (280 bytes) and 2
		// for i=580..599. A signed count byte spans at most 127 repeats or 128 literals, so both
		// rows need several packets.
		for (int i = 0; i < 600; i++) pic[i] = (byte)(i < 300 ? i % 2 : i / 290);
		r.encodeFrame(pic);
		r.close();
		assertArrayEquals(pic, frames(flc, 300, 2).get(0));
	}

	@Test public void paletteMainWritesPngs() throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "bk2010.gui.Palette").directory(tmp.getRoot())
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Output is discarded so the child cannot stall on a full pipe; it writes its PNGs into
		// tmp.
		assertEquals(0, p.waitFor());
		BufferedImage pal = ImageIO.read(new File(tmp.getRoot(), "palette.png"));
		BufferedImage mix = ImageIO.read(new File(tmp.getRoot(), "colormix.png"));
		assertEquals(256, pal.getHeight());
		assertEquals(768, mix.getWidth());
		// Both pixels, (192,0) of palette.png and (36,36) of colormix.png, must be opaque red in
		// ARGB.
		assertEquals(0xFFFF0000, pal.getRGB(12 * 16, 0));
		assertEquals(0xFFFF0000, mix.getRGB(12 * 3, 12 * 3));
	}
}
