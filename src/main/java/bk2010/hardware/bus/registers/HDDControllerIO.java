/*
 * Bus device covering eight words at 0177740 that reads every address as 0, accepts and ignores
 * all writes, and ignores mount. AltproHDDController extends it with real register handling.
 */
package bk2010.hardware.bus.registers;

import bk2010.hardware.bus.QBusSimpleSlave;
import bk2010.hardware.smk.HDD;

public class HDDControllerIO extends QBusSimpleSlave {

	
	public HDDControllerIO () {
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
	public int peekWord(int addr) {
		return 0;
	}

	@Override
	public boolean writeWord(int addr, short data) {
		return true;
	}

	@Override
	public boolean writeByteAsWord(int addr, short data) {
		return true;
	}

	public void mount(HDD hdd) {
		
	}

}
