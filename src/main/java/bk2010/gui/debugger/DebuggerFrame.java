package bk2010.gui.debugger;

import bk2010.DebuggerState;
import bk2010.gui.debugger.ui15.AddressCallback;
import bk2010.gui.debugger.ui15.CPURegistersView;
import bk2010.gui.debugger.ui15.DebuggerControlsPanel;
import bk2010.gui.debugger.ui15.DisasmModel;
import bk2010.gui.debugger.ui15.DisasmPanel;
import bk2010.gui.debugger.ui15.LabelsPanel;
import bk2010.gui.debugger.ui15.MemoryPanel;
import bk2010.gui.debugger.ui15.StackView;
import bk2010.hardware.bus.registers.CPUTimer;
import bk2010.hardware.cpu.K1801VM1;
import bk2010.util.ResourceManager;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JFrame;

public class DebuggerFrame extends JFrame implements AddressCallback {
	private static final long serialVersionUID = 1L;

	transient K1801VM1 cpu;
	DebuggerControlsPanel controlsPanel;
	DisasmPanel disasmPanel;
	LabelsPanel labelsPanel;
	MemoryPanel memoryPanel;
	Box systemPanel;

	DebuggerState dbgState;

	public DebuggerFrame(K1801VM1 cpu, CPUTimer timer, DebuggerState dbgState) {
		super("Debugger");
		setIconImage(ResourceManager.getEmulatorIcon());
		this.cpu = cpu;
		// Closing only hides the frame, and invokeDebugger notices this through isVisible and sets
		// the state to OFF.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		this.dbgState = dbgState;

		// This frame is passed as the AddressCallback, so the labels panel drives selectAddress.
		labelsPanel = new LabelsPanel(this);
		labelsPanel.loadLabels("default.map");
		add(labelsPanel, BorderLayout.WEST);

		disasmPanel = new DisasmPanel(new DisasmModel(cpu.machine), dbgState);
		disasmPanel.setTrapSource(cpu);
		
		// поставить её в центр
		add(disasmPanel, BorderLayout.CENTER);

		//добавить память на дно
		memoryPanel = new MemoryPanel(cpu.machine);
		add(memoryPanel, BorderLayout.SOUTH);

		//=====
		systemPanel = Box.createVerticalBox();
		//регистры
		systemPanel.add(new CPURegistersView(cpu, timer));
		//стек
		systemPanel.add(new StackView(cpu, cpu.machine));
		add(systemPanel, BorderLayout.EAST);

		controlsPanel = new DebuggerControlsPanel(disasmPanel);
		add(controlsPanel, BorderLayout.NORTH);

		pack();

		setFocusable(true);
		setAutoRequestFocus(true);
	}

	@Override
	public void selectAddress(int address) {
		// Addresses outside the 16-bit range 0..0xFFFF are ignored.
		if (address >= 0 && address < 0x10000) disasmPanel.ensureVisible(address);
	}

	/** The disassembly is drawn again from memory */
	public void purge() {
		disasmPanel.purge();
	}

	public void resync() {
		disasmPanel.purge();
		disasmPanel.setPC(cpu.regs[K1801VM1.PC]);
	}

	/**
	 * This blocks the calling thread, polling every 30 ms until the state leaves LOCK, so another
	 * thread must change the state. SKIP is turned into TRACE without showing the window. Returns
	 * true (one instruction runs without traps) if the wait ends in TRACE or SKIP, and ending in
	 * OFF or SKIP hides the frame.
	 */
	public boolean invokeDebugger() {
		int state;
		resync();
		if ((state = dbgState.get()) == DebuggerState.SKIP) {
			dbgState.set(DebuggerState.TRACE);
			return false;
		} else {
			dbgState.set(DebuggerState.LOCK);
			setVisible(true);
			repaint();
			// ждём, пока отладчик не покинет состояние GUI
			while ((state = dbgState.get()) == DebuggerState.LOCK) {
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					// The interrupt flag is restored for the caller instead of being swallowed.
					Thread.currentThread().interrupt();
				}
				if (!isVisible()) dbgState.set(DebuggerState.OFF);
			}
			if ((state = dbgState.get()) != DebuggerState.TRACE) setVisible(false);
			return state != DebuggerState.OFF;
		}
	}

}
