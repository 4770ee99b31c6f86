/*
 * Base bus device whose reads come from peekWord, with a negative peek reported as a failed read,
 * and whose writes are all refused.
 */
package bk2010.hardware.bus;

public abstract class QBusSimpleSlave implements QBusSlave {

	@Override
	public boolean readWord(int addr, QBusReadDTO result, boolean opcode) {
		int read = peekWord(addr);
		result.value = (short) read;
		if (read >= 0) {
			return true;
		}
		return false;
	}

	
	@Override
	public boolean writeWord(int addr, short data) {
		return false;
	}

	@Override
	public boolean writeByteAsWord(int addr, short data) {
		return false;
	}

}
