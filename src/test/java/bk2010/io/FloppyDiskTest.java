/*
 * Drives two floppy images through the disk controller's registers, as a program would: 0177130
 * for control and status, 0177132 for data. The tests step the head, wait for the data-ready bit,
 * search ID fields, read and write sectors, and check that changes reach the image file. All
 * helpers share one machine, CPU and pair of drives. Every status read first runs 20 CPU cycles,
 * so the emulated disk turns while the test polls. Images are 819200 bytes: 80 tracks, 2 sides and
 * 10 sectors of 512 bytes.
 */
package bk2010.io;

import static org.junit.Assert.*;

import bk2010.hardware.BaseBK001x;
import bk2010.hardware.TimeScaler;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.bus.registers.FDDController;
import bk2010.hardware.cpu.K1801VM1;
import java.io.File;
import java.nio.file.Files;
import org.junit.*;
import org.junit.rules.*;

/** The drives through FDDController and the bus, joined as Emulator does. */
public class FloppyDiskTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The timeout bounds the busy-wait loops in waitTR and findId, which would otherwise spin
	 * forever if a bit never appears.
	 */
	@Rule public Timeout timeout = Timeout.seconds(20);
	BaseBK001x machine = new BaseBK001x(new Mouse(), false);
	K1801VM1 cpu = new K1801VM1(machine);
	FloppyDisk a = new FloppyDisk(3_000_000), b = new FloppyDisk(3_000_000);
	QBusReadDTO r = new QBusReadDTO();
	/**
	 * The low bits pick the drive: the last test sets 0x12 to use drive b, and every helper ORs
	 * this value into each control word.
	 */
	int sel = 0x11;

	@Before public void join() {
		machine.timer.setTimeSource(cpu);
		machine.setTimeSource(new TimeScaler(cpu, 4), 12_000_000);
		machine.setRaster(new byte[512 * 256]);
		machine.attach(new FDDController(a, b, cpu));
		machine.setFDD10Model();
	}

	File image(String name, int seed) throws Exception {
		byte[] d = new byte[819200];
		for (int i = 0; i < d.length; i++)
			d[i] = (byte) (i * seed + (i >> 9));
		File f = tmp.newFile(name);
		Files.write(f.toPath(), d);
		return f;
	}

	void ctl(int v) { machine.writeWord(0177130, (short) v); }
	/**
	 * Without the cycles before each read, emulated time would not advance and waitTR could never
	 * see the ready bit.
	 */
	int status() { cpu.cycles(20); machine.readWord(0177130, r, false); return r.value & 0xFFFF; }
	void waitTR() { while ((status() & 0x80) == 0); }
	int next() { waitTR(); machine.readWord(0177132, r, false); return r.value & 0xFFFF; }
	void put(int w) { waitTR(); machine.writeWord(0177132, (short) w); }
	/**
	 * Each step pulses bit 0x80 high then low, and bit 6 gives the direction: in=1 moves toward
	 * higher tracks and in=0 back toward track 0, as stepsWithinTracks shows.
	 */
	void step(int in, int n) { for (int i = 0; i < n; i++) { ctl(sel | in << 6 | 0x80); ctl(sel | in << 6); } }

	/**
	 * CRC-16 with polynomial 0x1021 and start value 0xFFFF, fed whole 16-bit words most
	 * significant bit first; it must match the word the controller gives after an ID field.
	 */
	static int crc(int... words) {
		int c = 0xFFFF;
		for (int w : words) {
			c ^= w;
			for (int i = 0; i < 16; i++) c = (c & 0x8000) != 0 ? (c << 1) ^ 0x1021 : c << 1;
		}
		return c & 0xFFFF;
	}

	/** Searches the ID field of sector n on side s and checks it is of track t. */
	void findId(int t, int s, int n) {
		for (;;) {
			// 0x100 starts a marker search, and the loop repeats until the ID of sector n passes
			// under the head; bit 5 selects the side.
			ctl(sel | s << 5 | 0x100);
			if (next() != 0xA1FE) continue;
			int ts = next(), ns = next();
			if (ns >> 8 != n) continue;
			// ts has the track in its high byte and the side in its low byte; ns has the sector
			// and the size code 2.
			assertEquals(t << 8 | s, ts);
			assertEquals(n << 8 | 2, ns);
			assertEquals(crc(0xA1A1, 0xA1FE, ts, ns), next());
			// Bit 0x4000 is set once a correct CRC has passed and is clear within a field, as read
			// checks after the data marker.
			assertTrue((status() & 0x4000) != 0);
			return;
		}
	}

	/** Reads sector n of side s on track t, checking its ID field and the CRC of its data field. */
	int[] read(int t, int s, int n) {
		findId(t, s, n);
		ctl(sel | s << 5 | 0x100);
		assertEquals(0xA1FB, next());
		assertEquals(0, status() & 0x4000);
		int[] d = new int[256];
		for (int i = 0; i < 256; i++) d[i] = next();
		// The data CRC word is read but not compared; the status bit checked next reports it
		// instead.
		next();
		assertTrue((status() & 0x4000) != 0);
		return d;
	}

	static void assertSector(byte[] img, int t, int s, int n, int[] d) {
		// For track 5, side 1, sector 7 the offset is ((5*2+1)*10+6)*512 = 116*512 = 59392; each
		// word is built little-endian from two bytes.
		int off = ((t * 2 + s) * 10 + n - 1) * 512;
		for (int i = 0; i < 256; i++)
			assertEquals((img[off + 2 * i] & 0xFF) | (img[off + 2 * i + 1] & 0xFF) << 8, d[i]);
	}

	/** After the ID field of the sector, writes a marker and a data field; the drive adds the CRC. */
	void write(int t, int s, int n, int seed) {
		findId(t, s, n);
		ctl(sel | s << 5 | 0x200);
		put(0xA1A1);
		ctl(sel | s << 5);
		put(0xA1FB);
		for (int i = 0; i < 256; i++) put(i * seed);
		// The extra cycles let the drive append the CRC before the next command arrives.
		cpu.cycles(1000);
	}

	@Test public void readsSector() throws Exception {
		File f = image("a.img", 3);
		a.mountImage(f, false);
		ctl(sel);
		step(1, 5);
		assertSector(Files.readAllBytes(f.toPath()), 5, 1, 7, read(5, 1, 7));
	}

	/** The image with sector n of side s on track t holding the words i * 0x0101 that write() puts. */
	static byte[] written(byte[] img, int t, int s, int n) {
		int off = ((t * 2 + s) * 10 + n - 1) * 512;
		// With seed 0x0101 the word i*0x0101 has both bytes equal to i, so byte j of the sector
		// holds j/2.
		for (int i = 0; i < 512; i++) img[off + i] = (byte) (i / 2);
		return img;
	}

	@Test public void writtenSectorReachesImageOnDeselectAndAtExit() throws Exception {
		File f = image("a.img", 3);
		// The expected bytes are computed from the file before mounting, so they stay independent
		// of what the drive does.
		byte[] expected = written(Files.readAllBytes(f.toPath()), 2, 1, 4);
		a.mountImage(f, false);
		ctl(sel);
		step(1, 2);
		write(2, 1, 4, 0x0101);
		assertSector(expected, 2, 1, 4, read(2, 1, 4));
		// Deselecting the drive with 0 must write the changed track back to the file.
		ctl(0);
		assertArrayEquals(expected, Files.readAllBytes(f.toPath()));
		// Written with the drive still selected when the program ends
		ctl(sel);
		write(2, 1, 5, 0x0101);
		// Reading status runs the cycles that finish the write, and the shutdown then flushes it
		// as the program's exit would.
		status();
		bk2010.TestDisplay.shutdown();
		assertArrayEquals(written(expected, 2, 1, 5), Files.readAllBytes(f.toPath()));
	}

	@Test public void writeSurvivesStepAndIsFlushedOnUnmount() throws Exception {
		File f = image("a.img", 3);
		byte[] expected = written(Files.readAllBytes(f.toPath()), 0, 0, 9);
		a.mountImage(f, false);
		ctl(sel);
		write(0, 0, 9, 0x0101);
		// Stepping away and back makes the sector come back after the head moves.
		step(1, 1);
		step(0, 1);
		assertSector(expected, 0, 0, 9, read(0, 0, 9));
		a.unmountImage();
		assertArrayEquals(expected, Files.readAllBytes(f.toPath()));
	}

	@Test public void readOnlyImageIsProtectedAndUnchanged() throws Exception {
		File f = image("a.img", 5);
		byte[] before = Files.readAllBytes(f.toPath());
		a.mountImage(f, true);
		ctl(sel);
		// Bit 4 reports write protection for a read-only mount.
		assertTrue((status() & 4) != 0);
		// The write goes through the motions, but the sector must still hold its old bytes.
		write(0, 0, 1, 0x0101);
		assertSector(before, 0, 0, 1, read(0, 0, 1));
		ctl(0);
		a.unmountImage();
		assertArrayEquals(before, Files.readAllBytes(f.toPath()));
	}

	@Test public void stepsWithinTracks() throws Exception {
		a.mountImage(image("a.img", 3), false);
		ctl(sel);
		// Bit 1 reports track 0, and stepping outward three more times leaves the head there.
		assertEquals(1, status() & 1);
		step(0, 3);
		assertEquals(1, status() & 1);
		step(1, 1);
		assertEquals(0, status() & 1);
		findId(1, 0, 1);
		// 100 inward steps stop at the last track, 79.
		step(1, 100);
		findId(79, 1, 10);
		step(0, 78);
		findId(1, 0, 2);
		step(0, 1);
		assertEquals(1, status() & 1);
	}

	@Test public void missingImageNotReadyAndChangedDiskIsRead() throws Exception {
		a.mountImage(new File(tmp.getRoot(), "none.img"), false);
		ctl(sel);
		// Bit 2 reports ready, and it stays clear when the image file does not exist.
		assertEquals(0, status() & 2);
		b.mountImage(image("b.img", 5), false);
		// The assignment switches every helper to drive b.
		ctl(sel = 0x12);
		read(0, 1, 3);
		// As Emulator does after DiskChangeDialog's OK
		b.unmountImage();
		assertEquals(0, status() & 2);
		File f = image("c.img", 7);
		b.mountImage(f, false);
		assertEquals(2, status() & 2);
		assertSector(Files.readAllBytes(f.toPath()), 0, 1, 3, read(0, 1, 3));
	}
}
