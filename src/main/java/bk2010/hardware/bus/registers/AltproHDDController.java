/*
 * Emulates an IDE disk controller whose data lines are inverted: each register read is bitwise
 * complemented, and each written word is complemented before use. Writes fill the task-file
 * registers. A write to the command register runs execCommand, which sets status and error and
 * starts a sector transfer on the mounted HDD. The data register then streams words to or from the
 * drive. mount derives the cylinder count from the drive size using a fixed geometry of 16 heads
 * and 255 sectors.
 */
package bk2010.hardware.bus.registers;

import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.smk.HDD;

public class AltproHDDController extends HDDControllerIO {

	public static final int IDE_CMD =		0177740;
	public static final int IDE_RESET =		0177743;
	public static final int IDE_DEV_HEAD =	0177742;
	public static final int IDE_TRK_LOW =	0177744;
	public static final int IDE_TRK_HIGH =	0177746;
	public static final int IDE_SECTOR =	0177750;
	public static final int IDE_COUNT =		0177752;
	public static final int IDE_FEATURES =	0177754;
	public static final int IDE_DATA =		0177756;
	
	/**
	 * Status shares 0177740 with the command register, and error shares 0177754 with features, so
	 * a read and a write at one address reach different registers.
	 */
	public static final int IDE_STATUS = 	    0177740;      // IDE status
	public static final int IDE_STATUS2 = 	    0177743;      // IDE status 2
	public static final int IDE_ERROR =			0177754;      // IDE errors 

	
	public static final int STAT_ERR =				(1<<0);
	public static final int STAT_DRQ =				(1<<3);
	public static final int STAT_DF =				(1<<5);
	public static final int STAT_DRDY =				(1<<6);
	public static final int STAT_BSY =				(1<<7);
	public static final int ERR_ABRT =				(1<<2);

	    
	int ideError = STAT_ERR;
	int ideTrkHigh;
	int ideTrkLow;
	int ideDevHead;
	int ideSector;
	int ideCount;
	int ideFeatures;
	int ideStatus;
	
	boolean mounted=false;
	
	int cylinders = 0;
	int heads = 16;
	int sectors = 255;
	int firstDataSector = 1;
	
	HDD drive;
	
	@Override
	public void mount(HDD newDrive) {
		if (newDrive == drive) {
			return;
		}
		if (drive != null) {
			drive.shutdown();
		}
		drive = newDrive;
		if (newDrive == null) {
			mounted = false;
			return;	
		} 
		mounted = true;
		firstDataSector = 1;
		sectors = 255;
		heads = 16;
		long totalSectors = newDrive.getSectorCount();
		// A drive smaller than 256 sectors (one data start sector plus one track) is shut down and
		// left unmounted.
		if (totalSectors < firstDataSector+sectors) {
			cylinders = 0;
			mounted=false;
			newDrive.shutdown();
			drive = null;
			return;
		}
		// Example: 10,000,000 sectors gives (10,000,000−1)/(16·255) = 2450 cylinders, with the
		// remainder left unused.
		cylinders = (int) ((totalSectors-firstDataSector)/(heads*sectors));
	}
	
	final int translateCHS(int cylinder, int head, int sector) {
		// Sector is used as given, so 0 through 255 pass. Example: cylinder 1, head 2, sector 3
		// gives (16+2)·255+3 = 4593. An out-of-range value yields -1, which is handed on to
		// startRead or startWrite.
		if (cylinder >= cylinders || head>=heads || sector > sectors) {
			return -1;
		}
		
		return (cylinder*heads+head)*sectors+sector;
	}
	
	final int translateLBA(int cylinder, int head, int sector) {
		return -1;
	}
	
	int sectorFromCHS() {
		// The track joins the low bytes of the two cylinder registers, with the high register
		// above. The head is the low four bits of device/head.
		int track = ((ideTrkLow&0xff)|((ideTrkHigh&0xff)<<8));
		return translateCHS(track, ideDevHead & 0x0f, ideSector);
		
	}
	
	protected void execWriteData(short data) {
		if (drive != null) {
			drive.writeWord(data);
		}
	}
	
	protected short execReadData() {
		if (drive != null) {
			return drive.readWord();
		}
		// With no drive the data register gives -1, which reads back as 0 after the complement in
		// readWord.
		return -1;
	}
	
