package bk2010.gui.debugger.memscape;

import bk2010.hardware.bus.QBusObserver;

import javax.swing.JPanel;

/** SKELETON (issue 7) */
public class MemScapePanel extends JPanel {
	private static final long serialVersionUID = 1L;
	public static class Display implements QBusObserver {
		public void memoryAccessNotification(int addr, int type, int data) {}
		public void newFrame() {}
	}
	public final Display display = new Display();
	public static MemScapePanel createFramed() { return new MemScapePanel(); }
}
