/*
 * Emulates a floppy controller with a control/status register at 0177130 and a data register at
 * 0177132, serving two drives. Control writes select a drive, step the head and toggle marker
 * writing. When a memory selector is set, control writes also pass on the bits that choose the
 * memory model. Status and data reads go to the selected drive, with the side taken from the head
 * bit. Before each access, catchUp advances both drives by the CPU cycles elapsed. The constructor
 * reads the time source, so that source must be non-null.
 */
package bk2010.hardware.bus.registers;

import bk2010.hardware.BKMemorySelector;
import bk2010.hardware.TimeSource;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.bus.QBusSlave;
import bk2010.io.FloppyDisk;

// QBUS-based controller for at least one floppy drive

public class FDDController implements QBusSlave {
	
	/**
	 * Bit positions in the control register, used as 1<<CON_x.
	 */
	protected static int CON_SEL0 = 0;
	protected static int CON_SEL1 = 1;
	protected static int CON_SEL2 = 2;
	protected static int CON_SEL3 = 3;
	protected static int CON_PWR = 4;
	protected static int CON_HEAD = 5;
	protected static int CON_DIR = 6;
	protected static int CON_SEEK = 7;
	protected static int CON_RESYNC = 8;
	protected static int CON_WRMARKER = 9;

	FloppyDisk []  drives = new FloppyDisk [2];
	FloppyDisk drive;
	short controlReg;
	/**
	 * While set, status reads clear bit 7 until the drive reports a marker under the head. Writing
	 * control bit 8 sets it again.
	 */
	boolean seekingMarker = true;
	boolean diskEnabled = false;
	TimeSource timeSource;
	long lastCycles;
	
	boolean isReadable = true;
	boolean SMKMode = false;
	BKMemorySelector memSelector;
	
	@Override
	public int getBaseAddress() {
		return 0177130;
	}

	@Override
	public int getNumWords() {
		return 2;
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
	public int peekWord(int addr) {
		return 0177777;
	}

	@Override
	public boolean readWord(int addr, QBusReadDTO result, boolean opcode) {
		catchUp();
		
		// A failed memory-model switch makes the device unreadable until a later control write
		// succeeds.
		if (!isReadable) {
			return false;
		}
		
		result.value = 0;
		// Byte addresses fold onto their word, so 0177131 reads as status.
		addr &= ~1;
		if (addr == 0177130) {
			if (diskEnabled) {
				int tmp = drive.getStatus((controlReg>>CON_HEAD)&1);
				if (seekingMarker) {
					if (!drive.isMarker((controlReg>>CON_HEAD)&1)) {
						tmp &= ~(1<<7);
					} else {
						seekingMarker = false;
					}
				}
				result.value = (short) tmp;
			}
			// special case, always works
			return true;
		}
		if (addr == 0177132) {
			if (diskEnabled) {
				result.value = (short) drive.getData((controlReg>>CON_HEAD)&1);
			}
			return true;
		}
		return false;	
	}

	@Override
	public void reset() {
		controlReg = 0;
		seekingMarker = true;
		diskEnabled = false;
	}

	@Override
	public boolean writeByteAsWord(int addr, short data) {
		if (addr == 0177130) {
			// Byte writes merge with the other half of the current control value; the odd address
			// takes the high byte from data.
			return writeWord(0177130, (short)((controlReg&0xff00)|(data&0xff)));
		}
		if (addr == 0177131) {
			return writeWord(0177130, (short)((controlReg&0xff)|(data&0xff00)));
		}
		return writeWord(addr, data);
	}

	@Override
	public boolean writeWord(int addr, short data) {
		catchUp();
		
		addr &= ~1;
		if (addr == 0177130) {
			int changeMask = (controlReg^data);
			// Bits 0, 1 and 4 (mask 0x13) select the drive: 0x11 picks the first, 0x12 the second,
			// and anything else deselects. The old drive is flushed before the switch.
			if ((changeMask&0x13)!=0) {
				
				if (diskEnabled) {
					drive.flush();
				}
				
				switch (data & 0x13) {
				case 0x11:
					drive = drives[0];
					break;
				case 0x12: 
					drive = drives[1];
					break;
				default:
					drive = null;
				}
				
				diskEnabled = drive != null;
			}
			if (diskEnabled){
				// A step happens only when the seek bit changes to 1; bit 6 set means stepPlus.
				if ((changeMask & (1<<CON_SEEK)) != 0) {
					if ((data&1<<CON_SEEK) !=0) {
						if ((data & 1<<CON_DIR) != 0) {
							drive.stepPlus();
						} else {
							drive.stepMinus();
						}
					}
				}
				if ((changeMask & (1<<CON_WRMARKER)) != 0) {
					drive.setMarker(((data&(1<<CON_WRMARKER))!=0));		
				}
			}
			if ((data & (1<<CON_RESYNC)) != 0) {
				seekingMarker = true;
			}
		
			if (memSelector!=null) {
				// In SMK mode every control write updates the memory model. Otherwise it is
				// updated only when bits 2–3 change, or while bits 1 and 2 of the old value are
				// both set.
				if (SMKMode || ((changeMask & (0b11<<2)) != 0) || ((controlReg&0b110)==0b110)) {
					isReadable = memSelector.setMemoryModelByFDCBits(data);
				}
			}
			// controlReg is stored last because the change checks above compare against the
			// previous value.
			controlReg = data;
		}
		else if (addr == 0177132) {
			// A data write ends the marker search and queues the word on the selected side through
			// deferredWrite.
			seekingMarker = false;
			if (diskEnabled) {
				drive.deferredWrite((controlReg>>CON_HEAD)&1, data); 
			}
			return true;
		} else {
			return false;
		}
		return true;
	}

	   public void catchUp() {
			long cyclesPassed = timeSource.getCycles()-lastCycles;
			if (cyclesPassed > 0) {
				if (drives[0] != null) {
					drives[0].cycles(cyclesPassed);
				}
				if (drives[1]!=null) {
					drives[1].cycles(cyclesPassed);
				}
			}
		    // lastCycles moves by the full difference even when it is not positive, so it stays
		    // equal to the time source.
		    lastCycles += cyclesPassed;

	    }

	    public FDDController(
	    			FloppyDisk driveA, 
	    			FloppyDisk driveB,
	    			
	    		     TimeSource timeSource) {
	        drives[0] = driveA;
	        drives[1] = driveB;

			this.timeSource = timeSource;
			lastCycles = timeSource.getCycles();
	    }

	public void setMemorySelector(BKMemorySelector memSel, boolean SMKMode) {
		memSelector = memSel;
		this.SMKMode = SMKMode;
	}
	

}
