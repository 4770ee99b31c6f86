package bk2010.gui.debugger.ui15;

import bk2010.hardware.bus.QBusProxy;

import javax.swing.JComponent;

/** SKELETON (issue 7) */
public class MemoryView extends JComponent {
	private static final long serialVersionUID = 1L;
	public MemoryView(QBusProxy bus) {}
	public void setSelectedAddr(int addr) {}
	public void ensureVisible(int addr) {}
}
