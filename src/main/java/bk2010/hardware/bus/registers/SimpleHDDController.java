/*
 * Maps an IDE-style register set onto eight bus words from 0xffe0, with every value bitwise
 * inverted on the bus, and drives an HDD image through it. Writes to the track, sector, count,
 * head and feature registers only latch values. A write to the command register runs execCommand,
 * which turns the latched track, head and sector into a sector number through the current geometry
 * and starts a transfer on the drive. Data words then pass one at a time through the data register
 * to HDD.readWord or HDD.writeWord, and the status register shows DRQ while the drive is
 * mid-transfer. mount takes heads and sectors from the image's passport and derives the cylinder
 * count from the image size.
 */
package bk2010.hardware.bus.registers;

import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.smk.HDD;
import bk2010.hardware.smk.HDDPassport;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/*
 IDE controller register interface. Register values are inverted on the bus.
 */
public class SimpleHDDController extends HDDControllerIO {
    // Base address of device
    public static final int IDE_CMD = 0xffe0;
    public static final int IDE_RESET = 0xffe3;
    public static final int IDE_DEV_HEAD = 0xffe2;
    public static final int IDE_TRK_LOW = 0xffe4;
    public static final int IDE_TRK_HIGH = 0xffe6;
    public static final int IDE_SECTOR = 0xffe8;
    public static final int IDE_COUNT = 0xffea;
    public static final int IDE_FEATURES = 0xffec;
    public static final int IDE_DATA = 0xffee;
    /**
     * Status shares the command address and error shares the features address, so a read and a
     * write of the same address reach different registers.
     */
    public static final int IDE_STATUS = IDE_CMD;
    public static final int IDE_STATUS2 = IDE_RESET;
    public static final int IDE_ERROR = IDE_FEATURES;

    public static final int STAT_ERR = 0x01; // Error
    public static final int STAT_DRQ = 0x08; // Data request
    public static final int STAT_DF = 0x20; // Generic failure
    public static final int STAT_DRDY = 0x40; // Ready to accept command
    public static final int STAT_BSY = 0x80; // Busy, don't take write on cmd/head

    public static final int ERR_ABRT = 0x04; // Aborted

    int ideError = 1;
    int ideTrkHigh, ideTrkLow, ideTrack, ideDevHead, ideSector;
    int ideCount, ideFeatures, ideStatus;
    boolean mounted = false; // Mounted drive object

    HDD drive;
    /**
     * Defaults kept until mount or command 0x91 replaces them. translateCHS rejects any address
     * outside cylinders by heads by sectors.
     */
    int cylinders = 0xffff, heads = 16, sectors = 0xff;
    /**
     * Sectors kept out of the cylinder count. Sector 0 of the image holds the passport that
     * HDD.getPassport reads.
     */
    int firstDataSector = 1;

    /* Debugging */
    private static boolean traceEnabled = false;
    private static FileWriter tw;

    /**
     * The trace log is opened, truncating any earlier hdd.log, only when traceEnabled is set.
     */
    public SimpleHDDController() {
        if (traceEnabled) {
            try {
                tw = new FileWriter("hdd.log", false);
            } catch (IOException e) {
            }
        }
    }

    /*
     * mount(HDD drive). If drive == null then unmount the file, else mount it.
     * Mounting a new file shuts down the previously mounted one.
     */

    @Override
    public void mount(HDD newDrive) {

        // Mounting the drive that is already mounted does nothing. Without this check, the drive
        // would be shut down and then kept in use.
        if (newDrive == drive)
            return;

        if (drive != null)
            drive.shutdown();

        drive = newDrive;

        if (newDrive == null) {
            mounted = false;
            return;
        }

        mounted = true;

        HDDPassport pas = newDrive.getPassport();
        firstDataSector = 1;

        cylinders = pas.tracks;
        sectors = pas.sectors;
        heads = pas.heads;

        long totalSectors = newDrive.getSectorCount();

        // An image too small for the passport sector plus one track is shut down and left
        // unmounted. With 17 sectors per track, at least 18 sectors are needed.
        if (totalSectors < (firstDataSector + sectors)) {
            cylinders = 0;
            mounted = false;
            newDrive.shutdown();
            drive = null;
            return;
        }

        // The cylinder count comes from the file size, not from the passport's tracks. For
        // example, 10000 sectors with 4 heads and 17 sectors gives 9999 / 68 = 147 cylinders.
        cylinders = (int) ((totalSectors - firstDataSector) / (heads * sectors));
    }

