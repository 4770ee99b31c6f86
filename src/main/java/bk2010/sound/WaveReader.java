package bk2010.sound;

import bk2010.util.Log;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * The tape input: a PCM WAV file read at 44100 samples a second, the rate BaseBK001x steps it
 * (every 272 ticks of the 12 MHz clock). A sample is 32 for a high level and 0 for a low one.
 * Past its end, or when the file cannot be read, the tape is idle and reads 32.
 */
public class WaveReader {
	private static final AudioFormat FORMAT =
			new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 44100f, 8, 1, 1, 44100f, false);
	private static final int IDLE = 32;

	private byte[] samples = new byte[0];
	private int position = 0;
	private int last = IDLE;

	public WaveReader(File file) {
		try (AudioInputStream in = AudioSystem.getAudioInputStream(FORMAT,
				AudioSystem.getAudioInputStream(file))) {
			samples = in.readAllBytes();
		} catch (IOException | UnsupportedAudioFileException | IllegalArgumentException e) {
			Log.error("Cannot read the tape file %s: %s", file.getPath(), e.getMessage());
		}
	}

	/** Steps to the next sample and returns it */
	public int nextSample() {
		last = position < samples.length ? (samples[position++] > 0 ? 32 : 0) : IDLE;
		return last;
	}

	/** The sample stepped to last */
	public int lastSample() {
		return last;
	}
}
