package bk2010.sound;

import bk2010.util.Log;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * The sound card: a SourceDataLine taking 48 kHz 16-bit signed little-endian mono samples.
 * Writing blocks while the line's buffer is full, which paces the emulator. The same samples
 * go to a WaveWriter when one is set.
 */
public class StreamOutput {
	private static final AudioFormat FORMAT = new AudioFormat(48000f, 16, 1, true, false);
	/** Line buffer in bytes: 1/16 s, about three frames */
	private static final int BUFFER_BYTES = 6000;

	private final SourceDataLine line;
	private WaveWriter writer;

	public StreamOutput() throws NoSoundException {
		try {
			line = AudioSystem.getSourceDataLine(FORMAT);
			line.open(FORMAT, BUFFER_BYTES);
		} catch (LineUnavailableException | IllegalArgumentException | SecurityException e) {
			throw new NoSoundException(e);
		}
		line.start();
	}

	public void pushSamples(byte[] samples, int offset, int length) {
		line.write(samples, offset, length);
		if (writer != null) {
			try {
				writer.write(samples, offset, length);
			} catch (IOException e) {
				// The tape output stops; the sound goes on.
				Log.error("Cannot write the tape file: %s", e.getMessage());
				writer = null;
			}
		}
	}

	public void setWaveWriter(WaveWriter writer) {
		this.writer = writer;
	}
}