    /**
     * Called by command 0x91. It returns false and keeps the old geometry when there is no drive
     * or a value is not positive. Otherwise it recomputes cylinders from the image size.
     */
    private boolean setGeometry(int newHeads, int newSectors) {
        if (drive == null || newHeads <= 0 || newSectors <= 0)
            return false;

        heads = newHeads;
        sectors = newSectors;

        cylinders = (int) ((drive.getSectorCount() - firstDataSector) / (heads * sectors));
        return true;
    }

    /**
     * Sector may equal sectors, and it is added without subtracting one. With 4 heads and 17
     * sectors, cylinder 2, head 1, sector 5 gives (2*4+1)*17+5 = 158. Cylinder 0, head 0, sector 1
     * is image sector 1, just after the passport.
     */
    final int translateCHS(int cylinder, int head, int sector) {
        if (cylinder >= cylinders || head >= heads || sector > sectors)
            return -1;

        return ((cylinder * heads + head) * sectors + sector);

    }

    final int translateLBA(int cylinder, int head, int sector) {
        return -1;
    }

    int sectorFromCHS() {

        // The high-track register supplies the low byte and the low-track register the high byte.
        // For example, high 0x01 and low 0x02 give track 0x0201.
        ideTrack = (ideTrkHigh & 0xff) | ((ideTrkLow & 0xff) << 8);

        int head = ideDevHead & 0x0f;
        int sector = ideSector & 0xff;

        // An out-of-range address returns -1. The drive's seek to a negative position then throws,
        // and the command ends with STAT_ERR.
        return translateCHS(ideTrack, head, sector);
    }

    protected void execWriteData(short data) {
        if (drive != null)
            drive.writeWord(data);
    }

    protected short execReadData() {
        if (drive != null) {
            return drive.readWord();
        }
        return (short) 0xffff;
    }

    protected void execReset() {
        // The drive's own transfer state is left alone, so DRQ stays on if a transfer was running.
        ideStatus = STAT_DRDY;
        ideError = ERR_ABRT;
    }

    protected void execCommand(int command) {

        int startSector;
        // No need to parse signed from here
        command &= 0xff;

        // With no drive, or a shut-down drive, every command aborts.
        if (drive == null || !drive.enabled()) {
            ideStatus = STAT_ERR | STAT_DRDY;
            ideError = ERR_ABRT;
            return;
        }

        // A command that sets no status of its own ends OK, with no error left from the last one.
        ideStatus = STAT_DRDY;
        switch (command) {

        // NOP, always aborted
        case 0x00:
            ideStatus = STAT_ERR | STAT_DRDY;
            ideError = ERR_ABRT;
            break;

        // logical CHS
        case 0x21:
        case 0x20:
            ideStatus = STAT_DRDY;
            startSector = sectorFromCHS();
            trace("Reading %d sectors starting from %d", ideCount, startSector);
            // startRead fails when the sector is past the image end or the seek or read throws. In
            // either case STAT_ERR is added. A count of 0 still reads one sector.
            if (!drive.startRead(startSector, ideCount)) {
                ideStatus |= STAT_ERR;
            }
            break;

        case 0x30:
        case 0x31:
            ideStatus = STAT_DRDY;
            startSector = sectorFromCHS();
            trace("Writing %d sectors starting from %d", ideCount, startSector);
            // On success, ideCount sectors are then taken through the data port, and a count of 0
            // writes a single sector.
            if (!drive.startWrite(startSector, ideCount)) {
                ideStatus |= STAT_ERR;
            }
            break;

        // Class 'P' device reset
        case 0x08:
            execReset();
            break;

        case 0x40: // read verify
        case 0x41: // read verify
        case 0x70: // seek
        case 0xE0: // standby immediate
        case 0xE2: // standby
        case 0xE6: // sleep
        case 0xC4: // read multiple
        case 0xC5: // write multiple
        case 0xC6: // set multiple mode
        case 0xEF: // set features
            // unimplemented OK
            break;

        // Execute device diagnostic
        case 0x90:
            ideError = 1;
            break;

        // Set p/h
        case 0x91:
            // Sectors come from the low byte of the count and heads from the head field plus one.
            // Head field 3 with count 17 gives 4 heads and 17 sectors. The status stays ready even
            // when setGeometry refuses the values.
            int newSectors = ideCount & 0xff;
            int newHeads = (ideDevHead & 0x0f) + 1;
            trace("Set H:S -> %d:%d", newHeads, newSectors);
            setGeometry(newHeads, newSectors);
            ideStatus = STAT_DRDY;
            break;

        // idle immediate
        case 0xE1:
            ideStatus = STAT_DRDY;
            break;

        // idle
        case 0xE3:
            ideStatus = STAT_DRDY;
            break;

        case 0xE5: // check power mode
            // The check reports 0xff through the count register.
            ideCount = 0xff;
            ideStatus = STAT_DRDY;
            break;

        // identify device
        case 0xEC:
            ideStatus = STAT_DRDY;
            // Identify streams image sector 0, the passport sector, through the data port.
            drive.startRead(0, 1);
            break;

        default:
            trace("Unsupported command 0x%02x", command);
            ideStatus = STAT_ERR | STAT_DRDY;
            ideError = ERR_ABRT;
            break;
        }
    }

