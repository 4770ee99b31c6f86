package bk2010.gui.debugger.ui15;

import bk2010.hardware.bus.QBusProxy;

/** SKELETON (issue 7) */
public class DisasmModel {
	public DisasmModel(QBusProxy bus) {}
	public int getMaxWidth() { return 40; }
	public String getDisasm(int addr) { return ""; }
	public void setPC(int pc) {}
	public void purge() {}
	public void purgeWord(short addr) {}
}
