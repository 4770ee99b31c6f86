package bk2010.hardware.cpu;

import bk2010.hardware.bus.QBusProxy;
import bk2010.hardware.bus.QBusReadDTO;

/**
 * Disassembler for the K1801VM1 instruction set in octal PDP-11 notation. Opcodes are decoded
 * through K1801VM1's own decoder table, so exactly the instructions the CPU executes are known;
 * the rest show as .WORD. Memory is read with peekWord, which has no bus side effects.
 */
public final class Disasm {
	/** What an instruction does to the flow of control (as Bkdis follows it) */
	public enum Kind { INVALID, PLAIN, BRANCH, DIRECTJUMP, INDIRECTJUMP, DIRECTCALL, INDIRECTCALL, RETURN }

	public static final String[] regNames = {"R0", "R1", "R2", "R3", "R4", "R5", "SP", "PC", "PSW"};

	/** Mnemonics indexed by the K1801VM1.OP_ codes */
	static final String[] names = {
		"?", ".WORD", "?", "HALT", "WAIT", "RTI", "BPT", "IOT", "RESET", "RTT", "START", "STEP",
		"JMP", "RTS", "SCC", "CCC", "SWAB", "BR", "BNE", "BEQ", "BGE", "BLT", "BGT", "BLE", "JSR",
		"CLR", "COM", "INC", "DEC", "NEG", "ADC", "SBC", "TST", "ROR", "ROL", "ASR", "ASL", "MARK",
		"SXT", "MOV", "CMP", "BIT", "BIC", "BIS", "ADD", "XOR", "SOB", "BPL", "BMI", "BHI", "BLOS",
		"BVC", "BVS", "BCC", "BCS", "EMT", "TRAP", "CLRB", "COMB", "INCB", "DECB", "NEGB", "ADCB",
		"SBCB", "TSTB", "RORB", "ROLB", "ASRB", "ASLB", "MTPS", "MFPS", "MOVB", "CMPB", "BITB",
		"BICB", "BISB", "SUB"};

	public static String getRegName(int index) {
		return regNames[index];
	}

	/** One decoded instruction: its text, its words, and the address after it */
	private static final class Insn {
		final QBusProxy bus;
		int next;
		String text;
		final StringBuilder words = new StringBuilder();

		Insn(QBusProxy bus, int addr) {
			this.bus = bus;
			next = addr & 0xffff;
		}

		/** Next word of the instruction stream, -1 when it cannot be read */
		int word() {
			int w = bus.peekWord(next);
			words.append(w < 0 ? "??????" : String.format("%06o", w)).append(' ');
			next = (next + 2) & 0xffff;
			return w;
		}

		static String num(int value) {
			return value < 0 ? "?" : Integer.toOctalString(value & 0xffff);
		}

		/** Operand for a 6-bit mode/register field; reads the index or immediate word */
		String operand(int field) {
			int reg = field & 7;
			String r = regNames[reg];
			switch ((field >> 3) & 7) {
			case 0: return r;
			case 1: return "(" + r + ")";
			case 2: return reg == 7 ? "#" + num(word()) : "(" + r + ")+";
			case 3: return reg == 7 ? "@#" + num(word()) : "@(" + r + ")+";
			case 4: return "-(" + r + ")";
			case 5: return "@-(" + r + ")";
			default:
				int x = word();
				String ea = reg != 7 ? num(x) + "(" + r + ")" : x < 0 ? "?" : num(next + x);
				return (field & 010) != 0 ? "@" + ea : ea;
			}
		}
	}

	static int branchTarget(int addr, int insn) {
		return (addr + 2 + 2 * (byte)insn) & 0xffff;
	}

	static int sobTarget(int addr, int insn) {
		return (addr + 2 - 2 * (insn & 077)) & 0xffff;
	}

