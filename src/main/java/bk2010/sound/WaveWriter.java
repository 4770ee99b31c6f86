package bk2010.sound;

import java.io.File;
import java.io.IOException;

/** SKELETON (issue 6) */
public class WaveWriter {
	public WaveWriter(File file) throws IOException {}
}
