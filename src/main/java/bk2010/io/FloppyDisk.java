package bk2010.io;

import bk2010.ShutdownMonitor;
import bk2010.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * A double-sided floppy drive of 80 tracks with a disk turning under its head. The mounted image
 * (10 sectors of 512 bytes per track and side) is laid out as raw MFM tracks of 3125 words, one
 * for each side under the head; the controller reads and writes these words as they pass, and
 * flush() stores the data fields written since into the image file.
 */
public class FloppyDisk {
	static final int TRACKS = 80, SECTORS = 10, SECTOR_BYTES = 512;
	static final int IMAGE_BYTES = TRACKS * 2 * SECTORS * SECTOR_BYTES;
	/** 6250 bytes at 250 kbit/s and 300 rpm: 3125 words a turn, 15625 words a second */
	static final int TRACK_WORDS = 3125, WORDS_PER_SECOND = 15625;
	/** Each sector takes 312 words of the track, the first GAP of them 0x4E filler */
	static final int SECTOR_WORDS = 312, GAP = 25;

	final long cyclesPerWord;
	File file;
	/** The image in memory; null while no disk is in the drive */
	byte[] image;
	boolean readOnly;
	/** The image holds data not yet written to the file */
	boolean changed;
	int track;

	/** Raw words of both sides of the current track, and which of them are markers */
	final char[][] raw = new char[2][TRACK_WORDS];
	final boolean[][] marks = new boolean[2][TRACK_WORDS];
	/** A side of the current track was written to */
	final boolean[] dirty = new boolean[2];
	/** Word under the head, and the cycles spent on it */
	int pos;
	long phase;
	/** A new word is under the head and was neither read nor written yet */
	boolean dataReady;
	/** Running CRC of each side since its last marker, and whether it came to zero since */
	final int[] crc = new int[2];
	final boolean[] crcOk = new boolean[2];

	boolean markerBit, writing, pending, pendingMarker;
	char pendingWord;
	int writeSide;

	public FloppyDisk(long cpuFrequency) {
		cyclesPerWord = cpuFrequency / WORDS_PER_SECOND;
		// Sectors written while the drive is still selected are kept when the program ends
		ShutdownMonitor.add(this::flush);
	}

	/** Loads an image; a file that cannot be read leaves the drive without a disk. */
	public void mountImage(File imageFile, boolean readOnly) {
		byte[] data = new byte[IMAGE_BYTES];
		try (FileInputStream in = new FileInputStream(imageFile)) {
			in.readNBytes(data, 0, IMAGE_BYTES);
		} catch (IOException e) {
			Log.warning("Cannot read the disk image %s, the drive is not ready", imageFile);
			return;
		}
		Log.verbose("Disk image %s mounted%s", imageFile, readOnly ? " read-only" : "");
		file = imageFile;
		image = data;
		this.readOnly = readOnly || !imageFile.canWrite();
		changed = writing = pending = false;
		buildTrack();
	}

	/** Writes back what was written and takes the disk out. */
	public void unmountImage() {
		flush();
		image = null;
		file = null;
	}

	/** Turns the disk on by the given CPU cycles. */
	public void cycles(long howMany) {
		if (image == null)
			return;
		phase += howMany;
		// After a whole turn everything repeats, so longer pauses drop their further turns.
		long turn = TRACK_WORDS * cyclesPerWord;
		if (phase >= 2 * turn)
			phase = phase % turn + turn;
		while (phase >= cyclesPerWord) {
			phase -= cyclesPerWord;
			nextWord();
		}
	}

	/** The next word comes under the head; a pending write goes onto the surface. */
	private void nextWord() {
		pos = (pos + 1) % TRACK_WORDS;
		if (writing) {
			// With no new word in the data register the write ends with the field's CRC.
			raw[writeSide][pos] = pending ? pendingWord : (char) crc[writeSide];
			marks[writeSide][pos] = pending && pendingMarker;
			dirty[writeSide] = true;
			writing = pending;
			pending = false;
		}
		dataReady = true;
		for (int s = 0; s < 2; s++) {
			if (marks[s][pos]) {
				crc[s] = 0xFFFF;
				crcOk[s] = false;
			}
			crc[s] = crc16(crc[s], raw[s][pos]);
			crcOk[s] |= crc[s] == 0;
		}
	}

	/**
	 * Bit 0 track 0, bit 1 ready, bit 2 write protected, bit 7 data word ready, bit 14 CRC right,
	 * bit 15 index hole.
	 */
	public int getStatus(int side) {
		int status = track == 0 ? 1 : 0;
		if (image == null)
			return status;
		return status | 2 | (readOnly ? 4 : 0) | (dataReady ? 0x80 : 0)
				| (crcOk[side] ? 0x4000 : 0) | (pos < GAP ? 0x8000 : 0);
	}