	private static Insn decode(QBusProxy bus, short addr) {
		int a = addr & 0xffff;
		Insn d = new Insn(bus, a);
		int insn = d.word();
		if (insn < 0) {
			d.text = ".WORD ?";
			return d;
		}
		int op = K1801VM1.opdec[insn];
		String name = names[op];
		String reg = regNames[(insn >> 6) & 7];
		switch (op) {
		case K1801VM1.OP_ILLEGAL:
			d.text = ".WORD " + Integer.toOctalString(insn);
			break;
		case K1801VM1.OP_HALT: case K1801VM1.OP_WAIT: case K1801VM1.OP_RTI: case K1801VM1.OP_BPT:
		case K1801VM1.OP_IOT: case K1801VM1.OP_RESET: case K1801VM1.OP_RTT:
		case K1801VM1.OP_START: case K1801VM1.OP_STEP:
			d.text = name;
			break;
		case K1801VM1.OP_RTS:
			d.text = name + " " + regNames[insn & 7];
			break;
		case K1801VM1.OP_SCC: case K1801VM1.OP_CCC: {
			int flags = insn & 017;
			if (flags == 0) {
				d.text = "NOP";
			} else if (flags == 017) {
				d.text = name;
			} else {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < 4; i++) {
					if ((flags & (1 << i)) != 0) {
						if (sb.length() > 0)
							sb.append('!');
						sb.append(op == K1801VM1.OP_SCC ? "SE" : "CL").append("CVZN".charAt(i));
					}
				}
				d.text = sb.toString();
			}
		}	break;
		case K1801VM1.OP_BR: case K1801VM1.OP_BNE: case K1801VM1.OP_BEQ: case K1801VM1.OP_BGE:
		case K1801VM1.OP_BLT: case K1801VM1.OP_BGT: case K1801VM1.OP_BLE: case K1801VM1.OP_BPL:
		case K1801VM1.OP_BMI: case K1801VM1.OP_BHI: case K1801VM1.OP_BLOS: case K1801VM1.OP_BVC:
		case K1801VM1.OP_BVS: case K1801VM1.OP_BCC: case K1801VM1.OP_BCS:
			d.text = name + " " + Integer.toOctalString(branchTarget(a, insn));
			break;
		case K1801VM1.OP_SOB:
			d.text = name + " " + reg + "," + Integer.toOctalString(sobTarget(a, insn));
			break;
		case K1801VM1.OP_JSR: case K1801VM1.OP_XOR:
			d.text = name + " " + reg + "," + d.operand(insn & 077);
			break;
		case K1801VM1.OP_MARK:
			d.text = name + " " + Integer.toOctalString(insn & 077);
			break;
		case K1801VM1.OP_EMT: case K1801VM1.OP_TRAP:
			d.text = name + " " + Integer.toOctalString(insn & 0377);
			break;
		case K1801VM1.OP_MOV: case K1801VM1.OP_CMP: case K1801VM1.OP_BIT: case K1801VM1.OP_BIC:
		case K1801VM1.OP_BIS: case K1801VM1.OP_ADD: case K1801VM1.OP_SUB: case K1801VM1.OP_MOVB:
		case K1801VM1.OP_CMPB: case K1801VM1.OP_BITB: case K1801VM1.OP_BICB: case K1801VM1.OP_BISB: {
			// The source's extra word comes before the destination's
			String src = d.operand((insn >> 6) & 077);
			d.text = name + " " + src + "," + d.operand(insn & 077);
		}	break;
		default:
			// JMP, SWAB and the one-operand instructions, MTPS and MFPS included
			d.text = name + " " + d.operand(insn & 077);
		}
		return d;
	}

	/**
	 * Disassembles the instruction at addr. With ext the line starts with the address and the
	 * instruction's words ("001000: 012706 001000         MOV #1000,SP"), as in a trace or
	 * a listing; without it only the mnemonic and operands are given.
	 */
	public static String disasm(QBusProxy bus, short addr, boolean ext) {
		Insn d = decode(bus, addr);
		if (!ext)
			return d.text;
		return String.format("%06o: %-21s %s", addr & 0xffff, d.words, d.text);
	}

	/**
	 * Tells how the instruction at addr changes the flow of control. For BRANCH (a conditional
	 * branch or SOB), DIRECTJUMP (BR, or JMP to an address given in the instruction) and
	 * DIRECTCALL (JSR to such an address) target gets the destination.
	 */
	public static Kind classify(QBusProxy bus, short addr, QBusReadDTO target) {
		int a = addr & 0xffff;
		int insn = bus.peekWord(a);
		if (insn < 0)
			return Kind.INVALID;
		int op = K1801VM1.opdec[insn];
		switch (op) {
		case K1801VM1.OP_ILLEGAL: case K1801VM1.OP_HALT:
			return Kind.INVALID;
		case K1801VM1.OP_RTI: case K1801VM1.OP_RTT: case K1801VM1.OP_RTS: case K1801VM1.OP_MARK:
		case K1801VM1.OP_START: case K1801VM1.OP_STEP:
			return Kind.RETURN;
		case K1801VM1.OP_BPT: case K1801VM1.OP_IOT: case K1801VM1.OP_EMT: case K1801VM1.OP_TRAP:
			return Kind.INDIRECTCALL;
		case K1801VM1.OP_BR:
			target.value = (short)branchTarget(a, insn);
			return Kind.DIRECTJUMP;
		case K1801VM1.OP_BNE: case K1801VM1.OP_BEQ: case K1801VM1.OP_BGE: case K1801VM1.OP_BLT:
		case K1801VM1.OP_BGT: case K1801VM1.OP_BLE: case K1801VM1.OP_BPL: case K1801VM1.OP_BMI:
		case K1801VM1.OP_BHI: case K1801VM1.OP_BLOS: case K1801VM1.OP_BVC: case K1801VM1.OP_BVS:
		case K1801VM1.OP_BCC: case K1801VM1.OP_BCS:
			target.value = (short)branchTarget(a, insn);
			return Kind.BRANCH;
		case K1801VM1.OP_SOB:
			target.value = (short)sobTarget(a, insn);
			return Kind.BRANCH;
		case K1801VM1.OP_JMP: case K1801VM1.OP_JSR: {
			int dd = insn & 077;
			boolean call = op == K1801VM1.OP_JSR;
			// Register mode traps to 4 on the K1801VM1
			if (dd < 010)
				return Kind.INVALID;
			if (dd != 037 && dd != 067)
				return call ? Kind.INDIRECTCALL : Kind.INDIRECTJUMP;
			int x = bus.peekWord((a + 2) & 0xffff);
			if (x < 0)
				return Kind.INVALID;
			target.value = (short)(dd == 037 ? x : a + 4 + x);
			return call ? Kind.DIRECTCALL : Kind.DIRECTJUMP;
		}
		case K1801VM1.OP_TST: case K1801VM1.OP_TSTB: case K1801VM1.OP_CMP: case K1801VM1.OP_CMPB:
		case K1801VM1.OP_BIT: case K1801VM1.OP_BITB: case K1801VM1.OP_MTPS:
			return Kind.PLAIN;
		default:
			// Any other instruction whose destination is register PC jumps to a computed address
			return (insn & 077) == 7 ? Kind.INDIRECTJUMP : Kind.PLAIN;
		}
	}

	/** Length of the instruction at addr in words (1 to 3) */
	public static int length(QBusProxy bus, short addr) {
		return ((decode(bus, addr).next - (addr & 0xffff)) & 0xffff) / 2;
	}
}
