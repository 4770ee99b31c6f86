package bk2010.sound;

import bk2010.hardware.TimeSource;
import bk2010.util.Log;

import java.util.Arrays;

/**
 * This class implements automatically refreshing sound sink
 * with an interface similar to a sound card. Writing values
 * to a DAC generates sound until new value is written.
 * Transients can optionally be smoothed by a simple software
 * low-pass filter in this class. Also mixes output from
 * two SoundProviders.
 * 
 */
public final class SoundRenderer {
	/** Fixed-point scale factor */
	final private static int FPBASE = 4096;
	
	final private StreamOutput so;
	final private TimeSource ts;
	/**
	 * Cycles per sample in 1/4096 fixed point. For example, 22.5 cycles gives 92160.
	 */
	final private int xCPS;
	final private float recCps;

	private SoundProvider synthA;
	private SoundProvider synthB;
	
	final private static int BUF_SIZE = 32768;
	final private static int BUF_MASK = BUF_SIZE - 1;
	
	private byte[] buf;
	private int head, tail;
	
	private long lastUpdate;
	private int xSubSampleOffset;
	private final static int SND_ON = 16; 
	private final static int SND_OFF = -16; 
	private final static int SND_REST = 0;
	private int xAcc;
	private int val;
	private int covoxVal;
	private int bitVal;

	/** Poor man's low-pass filter */
	private int feedback;
	private boolean filterOn;

	public SoundRenderer(
			StreamOutput output,
			TimeSource timeSource,
			float cyclesPerSample) {
		so = output;
		ts = timeSource;
		xCPS = Math.round(cyclesPerSample * FPBASE);
		buf = new byte[BUF_SIZE];
		// Multiplying a time-weighted sum by this gives the mean level over one sample.
		recCps = 1.0f / xCPS;

		head = 0; tail = 0;
		
		xSubSampleOffset = 0;
		val = SND_OFF;
		covoxVal = 0;
		bitVal = SND_OFF;
		feedback = SND_REST;

		Arrays.fill(buf, (byte)0);

		lastUpdate = ts.getCycles();
	}
	
	public void setSynths(SoundProvider synthA, SoundProvider synthB) {
		this.synthA = synthA;
		this.synthB = synthB;
	}
	
	public void setFilterEnable(boolean en) {
		filterOn = en;
	}


	/**
	 * Renders the cycles since the last call at the current level val. Part-samples carry over in
	 * xAcc and xSubSampleOffset, weighted by cycles.
	 */
	public void catchUp() {
		long cycles = ts.getCycles();
		// The cast comes before the multiply, so more than 524287 cycles between calls overflow
		// the product.
		int xStep = (int)(cycles - lastUpdate) * FPBASE;
		
		int xRem = xCPS - xSubSampleOffset;
		if (xStep < xRem) {
			// Don't generate anything
			xAcc += val * xStep;
			xSubSampleOffset += xStep;
			lastUpdate = cycles;
			return;
		} else {
			// Generate this remaining timed sample
			xAcc += val * xRem;
			// Mean level times 256. A whole sample at val 16 gives 16 * 256 = 4096.
			int sum = (int) (xAcc * recCps * 256.0f);
			if (synthA != null) sum += synthA.nextSample();
			if (synthB != null) sum += synthB.nextSample();

			if (filterOn) {
				// One-pole low-pass: three quarters of the old output plus a quarter of the new
				// sample.
				feedback = (feedback / 2) + (feedback / 4) + (sum / 4);
				sum = feedback;
			}

			// put on wire, xAcc becomes zero
			buf[head] = (byte) (sum & 0xFF);
			// Samples are 16-bit little-endian, two bytes each.
			buf[head + 1] = (byte) (((sum & 0xFF00)) >> 8);
			
			// Nothing checks tail here. push() must drain the ring before head laps it, which is
			// 16384 samples.
			head = (head + 2) & BUF_MASK;

			xStep -= xRem;

			xSubSampleOffset = 0;
			xAcc = 0;

			// Generate all further integer samples; multiply CPS
			while (xStep >= xCPS) {
				sum = (int) (val * xCPS * recCps * 256.0f);
				if (synthA != null) sum += synthA.nextSample();
				if (synthB != null) sum += synthB.nextSample();
				
				if (filterOn) {
					feedback = (feedback / 2) + (feedback / 4) + (sum / 4);
					sum = feedback;
				}

				// put on wire
				buf[head] = (byte) (sum & 0xFF);
				buf[head + 1] = (byte) (((sum & 0xFF00)) >> 8);
				
				head = (head + 2) & BUF_MASK;
				
				xStep -= xCPS;
			}
			// Still xStep <= xCPS
			// Keep xStep in xAcc in fixed point
			xAcc = val * xStep;
			// The leftover part of a sample is weighted into the next one.
			xSubSampleOffset = xStep;
		}

		lastUpdate = cycles;
	}
	
	public void updateBit(int maskedVal) {
		// Time up to now has to be rendered at the old level before val changes.
		catchUp();
		
		// Bit output level is added together with the COVOX level.
		bitVal = (maskedVal == 0 ? SND_OFF : SND_ON);
		
		// val spans -48..47: the bit level is 16 or -16, and COVOX gives -32 for 0x00 up to 31 for
		// 0xFF.
		val = bitVal + covoxVal + SND_REST;
	}
	
	/**
	 * Updates sound value produced by PC COVOX. The low byte
	 * of the value is shifted to the -128..127 range and
	 * then scaled down.
	 */
	public void updateCovox(int value) {
		catchUp();
		// shift low byte to -128..127 range by subtracting 0x80,
		// then scale it down
		covoxVal = ((value & 0xFF) - 0x80) / 4;
		
		// Resulting value is sum of the COVOX level and
		// the bit generator level.
		val = bitVal + covoxVal + SND_REST;
	}
	
	public void push() {
		catchUp();

		// Equal indexes mean nothing is pending. The count below is in bytes, two per sample.
		if (head == tail) return;

		// every sample available in buf has to be written to PCM stream
		int count = (head - tail) & BUF_MASK;
		if (count > 1924 || count <= 0) 
			Log.verbose("#"+count+"#");
		// When the data wraps around the buffer end, first amount
		// of samples is (BUF_SIZE - tail), next is (head)
		if (head < tail) {
			// Wrapped data goes out in two parts: from tail to the buffer end, then from the start
			// up to head.
			so.pushSamples(buf, tail, BUF_SIZE - tail);
			if (head > 0) {
				so.pushSamples(buf, 0, head);
			}
		} else {
			so.pushSamples(buf, tail, head - tail);
		}
		
		tail = head;

	}
	
}
