/*
 * Gives sector access to a disk image file through RandomAccessFile, moved one little-endian
 * 16-bit word at a time. The constructor leaves the drive DISABLED unless the file opens, and then
 * sets IDLE and registers with ShutdownMonitor. startRead or startWrite seeks to a 512-byte sector
 * and enters READING or WRITING. readWord or writeWord then steps through rwBuffer and the
 * following sectors until the count or the image end is reached, returning to IDLE. getPassport
 * reads the geometry from sector 0, and shutdown closes the file and leaves the drive disabled.
 */
package bk2010.hardware.smk;

import bk2010.ShutdownMonitor;
import bk2010.Shutdownable;
import bk2010.util.BootLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HDD implements Shutdownable {
    public final static int SECTOR_LENGTH = 512;
    /**
     * Returned by readWord whenever no read is running.
     */
    final static short NODATA = (short) 0xdead;

    RandomAccessFile hddImage;
    long totalSectors;

    enum HDState {
        DISABLED, IDLE, READING, WRITING
    };

    boolean readOnly = true;
    byte rwBuffer[] = new byte[SECTOR_LENGTH];
    long sector;
    /**
     * offset is the byte position in rwBuffer. sectorsLeft counts the sectors after the buffered
     * one for reads, and includes the current one for writes.
     */
    int offset, sectorsLeft;

    HDState state = HDState.DISABLED;
    HDDPassport passport;

    public HDD(File image, boolean readOnly) {
        if (image == null) {
            return;
        }

        String path = image.getAbsolutePath();
        if (!image.exists()) {
            BootLog.l("Error: Unable to find HDD image %s", path);
            return;
        }

        if (!image.canRead()) {
            BootLog.l("Error: Cannot read HDD image %s", path);
            return;
        }

        // A read-only or non-writable file is opened read-only, and writes to it then fail in
        // writeWord.
        this.readOnly = readOnly || !image.canWrite();

        try {
            hddImage = new RandomAccessFile(image, (this.readOnly) ? "r" : "rw");
            // The number of whole sectors in the file, the passport included. A partial trailing
            // sector is ignored.
            totalSectors = hddImage.length() / SECTOR_LENGTH;
        } catch (FileNotFoundException e) {
            BootLog.l("Error: Cannot open HDD image %s", path);
            return;
        } catch (IOException e) {
            BootLog.l("Error: unexpected error while opening HDD image %s", path);
            return;
        }

        state = HDState.IDLE;
        ShutdownMonitor.add(this);
    }

    public boolean enabled() {
        if (state == HDState.DISABLED)
            return false;
        return true;
    }

    public long getSectorCount() {
        if (!enabled())
            return 0;
        return totalSectors;
    }

    /**
     * A 1x1x1 geometry used when no file is open or sector 0 cannot be read. Only the read-failure
     * case caches it.
     */
    HDDPassport fakePassport = new HDDPassport(1, 1, 1, 1);

    public HDDPassport getPassport() {
        if (passport == null) {
            if (hddImage == null) {
                return fakePassport;
            }
            byte[] raw = new byte[SECTOR_LENGTH];
            try {
                hddImage.seek(0);
                hddImage.read(raw);
            } catch (IOException e) {
                passport = fakePassport;
                return passport;
            }
            // Geometry is stored as little-endian words in sector 0
            ByteBuffer bb = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
            // Unsigned 16-bit words at byte offsets 2, 6 and 12 of sector 0.
            int tracks = bb.getChar(2);
            int heads = bb.getChar(6);
            int sectors = bb.getChar(12);
            // The total is the product of the three values. For example, 615 x 4 x 17 = 41820,
            // independent of the file's real size.
            passport = new HDDPassport(tracks, heads, sectors, tracks * heads * sectors);
        }
        return passport;
    }

    public boolean getDataRequest() {
        if ((state == HDState.READING) || (state == HDState.WRITING))
            return true;
        return false;
    }

    public boolean startRead(long startSector, int sectorCount) {
        if (!enabled()) {
            return false;
        }
        // Any earlier transfer is dropped first, so a failed start leaves the drive IDLE.
        state = HDState.IDLE;
        if (startSector >= totalSectors) {
            return false;
        }

        sector = startSector;
        try {
            hddImage.seek(startSector * SECTOR_LENGTH);
            hddImage.read(rwBuffer);
        } catch (IOException e) {
            return false;
        }
        // The first sector is already buffered. A count of 2 leaves one more sector to read, and a
        // count of 0 or 1 gives just the one.
        sectorsLeft = sectorCount - 1;
        offset = 0;
        state = HDState.READING;
        return true;
    }

    public short readWord() {
        if (state != HDState.READING) {
            return NODATA;
        }
        int acc = rwBuffer[offset++] & 0xff;
        // The sign extension of the high byte only reaches bits above 15, which the cast to short
        // drops.
        acc |= rwBuffer[offset++] << 8;

        if (offset >= SECTOR_LENGTH) {
            offset = 0;

            // Stops when the count is used up or the image end is reached. The last word is
            // still returned. Otherwise the next sector is read from the current file position.
            if ((--sectorsLeft) < 0 || (++sector >= totalSectors)) {
                state = HDState.IDLE;
                return (short) acc;
            }

            try {
                hddImage.read(rwBuffer);
            } catch (IOException e) {
                state = HDState.IDLE;
                return (short) acc;
            }
        }

        return (short) acc;
    }

    public boolean startWrite(long startSector, int sectorCount) {
        if (!enabled()) {
            return false;
        }
        state = HDState.IDLE;
        if (startSector >= totalSectors) {
            return false;
        }

        sector = startSector;
        try {
            hddImage.seek(startSector * SECTOR_LENGTH);
        } catch (IOException e) {
            return false;
        }
        // Unlike reads, this count includes the first sector, so a count of 2 writes two sectors.
        sectorsLeft = sectorCount;
        offset = 0;
        state = HDState.WRITING;
        return true;
    }

    public boolean writeWord(short data) {
        if (state != HDState.WRITING)
            return false;
        // The low byte is stored first, matching the little-endian order that readWord uses.
        rwBuffer[offset++] = (byte) data;
        rwBuffer[offset++] = (byte) (data >> 8);

        if (offset >= SECTOR_LENGTH) {
            try {
                // The full sector goes to the current file position, which then advances to the
                // next sector for the following write.
                hddImage.write(rwBuffer);
            } catch (IOException e) {
                state = HDState.IDLE;
                return false;
            }
            offset = 0;
            sectorsLeft--;
            sector++;
            if (sectorsLeft == 0) {
                state = HDState.IDLE;
                return true;
            }

            // This is reached after a start count of 0, or when the image end is hit. The sector
            // has been written, but false is returned and the write stops.
            if ((sectorsLeft < 0) || (sector >= totalSectors)) {
                state = HDState.IDLE;
                return false;
            }
        }

        return true;
    }

    @Override
    public void shutdown() {
        // Only the first call closes the file. Later calls see the drive disabled and do nothing.
        if (enabled()) {
            if (hddImage != null) {
                state = HDState.DISABLED;
                try {
                    hddImage.close();
                } catch (IOException e) {

                }
                hddImage = null;
            }
        }
    }

}
