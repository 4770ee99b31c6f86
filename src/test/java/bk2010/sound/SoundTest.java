/*
 * Builds a BK-0010 with its CPU, a sound renderer producing 48 kHz samples and optionally two AY
 * chips, and records the output to a WAV file. It reads the file back to check the beeper, AY
 * tones, noise, envelopes, Covox modes and tape input and output. build must run before run or
 * played, and played shuts the writer down, so each build records once. Levels are checked against
 * fixed values such as ±4096 and 3400 around -4096.
 */
package bk2010.sound;

import static org.junit.Assert.*;

import bk2010.hardware.BaseBK001x;
import bk2010.hardware.TimeScaler;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.bus.registers.AZAY;
import bk2010.hardware.cpu.K1801VM1;
import bk2010.io.Mouse;
import bk2010.preferences.MachineConfiguration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Sound, AY, Covox and tape, joined as Emulator joins them (BK-0010 at 3 MHz) */
public class SoundTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	BaseBK001x machine;
	K1801VM1 cpu;
	SoundRenderer sr;
	WaveWriter ww;
	File wav;
	AY8910 synthA, synthB;

	void build(boolean ay) throws Exception {
		machine = new BaseBK001x(new Mouse(), false);
		cpu = new K1801VM1(machine);
		machine.timer.setTimeSource(cpu);
		machine.setTimeSource(new TimeScaler(cpu, 4), 12_000_000);
		machine.setRaster(new byte[512 * 256]);
		StreamOutput so;
		// 3_000_000 / 48000 gives 62.5 CPU cycles per sample, the figure run and the tests divide
		// by.
		sr = new SoundRenderer(so = new StreamOutput(), cpu, 3_000_000 / 48000f);
		if (ay) {
			synthA = new AY8910(62.5f); synthB = new AY8910(62.5f);
			machine.setSynths(synthA, synthB);
			sr.setSynths(synthA, synthB);
			machine.attach(new AZAY(synthA, synthB));
		}
		machine.setSoundRenderer(sr);
		cpu.reset();
		so.setWaveWriter(ww = new WaveWriter(wav = tmp.newFile()));
	}

	/** Lets n samples of time pass (62.5 CPU cycles each) and pushes them to the line */
	void run(int n) { cpu.cycles(n * 125 / 2); sr.push(); }

	/** Ends the run as the program's exit does and reads back what reached the line */
	short[] played() throws Exception {
		// The writer is shut down first so the WAV file is complete before it is read.
		ww.shutdown();
		AudioInputStream in = AudioSystem.getAudioInputStream(wav);
		AudioFormat f = in.getFormat();
		assertEquals(48000f, f.getSampleRate(), 0);
		assertEquals(16, f.getSampleSizeInBits());
		assertEquals(1, f.getChannels());
		byte[] b = in.readAllBytes();
		// Mono 16-bit frames take two bytes each, so the byte count must be twice the frame count.
		assertEquals(in.getFrameLength() * 2, b.length);
		short[] s = new short[b.length / 2];
		ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
		return s;
	}

	/** How often the samples cross level t */
	static int changes(short[] s, int from, int to, int t) {
		int n = 0;
		// A change is counted where neighbouring samples fall on different sides of t.
		for (int i = from + 1; i < to; i++) if (s[i] > t != s[i - 1] > t) n++;
		return n;
	}

	void ay(int reg, int val) { // through port 0177714, which inverts the bus
		// A word write selects the register and a byte write sets its value, both complemented
		// before the port inverts them back.
		machine.writeWord(0177714, (short)~reg);
		machine.writeByte((short)0177714, (byte)~val);
	}

	@Test public void beeperFollowsProgram() throws Exception {
		build(false);
		// MOV #100,R0; L: MOV R0,@#177716; MOV #40,R1; SOB R1,.; COM R0; BR L
		int[] prog = { 012700, 0100, 010037, 0177716, 012701, 040, 077101, 005100, 000771 };
		for (int i = 0; i < prog.length; i++) machine.writeWord(01000 + 2 * i, (short)prog[i]);
		cpu.regs[7] = 01000;
		long first = -1, last = 0; int loops = 0;
		while (cpu.getCycles() < 300_000) {
			if (cpu.regs[7] == 01010) { // just wrote 0177716
				if (first < 0) first = cpu.getCycles(); else loops++;
				last = cpu.getCycles();
			}
			cpu.exec_insn(false);
		}
		sr.push();
		short[] s = played();
		// Each pass through the loop toggles the speaker once, so cycles per loop divided by 62.5
		// gives samples per toggle.
		double perToggle = (last - first) / (double)loops / 62.5; // samples per loop
		// Two samples are trimmed at each end so partial toggles at the edges do not count.
		int a = (int)(first / 62.5) + 2, b = (int)(last / 62.5) - 2;
		assertEquals((b - a) / perToggle, changes(s, a, b, 0), 2);
		assertEquals(4096, Math.abs(s[a]));
	}

	@Test public void ayTonesNoiseEnvelope() throws Exception {
		build(true);
		ay(2, 100); ay(3, 0); ay(7, 075); ay(9, 15); // tone B, 625 Hz: 125 changes in 0.1 s
		run(4800);
		ay(9, 0);
		// At 0177172 a word write puts the register in the low byte and the value in the high
		// byte; the byte writes to 0177172 and 0177173 set the index and the value one at a time.
		machine.writeWord(0177172, (short)(4 | 50 << 8)); // AZAY: tone C, 1250 Hz
		machine.writeByte((short)0177172, (byte)7);
		machine.writeByte((short)0177173, (byte)073);
		machine.writeWord(0177172, (short)(10 | 15 << 8));
		run(4800);
		machine.writeWord(0177172, (short)(10 | 0 << 8));
		int[] regs = { 6, 16, 7, 037, 10, 15 }; // the other chip: noise only on C
		// The pairs are written as register in the low byte and value in the high byte: noise
		// period 16, mixer 037, amplitude 15 on C.
		for (int i = 0; i < regs.length; i += 2) machine.writeWord(0177174, (short)(regs[i] | regs[i + 1] << 8));
		run(4800);
		machine.writeWord(0177174, (short)(7 | 077 << 8));
		machine.writeWord(0177174, (short)(12 | 1 << 8)); // envelope 256 * 0.768 samples a step
		machine.writeWord(0177174, (short)(10 | 16 << 8));
		machine.writeWord(0177174, (short)(13 | 015 << 8)); // rise, then hold high
		run(4800);
		short[] s = played();
		assertEquals(122, changes(s, 100, 4800, -4096), 1); // 4700 / 38.4
		short[] b = Arrays.copyOfRange(s, 100, 4800);
		Arrays.sort(b);
		// Volume 15 swings the tone 3400 each way around the -4096 base.
		assertEquals(-4096 - 3400, b[0]);
		assertEquals(-4096 + 3400, b[b.length - 1]);
		// 1250 Hz changes level 2500 times a second, so about 4700 samples give 4700*2500/48000 ≈
		// 245 changes.
		assertEquals(245, changes(s, 4900, 9600, -4096), 1);
		HashSet<Integer> runs = new HashSet<Integer>();
		// r counts the samples since the last change, and the set collects the distinct run
		// lengths.
		for (int i = 9601, r = 0; i < 14400; i++, r++)
			if (s[i] != s[i - 1]) { runs.add(r); r = 0; }
		assertTrue(runs.toString(), runs.size() > 5); // irregular, unlike a tone
		// The envelope rises for 16 steps of about 197 samples, so the output never falls in that
		// span.
		for (int i = 14401; i < 14400 + 16 * 197; i++) assertTrue(s[i] >= s[i - 1]);
		assertEquals(-4096, s[14402]);
		// After the rise, the held level stays at full volume to the end.
		assertEquals(-4096 + 3400, s[17900]);
		assertEquals(-4096 + 3400, s[19199]);
	}

	/** Each envelope shape over three cycles: / rising, \ falling, _ low, ^ high */
	@Test public void envelopeShapes() {
		String[] shapes = { "\\__", "\\__", "\\__", "\\__", "/__", "/__", "/__", "/__",
				"\\\\\\", "\\__", "\\/\\", "\\^^", "///", "/^^", "/\\/", "/__" };
		for (int shape = 0; shape < 16; shape++) {
			AY8910 ay = new AY8910(62.5f);
			// Period 125 gives 96 samples a step, so a 16-step cycle is 1536 samples.
			int[] regs = { 7, 077, 8, 16, 11, 125, 13, shape }; // 96 samples a step
			for (int i = 0; i < regs.length; i += 2) { ay.setRegIndex(regs[i]); ay.writeReg((byte)regs[i + 1]); }
			StringBuilder got = new StringBuilder();
			int start = 0;
			for (int i = 0; i < 3 * 1536; i++) {
				int v = ay.nextSample();
				// The start is sampled 48 samples into each cycle and the end 48 before it ends;
				// comparing the two gives the direction.
				if (i % 1536 == 48) start = v;
				if (i % 1536 == 1488)
					got.append(start == v ? (v == 0 ? '_' : '^') : start < v ? '/' : '\\');
			}
			assertEquals("shape " + shape, shapes[shape], got.toString());
		}
	}

	@Test public void covoxModes() throws Exception {
		int[] bytes = { 0x00, 0xFF, 0x80, 0x40 };
		for (int mode = 0; mode < 4; mode++) {
			build(false);
			machine.setCovoxMode(mode);
			// Each byte is held for 10 samples, and the last one of each block, at 10*i+9, is
			// checked.
			for (int v : bytes) { machine.writeByte((short)0177714, (byte)v); run(10); }
			short[] s = played();
			for (int i = 0; i < bytes.length; i++) {
				// Smart mode (2) drops a byte write that follows no byte write.
				int v = mode == 0 || mode == 2 && i == 0 ? 0x80 : bytes[i];
				// For example 0xFF gives (-16 + 127/4)*256 = (-16+31)*256 = 3840, and 0x40 gives
				// (-16-16)*256 = -8192.
				assertEquals("mode " + mode, (-16 + (v - 0x80) / 4) * 256, s[10 * i + 9]);
			}
		}
	}

	@Test public void tapeOutIsWavOfTheRun() throws Exception {
		MachineConfiguration conf = new MachineConfiguration();
		// The parsed configuration is only checked for its tape flags; build does not use it.
		conf.parseCommandLine(new String[] { "-tapeout", "t.wav" });
		assertTrue(conf.writeTape.isOutput);
		assertTrue(conf.writeTape.useTape.getState());
		build(false);
		run(480);
		machine.writeWord(0177716, (short)0100);
		run(480);
		short[] s = played();
		// 480 + 480 samples, with nothing lost or added at the write.
		assertEquals(960, s.length);
		// The level is -4096 before bit 0100 is set at 0177716 and 4096 after.
		assertEquals(-4096, s[479]);
		assertEquals(4096, s[481]);
	}

	@Test public void tapeInFollowsWave() throws Exception {
		// 22.05 kHz 16-bit stereo: 50 frames high (100 tape samples), then 50 low, five times
		byte[] d = new byte[500 * 4];
		// i is a byte index with 4 bytes per frame, so i/200 flips every 50 frames; a high byte of
		// 0x40 is positive and 0xC0 negative, giving 500 frames in all.
		for (int i = 0; i < d.length; i += 2) d[i + 1] = (byte)(i / 200 % 2 == 0 ? 0x40 : 0xC0);
		File f = tmp.newFile("in.wav");
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(d),
				new AudioFormat(22050f, 16, 2, true, false), d.length / 4), AudioFileFormat.Type.WAVE, f);
		build(false);
		machine.setTapeReader(new WaveReader(f));
		QBusReadDTO r = new QBusReadDTO();
		StringBuilder bits = new StringBuilder();
		for (int i = 0; i < 1100; i++) {
			cpu.cycles(68); // 272 ticks of the 12 MHz clock: one tape sample
			machine.readWord(0177716, r, false);
			// Bit 32 of 0177716 is the tape input level.
			bits.append((r.value & 32) / 32);
		}
		String got = bits.toString();
		// The pattern allows two samples of drift on each half period and a short lead-in before
		// the first high run.
		assertTrue(got, got.matches("0{0,4}1{98,102}(0{98,102}1{98,102}){4}0{98,102}1+"));
	}

	@Test public void unreadableTapeIsIdle() throws Exception {
		File bad = tmp.newFile("bad.wav");
		for (File f : new File[] { new File(tmp.getRoot(), "missing.wav"), bad }) {
			WaveReader r = new WaveReader(f);
			// A missing file and an empty file both give a reader whose samples stay at 32.
			assertEquals(32, r.nextSample());
			assertEquals(32, r.lastSample());
		}
	}
}
