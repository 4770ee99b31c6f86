package bk2010.sound;

import bk2010.ShutdownMonitor;
import bk2010.Shutdownable;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes the samples of StreamOutput (48 kHz 16-bit mono) to a WAV file. The sizes in the
 * header are filled in when the program ends.
 */
public class WaveWriter implements Shutdownable {
	private static final int HEADER_SIZE = 44;

	private RandomAccessFile file;
	private long dataSize = 0;

	public WaveWriter(File target) throws IOException {
		file = new RandomAccessFile(target, "rw");
		file.setLength(0);
		writeHeader();
		ShutdownMonitor.add(this);
	}

	/** Appends samples, as many bytes as given */
	public synchronized void write(byte[] samples, int offset, int length) throws IOException {
		if (file == null)
			return;
		file.write(samples, offset, length);
		dataSize += length;
	}

	/** Completes the header and closes the file */
	@Override
	public synchronized void shutdown() {
		if (file == null)
			return;
		try {
			writeHeader();
			file.close();
		} catch (IOException e) {
			// The JVM is going down; nothing is left to tell.
		}
		file = null;
	}

	private void writeHeader() throws IOException {
		ByteBuffer h = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		h.put("RIFF".getBytes()).putInt((int)(HEADER_SIZE - 8 + dataSize)).put("WAVE".getBytes());
		h.put("fmt ".getBytes()).putInt(16).putShort((short)1).putShort((short)1);
		h.putInt(48000).putInt(48000 * 2).putShort((short)2).putShort((short)16);
		h.put("data".getBytes()).putInt((int)dataSize);
		file.seek(0);
		file.write(h.array());
		file.seek(HEADER_SIZE + dataSize);
	}
}
