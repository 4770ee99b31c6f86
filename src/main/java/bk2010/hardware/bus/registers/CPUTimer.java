/*
 * Emulates a down-counting timer with three registers: the reload value at 0177706, the current
 * count at 0177710, and control at 0177712. Counting is lazy: each bus access and each heartbeat
 * calls updateTimer, which turns the CPU cycles elapsed since the last update into ticks and
 * applies them. setTimeSource must be called before any access or heartbeat, because updateTimer
 * reads the time source.
 */
package bk2010.hardware.bus.registers;

import bk2010.HeartbeatListener;
import bk2010.hardware.TimeSource;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.bus.QBusSimpleSlave;

public final class CPUTimer extends QBusSimpleSlave implements HeartbeatListener {
	private static final int   TMR_STOP = 1;    /* stop (disable) the counter */
	private static final int   TMR_WRAPAROUND = 2; /* wrap around to 0000 at the overflow event */
	private static final int   TMR_EXPIRECHECK = 4;    /* set EXPIRED on the counter expiry event */
	private static final int   TMR_SINGLEPASS = 8;     /* single pass only */
	private static final int   TMR_RUN = 16;   /* RUN bit, cleared when a single pass completes */
	private static final int   TMR_DIV16 = 32; /* counter prescaler, 16 */
	private static final int   TMR_DIV4 = 64;  /* counter prescaler, 4 */
	private static final int   TMR_EXPIRED = 128;
	
	// map: 65478, 65480, 65482

    private short start   = 0x1200;
    private short count   = (short)0xffff;
    private short config  = (short)0xff00;
    
    private long cycles = 0;
    /**
     * Cycles per tick: 128, raised to 512 by DIV4, 2048 by DIV16, or 8192 with both set.
     */
    private long divisor = 256/2;
    
    
    private TimeSource timeSource;
    
	@Override
	public int getBaseAddress() {
		return 0177706;
	}

	@Override
	public int getNumWords() {
		return 3;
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
		switch (addr) {
		case 0177706: return start&0xffff;
		case 0177710: return count&0xffff;
		case 0177712: return config&0xffff;
		default: return -1; 
		}
	}

	@Override
	public boolean readWord(int addr, QBusReadDTO result, boolean opcode) {
		updateTimer();
		int read = peekWord(addr);
		if (read>=0){
			result.value = (short)read;
			return true;
		}
		return false;
	}
	
	@Override
	public boolean writeByteAsWord(int addr, short data) {
		return writeWord(addr, data);
	}

	@Override
	public boolean writeWord(int addr, short data) {
		updateTimer();
		switch (addr) {
		case 0177706: 
			start = data;
			return true;
		case 0177710: return true; // no-op, except for update
		case 0177712: 
			setConfig(data);
			return true;
		}
		return false;
	}

	@Override
	public void reset() {
	    start   = 0x1200;
	    count   = (short)0xffff;
	    config  = (short)0xff00;
	}

	private void setConfig(short data) {
		int tmp = 256/2;
		if ((data&TMR_DIV4)!=0) {
			tmp *=4;
		}
		if ((data&TMR_DIV16)!=0) {
			tmp *=16;
		}
		divisor = tmp;
		count = start;
		
		// The high byte always reads back as ones. A control write also reloads the count from
		// start and resets the prescaler.
		config = (short)(data|0xff00);
	}
	
	private void updateTimer() {
		long now = timeSource.getCycles();
		if (now-cycles < divisor) {
			return;
		}
		long ticks = (now-cycles)/divisor;
		// Only whole ticks are consumed; leftover cycles stay pending for the next update.
		cycles += ticks*divisor;
		// Ticks that pass while stopped or not yet running are discarded, not saved for later.
		if ((config&TMR_STOP)!=0) {
			count = start;
			return;
		}
		if ((config&TMR_RUN)==0) {
			// timer not enabled yet!
			return;
		}
		if (ticks < 1) {
			return;
		}
		int tmp = count&0xffff;
		tmp -= ticks;
		// Reaching exactly zero counts as expiry, since only positive results are stored directly.
		if (tmp>0) {
			count = (short)tmp;
			return;
		}
		if ((config&TMR_EXPIRECHECK)!=0) {
			config |= TMR_EXPIRED;
		}
		if ((config&TMR_WRAPAROUND)!=0) {
			// no single pass
		}
		else if ((config&TMR_SINGLEPASS)!=0) {
			config &= ~TMR_RUN;
			count = start;
			return;
		} else {
			// process all the ticks
			
			if (tmp<1 && start!=0) {
				// Free-running reload adds start until the count is positive. Example: start 100,
				// count 5 and 30 ticks gives -25, then 75. In wraparound mode the negative result
				// is stored truncated, so -25 becomes 0177747.
				while (tmp<1) {
					tmp += start&0xffff;
				}
			}
		}
		count = (short)tmp; 
	}
	
	public void setTimeSource(TimeSource source) {
		timeSource = source;
	}
	
	@Override
	public void invoke() {
		updateTimer();
	}

}
