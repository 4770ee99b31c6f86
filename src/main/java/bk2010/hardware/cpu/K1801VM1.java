/*
 * Emulates a processor with a PDP-11-compatible instruction set, one step for each call to
 * exec_insn. A step checks debugger traps, enters any pending HALT or INT trap, accepts
 * interrupts, and handles WAIT and trace traps. Otherwise it fetches a word, looks it up in the
 * opdec table built by the static block, and dispatches to the exec_* helpers; these resolve
 * operands through genEA and set flags through the setNZ* helpers. All memory traffic goes through
 * the QBusProxy, and the shared readDTO carries both read data and effective addresses. Faults and
 * traps only change state, so the trap is entered on the following call. reset() must run before
 * anything executes.
 */
package bk2010.hardware.cpu;

import bk2010.hardware.DBTrapSource;
import bk2010.hardware.TimeSource;
import bk2010.hardware.Timed;
import bk2010.hardware.bus.QBusProxy;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.util.Log;
import bk2010.util.Profiler;
import bk2010.util.Trace;

/**
 * <p>K1801VM1 CPU emulation.</p>
 */
public final class K1801VM1 
 implements TimeSource, Timed, DBTrapSource
{
	/** General registers R0-R7 (9 slots) */
	public short []regs = new short[9];
	/** PSW by itself */
	public short psw;
	/** Memory access proxy */
	public QBusProxy machine;
	
	/** SP (stack pointer) and PC (program counter) aliases */
	public final static int SP = 6, PC = 7;

	/**
	 * busError and irq1 treat either of bits 11 and 10 being set as halt mode; interrupt entry and
	 * RTI/RTT clear both from the PSW they load, while halt entry keeps them.
	 */
	public final static short FLAG_PSW11 = (1 << 11);
	public final static short FLAG_PSW10 = (1 << 10);
	public final static short FLAG_I     = (1 << 7);
	public final static short FLAG_T     = (1 << 4);
	public final static short FLAG_N     = (1 << 3);
	public final static short FLAG_Z     = (1 << 2);
	public final static short FLAG_V     = (1 << 1);
	public final static short FLAG_C     = (1 << 0);
	public final static short FLAGS_NZVC = FLAG_N | FLAG_Z | FLAG_V | FLAG_C;
	/**
	 * Bits 8 and 9, which are stripped from every PSW loaded by interrupt entry and by RTI/RTT;
	 * halt entry strips them with the same 0x0300 value.
	 */
	public final static short FLAGS_CPUNUMBER = 0x0300;

	/**
	 * The CPU stays in state BOGUS, where exec_insn returns true without running anything, until
	 * reset() is called.
	 */
	public K1801VM1(QBusProxy memorymodel) {
		machine = memorymodel;
	}

	/* Breakpoint support */
	public int trapType(int addr) {
		// Masking to 0..255 makes a DBT_DISABLED entry (-128 as a byte) read as 128 rather than a
		// negative number.
		return dbtraps[addr] & 0xff;
	}

	/**
	 * Only bit 0 (DBT_EXEC_ALWAYS) flips, and the result is true when the whole entry is non-zero
	 * afterwards: 0 gives 1 and true, 1 gives 0 and false, but a trace trigger (3) becomes 2 and
	 * still returns true.
	 */
	public boolean trapToggle(int addr)
	{
		if ((dbtraps[addr] ^= 1) != 0)
			return true;
		else
			return false;
	}

	/* Tracing */
	protected void trace(String event)
	{
		// Most callers test trace themselves before building the message, so no string work is
		// done while tracing is off; this check covers the rest.
		if (!trace)
			return;
		Trace.appendLine(event);
	}

	protected void traceRegWrite(int regNum)
	{
		if (!trace)
			return;
		// The value is masked to 16 bits so that a negative short prints as 0..0177777 octal
		// instead of a sign-extended int.
		trace(Disasm.regNames[regNum] + " <= " +
			  Integer.toOctalString(regs[regNum] & 0xffff));
	}

	protected void traceMemWrite(int addr, int data)
	{
		if (!trace)
			return;
		trace(Integer.toOctalString(addr & 0xffff) + " <= " +
			  Integer.toOctalString(data & 0xffff));
	}

	/* TimeSource implementation */

	public final void cycles(long howMany)
	{
		// Every timing charge in this class goes through here, and the total only grows; getCycles
		// differences give per-instruction costs for the profiler.
		spentCycles += howMany;
	}

	public final long getCycles()
	{
		return spentCycles;
	}

	/* State (what we *should* do but have not done yet) */
	protected enum CPUState { BOGUS /* Not reset yet */,
						 NORMAL, /* Perform our normal duties */
						 INT, /* Start an interrupt */
						 HALT, /* Start a halt-mode trap */
						 RTT, /* Execute an RTT */
						 WAIT /* Waiting for interrupt */ }

	protected CPUState state = CPUState.BOGUS;

	/**
	 * This is set by busError and cleared only after a HALT or INT entry completes. A second bus
	 * error in halt mode before then selects vector 0160006 instead of 0160002.
	 */
	protected boolean gotBusError = false;
	/**
	 * This is latched by irq2 and consumed when accepted with vector 0100. While interrupts are
	 * masked it also ends WAIT, without being consumed.
	 */
	protected boolean gotIrq2 = false;

	/**
	 * These are written by userModeTrap and haltModeTrap and read on the next exec_insn call, when
	 * the trap entry actually runs.
	 */
	protected short intVector, haltVector;

	/* Timing support */
	protected long spentCycles = 0;

	/* Instruction decoder */

	/** Unknown instruction */
	public final static int OP_UNKNOWN = 0;
	/** Illegal instruction (default for every undecoded opcode) */
	public final static int OP_ILLEGAL = 1;
	/** Dummy instruction */
	public final static int OP_DUMMY = 2;
	public final static int OP_HALT = 3;
	public final static int OP_WAIT = 4;
	public final static int OP_RTI = 5;
	public final static int OP_BPT = 6;
	public final static int OP_IOT = 7;
	public final static int OP_RESET = 8;
	public final static int OP_RTT = 9;
	public final static int OP_START = 10;
	public final static int OP_STEP = 11;
	public final static int OP_JMP = 12;
	public final static int OP_RTS = 13;
	public final static int OP_SCC = 14;
	public final static int OP_CCC = 15;
	public final static int OP_SWAB = 16;
	public final static int OP_BR = 17;
	public final static int OP_BNE = 18;
	public final static int OP_BEQ = 19;
	public final static int OP_BGE = 20;
	public final static int OP_BLT = 21;
	public final static int OP_BGT = 22;
	public final static int OP_BLE = 23;
	public final static int OP_JSR = 24;
	public final static int OP_CLR = 25;
	public final static int OP_COM = 26;
	public final static int OP_INC = 27;
	public final static int OP_DEC = 28;
	public final static int OP_NEG = 29;
	public final static int OP_ADC = 30;
	public final static int OP_SBC = 31;
	public final static int OP_TST = 32;
	public final static int OP_ROR = 33;
	public final static int OP_ROL = 34;
	public final static int OP_ASR = 35;
	public final static int OP_ASL = 36;
	public final static int OP_MARK = 37;
	public final static int OP_SXT = 38;
	public final static int OP_MOV = 39;
	public final static int OP_CMP = 40;
	public final static int OP_BIT = 41;
	public final static int OP_BIC = 42;
	public final static int OP_BIS = 43;
	public final static int OP_ADD = 44;
	public final static int OP_XOR = 45;
	public final static int OP_SOB = 46;
	public final static int OP_BPL = 47;
	public final static int OP_BMI = 48;
	public final static int OP_BHI = 49;
	public final static int OP_BLOS = 50;
	public final static int OP_BVC = 51;
	public final static int OP_BVS = 52;
	public final static int OP_BCC = 53;
	public final static int OP_BCS = 54;
	public final static int OP_EMT = 55;
	public final static int OP_TRAP = 56;
	public final static int OP_CLRB = 57;
	public final static int OP_COMB = 58;
	public final static int OP_INCB = 59;
	public final static int OP_DECB = 60;
	public final static int OP_NEGB = 61;
	public final static int OP_ADCB = 62;
	public final static int OP_SBCB = 63;
	public final static int OP_TSTB = 64;
	public final static int OP_RORB = 65;
	public final static int OP_ROLB = 66;
	public final static int OP_ASRB = 67;
	public final static int OP_ASLB = 68;
	public final static int OP_MTPS = 69;
	public final static int OP_MFPS = 70;
	public final static int OP_MOVB = 71;
	public final static int OP_CMPB = 72;
	public final static int OP_BITB = 73;
	public final static int OP_BICB = 74;
	public final static int OP_BISB = 75;
	public final static int OP_SUB = 76;

	public final static int OP_COUNT = 77;

	/**
	 * This maps every possible 16-bit instruction word to an OP_ code, so decoding is a single
	 * array index; the static block fills it once.
	 */
	protected final static int[] opdec = new int[0x10000];

	/* Opcode masks */

	public static final int MASK_2OP = 0xf000;
	/**
	 * In each mask a set bit belongs to the opcode and a clear bit is an operand field. MASK_2OPR,
	 * for example, leaves 9 bits free, so JSR, XOR and SOB each fill 512 table entries.
	 */
	public static final int MASK_2OPR = 0xfe00;
	public static final int MASK_1OP = 0xffc0;
	public static final int MASK_BRANCH = 0xff00;
	public static final int MASK_COND = 0xfff0;
	public static final int MASK_1OPR = 0xfff8;
	public static final int MASK_SYSRET = 0xfffc;
	public static final int MASK_ALL = 0xffff;

	/**
	 * This writes op_type into every table slot whose bits outside mask are any combination, with
	 * the bits under mask fixed to opcode. A later call overwrites an earlier one for the same
	 * slots.
	 */
	protected static final void register_opcode(int opcode, int mask, int op_type)
	{
		int loc = 0;
		do {
			opdec[(loc | opcode) & 0xffff] = op_type;
			// Setting the masked bits to 1 before adding 1 makes the carry skip over them, so loc
			// counts through the free bits only. With MASK_1OPR (free bits 0-2) loc goes
			// 0,1,...,7, then 0xffff+1 wraps to 0 and the loop ends; with MASK_ALL loc is 0 at
			// once, so only one slot is written.
			loc = ((loc | mask) + 1) & 0xffff & (~mask);
		} while (loc != 0);
	}

	// No operand shifting done
	static {
		// Mask 0 frees all 16 bits, so all 65536 slots start as OP_ILLEGAL. This call must come
		// first, because the registrations below overwrite it.
		register_opcode(0x0000, 0x0000, OP_ILLEGAL);
		register_opcode(0x0000, MASK_ALL, OP_HALT);
		register_opcode(0x0001, MASK_ALL, OP_WAIT);
		register_opcode(0x0002, MASK_ALL, OP_RTI);
		register_opcode(0x0003, MASK_ALL, OP_BPT);
		register_opcode(0x0004, MASK_ALL, OP_IOT);
		register_opcode(0x0005, MASK_ALL, OP_RESET);
		register_opcode(0x0006, MASK_ALL, OP_RTT);
		// MASK_SYSRET leaves the low 2 bits free, so 0x0008-0x000b decode as START and
		// 0x000c-0x000f as STEP.
		register_opcode(0x0008, MASK_SYSRET, OP_START);
		register_opcode(0x000c, MASK_SYSRET, OP_STEP);
		register_opcode(0x0040, MASK_1OP, OP_JMP);
		register_opcode(0x0080, MASK_1OPR, OP_RTS);
		// The low 4 bits of CCC/SCC words stay free because exec_insn uses them as the NZVC mask
		// to clear or set.
		register_opcode(0x00a0, MASK_COND, OP_CCC);
		register_opcode(0x00b0, MASK_COND, OP_SCC);
		register_opcode(0x00c0, MASK_1OP, OP_SWAB);
		register_opcode(0x0100, MASK_BRANCH, OP_BR);
		register_opcode(0x0200, MASK_BRANCH, OP_BNE);
		register_opcode(0x0300, MASK_BRANCH, OP_BEQ);
		register_opcode(0x0400, MASK_BRANCH, OP_BGE);
		register_opcode(0x0500, MASK_BRANCH, OP_BLT);
		register_opcode(0x0600, MASK_BRANCH, OP_BGT);
		register_opcode(0x0700, MASK_BRANCH, OP_BLE);
		register_opcode(0x0800, MASK_2OPR, OP_JSR);
		register_opcode(0x0A00, MASK_1OP, OP_CLR);
		register_opcode(0x0A40, MASK_1OP, OP_COM);
		register_opcode(0x0A80, MASK_1OP, OP_INC);
		register_opcode(0x0AC0, MASK_1OP, OP_DEC);
		register_opcode(0x0B00, MASK_1OP, OP_NEG);
		register_opcode(0x0B40, MASK_1OP, OP_ADC);
		register_opcode(0x0B80, MASK_1OP, OP_SBC);
		register_opcode(0x0BC0, MASK_1OP, OP_TST);
		register_opcode(0x0C00, MASK_1OP, OP_ROR);
		register_opcode(0x0C40, MASK_1OP, OP_ROL);
		register_opcode(0x0C80, MASK_1OP, OP_ASR);
		register_opcode(0x0CC0, MASK_1OP, OP_ASL);
		register_opcode(0x0D00, MASK_1OP, OP_MARK);
		register_opcode(0x0DC0, MASK_1OP, OP_SXT);
		register_opcode(0x1000, MASK_2OP, OP_MOV);
		register_opcode(0x2000, MASK_2OP, OP_CMP);
		register_opcode(0x3000, MASK_2OP, OP_BIT);
		register_opcode(0x4000, MASK_2OP, OP_BIC);
		register_opcode(0x5000, MASK_2OP, OP_BIS);
		register_opcode(0x6000, MASK_2OP, OP_ADD);
		register_opcode(0x7800, MASK_2OPR, OP_XOR);
		register_opcode(0x7e00, MASK_2OPR, OP_SOB);
		register_opcode(0x8000, MASK_BRANCH, OP_BPL);
		register_opcode(0x8100, MASK_BRANCH, OP_BMI);
		register_opcode(0x8200, MASK_BRANCH, OP_BHI);
		register_opcode(0x8300, MASK_BRANCH, OP_BLOS);
		register_opcode(0x8400, MASK_BRANCH, OP_BVC);
		register_opcode(0x8500, MASK_BRANCH, OP_BVS);
		register_opcode(0x8600, MASK_BRANCH, OP_BCC);
		register_opcode(0x8700, MASK_BRANCH, OP_BCS);
		register_opcode(0x8800, MASK_BRANCH, OP_EMT);
		register_opcode(0x8900, MASK_BRANCH, OP_TRAP);
		register_opcode(0x8a00, MASK_1OP, OP_CLRB);
		register_opcode(0x8a40, MASK_1OP, OP_COMB);
		register_opcode(0x8a80, MASK_1OP, OP_INCB);
		register_opcode(0x8ac0, MASK_1OP, OP_DECB);
		register_opcode(0x8b00, MASK_1OP, OP_NEGB);
		register_opcode(0x8b40, MASK_1OP, OP_ADCB);
		register_opcode(0x8b80, MASK_1OP, OP_SBCB);
		register_opcode(0x8bc0, MASK_1OP, OP_TSTB);
		register_opcode(0x8c00, MASK_1OP, OP_RORB);
		register_opcode(0x8c40, MASK_1OP, OP_ROLB);
		register_opcode(0x8c80, MASK_1OP, OP_ASRB);
		register_opcode(0x8cc0, MASK_1OP, OP_ASLB);
		register_opcode(0x8d00, MASK_1OP, OP_MTPS);
		register_opcode(0x8dc0, MASK_1OP, OP_MFPS);
		register_opcode(0x9000, MASK_2OP, OP_MOVB);
		register_opcode(0xa000, MASK_2OP, OP_CMPB);
		register_opcode(0xb000, MASK_2OP, OP_BITB);
		register_opcode(0xc000, MASK_2OP, OP_BICB);
		register_opcode(0xd000, MASK_2OP, OP_BISB);
		register_opcode(0xe000, MASK_2OP, OP_SUB);
	}

	/**
	 * There is one byte per address. The low 4 bits hold the execute-trap type and bit 6 marks
	 * one-shot. A negative byte (bit 7, as in DBT_DISABLED) fails exec_insn's dbtrap > 0 test, so
	 * the entry is ignored.
	 */
	final byte[] dbtraps = new byte[0x10000];
	public static final int DBT_NONE = 0;
	public static final int DBT_DISABLED = -128;
	public static final int DBT_ONESHOT = 64;
	public static final int DBT_MREAD = 32;
	public static final int DBT_MWRITE = 16;
	public static final int DBT_EXEC_MASK = 0xf;
	public static final int DBT_EXEC_ALWAYS = 1;
	public static final int DBT_EXEC_BOOT = 2;
	public static final int DBT_EXEC_TRACETRIGGER = 3;

	protected boolean trace = false;

	/**
	 * Returns the new setting, whereas enableTracing returns the previous one so a caller can
	 * restore it.
	 */
	public boolean toggleTracing()
	{
		trace = !trace;
		return trace;
	}

	public boolean enableTracing(boolean enable)
	{
		boolean oldEnable = trace;
		trace = enable;
		return oldEnable;
	}

	public void setDBExecTrap(short address, int type, boolean oneShot)
	{
		// A type with no execute bits leaves the existing entry untouched. Otherwise the whole
		// byte is replaced, dropping any memory or disabled bits held for that address.
		type = type & DBT_EXEC_MASK;
		if (type == 0)
			return;
		if (oneShot)
			type |= DBT_ONESHOT;
		dbtraps[address & 0xffff] = (byte)type;
	}

	public void setTraceTrigger(short address)
	{
		// A one-shot trace trigger is cleared the first time it is reached; at that point
		// exec_insn sets trace to that call's allowDBTrap.
		setDBExecTrap(address, DBT_EXEC_TRACETRIGGER, true);
	}

	/**
	 * When set, busError asks the caller to stop only for a trapping PC below catchBusErrorMaxPC
	 * (0100000 octal, 32768).
	 */
	protected boolean catchBusErrors = false;
	protected int catchBusErrorMaxPC = 0100000;

	public void reset()
	{
		if (trace)
			trace("CPU reset");
		// The bus is reset before the CPU reads 0177716, so the start address comes from its
		// post-reset value.
		machine.reset();
		// flags: 0b11100000 (IRQs disabled)
		psw = 0340;
		// The start PC is the high byte of the word at 0177716 with the low byte cleared; a value
		// of 0100123 octal gives PC 0100000.
		regs[PC] = (short)(machine.peekWord(0177716) & 0xff00);
		state = CPUState.NORMAL;
	}

	protected final boolean N()
	{
		if ((psw & FLAG_N) != 0)
			return true;
		else
			return false;
	}

	protected final boolean Z()
	{
		if ((psw & FLAG_Z) != 0)
			return true;
		else
			return false;
	}

	protected final boolean V()
	{
		if ((psw & FLAG_V) != 0)
			return true;
		else
			return false;
	}

	protected final boolean C()
	{
		if ((psw & FLAG_C) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Replaces all four condition codes at once and leaves every other PSW bit as it was.
	 */
	protected final void setNZVC(boolean n, boolean z, boolean v, boolean c)
	{
		psw = (short)((psw & ~FLAGS_NZVC) |
					((n ? FLAG_N : 0) |
					 (z ? FLAG_Z : 0) |
					 (v ? FLAG_V : 0) |
					 (c ? FLAG_C : 0)));
	}

	/**
	 * N comes from bit 15 and Z from the low 16 bits only. also_set is ORed in afterwards without
	 * masking, which is how callers supply V and C. With clear false, the old V and C survive and
	 * also_set is ORed onto them.
	 */
	protected final void setNZByWordValue(int value,
										  boolean clear /* also clears V and C */,
										  int also_set /* includes C */)
	{
		int newpsw;
		if (clear)
			newpsw = psw & ~(FLAG_N | FLAG_Z | FLAG_V | FLAG_C);
		else
			newpsw = psw & ~(FLAG_N | FLAG_Z);
		if ((value & 0x8000) != 0)
			newpsw |= FLAG_N;
		// The short cast ignores bits above 15: an ADD result of 0x10000 counts as zero and sets
		// Z, while its carry is passed separately through also_set.
		if (((short)value) == 0)
			newpsw |= FLAG_Z;
		psw = (short)(newpsw | also_set);
	}

	/**
	 * This sets the rule used by shifts and rotates: C is carry, and V is N exclusive-or C. ASL of
	 * 0x4000 gives 0x8000 with carry clear, so N and V are set.
	 */
	protected final void setNZVCByWordValue(int value, boolean carry)
	{
		int newpsw = psw & ~(FLAG_N | FLAG_Z | FLAG_V | FLAG_C);
		if ((value & 0x8000) != 0)
			newpsw |= FLAG_N | (carry ? 0 : FLAG_V);
		else
			newpsw |= (carry ? FLAG_V : 0);
		if ((value & 0xffff) == 0)
			newpsw |= FLAG_Z;
		if (carry)
			newpsw |= FLAG_C;
		psw = (short)newpsw;
	}

	/**
	 * This is the byte version of setNZByWordValue: N comes from bit 7 and Z from the low 8 bits,
	 * so a result of 0x100 sets Z.
	 */
	protected final void setNZByByteValue(int value,
										  boolean clear /* also clears V and C */,
										  int also_set /* includes C */)
	{
		int newpsw;
		if (clear)
			newpsw = psw & ~(FLAG_N | FLAG_Z | FLAG_V | FLAG_C);
		else
			newpsw = psw & ~(FLAG_N | FLAG_Z);
		if ((value & 0x80) != 0)
			newpsw |= FLAG_N;
		if (((byte)value) == 0)
			newpsw |= FLAG_Z;
		psw = (short)(newpsw | also_set);
	}

	/**
	 * This is the byte version of the shift rule, with V equal to N exclusive-or C taken at bit 7.
	 * ASLB of 0x40 gives 0x80 with no carry, which sets N and V.
	 */
	protected final void setNZVCByByteValue(int value, boolean carry)
	{
		int newpsw = psw & ~(FLAG_N | FLAG_Z | FLAG_V | FLAG_C);
		if ((value & 0x80) != 0)
			newpsw |= FLAG_N | (carry ? 0 : FLAG_V);
		else
			newpsw |= (carry ? FLAG_V : 0);
		if ((value & 0xff) == 0)
			newpsw |= FLAG_Z;
		if (carry)
			newpsw |= FLAG_C;
		psw = (short)newpsw;
	}

	/**
	 * These are extra cycles indexed by addressing mode. Register mode 0 costs nothing, and each
	 * deferred mode costs 8 more than its direct form because it reads a pointer.
	 */
	static final int[] eaMemCycles = new int[] {0, 12, 12, 20, 12, 20, 20, 28};

	/**
	 * Resolves a 6-bit mode/register field into an effective address left in result.value,
	 * applying any increment or decrement to the register. It returns false on a bus error and
	 * also for mode 0, so callers handle register operands before calling it.
	 */
	protected final boolean genEA(int mmode, boolean byteaccess, QBusReadDTO result)
	{
		int reg = mmode & 7;
		int mode = (mmode >> 3) & 7;
		int ea = regs[reg];
		// The cost is charged before any register change or read, so it counts even when the read
		// then fails.
		cycles(eaMemCycles[mode]);
		switch (mode) {
		case 0: return false;
		case 1: result.value = (short)ea;
			return true;
		// For PC and SP the step is always 2 and the address is forced even. With PC this gives
		// immediate operands: the address is that of the literal word, and PC then skips it.
		case 2: if (reg == PC || reg == SP) {
				ea &= ~1;
				regs[reg] += 2;
			} else {
				regs[reg] += (byteaccess ? 1 : 2);
			}
			result.value = (short)ea;
			return true;
		// This reads the pointer at the old register value and advances the register by 2 even for
		// byte access; with PC this is the absolute @#address form.
		case 3: regs[reg] += 2;
			return machine.readWord((short)ea, result, false);
		case 4: if (reg == PC || reg == SP) {
				ea = regs[reg] -= 2;
				ea &= ~1;
			} else {
				// For other registers a byte access moves by 1, so MOVB (R1)+ walks memory byte by
				// byte.
				ea = regs[reg] -= (byteaccess ? 1 : 2);
			}
			result.value = (short)ea;
			return true;
		case 5: ea = regs[reg] -= 2;
			return machine.readWord((short)ea, result, false);
		// The index word is read from PC, and PC moves past it before the register is added. For
		// PC-relative mode an index word X fetched at 01000 gives the address X + 01002.
		case 6: if (!machine.readWord(regs[PC], result, false))
				return false;
			regs[PC] += 2;
			result.value += regs[reg];
			return true;
		case 7: if (!machine.readWord(regs[PC], result, false))
				return false;
			regs[PC] += 2;
			// This works like mode 6, then reads the word at that address as the final pointer.
			ea = regs[reg] + result.value;
			return machine.readWord((short)ea, result, false);
		}
		return false;
	}

	public void userModeTrap(int vector)
	{
		// No stack or PC work happens here. exec_insn performs the entry on its next call, and a
		// later trap before then replaces this vector.
		state = CPUState.INT;
		// Only the low 8 bits are kept, and exec_insn later also clears the low 2 bits.
		intVector = (short)(vector & 0xff);
	}

	public void haltModeTrap(int vector, boolean advancePC)
	{
		// Like userModeTrap, this only schedules the trap. The HALT branch of exec_insn later
		// saves PC and PSW and loads new ones from haltVector.
		state = CPUState.HALT;
		haltVector = (short)vector;
		// PC moves past the word after the faulting instruction when this is requested, and
		// busError always requests it.
		if (advancePC)
			regs[PC] += 2;
	}

	/**
	 * In halt mode (bit 10 or 11 set) the first fault schedules halt vector 0160002 and a repeat
	 * before a successful trap entry schedules 0160006; in user mode vector 4 is scheduled. The
	 * boolean is a stop request that every caller passes straight up.
	 */
	public boolean busError()
	{
		if ((psw & (FLAG_PSW11 | FLAG_PSW10)) != 0) {
			if (gotBusError) {
				haltModeTrap(0160006, true);
			} else {
				gotBusError = true;
				haltModeTrap(0160002, true);
			}
			// PC is checked after any advance that haltModeTrap made, against the
			// catchBusErrorMaxPC limit.
			if (catchBusErrors && ((regs[PC]&0xffff) < catchBusErrorMaxPC))
				return true;
			else
				return false;
		} else {
			gotBusError = true;
			userModeTrap(0000004);
			if (catchBusErrors && ((regs[PC]&0xffff) < catchBusErrorMaxPC))
				return true;
			else
				return false;
		}
	}

	public void irq1()
	{
		if ((psw & (FLAG_PSW11 | FLAG_PSW10)) != 0)
			return;
		else
			haltModeTrap(0160002, false);
	}

	public void irq2()
	{
		// This only latches a request; exec_insn decides when it is taken.
		gotIrq2 = true;
	}

	/**
	 * This one object is reused by every read. Each helper copies readDTO.value into ea before the
	 * next read overwrites it.
	 */
	protected QBusReadDTO readDTO = new QBusReadDTO();

	/**
	 * Returns true only when execution should stop: a busError stop request or an undecoded
	 * opcode. Register operands (dd 0..7) bypass genEA; other modes read the operand, transform
	 * it, and write the word back.
	 */
	protected boolean exec_1op_word(short insn, int opcode)
	{
		int dd = insn & 63;
		short ea = 0;
		int src = 0, dst;
		int setflags = 0;
		boolean carry = false;
		// This takes the register as an unsigned 0..0xffff value, so shifts and comparisons such
		// as src == 0x8000 work on the 16-bit pattern.
		if (dd <= 7) {
			src = regs[dd] & 0xffff;
		} else {
			if (!genEA(dd, false, readDTO))
				return busError();
			ea = readDTO.value;
			// CLR only writes, so it skips the operand read and its possible bus error.
			if (opcode != OP_CLR) {
				if (!machine.readWord(ea, readDTO, false))
					return busError();
				src = readDTO.getInt();
			}
		}
		switch (opcode) {
		case OP_SWAB:
			// SWAB takes its flags from the new low byte: 0x1280 becomes 0x8012, whose low byte
			// 0x12 leaves N and Z clear.
			dst = ((src & 0xff) << 8) | ((src & 0xff00) >> 8);
			setNZByByteValue(dst, true, 0);
			break;
		case OP_CLR:
			dst = 0;
			setNZByWordValue(dst, true, 0);
			break;
		case OP_COM:
			// The int result is negative, but the flag helper and the later short cast use only
			// the low 16 bits; C is always set and V cleared.
			dst = ~src; // 0xffff ^ src
			setNZByWordValue(dst, true, FLAG_C);
			break;
		case OP_INC:
			setflags = psw & FLAG_C;
			dst = src + 1;
			// INC keeps the old C. Incrementing 0xffff yields 0x10000, which the flag helper sees
			// as zero, so Z is set.
			if (src == 0x7fff)
				setflags |= FLAG_V;
			setNZByWordValue(dst, true, setflags);
			break;
		case OP_DEC:
			setflags = psw & FLAG_C;
			dst = src - 1;
			if (src == 0x8000)
				setflags |= FLAG_V;
			setNZByWordValue(dst, true, setflags);
			break;
		case OP_NEG:
			// NEG of 1 gives -1, setting N and C; only 0x8000 sets V, since negating it gives
			// 0x8000 again.
			dst = -src;
			if (src == 0x8000)
				setflags |= FLAG_V;
			if (src != 0)
				setflags |= FLAG_C;
			setNZByWordValue(dst, true, setflags);
			break;
		case OP_ADC:
			// ADC with C set adds 1, flagging V from 0x7fff and a carry out from 0xffff; with C
			// clear the value and flags come from src unchanged.
			if (C()) {
				if (src == 0x7fff)
					setflags = FLAG_V;
				if (src == 0xffff)
					setflags |= FLAG_C;
				dst = src + 1;
			} else
				dst = src;
			setNZByWordValue(dst, true, setflags);
			break;
		case OP_SBC:
			// SBC with C set subtracts 1; a borrow from 0 sets C again, and 0x8000 sets V.
			if (C()) {
				if (src == 0x8000)
					setflags = FLAG_V;
				if (src == 0)
					setflags |= FLAG_C;
				dst = src - 1;
			} else
				dst = src;
			setNZByWordValue(dst, true, setflags);
			break;
		case OP_TST:
			dst = src;
			setNZByWordValue(dst, true, 0);
			// TST returns early: nothing is written back and no write cycles are charged.
			return false;
		case OP_ROR:
			carry = (src & 0x0001) != 0;
			// ROR example: 0x0003 with C set gives 0x8001 and C set from the old bit 0.
			dst = (src >> 1) & 0x7fff;
			if (C())
				dst |= 0x8000;
			setNZVCByWordValue(dst, carry);
			break;
		case OP_ROL:
			carry = (src & 0x8000) != 0;
			dst = (src << 1) & 0xfffe;
			if (C())
				dst |= 0x0001;
			setNZVCByWordValue(dst, carry);
			break;
		case OP_ASR:
			carry = (src & 0x0001) != 0;
			// src holds only 16 bits, so >> shifts in a zero and the OR copies the sign back:
			// 0x8003 gives 0xC001 with C set.
			dst = (src >> 1) | (src & 0x8000);
			setNZVCByWordValue(dst, carry);
			break;
		case OP_ASL:
			carry = (src & 0x8000) != 0;
			dst = src << 1;
			setNZVCByWordValue(dst, carry);
			break;
		case OP_SXT:
			// SXT writes all ones or all zeros from N. N and C are kept, V is cleared, and Z
			// follows the result.
			if (N()) {
				dst = 0xffff;
				psw &= ~(FLAG_Z | FLAG_V);
			} else {
				dst = 0x0000;
				psw = (short)((psw & ~FLAG_V) | FLAG_Z);
			}
			break;
		default:
			Log.error("Tried to execute unsupported 1-op insn (this shouldn't happen)");
			// This logs, schedules the reserved-instruction trap at vector 010, and asks the
			// caller to stop.
			userModeTrap(0000010);
			return true;
		}
		// A register result is stored directly; a memory result costs 4 more cycles and can still
		// fault on the write.
		if (dd <= 7) {
			regs[dd] = (short)dst;
			if (trace)
				traceRegWrite(dd);
		} else {
			cycles(4);
			if (!machine.writeWord(ea, (short)dst))
				return busError();
			traceMemWrite(ea, dst);
		}
		return false;
	}

	/**
	 * This is the byte version of exec_1op_word. Register operands use only the low byte, and
	 * results merge into it, except for MFPS, which writes the whole register.
	 */
	protected boolean exec_1op_byte(short insn, int opcode)
	{
		int dd = insn & 63;
		short ea = 0;
		int src = 0, dst;
		int setflags = 0;
		boolean carry = false;

		if (dd <= 7) {
			src = regs[dd] & 0xff;
		} else {
			// Passing true makes autoincrement and autodecrement on R0-R5 step by 1.
			if (!genEA(dd, true, readDTO))
				return busError();
			ea = readDTO.value;
			// CLRB and MFPS only write, so they skip the operand read.
			if (opcode != OP_CLRB && opcode != OP_MFPS) {
				if (!machine.readByte(ea, readDTO))
					return busError();
				src = readDTO.getInt() & 0xff;
			}
		}
		switch (opcode) {
		case OP_CLRB:
			dst = 0;
			setNZByByteValue(dst, true, 0);
			break;
		case OP_COMB:
			dst = ~src; // 0xffff ^ src
			setNZByByteValue(dst, true, FLAG_C);
			break;
		case OP_INCB:
			setflags = psw & FLAG_C;
			dst = src + 1;
			// INCB of 0xff gives 0x100, which the byte flag helper sees as zero, so Z is set.
			if (src == 0x7f)
				setflags |= FLAG_V;
			setNZByByteValue(dst, true, setflags);
			break;
		case OP_DECB:
			setflags = psw & FLAG_C;
			dst = src - 1;
			if (src == 0x80)
				setflags |= FLAG_V;
			setNZByByteValue(dst, true, setflags);
			break;
		case OP_NEGB:
			dst = -src;
			if (src == 0x80)
				setflags |= FLAG_V;
			if (src != 0)
				setflags |= FLAG_C;
			setNZByByteValue(dst, true, setflags);
			break;
		case OP_ADCB:
			if (C()) {
				if (src == 0x7f)
					setflags = FLAG_V;
				if (src == 0xff)
					setflags |= FLAG_C;
				dst = src + 1;
			} else
				dst = src;
			setNZByByteValue(dst, true, setflags);
			break;
		case OP_SBCB:
			if (C()) {
				if (src == 0x80)
					setflags = FLAG_V;
				if (src == 0)
					setflags |= FLAG_C;
				dst = src - 1;
			} else
				dst = src;
			setNZByByteValue(dst, true, setflags);
			break;
		case OP_TSTB:
			dst = src;
			setNZByByteValue(dst, true, 0);
			return false;
		case OP_RORB:
			carry = (src & 0x01) != 0;
			dst = (src >> 1) & 0x7f;
			if (C())
				dst |= 0x80;
			setNZVCByByteValue(dst, carry);
			break;
		case OP_ROLB:
			carry = (src & 0x80) != 0;
			dst = (src << 1) & 0xfe;
			if (C())
				dst |= 0x01;
			setNZVCByByteValue(dst, carry);
			break;
		case OP_ASRB:
			carry = (src & 0x01) != 0;
			dst = (src >> 1) | (src & 0x80);
			setNZVCByByteValue(dst, carry);
			break;
		case OP_ASLB:
			carry = (src & 0x80) != 0;
			dst = src << 1;
			setNZVCByByteValue(dst, carry);
			break;
		case OP_MTPS:
			// Every low-byte bit except T may be set
			if (trace) {
				// Any bit from ~0xef present in src is only reported; the assignment below
				// discards it anyway.
				if ((src & ~0xef) != 0)
					trace("MTPS: attempt to set unsupported bit(s)");
			}
			// The mask 0xef protects T (bit 4) and all high bits. src 0x1f sets N, Z, V, C and
			// bits 0-3 but leaves T as it was.
			psw = (short)((psw & ~0xef)
						  | (src & 0xef));
			return false;
		case OP_MFPS:
			dst = (byte)(psw);
			setNZByByteValue(dst, true, psw&FLAG_C);
			// In register mode MFPS writes the sign-extended word to the whole register and
			// returns before the low-byte merge.
			if (dd <= 7) {
				regs[dd] = (short)dst;
				return false;
			}
			break;
		default:
			Log.error("Tried to execute unsupported 1-op insn (this shouldn't happen)");
			userModeTrap(0000010);
			return true;
		}
		if (dd <= 7) {
			// This keeps the register's high byte and replaces only the low byte.
			regs[dd] = (short)((regs[dd] & 0xff00) | (dst & 0xff));
			if (trace)
				traceRegWrite(dd);
		} else {
			cycles(4);
			if (!machine.writeByte(ea, (byte)dst))
				return busError();
			traceMemWrite(ea, dst);
		}
		return false;
	}

	/**
	 * Both operands of a two-operand word instruction are resolved source first, so side effects
	 * such as (R0)+ in the source apply before the destination is computed. CMP and BIT only set
	 * flags; the others write to the destination.
	 */
	protected boolean exec_2op_word(short insn, int opcode)
	{
		// ss is bits 6-11, the same 6-bit mode/register layout as dd.
		int ss = (insn & 0xfc0) >> 6;
		int dd = insn & 63;
		short ea = 0;
		int src, dst = 0;
		boolean samesign = false;
		if (ss <= 7) {
			src = regs[ss] & 0xffff;
		} else {
			if (!genEA(ss, false, readDTO))
				return busError();
			// genEA left the source address in readDTO.value, and this read then replaces it with
			// the operand.
			if (!machine.readWord(readDTO.value, readDTO, false))
				return busError();
			src = readDTO.getInt();
		}

		if (dd <= 7) {
			dst = regs[dd] & 0xffff;
		} else {
			if (!genEA(dd, false, readDTO))
				return busError();
			ea = readDTO.value;
			if (opcode != OP_MOV) {
				if (!machine.readWord(ea, readDTO, false))
					return busError();
				dst = readDTO.getInt();
			}
		}
		switch (opcode) {
		case OP_MOV:
			dst = src;
			// MOV keeps C and clears V.
			setNZByWordValue(src, true, psw & FLAG_C);
			break;
		case OP_CMP:
			// CMP computes src - dst as src + ~dst + 1 in 17 bits. For 1 compared with 2 this is 1
			// + 0xfffd + 1 = 0xffff, with bit 16 clear, so C (borrow) and N are set.
			samesign = ((dst ^ src) & 0x8000) == 0;
			src += dst ^ 0xffff;
			src += 1;
			// Overflow occurs when the operands' signs differ and the result takes dst's sign. For
			// 0x8000 - 1 the result is 0x17fff, whose low word 0x7fff has dst's positive sign, so
			// V is set.
			int setflags = (!samesign && ((dst ^ src) & 0x8000) == 0
							? FLAG_V : 0);
			if ((src & 0x10000) == 0)
				setflags |= FLAG_C;
			setNZByWordValue(src, true, setflags);
			// These 8 cycles are charged only for a register source.
			if (ss <= 7)
				cycles(8);
			return false;
		case OP_BIT:
			dst &= src;
			setNZByWordValue(dst, true, psw & FLAG_C);
			if (ss <= 7)
				cycles(8);
			return false;
		case OP_BIC:
			dst &= ~src;
			setNZByWordValue(dst, true, psw & FLAG_C);
			break;
		case OP_BIS:
			dst |= src;
			setNZByWordValue(dst, true, psw & FLAG_C);
			break;
		case OP_ADD:
			// ADD example: 0x7fff + 1 = 0x8000 has equal-sign operands and a result whose sign
			// differs from src, so V is set; bit 16 of the sum supplies C.
			samesign = ((dst ^ src) & 0x8000) == 0;
			dst += src;
			setflags = ((samesign && ((dst ^ src) & 0x8000) != 0)
						? FLAG_V : 0);
			if ((dst & 0x10000) != 0)
				setflags |= FLAG_C;
			setNZByWordValue(dst, true, setflags);
			break;
		case OP_SUB:
			// SUB computes dst - src as dst + ~src + 1. For 0 - 1 this gives 0xffff, with no carry
			// into bit 16, so C (borrow) and N are set.
			samesign = ((dst ^ src) & 0x8000) == 0;
			dst += (src ^ 0xffff);
			++dst;
			setflags = ((!samesign && ((dst ^ src) & 0x8000) == 0)
						? FLAG_V : 0);
			if ((dst & 0x10000) == 0)
				setflags |= FLAG_C;
			setNZByWordValue(dst, true, setflags);
			break;
		default:
			Log.error("Tried to execute unsupported 2-op insn (this shouldn't happen)\n");
			userModeTrap(0000010);
			return true;
		}
		if (dd <= 7) {
			regs[dd] = (short)dst;
			if (trace)
				traceRegWrite(dd);
		} else {
			// Writing to memory costs 8 cycles after a register source and 4 after a memory
			// source.
			if (ss <= 7)
				cycles(8);
			else
				cycles(4);
			if (!machine.writeWord(ea, (short)dst))
				return busError();
			traceMemWrite(ea, dst);
		}
		return false;
	}

	/**
	 * This is the byte form of exec_2op_word, with the same order, flag rules and cycle charges
	 * worked on 8 bits.
	 */
	protected boolean exec_2op_byte(short insn, int opcode)
	{
		int ss = (insn & 0xfc0) >> 6;
		int dd = insn & 63;
		short ea = 0;
		int src, dst = 0;
		if (ss <= 7) {
			src = regs[ss] & 0xff;
		} else {
			if (!genEA(ss, true, readDTO))
				return busError();
			if (!machine.readByte(readDTO.value, readDTO))
				return busError();
			src = readDTO.getInt() & 0xff;
		}
		if (dd <= 7) {
			dst = regs[dd] & 0xff;
		} else {
			if (!genEA(dd, true, readDTO))
				return busError();
			ea = readDTO.value;
			if (opcode != OP_MOVB) {
				if (!machine.readByte(ea, readDTO))
					return busError();
				dst = readDTO.getInt() & 0xff;
			}
		}
		switch (opcode) {
		case OP_MOVB:
			dst = src;
			setNZByByteValue(dst, true, psw & FLAG_C);
			if (dd <= 7) {
				// MOVB to a register sign-extends into the whole word: 0x80 becomes 0xff80. This
				// path charges 8 cycles and returns without the low-byte merge.
				regs[dd] = (byte)src;
				if (trace)
					traceRegWrite(dd);
				cycles(8);
				return false;
			}
			break;
		case OP_CMPB:
			// CMPB uses the same src - dst method with carry at bit 8: 1 compared with 2 gives
			// 0xff, setting C and N.
			boolean samesign = ((dst ^ src) & 0x80) == 0;
			src += dst ^ 0xff;
			src += 1;
			int setflags = (!samesign && ((dst ^ src) & 0x80) == 0
							? FLAG_V : 0);
			if ((src & 0x100) == 0)
				setflags |= FLAG_C;
			setNZByByteValue(src, true, setflags);
			if (ss <= 7)
				cycles(8);
			return false;
		case OP_BITB:
			dst &= src;
			setNZByByteValue(dst, true, psw & FLAG_C);
			if (ss <= 7)
				cycles(8);
			return false;
		case OP_BICB:
			dst &= ~src;
			setNZByByteValue(dst, true, psw & FLAG_C);
			break;
		case OP_BISB:
			dst |= src;
			setNZByByteValue(dst, true, psw & FLAG_C);
			break;
		default:
			Log.error("Tried to execute unsupported 2-op insn (this shouldn't happen)");
			userModeTrap(0000010);
			// Unlike the other helpers, this default path schedules the vector 010 trap without
			// requesting a stop.
			return false; 
		}
		if (dd <= 7) {
			regs[dd] = (short)((regs[dd] & 0xff00) | (dst & 0xff));
			if (trace)
				traceRegWrite(dd);
		} else {
			if (ss <= 7)
				cycles(8);
			else
				cycles(4);
			if (!machine.writeByte(ea, (byte)dst))
				return busError();
			traceMemWrite(ea, dst);
		}
		return false;
	}

	/**
	 * A branch costs 4 cycles whether or not it is taken; the trace line shows the flags tested.
	 */
	protected void take_branch(short insn, boolean condition)
	{
		cycles(4);
		if (trace)
			trace((N() ? "N" : " ") +
				  (Z() ? "Z" : " ") +
				  (V() ? "V" : " ") +
				  (C() ? "C" : " ") +
				  (condition ? " (taken)" : " (NOT taken)"));
		if (!condition)
			return;
		// The offset is the signed low byte, counted in words from the updated PC. With offset -1,
		// PC goes from addr+2 back to addr, so the branch targets itself.
		short offset = (byte)insn;
		regs[PC] += (offset*2);
	}

	/**
	 * Schedules halt vector 0160002 without advancing PC; the saving of PC and PSW happens on the
	 * next exec_insn call.
	 */
	protected boolean exec_halt()
	{
		haltModeTrap(0160002, false);
		return false;
	}

	/**
	 * Restores PC from 0177674 and PSW from 0177676, which is where halt entry saved them, then
	 * clears bit 3 of 0177716, which halt entry set. A failed read of PC or PSW becomes a bus
	 * error.
	 */
	protected boolean exec_start()
	{
		if (machine.readWord(0xffbc, readDTO, false)) {
			regs[PC] = readDTO.value;
			if (machine.readWord(0xffbe, readDTO, false)) {
				psw = readDTO.value;
				machine.readWord(0xffce, readDTO, false);
				// Clear bit 3 of register 0177716
				machine.writeWord(0xffce, (short)(readDTO.value & ~0x0008));
				return false;
			}
		}
		return busError();
	}

	/* The instruction queue is not emulated, so STEP behaves like START */
	protected boolean exec_step()
	{
		return exec_start();
	}

	/**
	 * MARK discards nn words of parameters, returns through R5, and restores R5 from the stack.
	 */
	protected boolean exec_mark(short insn)
	{
		cycles(24);
		// nn is the low 6 bits. With nn=2, SP becomes PC+4, just past the two parameter words.
		regs[SP] = (short)(regs[PC] + (2*(insn & 63)));
		regs[PC] = regs[5];
		if (!machine.readWord(regs[SP], readDTO, false))
			return busError();
		regs[5] = readDTO.value;
		regs[SP] += 2;
		return false;
	}

	/**
	 * The source is always the register in bits 6-8, with no addressing mode; the destination is a
	 * full 6-bit operand read, changed and written back.
	 */
	protected boolean exec_xor(short insn)
	{
		int dd = insn & 63;
		// The register value may be sign-extended, but only the low 16 bits of the result are
		// stored or tested.
		int src = regs[(insn & 0x1c0) >> 6];
		int dst;
		short ea = 0;
		if (dd <= 7) {
			dst = regs[dd] & 0xffff;
		} else {
			if (!genEA(dd, false, readDTO))
				return busError();
			ea = readDTO.value;
			if (!machine.readWord(ea, readDTO, false))
				return busError();
			dst = readDTO.getInt();
			// The extra 8 cycles apply only when the destination is in memory.
			cycles(8);
		}
		dst ^= src;
		setNZByWordValue(dst, true, psw & FLAG_C);
		if (dd <= 7) {
			regs[dd] = (short)dst;
		} else {
			if (!machine.writeWord(ea, (short)dst))
				return busError();
			traceMemWrite(ea, dst);
		}
		return false;
	}

	/* Profiling */

	protected Profiler activeProfiler = null;

	public void setProfiler(Profiler profiler)
	{
		activeProfiler = profiler;
	}

	/**
	 * Records the cycles charged since firstCycle against the instruction address, and does
	 * nothing when no profiler is set.
	 */
	protected final void profileInsn(int address, long firstCycle)
	{
		if (activeProfiler == null)
			return;
		activeProfiler.record(address, getCycles() - firstCycle);
	}

	/** Execute the instruction pointed by current CPU PC & update all cached CPU state
		accordingly.
		@param allowDBTrap Whether debugger traps and bus error catching may stop execution.
		@return true if execution should stop.
	*/
	public boolean exec_insn(boolean allowDBTrap)
	{
		if (state == CPUState.BOGUS)
			return true;
		// Startup
		int dbtrap = dbtraps[(regs[PC]&0xffff)];
		// A positive byte with execute bits selects an execute trap; zero and negative (disabled)
		// entries skip this block.
		if (dbtrap > 0 && (dbtrap&DBT_EXEC_MASK) != 0) {
			// A one-shot entry is cleared. A one-shot stop returns before executing, so the next
			// call runs the instruction at this address; a one-shot trace trigger goes on below.
			if ((dbtrap & DBT_ONESHOT) != 0) {
				dbtraps[regs[PC]&0xffff] = DBT_NONE;
				if ((dbtrap&DBT_EXEC_MASK) != DBT_EXEC_TRACETRIGGER)
					return allowDBTrap;
			}
			switch (dbtrap&DBT_EXEC_MASK) {
			case DBT_EXEC_ALWAYS:
				// Stops before the instruction is fetched, leaving PC unchanged; when traps may
				// not stop, the instruction runs.
				if (allowDBTrap)
					return true;
				break;
			case DBT_EXEC_TRACETRIGGER:
				// The trigger turns tracing on when stops are allowed and off when they are not.
				trace = allowDBTrap;
				break;
			}
		}
		// The cycle count and PC are captured here so profileInsn can charge the whole instruction
		// to the address it started at.
		long insnFirstCycle = getCycles ();
		int insnLocation = regs[PC]&0xffff;
		// Halt entry uses a whole call: it costs 56 cycles and returns without running an
		// instruction.
		if (state == CPUState.HALT) {
			// Bit 0 of the vector is dropped, so the new PC is read from an even address and the
			// PSW from the next word.
			short tmp = (short)(haltVector&~1);
			if (trace)
				trace("HALT to " + Integer.toOctalString(tmp & 0xffff));
			cycles(56);
			// Set bit 3 of register 0177716
			machine.readWord(0xffce, readDTO, false);
			machine.writeWord(0xffce, (short)(readDTO.value|0x8));
			// Save PSW and PC at 0177676 and 0177674
			if (machine.writeWord(0xffbe, psw) &&
				machine.writeWord(0xffbc, regs[PC]) &&
				machine.readWord(tmp, readDTO, false)) {
				regs[PC] = readDTO.value;
				if (machine.readWord((short)(tmp+2), readDTO, false)) {
					psw = (short)(readDTO.value&~0x0300); // clear bits 8 and 9
					if (trace) {
						trace(("New PC is " + Integer.toOctalString (regs[PC]&0xffff)) +
							  (", PSW is " + Integer.toOctalString(psw&0xffff)));
					}
					// A completed entry clears gotBusError, so a later halt-mode fault starts
					// again at vector 0160002.
					gotBusError = false;
					state = CPUState.NORMAL;
					return false;
				}
			}
			return busError();
		} else if (state == CPUState.INT) {
			// Clearing the low 2 bits makes the vector word-pair aligned: vector 030 loads PC from
			// 030 and PSW from 032.
			short tmp = (short)(intVector&~3);
			if (trace)
				trace("Interrupt #" + Integer.toOctalString(tmp));
			cycles(56);
			// SP is lowered before each write, so PSW goes above PC, the order RTI pops them back.
			// SP stays lowered even when a write fails.
			if (machine.writeWord((regs[SP]-=2), psw) &&
				(machine.writeWord((regs[SP]-=2), regs[PC]) &&
				 machine.readWord(tmp, readDTO, false))) {
				regs[PC] = readDTO.value;
				if (machine.readWord((short)(tmp+2), readDTO, false)) {
					psw = (short)(readDTO.value&~(FLAG_PSW10|FLAG_PSW11|FLAGS_CPUNUMBER));
					if (trace) {
						trace(("New PC is " + Integer.toOctalString (regs[PC]&0xffff)) +
							  (", PSW is " + Integer.toOctalString(psw&0xffff)));
					}
					gotBusError = false;
					state = CPUState.NORMAL;
					return false;
				}
			}
			return busError();
		} // Not switched to intermediate state yet (HALT/INT)

		// Interrupts are taken only while PSW bits I and 10 are both clear
		if ((psw & (FLAG_I | FLAG_PSW10)) == 0) {
			// irq2 takes priority over bus interrupts. Either one schedules an INT, which also
			// replaces WAIT or RTT state, and the entry happens on the next call.
			if (gotIrq2) {
				gotIrq2 = false;
				userModeTrap(0000100);
				return false;
			}
			if (machine.gotInterrupt()) {
				userModeTrap(machine.interruptVector());
				return false;
			}
		}

		// WAIT idles at 4 cycles per call. The interrupt check above ends it when interrupts are
		// enabled; while they are masked, a pending request just resumes normal execution without
		// being taken.
		if (state == CPUState.WAIT) {
			if (gotIrq2 || machine.gotInterrupt())
				state = CPUState.NORMAL; /* Resume */
			cycles(4);
			profileInsn(insnLocation, insnFirstCycle);
			return false;
		} else if (state == CPUState.RTT) {
			// RTT state lets one instruction run before the T-bit trap can fire again.
			state = CPUState.NORMAL; /* Run just 1 insn */
		} else if ((psw & FLAG_T) != 0) {
			// With T set, the trace trap at vector 014 is scheduled before the next instruction is
			// fetched.
			if (trace)
				trace("Trace interrupt");
			userModeTrap(0000014);
			return false;
		}
		if (trace)
			trace(Disasm.disasm(machine, regs[PC], true));
		// A failed fetch goes to busError with PC still pointing at the unread instruction.
		if (!machine.readWord(regs[PC], readDTO, true)) {
			if (trace)
				trace("Error reading insn at address " +
					  Integer.toOctalString(regs[PC] & 0xffff));
			return busError();
		}
		short insn = readDTO.value;
		boolean debugTrigger;
		// PC moves past the instruction word before decoding, so index words and immediates that
		// genEA reads come from the following words.
		regs[PC] += 2;
		cycles(12); /* Base: fetch + minimal decode delay */
		debugTrigger = false;
		int op = opdec[insn&0xffff];
		switch (op) {
		case OP_HALT:
			debugTrigger = exec_halt();
			break;

		case OP_WAIT:
			if (trace)
				trace("Wait");
			state = CPUState.WAIT;
			break;

		case OP_RTT:
			if (trace)
				trace("RTT");
			// RTT shares the RTI return below; only the state change differs.
			state = CPUState.RTT;
			// *** Fall-through, execute a normal return instruction ***
		case OP_RTI:
			// PC is popped first and PSW second, leaving SP 4 higher; the loaded PSW loses bits
			// 8-11 just as on interrupt entry.
			cycles(28);
			if (!machine.readWord(regs[SP], readDTO, false)) {
				profileInsn(insnLocation, insnFirstCycle);
				return busError();
			}
			regs[PC] = readDTO.value;
			if (!machine.readWord((regs[SP]+=2), readDTO, false)) {
				profileInsn(insnLocation, insnFirstCycle);
				return busError();
			}
			psw = (short)(readDTO.value&~(FLAG_PSW10|FLAG_PSW11|FLAGS_CPUNUMBER));
			regs[SP] += 2;
			break;

		// BPT uses the same vector 014 as the T-bit trace trap.
		case OP_BPT: userModeTrap(0000014); break;
		case OP_IOT: userModeTrap(0000020); break;
		case OP_EMT: userModeTrap(0000030); break;
		case OP_TRAP: userModeTrap(0000034); break;

		case OP_RESET:
			// This resets only the bus, charging 448 cycles; registers, PSW and CPU state are left
			// alone, unlike reset().
			machine.reset();
			cycles(448);
			break;

		case OP_START:
			debugTrigger = exec_start();
			break;

		case OP_STEP:
			debugTrigger = exec_step();
			break;

		case OP_SWAB:
			debugTrigger = exec_1op_word(insn, op);
			break;

		// JMP needs an address, so register mode traps through vector 4.
		case OP_JMP: {
			int dst = insn & 63;
			if (dst <= 7) {
				userModeTrap(0000004); // reserved addressing mode operation
				break;
			}
			if (!genEA(dst, false, readDTO)) {
				profileInsn(insnLocation, insnFirstCycle);
				return busError();
			}
			cycles(8); // write PC back
			regs[PC] = readDTO.value;
		}	break;

		// PC takes the register's value and the register takes the popped word. For RTS PC
		// (register 7) PC is first set to itself and then overwritten by the pop, giving a plain
		// return.
		case OP_RTS: {
			cycles(20); // reg -> PC
			int dst = insn & 7;
			if (!machine.readWord(regs[SP], readDTO, false)) {
				profileInsn(insnLocation, insnFirstCycle);
				return busError();
			}
			regs[SP] += 2;
			regs[PC] = regs[dst];
			regs[dst] = readDTO.value;
		}   break;

		// The low 4 bits of the word name the flags: 0x00b1 sets C, and 0x00bf sets all four.
		case OP_SCC:
			psw |= (insn & ~0xfff0);
			break;

		case OP_CCC:
			// OR-ing with 0xfff0 ensures that only NZVC bits can be cleared: 0x00a1 clears C
			// alone.
			psw &= (~insn | 0xfff0);
			break;

		case OP_ROR:
		case OP_ROL:
		case OP_ASR:
		case OP_ASL:
		case OP_CLR:
		case OP_COM:
		case OP_INC:
		case OP_DEC:
		case OP_NEG:
		case OP_ADC:
		case OP_SBC:
		case OP_TST:
		case OP_SXT:
			debugTrigger = exec_1op_word(insn, op);
			break;

		case OP_BR: take_branch(insn, true); break;
		case OP_BNE: take_branch(insn, !Z()); break;
		case OP_BEQ: take_branch(insn, Z()); break;
		// The signed comparisons test N against V; unsigned ones such as BHI and BLOS below test C
		// and Z.
		case OP_BGE: take_branch(insn, N() == V()); break;
		case OP_BLT: take_branch(insn, N() ^  V()); break;
		case OP_BGT: take_branch(insn, N() == V() && !Z()); break;
		case OP_BLE: take_branch(insn, N() != V() || Z()); break;

		// JSR pushes the link register, loads it with the return PC, and jumps. genEA runs first,
		// so the saved PC already lies past any index word.
		case OP_JSR: {
			int dst = insn & 63;
			int src = (insn >> 6) & 7;
			if (dst <= 7) {
				userModeTrap(0000004);
				break;
			}
			if (!genEA(dst, false, readDTO)) {
				profileInsn(insnLocation, insnFirstCycle);
				return busError();
			}
			cycles(20);
			// SP is lowered before the push even if the write then fails.
			if (!machine.writeWord((regs[SP]-=2), regs[src])) {
				profileInsn(insnLocation, insnFirstCycle);
				return busError();
			}
			traceMemWrite(regs[SP], regs[src]);
			regs[src] = regs[PC];
			regs[PC] = readDTO.value;
		} break;

		case OP_MARK:
			debugTrigger = exec_mark(insn);
			break;

		case OP_CLRB:
		case OP_COMB:
		case OP_INCB:
		case OP_DECB:
		case OP_NEGB:
		case OP_ADCB:
		case OP_SBCB:
		case OP_TSTB:
		case OP_RORB:
		case OP_ROLB:
		case OP_ASRB:
		case OP_ASLB:
		case OP_MTPS:
		case OP_MFPS:
			debugTrigger = exec_1op_byte(insn, op);
			break;

		case OP_SUB:
		case OP_MOV:
		case OP_CMP:
		case OP_BIT:
		case OP_BIC:
		case OP_BIS:
		case OP_ADD:
			debugTrigger = exec_2op_word(insn, op);
			break;

		case OP_MOVB:
		case OP_CMPB:
		case OP_BITB:
		case OP_BICB:
		case OP_BISB:
			debugTrigger = exec_2op_byte(insn, op);
			break;

		case OP_XOR:
			debugTrigger = exec_xor(insn);
			break;

		case OP_SOB:
			cycles(8); // won't write back register to PC in case of final iteration
			// SOB loops while the decremented register is non-zero. The register arithmetic wraps
			// in 16 bits, so a start value of 0 runs 65536 times.
			if (--regs[(insn & 0x1c0) >> 6] == 0)
				break;
			// The offset is an unsigned 6-bit count of words and only goes backwards: offset 2
			// moves PC back 4 bytes from the following instruction.
			regs[PC] -= (insn & 63)*2;
			break;

		case OP_BPL: take_branch(insn, !N()); break;
		case OP_BMI: take_branch(insn, N()); break;
		case OP_BHI: take_branch(insn, !C() && !Z()); break;
		case OP_BLOS: take_branch(insn, C() || Z()); break;
		case OP_BVC: take_branch(insn, !V()); break;
		case OP_BVS: take_branch(insn, V()); break;
		case OP_BCC: take_branch(insn, !C()); break;
		case OP_BCS: take_branch(insn, C()); break;

		default:
			// Any word left as OP_ILLEGAL costs 76 cycles and traps through vector 010.
			cycles(76);
			userModeTrap(0000010);
		};
		profileInsn(insnLocation, insnFirstCycle);
		// The non-short-circuit & returns a helper's stop request only when the caller allows
		// stops.
		return debugTrigger & allowDBTrap;
	}
}