    @Override
    public int getBaseAddress() {
        return IDE_CMD;
    }

    @Override
    public int getNumWords() {
        return 8;
    }

    @Override
    public boolean gotInterrupt() {
        return false;
    }

    @Override
    public byte interruptVector() {
        return 0;
    }

    @Override
    public void reset() {
        return;
    }

    @Override
    public boolean readWord(int addr, QBusReadDTO result, boolean opcode) {
        // While unmounted, every read returns this fixed word and writes are dropped.
        if (!mounted) {
            result.value = (short) 0xb671;
            return true;
        }
        int response = 0;
        switch (addr) {
        case IDE_STATUS:
            // The status of the last command: always ready, plus DRQ while the drive is
            // mid-transfer.
            response = ideStatus | STAT_DRDY;
            if (drive.getDataRequest())
                response |= STAT_DRQ;
            trace("get status");
            break;
        case IDE_DEV_HEAD:
            response = ideDevHead;
            break;
        case IDE_TRK_LOW:
            response = ideTrkLow;
            break;
        case IDE_TRK_HIGH:
            response = ideTrkHigh;
            break;
        case IDE_SECTOR:
            response = ideSector;
            break;
        case IDE_COUNT:
            response = ideCount;
            break;
        case IDE_ERROR:
            response = ideError;
            break;
        case IDE_DATA:
            response = execReadData() & 0xffff;
            trace("read data: 0x%04x %06o", response, response);
            break;
        }

        // Every register goes out inverted. An address matched by no case sends ~0, which is
        // 0xffff.
        result.value = (short) ~response;

        return true;
    }

    @Override
    public boolean writeWord(int addr, short data) {
        if (!mounted) {
            return true;
        }

        // Undoes the bus inversion. For example, bus word 0xffdf becomes 0x0020, which is the read
        // command.
        int masked = (~data) & 0xffff;

        trace("Write %6o: 0x%04x %6o", addr, masked, masked);
        switch (addr) {
        case IDE_CMD:
            // Commands are only accepted with device bit 0x10 clear
            if ((ideDevHead & 0x10) == 0) {
                trace("cmd");
                execCommand(masked);
            }
            break;
        case IDE_DEV_HEAD:
            trace("set device/head");
            // Only bits 0..3 are stored. They are the head number for CHS translation and the head
            // count for command 0x91.
            ideDevHead = masked & 0xf;
            break;

        case IDE_RESET:
            trace("reset");
            execReset();
            break;

        case IDE_TRK_LOW:
            trace("set track low");
            ideTrkLow = masked;
            break;
        case IDE_TRK_HIGH:
            trace("set track high");
            ideTrkHigh = masked;
            break;
        case IDE_SECTOR:
            trace("set sector");
            ideSector = masked;
            break;
        case IDE_COUNT:
            trace("set count");
            ideCount = masked;
            break;
        case IDE_FEATURES:
            trace("set features");
            ideFeatures = masked;
            break;
        case IDE_DATA:
            // Each word goes to the drive's sector buffer. The drive ignores it when no write is
            // running.
            execWriteData((short) masked);
            break;
        }
        return true;

    }

    @Override
    public boolean writeByteAsWord(int addr, short data) {
        return writeWord(addr, data);
    }

    /**
     * Each line is flushed right away. An I/O error switches tracing off for every controller,
     * since the flag is static.
     */
    private static void trace(String line) {
        if (!traceEnabled)
            return;
        try {
            tw.append("HDD: " + line + '\n');
            tw.flush();
        } catch (IOException e) {
            traceEnabled = false;
        }
    }

    private static void trace(String format, Object... args) {
        if (!traceEnabled)
            return;
        try {
            tw.append("HDD: " + String.format(Locale.ROOT, format, args) + '\n');
            tw.flush();
        } catch (IOException e) {
            traceEnabled = false;
        }
    }
}