	/** Whether a marker has just passed the head, so that the word under it starts a field. */
	public boolean isMarker(int side) {
		return image != null && marks[side][(pos + TRACK_WORDS - 1) % TRACK_WORDS];
	}

	public int getData(int side) {
		dataReady = false;
		return image == null ? 0 : raw[side][pos];
	}

	/** Puts a word into the data register; it is written on the next word of the track. */
	public void deferredWrite(int side, short data) {
		if (image == null || readOnly)
			return;
		pendingWord = (char) data;
		pendingMarker = markerBit;
		pending = writing = true;
		writeSide = side;
		dataReady = false;
	}

	public void stepPlus() {
		seek(track + 1);
	}

	public void stepMinus() {
		seek(track - 1);
	}

	/** Words written while set are markers. */
	public void setMarker(boolean marker) {
		markerBit = marker;
	}

	/** Stores the written data fields into the image and the image into its file. */
	public void flush() {
		if (image == null)
			return;
		storeTrack();
		if (!changed)
			return;
		try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
			f.write(image);
			changed = false;
		} catch (IOException e) {
			Log.error("Cannot write the disk image %s: %s", file, e.getMessage());
		}
	}

	private void seek(int newTrack) {
		if (newTrack < 0 || newTrack >= TRACKS)
			return;
		storeTrack();
		track = newTrack;
		if (image != null)
			buildTrack();
	}

	private int offset(int side, int sector) {
		return ((track * 2 + side) * SECTORS + sector - 1) * SECTOR_BYTES;
	}

	/** Lays out both sides of the current track from the image. */
	private void buildTrack() {
		for (int s = 0; s < 2; s++) {
			char[] w = raw[s];
			Arrays.fill(w, (char) 0x4E4E);
			Arrays.fill(marks[s], false);
			dirty[s] = false;
			for (int n = 1; n <= SECTORS; n++) {
				// 6 words of zeros, the ID field, a 22-byte gap, 6 words of zeros, the data field
				int p = (n - 1) * SECTOR_WORDS + GAP + 6;
				Arrays.fill(w, p - 6, p, (char) 0);
				marks[s][p] = true;
				w[p] = 0xA1A1;
				w[p + 1] = 0xA1FE;
				w[p + 2] = (char) (track << 8 | s);
				w[p + 3] = (char) (n << 8 | 2);
				w[p + 4] = fieldCRC(w, p, 4);
				p += 5 + 11 + 6;
				Arrays.fill(w, p - 6, p, (char) 0);
				marks[s][p] = true;
				w[p] = 0xA1A1;
				w[p + 1] = 0xA1FB;
				int off = offset(s, n);
				for (int i = 0; i < SECTOR_BYTES / 2; i++)
					w[p + 2 + i] = (char) (image[off + 2 * i] & 0xFF | image[off + 2 * i + 1] << 8);
				w[p + 258] = fieldCRC(w, p, 258);
			}
		}
	}

	/** Copies the data fields of the written sides into the image, each under its last ID field. */
	private void storeTrack() {
		for (int s = 0; s < 2; s++) {
			if (!dirty[s])
				continue;
			int sector = 0;
			// Twice round, for fields that cross the index.
			for (int i = 0; i < 2 * TRACK_WORDS; i++) {
				if (!marks[s][i % TRACK_WORDS])
					continue;
				int mark = raw[s][(i + 1) % TRACK_WORDS];
				if (mark == 0xA1FE) {
					sector = raw[s][(i + 3) % TRACK_WORDS] >> 8;
				} else if (mark == 0xA1FB && sector >= 1 && sector <= SECTORS) {
					int off = offset(s, sector);
					for (int k = 0; k < SECTOR_BYTES / 2; k++) {
						char word = raw[s][(i + 2 + k) % TRACK_WORDS];
						image[off + 2 * k] = (byte) word;
						image[off + 2 * k + 1] = (byte) (word >> 8);
					}
					sector = 0;
					changed = true;
				}
			}
			dirty[s] = false;
		}
	}

	private static char fieldCRC(char[] words, int from, int count) {
		int c = 0xFFFF;
		for (int i = from; i < from + count; i++)
			c = crc16(c, words[i]);
		return (char) c;
	}

	/** CRC-16-CCITT of a word, its high byte first. */
	private static int crc16(int crc, int word) {
		crc ^= word;
		for (int i = 0; i < 16; i++)
			crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
		return crc & 0xFFFF;
	}
}
