package bk2010.recorder;

import bk2010.ShutdownMonitor;
import bk2010.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records frames of 8-bit palette indices into an FLC (FLIC) animation file at 50 frames a
 * second. The first frame carries the 256-colour palette; every frame holds the whole picture.
 * The 128-byte header is written by close(), or when the program ends if close() was not called.
 */
public class VideoRecorder {
	private static final int HEADER_SIZE = 128, FRAME_MS = 20;
	private static final int COLOR_256 = 4, BYTE_RUN = 15, FLI_COPY = 16;

	private final RandomAccessFile file;
	private final int width, height;
	private final byte[] palette;
	private final boolean compress;
	private final ByteBuffer out;
	private int frames;
	private long frame2Offset;
	private IOException error;
	private boolean closed;

	/**
	 * Creates the file. With compress the pictures are stored run-length encoded (BYTE_RUN
	 * chunks), without it as raw pixels (FLI_COPY chunks).
	 */
	public VideoRecorder(String fileName, int width, int height, byte[] palette, boolean compress)
			throws IOException {
		file = new RandomAccessFile(fileName, "rw");
		file.setLength(0);
		file.write(new byte[HEADER_SIZE]);
		this.width = width;
		this.height = height;
		this.palette = palette;
		this.compress = compress;
		// Frame header, palette chunk, and the picture chunk at its worst (2 bytes a pixel)
		out = ByteBuffer.allocate(16 + 6 + 4 + 768 + 6 + height * (1 + 2 * width) + 1)
				.order(ByteOrder.LITTLE_ENDIAN);
		// Finishes the file if the program ends without close()
		ShutdownMonitor.add(() -> {
			try {
				close();
			} catch (IOException e) {
				Log.error("Cannot finish the video: %s", e.getMessage());
			}
		});
	}

	/** Appends a frame of width*height palette indices, line by line. */
	public synchronized void encodeFrame(byte[] pixels) {
		if (closed || error != null)
			return;
		out.clear();
		out.position(16);
		int chunks = 1;
		if (frames == 0) {
			int start = startChunk();
			out.putShort((short)1).put((byte)0).put((byte)0).put(palette, 0, 768);
			endChunk(start, COLOR_256);
			chunks++;
		}
		int start = startChunk();
		if (compress) {
			for (int line = 0; line < width * height; line += width) {
				int countPos = out.position(), packets = 0;
				out.put((byte)0);
				for (int x = 0; x < width; packets++) {
					int p = line + x, n = 1;
					while (x + n < width && n < 127 && pixels[p + n] == pixels[p])
						n++;
					if (n >= 3) {
						// A repeat packet: positive count, then the byte
						out.put((byte)n).put(pixels[p]);
					} else {
						// A literal packet up to the next 3 equal bytes: negative count, bytes
						n = 0;
						while (x + n < width && n < 128 && !(x + n + 2 < width
								&& pixels[p + n] == pixels[p + n + 1] && pixels[p + n] == pixels[p + n + 2]))
							n++;
						out.put((byte)-n).put(pixels, p, n);
					}
					x += n;
				}
				// Players decode a line by its width, so a count past 255 is only capped
				out.put(countPos, (byte)Math.min(packets, 255));
			}
			endChunk(start, BYTE_RUN);
		} else {
			out.put(pixels, 0, width * height);
			endChunk(start, FLI_COPY);
		}
		out.putInt(0, out.position()).putShort(4, (short)0xF1FA).putShort(6, (short)chunks);
		try {
			file.write(out.array(), 0, out.position());
			if (++frames == 1)
				frame2Offset = HEADER_SIZE + out.position();
		} catch (IOException e) {
			Log.error("Cannot write the video: %s", e.getMessage());
			error = e;
		}
	}

	private int startChunk() {
		int start = out.position();
		out.position(start + 6);
		return start;
	}

	/** Pads the chunk to an even size and fills in its size and type. */
	private void endChunk(int start, int type) {
		if ((out.position() & 1) != 0)
			out.put((byte)0);
		out.putInt(start, out.position() - start).putShort(start + 4, (short)type);
	}

	/** Writes the header and closes the file; later calls do nothing. */
	public synchronized void close() throws IOException {
		if (closed)
			return;
		closed = true;
		try {
			if (error != null)
				throw error;
			ByteBuffer h = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
			h.putInt((int)file.length()).putShort((short)0xAF12).putShort((short)frames)
					.putShort((short)width).putShort((short)height).putShort((short)8)
					.putShort((short)3).putInt(FRAME_MS);
			h.putInt(80, HEADER_SIZE).putInt(84, (int)frame2Offset);
			file.seek(0);
			file.write(h.array());
		} finally {
			file.close();
		}
	}
}
