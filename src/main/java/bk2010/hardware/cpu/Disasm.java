package bk2010.hardware.cpu;

import bk2010.hardware.bus.QBusProxy;
import bk2010.hardware.bus.QBusReadDTO;

/** SKELETON (issue 7) */
public final class Disasm {
	public enum Kind { INVALID, PLAIN, BRANCH, DIRECTJUMP, INDIRECTJUMP, DIRECTCALL, INDIRECTCALL, RETURN }
	public static final String[] regNames = {"R0", "R1", "R2", "R3", "R4", "R5", "SP", "PC", "PSW"};
	public static String getRegName(int index) { return regNames[index]; }
	public static String disasm(QBusProxy bus, short addr, boolean ext) { return ""; }
	public static Kind classify(QBusProxy bus, short addr, QBusReadDTO target) { return Kind.INVALID; }
	public static int length(QBusProxy bus, short addr) { return 1; }
}
