/*
 * Maps two AY8910 sound chips onto two bus words at 0177172. The word with address bit 1 clear
 * drives synthB, the other drives synthA. The low byte selects a chip register and the high byte
 * writes its value.
 */
package bk2010.hardware.bus.registers;

import bk2010.hardware.bus.QBusSimpleSlave;
import bk2010.sound.AY8910;

public final class AZAY extends QBusSimpleSlave {
	
	final AY8910 synthA;
	final AY8910 synthB;
	
	public AZAY(AY8910 synthA, AY8910 synthB) {
		this.synthA = synthA;
		this.synthB = synthB;
	}

	@Override
	public int getBaseAddress() {
		return 0177172;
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
	public void reset() {
	}

	@Override
	public int peekWord(int addr) {
		return 0;
	}

	private void writeAY(AY8910 synth, short data, int mask) {
		if (synth==null) {
			return;
		}
		if ((mask&0b01) != 0) {
			synth.setRegIndex(data&0xff);
		}
		if ((mask&0b10) != 0) {
			synth.writeReg((byte)(data>>>8));
		}
	}
	
	@Override
	public boolean writeWord(int addr, short data) {
		if ((addr&2)==0) {
			writeAY(synthB, data, 0b11);
		} else {
			writeAY(synthA, data, 0b11);
		}
		return true;
	}

	@Override
	public boolean writeByteAsWord(int addr, short data) {
		// An even byte address gives mask 0b01 and writes only the register index. An odd address
		// gives 0b10 and writes only the value, taken from the high byte.
		int mask = 0b01+(addr&0b01);
		if ((addr&2)==0) {
			writeAY(synthB, data, mask);
		} else {
			writeAY(synthA, data, mask);
		}
		return true;
	}

	
	
	

}
