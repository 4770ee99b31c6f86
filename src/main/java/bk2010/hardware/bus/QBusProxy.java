package bk2010.hardware.bus;

/**
 * The bus as the CPU sees it. Word access defaults to QBusSimpleSlave's (reads through peekWord,
 * writes refused); bytes are carried in their lane of a word: the even address in the low byte,
 * the odd one in the high byte.
 */
public abstract class QBusProxy extends QBusSimpleSlave {

	/** Reads the byte at addr into result (0..255). */
	public boolean readByte(short addr, QBusReadDTO result) {
		if (!readWord(addr & 0xFFFE, result, false))
			return false;
		int word = result.getInt();
		result.value = (short) ((addr & 1) != 0 ? word >> 8 : word & 0xFF);
		return true;
	}

	public boolean writeByte(short addr, byte data) {
		int value = data & 0xFF;
		return writeByteAsWord(addr & 0xFFFF, (short) ((addr & 1) != 0 ? value << 8 : value));
	}
}
