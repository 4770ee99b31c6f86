package bk2010.recorder;

import java.io.IOException;

/** SKELETON (issue 8) */
public class VideoRecorder {
	public VideoRecorder(String fileName, int width, int height, byte[] palette, boolean compress) {}
	public void encodeFrame(byte[] pixels) {}
	public void close() throws IOException {}
}
