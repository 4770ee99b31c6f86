package bk2010.sound;

import java.io.File;

/** SKELETON (issue 6) */
public class WaveReader {
	public WaveReader(File file) {}
	public int nextSample() { return 32; }
	public int lastSample() { return 32; }
}
