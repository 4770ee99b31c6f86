/*
 * Exposes a 32768-word array, filled from a binary file by FakeTape.forceLoad, as a bus device
 * that never raises interrupts. The constructor takes the base address and byte length from array
 * words 90 and 91. Reads and writes index raw by absolute address / 2.
 */
package bk2010.tools;

import bk2010.hardware.bus.QBusProxy;
import bk2010.io.FakeTape;
import bk2010.util.Log;

public class BinProxy extends QBusProxy {
	
	/**
	 * Raw code area of this device.
	 */
	short[] raw;
	
	/**
	 * Start address of the loaded binary.
	 */
	int start;
	int length;
	
	@Override
	public int getBaseAddress() {
		return start;
	}

	@Override
	public int getNumWords() {
		// Rounds the byte length up to whole words, so a length of 5 gives 3.
		return (length+1) / 2;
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
	public int peekWord(int addr) {
		return raw[addr / 2] & 0xffff;
	}

	@Override
	public boolean writeWord(int addr, short data) {
		raw[addr / 2] = data;
		return true;
	}

	@Override
	public boolean writeByteAsWord(int addr, short data) {
		addr = addr & 0xffff;
		int ptr = addr / 2;
		
		if ((addr & 1) == 0) {

			// An even address replaces the low byte with data's low byte, while an odd address
			// takes the high byte from data's upper half.
			raw[ptr] = (short)((raw[ptr] & 0xff00) | (data & 0xff));
		} else {
			raw[ptr] = (short)((raw[ptr] & 0x00ff) | (data & 0xff00));
		}

		return true;
	}
	
	public int directReadWord(int addr) {
		int idx = (addr & 0xfffe) >> 1;
		return raw[idx] & 0xffff;
	}
	
	public BinProxy(String binPath) {
		raw = new short[32768];
		FakeTape.forceLoad(this, binPath, false);
		start = raw[90];
		length = raw[91];
		Log.l("Loaded %s at %o(%o)\n", binPath, start, length);
	}
}
