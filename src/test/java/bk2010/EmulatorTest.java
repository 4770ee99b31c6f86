package bk2010;

import static org.junit.Assert.*;

import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.bus.registers.AltproHDDController;
import bk2010.hardware.bus.registers.FocalIRPS;
import bk2010.hardware.smk.HDD;
import bk2010.io.JoystickMapper;
import bk2010.io.KeyMapper;
import bk2010.preferences.MachineConfiguration;
import bk2010.preferences.PathStrings;
import java.awt.Canvas;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The emulator core as Emulator joins it: BaseBK001x, K1801VM1, TimeScaler and the devices */
public class EmulatorTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	File bin(int addr, int... words) throws IOException {
		return TestDisplay.bin(tmp.newFile(), addr, words);
	}

	Emulator emulator(String... args) throws IOException {
		return TestDisplay.emulator(new MachineConfiguration(), args);
	}

	static int peek(Emulator e, int addr) {
		return e.machine.peekWord(addr);
	}

	@Test public void binProgramDrawsIntoTheRaster() throws Exception {
		// MOV #1330,@#177664 (scroll, full screen); MOV #52525,@#40000; MOV #177777,@#40100; BR .
		Emulator e = emulator("-bk10", "-silent", "-colormode", "color", "-bin", bin(01000, 012737, 01330, 0177664,
				012737, 052525, 040000, 012737, 0177777, 040100, 0777).getPath());
		assertEquals(01000, e.cpu.regs[7]);
		assertEquals(0776, e.cpu.regs[6] & 0xffff);
		for (int i = 0; i < 3; i++) e.runFrame();
		// Colour mode: each 2-bit pair of a word is a colour, two pixels wide; 01 blue, 11 red
		byte[] line0 = new byte[16], line1 = new byte[16];
		System.arraycopy(e.frameBuffer, 0, line0, 0, 16);
		System.arraycopy(e.frameBuffer, 512, line1, 0, 16);
		for (int i = 0; i < 16; i++) {
			assertEquals(9, line0[i]);
			assertEquals(12, line1[i]);
		}
		// A byte write to the scroll register keeps its other byte
		e.machine.writeByte((short)0177665, (byte)0);
		assertEquals(0330, peek(e, 0177664));
	}

	@Test public void programBelow1000StartsAtTheWordAtItsStack() throws Exception {
		// Loaded at 0400, 0400 bytes long: the word at 0732 (0x1da) is the start address
		int[] words = new int[0200];
		words[(0732 - 0400) / 2] = 0456;
		Emulator e = emulator("-bk10", "-silent", "-bin", bin(0400, words).getPath());
		assertEquals(0456, e.cpu.regs[7]);
		assertEquals(0734, e.cpu.regs[6]);
		// The words below the load address hold the reset address
		assertEquals(0120000, peek(e, 0));
		assertEquals(0120000, peek(e, 0376));
	}

	@Test public void bk11mPageAndRomSelection() throws Exception {
		Emulator e = emulator("-bk11m", "-silent");
		// Page 1 at 040000, page 3 at 0100000
		e.machine.writeWord(0177716, (short)0x1b00);
		e.machine.writeWord(040000, (short)01111);
		e.machine.writeWord(0100000, (short)03333);
		// Page 3 at 040000 too
		e.machine.writeWord(0177716, (short)0x3b00);
		assertEquals(03333, peek(e, 040000));
		// ROM (bit 0: BASIC part 0) at 0100000: RAM page 3 is gone and writes do nothing
		e.machine.writeWord(0177716, (short)0x3801);
		assertEquals(0, peek(e, 0100000));
		e.machine.writeWord(0100000, (short)07777);
		e.machine.writeWord(0177716, (short)0x1b00);
		assertEquals(03333, peek(e, 0100000));
		assertEquals(01111, peek(e, 040000));
	}

	/** An SMK512 machine with an IDE image: passport (1 track, 2 heads, 4 sectors), then 16 sectors */
	Emulator smk(File f, boolean mount, boolean readOnly) throws IOException {
		ByteBuffer img = ByteBuffer.allocate(17 * 512).order(ByteOrder.LITTLE_ENDIAN);
		img.putShort(2, (short)1).putShort(6, (short)2).putShort(12, (short)4);
		// Word i of sector s = s*256+i
		for (int s = 1; s < 17; s++)
			for (int i = 0; i < 256; i++) img.putShort(s * 512 + 2 * i, (short)(s * 256 + i));
		Files.write(f.toPath(), img.array());
		MachineConfiguration conf = new MachineConfiguration();
		conf.machine.select(4);
		conf.diskIDE0 = new bk2010.preferences.types.Disk(f, true);
		conf.diskIDE0.doMount.setState(mount);
		conf.diskIDE0.readOnly.setState(readOnly);
		return TestDisplay.emulator(conf, "-silent");
	}

	/** Writes an IDE command with its registers, inverted as on the bus; returns the status. */
	static int ide(Emulator e, int cyl, int head, int sector, int count, int command) {
		// The low track register holds the cylinder's high byte
		int[] addrs = {0177742, 0177744, 0177746, 0177750, 0177752, 0177740};
		int[] values = {head, cyl >> 8, cyl & 0xff, sector, count, command};
		for (int i = 0; i < addrs.length; i++) e.machine.writeWord(addrs[i], (short)~values[i]);
		return ideRead(e, 0177740);
	}

	static int ideRead(Emulator e, int addr) {
		QBusReadDTO dto = new QBusReadDTO();
		e.machine.readWord(addr, dto, false);
		return ~dto.value & 0xffff;
	}

	@Test public void smkReadsSectorsOfTheIdeImage() throws Exception {
		Emulator e = smk(tmp.newFile("c.hdi"), true, false);
		// CHS 0/1/2 is sector (0*2+1)*4+2 = 6; 1/1/4, sector 16, is the image's last
		for (int[] chs : new int[][] {{0, 1, 2, 6}, {1, 1, 4, 16}}) {
			assertEquals(0x48, ide(e, chs[0], chs[1], chs[2], 1, 0x20) & 0xff);
			for (int i = 0; i < 256; i++) assertEquals(chs[3] * 256 + i, ideRead(e, 0177756));
			// One sector was asked for: the transfer ends with it
			assertEquals(0x40, ideRead(e, 0177740) & 0xff);
		}
		// Past the image: an error and no data
		assertEquals(0x41, ide(e, 2, 0, 1, 1, 0x20) & 0xff);
		// An unknown command is aborted
		assertEquals(0x41, ide(e, 0, 0, 1, 1, 0x50) & 0xff);
		assertEquals(4, ideRead(e, 0177754) & 0xff);
	}

	@Test public void smkIdeDiskMountAndReadOnly() throws Exception {
		File f = tmp.newFile("c.hdi");
		// Mount off: no drive answers
		Emulator e = smk(f, false, false);
		assertEquals(0xb671, ~ideRead(e, 0177740) & 0xffff);
		e = smk(f, true, true);
		byte[] before = Files.readAllBytes(f.toPath());
		assertEquals(0x48, ide(e, 0, 0, 1, 1, 0x30) & 0xff);
		for (int i = 0; i < 256; i++) e.machine.writeWord(0177756, (short)~0x5555);
		assertArrayEquals(before, Files.readAllBytes(f.toPath()));
	}

	@Test public void altproIdeControllerStatusHeadAndWrite() throws Exception {
		// 16 heads by 255 sectors, one cylinder, after sector 0; word 0 of sector s is s
		File f = tmp.newFile("a.hdi");
		ByteBuffer img = ByteBuffer.allocate(4081 * 512).order(ByteOrder.LITTLE_ENDIAN);
		for (int s = 0; s < 4081; s++) img.putShort(s * 512, (short)s);
		Files.write(f.toPath(), img.array());
		AltproHDDController c = new AltproHDDController();
		c.mount(new HDD(f, false));
		QBusReadDTO dto = new QBusReadDTO();
		// Head 3 with the mode bits 0xa0 set, sector 2: (0*16+3)*255+2 = 767
		for (int command : new int[] {0x20, 0x30}) {
			int[] values = {0xa3, 0, 0, 2, 1, command};
			for (int i = 0; i < values.length; i++)
				c.writeWord(new int[] {0177742, 0177744, 0177746, 0177750, 0177752, 0177740}[i], (short)~values[i]);
			c.readWord(0177740, dto, false);
			assertEquals(0x48, ~dto.value & 0xff);
			if (command == 0x20) {
				c.readWord(0177756, dto, false);
				assertEquals(767, ~dto.value & 0xffff);
			}
		}
		for (int i = 0; i < 256; i++) c.writeWord(0177756, (short)~0x1234);
		// Sector 256 is past the track: an error, not a read
		c.writeWord(0177750, (short)~256);
		c.writeWord(0177740, (short)~0x20);
		c.readWord(0177740, dto, false);
		assertEquals(0x41, ~dto.value & 0xff);
		assertEquals(0x1234, ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN).getShort(767 * 512 + 510));
	}

	@Test public void serialPortKeepsItsTransmitInterruptEnabled() {
		FocalIRPS port = new FocalIRPS();
		port.writeWord(0177564, (short)0100);
		port.writeByteAsWord(0177566, (short)'A');
		assertFalse(port.gotInterrupt());
		assertEquals('A', port.pollTx());
		assertTrue(port.gotInterrupt());
	}

	@Test public void fakeTapeLoadsAndSavesBinFiles() throws Exception {
		File files = new File(PathStrings.binFilesPath);
		files.mkdirs();
		File in = new File(files, "tapein.bin"), out = new File(files, "tapeout.bin");
		try {
			Files.copy(bin(03000, 01234, 04321).toPath(), in.toPath());
			// MOV #2000,R1; JSR PC,@#116076; MOV #2100,R1; JSR PC,@#116076; BR .
			Emulator e = emulator("-bk10", "-silent", "-bin", bin(01000, 012701, 02000, 04737, 0116076,
					012701, 02100, 04737, 0116076, 0777).getPath());
			// Block at 02000: read (3), file address, name "TAPEIN"; at 02100: write (2) 32 KB from 0
			int[] read = {3, 0, 0, 'T' | 'A' << 8, 'P' | 'E' << 8, 'I' | 'N' << 8, 0};
			int[] write = {2, 0, 0100000, 'T' | 'A' << 8, 'P' | 'E' << 8, 'O' | 'U' << 8, 'T'};
			for (int i = 0; i < read.length; i++) {
				e.machine.writeWord(02000 + 2 * i, (short)read[i]);
				e.machine.writeWord(02100 + 2 * i, (short)write[i]);
			}
			e.runFrame();
			assertEquals(01234, peek(e, 03000));
			assertEquals(04321, peek(e, 03002));
			// Status byte 0 (done), and both calls returned to the caller
			assertEquals(0, peek(e, 02000) >> 8);
			assertEquals(0, peek(e, 02100) >> 8);
			assertEquals(01020, e.cpu.regs[7]);
			assertEquals(0776, e.cpu.regs[6]);
			byte[] saved = Files.readAllBytes(out.toPath()), loaded = Files.readAllBytes(in.toPath());
			assertEquals(4 + 0100000, saved.length);
			assertArrayEquals(new byte[] {0, 0, 0, (byte)0x80}, Arrays.copyOf(saved, 4));
			assertArrayEquals(Arrays.copyOfRange(loaded, 4, 8), Arrays.copyOfRange(saved, 4 + 03000, 4 + 03004));
			// BK-0011M: MOV #2000,R0; JSR PC,@#154614; BR .; the status byte is at 42
			e = emulator("-bk11m", "-silent", "-bin", bin(01000, 012700, 02000, 04737, 0154614, 0777).getPath());
			read[0] = 1;
			for (int i = 0; i < read.length; i++) e.machine.writeWord(02000 + 2 * i, (short)read[i]);
			e.runFrame();
			assertEquals(04321, peek(e, 03002));
			assertEquals(0, peek(e, 42) & 0xff);
		} finally {
			in.delete(); out.delete();
		}
	}

	@Test public void stopKeyReturnsToTheInterruptedProgram() throws Exception {
		// MOV #1020,@#4; CLR @#6; WAIT; BR .-2; 0; at 01020 the handler: MOV (SP),@#1100; RTI
		MachineConfiguration conf = new MachineConfiguration();
		conf.parseCommandLine(new String[] {"-bk10", "-silent", "-bin",
				bin(01000, 012737, 01020, 4, 05037, 6, 1, 0776, 0, 011637, 01100, 2).getPath()});
		KeyMapper keys = new KeyMapper(new JoystickMapper());
		Emulator e = new Emulator(conf, new TestDisplay(keys), false);
		for (int i = 0; i < 2; i++) {
			e.runFrame();
			e.machine.writeWord(01100, (short)0);
			keys.keyPressed(new KeyEvent(new Canvas(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
			e.processInput();
			e.runFrame();
			// The handler returned after the WAIT, and the program waits on
			assertEquals(01014, peek(e, 01100));
			assertEquals(01014, e.cpu.regs[7]);
			assertEquals(0776, e.cpu.regs[6]);
		}
	}

	@Test public void logProfileAndTraceFiles() throws Exception {
		File dir = tmp.newFolder();
		// MOV #1014,@#4; INC R0; HALT; BR .-4; at 01014 the trap handler: RTI
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", new File(System.getProperty("java.class.path")).getAbsolutePath(), "bk2010.Emulator",
				"-bk10", "-silent", "-log", "-profile", "-trace", "1010", "-bin",
				bin(01000, 012737, 01014, 4, 05200, 0, 0775, 2).getPath()).directory(dir).redirectErrorStream(true);
		pb.redirectOutput(new File(dir, "out.txt"));
		new File(dir, "roms").mkdir();
		for (String rom : new File(PathStrings.romsPath).list())
			Files.copy(new File(PathStrings.romsPath, rom).toPath(), new File(dir + "/roms", rom).toPath());
		Process p = pb.start();
		File log = new File(dir, "bk2010.log");
		for (int i = 0; i < 100 && !(log.exists() && Files.readString(log.toPath()).contains("Entering")); i++)
			Thread.sleep(100);
		Thread.sleep(500);
		p.destroy();
		assertTrue(p.waitFor(10, TimeUnit.SECONDS));
		assertTrue(Files.readString(log.toPath()).contains("Forced loading"));
		String profile = Files.readString(new File(dir, "profile.log").toPath());
		assertTrue(profile, profile.contains("00001000;") && profile.contains("00001006;"));
		String trace = Files.readString(new File(dir, "trace.log").toPath());
		// Tracing starts when PC first reaches 01010, then goes on
		assertTrue(trace, trace.startsWith("001010: 000000") && trace.contains("\nHALT to 160002\n")
				&& trace.contains("001006: 005200"));
	}
}
