/*
 * Wraps a DisasmView in a vertical scroll pane and binds single keys that drive the shared
 * DebuggerState: G runs, Space steps and A opens an address dialog. setPC updates the model and
 * then marks and scrolls to the address, while selectAddress only marks and scrolls. The purge
 * calls pass straight to the model. A main method shows the panel over a machine whose time source
 * reports zero cycles.
 */
package bk2010.gui.debugger.ui15;

import bk2010.DebuggerState;
import bk2010.hardware.BaseBK001x;
import bk2010.hardware.DBTrapSource;
import bk2010.hardware.TimeSource;
import bk2010.io.Mouse;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

public class DisasmPanel extends JPanel implements AddressCallback {
	
	static final long serialVersionUID = -6722239728030900345L;
	
	DisasmModel disasmModel;
	DisasmView disasmView;
	Border disasmBorder;
	DebuggerState dbgState = null;
	
	AddressDialog addrDialog;
	
	Action actRun, actStep, actAddr;
	
	/**
	 * dbgState must not be null, since every key action reads it.
	 */
	public DisasmPanel(DisasmModel disasmModel, DebuggerState dbgState) {
		super(new BorderLayout());
		this.dbgState = dbgState;
		this.disasmModel = disasmModel;
		// The view registers itself with DebugActionDispatcher, so address picks made elsewhere
		// also move its cursor.
		disasmView = new DisasmView(disasmModel);
		JScrollPane disasmScroll = new JScrollPane(disasmView,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		disasmScroll.setBorder(BorderFactory.createLoweredBevelBorder());
		add(disasmScroll);
		addKeyboardControls();
		setFocusable(true);
	}
	
	void addKeyboardControls() {
		// WHEN_IN_FOCUSED_WINDOW makes the keys fire whenever the panel's window is focused, even
		// if another component holds the keyboard focus.
		InputMap imap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap amap = getActionMap();
		
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_G, 0), "run");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "step");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, 0), "addr");
		
		// Debugger states: OFF, TRACE (single step), LOCK (stopped), SKIP (run on past the stop)
		actRun = new AbstractAction("Run") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Keys act only in the stopped state (LOCK). While running or stepping, they are
				// ignored.
				if (dbgState.get() == DebuggerState.LOCK)
					dbgState.set(DebuggerState.SKIP);
			}
		};
		amap.put("run", actRun);
		
		actStep = new AbstractAction("Step") {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (dbgState.get() == DebuggerState.LOCK)
					dbgState.set(DebuggerState.TRACE);
			}
		};
		amap.put("step", actStep);
		
		actAddr = new AbstractAction("Addr") {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (dbgState.get() == DebuggerState.LOCK) {
					// The dialog is built on first use and then reused, with its input cleared
					// before each showing.
					if(addrDialog == null)
						addrDialog = new AddressDialog(DisasmPanel.this);
					addrDialog.clearInput();
					addrDialog.setVisible(true);
				}
			}
		};
		amap.put("addr", actAddr);
	}

	@Override
	public void selectAddress(int addr) {
		// This sets the green marked row, unlike DisasmView.selectAddress, which moves the yellow
		// cursor frame.
		disasmView.setMarkedAddr(addr);
		disasmView.ensureVisible(addr);
	}
	
	public void ensureVisible(int addr) {
		disasmView.ensureVisible(addr);
	}

	public void setTrapSource(DBTrapSource source) {
		disasmView.setTrapSource(source);
	}
	
	/** Set PC pointer and ensure it's visible.
	 * @param pc
	 */
	public void setPC(int pc) {
		disasmModel.setPC(pc);
		disasmView.setMarkedAddr(pc);
		disasmView.ensureVisible(pc);
	}
	
	public void purge() {
		disasmModel.purge();
	}

	public void purgeWord(short addr) {
		disasmModel.purgeWord(addr);
	}
	
	/** Test harness
	 * @param args
	 */
	public static void main(String[] args) throws IOException {
		JFrame fr = new JFrame("Disasm15 test");
		fr.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		BaseBK001x machine = new BaseBK001x(new Mouse(), false);
		TimeSource stillTime = new TimeSource() {
			@Override
			public long getCycles() {
				return 0;
			}
		};
		machine.setTimeSource(stillTime, 1000000);
		machine.timer.setTimeSource(stillTime);
		fr.add(new DisasmPanel(new DisasmModel(machine), new DebuggerState()));
		
		fr.pack();
		fr.setVisible(true);
	}
}
