package bk2010.hardware.bus.registers;

import bk2010.hardware.bus.QBusSimpleSlave;

/**
 * Serial port with receiver and transmitter status/data registers. Status bit 7 is ready and bit 6
 * is interrupt enable.
 */
public final class FocalIRPS extends QBusSimpleSlave {

	private static final int IRPSBase = 0177560;
	private static final int IRPSRxStatus = 0177560;
	private static final int IRPSRxData = 0177562;
	private static final int IRPSTxStatus = 0177564;
	private static final int IRPSTxData = 0177566;

	private static final int IRPSvector = 060;
	
	protected short txStatus = 0x80; //tx ready
	protected short txData = 0;
	
	protected short rxStatus = 0;
	protected short rxData = 0;

	
	@Override
	public int getBaseAddress() {
		return IRPSBase;
	}

	@Override
	public int getNumWords() {
		return 4;
	}

	@Override
	public boolean gotInterrupt() {
		// An interrupt is pending while either side is both ready and enabled.
		if (((txStatus&0xc0) == 0xc0) || ((rxStatus&0xc0) == 0xc0)) {
			return true;
		}
		return false;
	}

	@Override
	public byte interruptVector() {
		// The receiver uses vector 060 and the transmitter 064.
		return (byte)((rxStatus&0x80) != 0 ? IRPSvector : IRPSvector+4);
	}

	@Override
	public int peekWord(int addr) {
		switch (addr&~1) {
		case IRPSRxStatus: return rxStatus & 0xffff;
		// Reading receiver data clears status bits 7 and 3, even when read through peekWord.
		case IRPSRxData: rxStatus &= ~0x88; return rxData & 0xffff; // clear ready and err
		case IRPSTxStatus: return txStatus & 0xffff;
		case IRPSTxData: return IRPSvector&0xffff;
		default: return -1;
		}
	}
	

	@Override
	public boolean writeByteAsWord(int addr, short data) {
		if ((addr&1) != 0) {
			// writes to the odd (high) byte are ignored.
			return true;
		}
		switch (addr&~1) {
		case IRPSRxStatus: 
			// Only bit 6 can be written. The other status bits keep their value.
			rxStatus = (short)((rxStatus&~0x40) | (data & 0x40)); // only enable IRQ bit is writeable 
			return true;
		case IRPSRxData: 
			return true; // ignore 
		case IRPSTxStatus:
			txStatus = (short)((txStatus&~0x40) | (data & 0x40)); // only enable IRQ bit is writeable
			return true; 
		case IRPSTxData: 
			txData = (short)(data&0xff);
			// A written byte marks the transmitter busy until pollTx takes it.
			txStatus &= ~0x88; // clear ready and error bits.
			return true;
		}
		return false;
	}

	@Override
	public boolean writeWord(int addr, short data) {
		return writeByteAsWord(addr, data);
	}	

	@Override
	public void reset() {
		txStatus = 0x80; //tx ready
		txData = 0;
		
	    rxStatus = 0;
	    rxData = 0;
	}

	/**
	 * Returns the pending byte and sets ready again, or -1 when nothing is waiting.
	 */
	public int pollTx() {
		if ((txStatus&0x80) != 0) { 
			return -1;
		} 
		txStatus |= 0x80;
		return txData&0xff;
	}
	
	

}
