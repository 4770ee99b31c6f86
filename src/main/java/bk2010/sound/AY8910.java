package bk2010.sound;

import java.util.Arrays;

/**
 * The AY-3-8910 sound chip: three square-wave tone channels, a noise generator, an envelope
 * generator and a mixer over sixteen registers. nextSample gives the sum of the three channels
 * for one output sample.
 */
public class AY8910 implements SoundProvider {
	/** Output of a channel at level 15; six channels (two chips) and the beeper fit in 16 bits */
	private static final int MAX_LEVEL = 3400;
	/** Channel output for each level: about 3 dB a step, level 0 silent */
	private static final int[] LEVELS = new int[16];
	static {
		for (int i = 1; i < 16; i++)
			LEVELS[i] = (int)Math.round(MAX_LEVEL * Math.pow(2, (i - 15) / 2.0));
	}

	/** Ticks of the chip's clock/8 per output sample, 16.16 fixed point */
	private final long step;
	private final int[] regs = new int[16];
	private int index;
	/** Tick counters (16.16) of tone A, B, C, noise and envelope */
	private final long[] counts = new long[5];
	private final boolean[] toneHigh = new boolean[3];
	/** 17-bit noise shift register; bit 0 is the noise output */
	private int noise;
	/** Envelope: step 0-15 of the current cycle, XORed with 15 while decaying */
	private int envStep, envFlip;
	private boolean envHold;

	/**
	 * @param clockRatio the chip's clock divided by 16, in kHz, against 48 kHz output samples
	 */
	public AY8910(float clockRatio) {
		step = Math.round(clockRatio * 2 / 48 * 65536);
		reset();
	}

	public void setRegIndex(int index) {
		this.index = index & 15;
	}

	public void writeReg(byte value) {
		regs[index] = value & 0xFF;
		if (index == 13) {
			// Any write restarts the envelope: bit 2 attack rises from 0, else it falls from 15.
			envStep = 0;
			envFlip = (value & 4) != 0 ? 0 : 15;
			envHold = false;
			counts[4] = 0;
		}
	}

	public void reset() {
		Arrays.fill(regs, 0);
		Arrays.fill(counts, 0);
		Arrays.fill(toneHigh, false);
		index = 0;
		noise = 1;
		envStep = envFlip = 0;
		envHold = true;
	}

	public int nextSample() {
		for (int c = 0; c < 3; c++)
			if ((ticks(c, (regs[c * 2 + 1] & 15) << 8 | regs[c * 2]) & 1) != 0)
				toneHigh[c] = !toneHigh[c];
		// Noise and envelope step once per 16 chip clocks times their period: 2 ticks of clock/8.
		for (long n = ticks(3, 2 * (regs[6] & 31)); n > 0; n--)
			noise = (noise >> 1) | ((noise ^ (noise >> 3)) & 1) << 16;
		for (long n = ticks(4, 2 * (regs[12] << 8 | regs[11])); n > 0 && !envHold; n--)
			envelopeStep();

		int sum = 0;
		for (int c = 0; c < 3; c++) {
			// A set mixer bit keeps that source from silencing the channel.
			boolean high = (toneHigh[c] || (regs[7] & 1 << c) != 0)
					&& ((noise & 1) != 0 || (regs[7] & 8 << c) != 0);
			int vol = regs[8 + c];
			int level = LEVELS[(vol & 16) != 0 ? envStep ^ envFlip : vol & 15];
			sum += high ? level : -level;
		}
		return sum;
	}

	/** Advances counter i by one sample; returns how many periods (0 counts as 1) ended */
	private long ticks(int i, int period) {
		long p = (long)Math.max(period, 1) << 16;
		counts[i] += step;
		long n = counts[i] / p;
		counts[i] %= p;
		return n;
	}

	/** One envelope step; at the end of a cycle the shape (register 13) says what follows */
	private void envelopeStep() {
		if (++envStep < 16)
			return;
		int shape = regs[13];
		if ((shape & 8) == 0) {
			// No continue: silent from now on
			envStep = envFlip = 0;
			envHold = true;
		} else if ((shape & 1) != 0) {
			// Hold the last level, or the opposite one when alternating
			envStep = 15;
			if ((shape & 2) != 0)
				envFlip ^= 15;
			envHold = true;
		} else {
			envStep = 0;
			if ((shape & 2) != 0)
				envFlip ^= 15;
		}
	}
}