	protected void execCommand(int command) {
		command &= 0xff;
		// With no drive, or a disabled one, every command aborts with ERR and ABRT.
		if (drive == null || !drive.enabled()) {
			ideStatus = STAT_ERR | STAT_DRDY;
			ideError = ERR_ABRT;
			return;
		}
		// A command that sets no status of its own ends OK, with no error left from the last one.
		ideStatus = STAT_DRDY;
		switch (command) {
		case 0:
			ideStatus = STAT_ERR | STAT_DRDY;
			ideError = ERR_ABRT;
			break;
	    case 0x20:
	    case 0x21:
	     	ideStatus = STAT_DRDY;
	     	// ideCount is passed as the sector count. If the drive refuses the start, status is
	     	// DRDY with ERR added.
	     	if (!drive.startRead(sectorFromCHS(), ideCount))
	     		ideStatus |= STAT_ERR;
	    	break;
	    case 0x70:
	    	break;
	    case 0x40: // verify w/ retry
	    case 0x41: // verify w/o retry
	    	break;
	    case 0xc4:
	    	break;
	    case 0xc5:
	    	break;
	    case 0xc6:
	    	break;
	    case 0x90:  // execute drive diagnostic
	    	ideError = 1; //no errors
	    	break;
	    case 0x91:
	    	break;
	    case 0xe0:
	    	break;
	    case 0xe1:
	    	ideStatus = STAT_DRDY; // return to low-power state
	    	break;
	    case 0xe2:
	    	break;
	    case 0xe3: // nop
	    	ideStatus = STAT_DRDY;
	    	break;
	    case 0xe5: // check power mode 
	    	ideCount = 255; // we are in active IDLE state.
	    	ideStatus = STAT_DRDY;
	    	break;
	    case 0xe6:
	    	break;
	    case 0xef:
	    	break;
	    case 0xec: // identify drive
        	ideStatus = STAT_DRDY;
        	// Identify is answered by streaming one sector starting at sector 0 of the drive.
        	drive.startRead(0, 1);
	    	break;
	    case 0x30:
	    case 0x31:
	    	if (!drive.startWrite(sectorFromCHS(), ideCount))
	    		ideStatus |= STAT_ERR;
	    	break;
		default:
			ideStatus = STAT_ERR | STAT_DRDY;
			ideError = ERR_ABRT;	
		}
	}
	
	
	@Override
	public int getBaseAddress() {
		return 0177740;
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
	}

	@Override
	public boolean readWord(int addr, QBusReadDTO result, boolean opcode) {
		int response = 0;
		switch (addr)
		{
		 case IDE_STATUS:
             response = ideStatus;
             // DRQ is never stored in ideStatus; it is added on each status read from the drive's
             // data-request flag.
             if (drive != null && drive.getDataRequest())
                 response |= STAT_DRQ;
             break;
		 case IDE_DEV_HEAD: 
             response =  ideDevHead; break;
    	 case IDE_TRK_LOW: 
             response =  ideTrkLow; break;
    	 case IDE_TRK_HIGH:
             response =  ideTrkHigh; break;
    	 case IDE_SECTOR:
             response =  ideSector; break;
    	 case IDE_COUNT:
             response =  ideCount; break;
    	 case IDE_ERROR:
             response =  ideError; break;
    	 case IDE_DATA: 
             response =   execReadData(); break;
		}
		// Complement on the way out: status DRDY (0x40) reads as 0xFFBF.
		result.value = (short) ~response;
		return true;
	}

	@Override
	public boolean writeWord(int addr, short data) {
		// Incoming data is complemented and kept to 16 bits, so writing 0xFFDF to the command
		// register runs command 0x20.
		int masked = (~data)&0xffff;
		switch (addr) {
	    case IDE_CMD:
		    // Commands run only while the device bit 0x10 of the device/head register is clear.
		    if (((ideDevHead & 0x10) == 0))
		    {
		       execCommand(masked);
		    }
		    break;
		 case IDE_DEV_HEAD: 
	         ideDevHead = masked; break;
		 case IDE_TRK_LOW: 
	         ideTrkLow = masked; break;
		 case IDE_TRK_HIGH:
	         ideTrkHigh = masked; break;
		 case IDE_SECTOR:
	         ideSector = masked; break;
		 case IDE_COUNT:
	         ideCount = masked; break;
		 case IDE_FEATURES:
	         ideFeatures = masked; break;
		 case IDE_DATA: 
	          execWriteData((short)masked); break;
		}
		return true;
	}

	@Override
	public boolean writeByteAsWord(int addr, short data) {
		// Byte writes go through as full word writes, complemented the same way.
		return writeWord(addr, data);
	}

}
