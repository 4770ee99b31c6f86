/*
 * Checks the disassembler against octal words placed in a fake bus that serves memory from 01000
 * upward. It covers the instruction text, the length in words, the control-flow kind with its
 * target, and the listing the Bkdis tool traces. Each case builds its own memory from a literal
 * list, so the cases share no state.
 */
package bk2010.hardware.cpu;

import static org.junit.Assert.*;

import bk2010.hardware.bus.QBusProxy;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.tools.Bkdis;
import java.io.*;
import org.junit.Test;

/** Disasm as the trace, Bkdis and the debugger use it; the -trace trigger */
public class DisasmTest {
	/** Memory holding the words from 01000 on; elsewhere a bus error */
	static QBusProxy mem(int... w) {
		return new QBusProxy() {
			// The index is the word offset from 01000, so address 01004 maps to w[2]; only
			// peekWord carries data, and the other members return fixed values so the proxy can
			// stand in for a bus.
			public int peekWord(int a) { int i = (a - 01000) / 2; return i >= 0 && i < w.length ? w[i] : -1; }
			public int getBaseAddress() { return 0; }
			public int getNumWords() { return 0; }
			public boolean gotInterrupt() { return false; }
			public byte interruptVector() { return 0; }
			public void reset() {}
		};
	}

	static QBusProxy mem(String octal) {
		// Tokens are space-separated octal, so "012706 001000" becomes {012706, 01000}; a token
		// that is not octal makes parseInt throw.
		String[] s = octal.split(" ");
		int[] w = new int[s.length];
		for (int i = 0; i < s.length; i++) w[i] = Integer.parseInt(s[i], 8);
		return mem(w);
	}

	@Test public void instructionsInOctalNotation() {
		String[] cases = {"012706 001000|MOV #1000,SP", "013352|MOV @(R3)+,@-(R2)", "010143|MOV R1,-(R3)",
			"017737 000002 177716|MOV @1006,@#177716", "116500 000004|MOVB 4(R5),R0", "074201|XOR R2,R1",
			"077105|SOB R1,770", "006403|MARK 3", "106427 000340|MTPS #340", "106700|MFPS R0",
			"000240|NOP", "000243|CLC!CLV", "000277|SCC", "104021|EMT 21", "104777|TRAP 377",
			"001377|BNE 1000", "004737 002000|JSR PC,@#2000", "000207|RTS PC", "000010|START",
			"075000|.WORD 75000", "070101|.WORD 70101", "106500|.WORD 106500"};
		for (String c : cases) {
			// Each case is words|expected text, and the word count must equal the length Disasm
			// reports, for example two words for MOV #1000,SP.
			String[] p = c.split("\\|");
			assertEquals(p[1], Disasm.disasm(mem(p[0]), (short)01000, false));
			assertEquals(p[0].split(" ").length, Disasm.length(mem(p[0]), (short)01000));
		}
		// With the last flag true, the address and the raw words come before the text.
		assertEquals("001000: 012706 001000         MOV #1000,SP", Disasm.disasm(mem(012706, 01000), (short)01000, true));
		// The immediate word after 012700 lies past the memory, so the operand prints as ?.
		assertEquals("MOV #?,R0", Disasm.disasm(mem(012700), (short)01000, false));
	}

	@Test public void classifyGivesTheKindsAndTargets() {
		String[] cases = {"000404|DIRECTJUMP 1012", "001001|BRANCH 1004", "077102|BRANCH 776",
			"000167 000100|DIRECTJUMP 1104", "000137 002000|DIRECTJUMP 2000", "004767 177772|DIRECTCALL 776",
			"000111|INDIRECTJUMP", "000101|INVALID", "004731|INDIRECTCALL", "104020|INDIRECTCALL",
			"000207|RETURN", "000002|RETURN", "006401|RETURN", "000000|INVALID", "170000|INVALID",
			"010107|INDIRECTJUMP", "020107|PLAIN", "010102|PLAIN"};
		for (String c : cases) {
			// k[0] is the expected kind and k[1], if present, is an octal target that classify
			// stores in t; for example 000404 at 01000 branches 4 words past 01002, giving 01012.
			String[] p = c.split("\\|"), k = p[1].split(" ");
			QBusReadDTO t = new QBusReadDTO();
			assertEquals(c, k[0], Disasm.classify(mem(p[0]), (short)01000, t).name());
			if (k.length > 1) assertEquals(c, Integer.parseInt(k[1], 8), t.getInt());
		}
	}

	@Test public void bkdisFollowsJumpsBranchesAndCalls() {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		// The finally restores System.out even if main throws, so later tests still print
		// normally.
		try { Bkdis.main(null); } finally { System.setOut(old); }
		String s = out.toString();
		assertTrue(s.contains("Tracing complete; 17 instructions found"));
		assertTrue(s.endsWith("L1000:\tMOV #1000,SP\n\tCLR R0\n\tMOV #40000,R1\n\tMOV #40,R2\n\tJSR PC,1040\n"
			+ "\tCMP R1,#100000\n\tBNE 1012\n\tINC R0\n\tBEQ 1000\n\tJMP 1006\nL1040:\tMOV R0,(R1)+\n"
			+ "\tMOVB R0,(R1)+\n\tINC R1\n\tTST (R1)+\n\tTST (R1)+\n\tSOB R2,1040\n\tRTS PC\n\t.word 123456\n\t.word 0\n"));
	}
}
