package bk2010.tools;

import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.cpu.Disasm;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

public class Bkdis {

	/**
	 * Per word: -1 marks an untraced word of the image, 0 marks an invalid or halt instruction,
	 * and any other value is the instruction length in bytes. Words outside the image
	 * stay 0, so tracing never runs past it.
	 */
	static int insnLength[];
	
	static boolean isLabel[];

	static Deque<Integer> traceHeads;
	
	static void say(String format, Object... args) {
		System.out.printf(format, args);
	}
	
	/**
	 * True for every visited word and for every word outside the loaded image.
	 */
	static boolean isTraced(int addr) {
		if (insnLength[(addr & 0xfffe) / 2] >= 0) {
			return true;
		}
		
		return false;
	}
	
	static boolean addTraceHead(int ptr) {
		ptr = ptr & 0xfffe;
		if (isTraced(ptr)) return false;
		say("Adding trace head: %o\n", ptr);
		isLabel[ptr / 2] = true;
		return traceHeads.offer(ptr);
	}
	
	static void markLength(int addr, int length) {
		insnLength[(addr & 0xfffe) / 2] = length;
	}
	
	public static void main(String args[]) {
		String fname = "files/klad1.bin";
		BinProxy bp = new BinProxy(fname);
		int start = bp.getBaseAddress();
		// An image based below 512 takes its entry point from the word at 0760 or above.
		if (start < 512) {
			start = bp.directReadWord(Math.max(start, 0760));
		}
		say("Start address is recognized to be %o\n", start);
		int insnCount = 0;
		
		// create "insnLength" and "isLabel" arrays
		insnLength = new int[32768]; // -1: no instr.; 2-4,: instr. of that length
		isLabel = new boolean[32768];
		// The end is exclusive, so a trailing odd byte keeps 0 and counts as traced.
		Arrays.fill(insnLength, bp.start/2, (bp.start+bp.length)/2, -1);
		// start disassembler at start address
		// create trace head queue
		traceHeads = new ArrayDeque<Integer>(32768);
		
		// mark entry point trace head, and fall into main loop
		addTraceHead(start);
		QBusReadDTO target = new QBusReadDTO();
		
		main: while(!traceHeads.isEmpty()) {
			int head = traceHeads.poll();
			say("Following trace head: %o\n", head);
			// A queued head can be reached by fall-through before it is polled.
			if (isTraced(head)) {
				say("  ... this head is already traced\n");
				continue;
			}
			
			codeseq: while(true) {
				if (isTraced(head)) {
					say("  ... already was here\n");
					break codeseq;
				}
				
				// work with head:
				// 1. disassemble instruction, add its length to codeseq
				String insnStr = Disasm.disasm(bp, (short)head, true);
				insnCount++;
				say("%s\n", insnStr);
				
				switch(Disasm.classify(bp, (short)head, target)) {
				case INVALID:
					markLength(head, 0);
					say("Encountered invalid/halt instruction at %o, stopping trace\n", head);
					continue main;
					
				case BRANCH:
					say("Encountered conditional branch at %o, forking trace\n", head);
					// add second trace head and continue past this instruction
					addTraceHead(target.value);
					// A branch is taken as one word long.
					markLength(head, 2);
					head += 2;
					continue codeseq;
				
				case DIRECTJUMP:
					say("Encountered direct jump at %o, redirecting trace\n", head);
					markLength(head, Disasm.length(bp, (short)head) * 2);
					// target is one-way, target becomes the new codeseq start
					head = target.value & 0xffff;
					continue codeseq;
					
				case INDIRECTJUMP:
					say("Encountered indirect jump at %o, stopping trace, ***RUNAWAY TRACE***\n", head);
					// An indirect jump keeps -1, so the listing shows it as a plain word.
					continue main;
					// TODO: Possible name and groups lookup here,
					// like, label near the most recent jump instruction
					
				case DIRECTCALL:
					say("Encountered direct call at %o, forking trace\n", head);
					// add second trace head and continue past this instruction
					addTraceHead(target.value);
					// A direct call is taken as two words long.
					markLength(head, 4);
					head += 4;
					continue codeseq;
				
				case INDIRECTCALL:
					// The trace steps over an indirect call like a plain instruction and goes on
					// after it.
					say("Encountered indirect call at %o, ***RUNAWAY TRACE***\n", head);
					// TODO: Possible name and groups lookup here,
					// like, label near the most recent jump instruction;
					// append trace head for return address except INT
					break;
					
				case RETURN:
					markLength(head, 2);
					say("Encountered return at %o, stopping trace\n", head);
					continue main;
					
				default:
					break;
				}
				// plain instruction: step over it
				int length = Disasm.length(bp, (short)head) * 2;
				markLength(head, length);
				head += length;
			} // end of codeseq
		}
		
		say("Tracing complete; %d instructions found\n", insnCount);
		int ofs = bp.start, end = bp.start + bp.length;
		while (ofs < end) {
			int ilen = insnLength[ofs / 2];
			// no insn here, print an octal word
			if (ilen <= 0) {
				// Words marked 0 (invalid or halt) also print here.
				say("\t.word %o\n", bp.raw[ofs / 2] & 0xffff);
				ofs += 2;
				continue;
			}
			
			String pfx;
			if (isLabel[ofs / 2]) {
				pfx = String.format("L%o:\t", ofs);
			} else {
				pfx = "\t";
			}
			say("%s%s\n", pfx, Disasm.disasm(bp, (short) ofs, /* bExt=*/false));
			ofs += ilen;
		}
	}
}
