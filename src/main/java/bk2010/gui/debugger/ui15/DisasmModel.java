package bk2010.gui.debugger.ui15;

import bk2010.hardware.bus.QBusProxy;
import bk2010.hardware.cpu.Disasm;

import java.util.Arrays;

/**
 * Text of the disassembly listing, one line per memory word: the address, the word and the
 * instruction that starts there. Words that the instructions around PC take as operands show
 * without an instruction. Lines are cached until purged.
 */
public class DisasmModel {
	/** Instructions followed to find the operand words */
	static final int PC_LOOKAHEAD = 512;
	/** How far before PC the instructions are followed from */
	static final int SYNC_WORDS = 32;

	QBusProxy bus;
	String[] lines = new String[0x8000];
	boolean[] operand = new boolean[0x8000];

	public DisasmModel(QBusProxy bus) {
		this.bus = bus;
	}

	/** Columns of the widest line, plus the breakpoint column */
	public int getMaxWidth() {
		return 48;
	}

	public String getDisasm(int addr) {
		int row = (addr & 0xffff) >> 1;
		if (lines[row] == null) {
			addr = row << 1;
			int word = bus.peekWord(addr);
			if (word < 0)
				lines[row] = String.format("%06o: ------", addr);
			else if (operand[row])
				lines[row] = String.format("%06o: %06o", addr, word);
			else
				lines[row] = String.format("%06o: %06o  %s", addr, word, Disasm.disasm(bus, (short)addr, false));
		}
		return lines[row];
	}

	/**
	 * Follows the instructions from pc, and from the farthest address up to SYNC_WORDS words
	 * before it whose instructions lead exactly to pc, so that their operand words show as such
	 */
	public void setPC(int pc) {
		Arrays.fill(operand, false);
		int start = pc & 0xfffe;
		for (int back = 2 * SYNC_WORDS; back > 0 && start == (pc & 0xfffe); back -= 2) {
			int addr = (pc - back) & 0xfffe, left = back;
			while (left > 0) {
				int len = Disasm.length(bus, (short)addr);
				addr = (addr + 2 * len) & 0xffff;
				left -= 2 * len;
			}
			if (left == 0)
				start = (pc - back) & 0xfffe;
		}
		int addr = start;
		for (int i = 0; i < PC_LOOKAHEAD; i++) {
			int len = Disasm.length(bus, (short)addr);
			for (int w = 1; w < len; w++)
				operand[((addr >> 1) + w) & 0x7fff] = true;
			addr = (addr + 2 * len) & 0xffff;
		}
		purge();
	}

	public void purge() {
		Arrays.fill(lines, null);
	}

	/** Forgets the lines that a change of the word at addr can alter */
	public void purgeWord(short addr) {
		int row = (addr & 0xffff) >> 1;
		for (int i = 0; i < 3; i++)
			lines[(row - i) & 0x7fff] = null;
	}
}
