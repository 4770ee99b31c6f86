/*
 * Shows a left-aligned row with an octal address field and a Load button. Enter in the field
 * passes the value to the address callback. Load opens a BinOpenDialog over the given bus proxy,
 * then calls purge on the DebuggerFrame, if the panel sits in one, and repaints the whole window.
 */
package bk2010.gui.debugger.ui15;

import bk2010.gui.debugger.DebuggerFrame;
import bk2010.gui.dialogs.BinOpenDialog;
import bk2010.gui.helpers.OctalInputField;
import bk2010.gui.helpers.Tools;
import bk2010.hardware.bus.QBusProxy;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MemoryControlsPanel extends JPanel implements ActionListener {
	private static final long serialVersionUID = -7730771718858103802L;
	
	OctalInputField addrInput;
	AddressCallback addrCallback;
	QBusProxy memory;
	
	public MemoryControlsPanel(AddressCallback addrCallback, QBusProxy memory) {
		this.memory = memory;
		this.addrCallback = addrCallback;
		
		((FlowLayout)getLayout()).setAlignment(FlowLayout.LEFT);
		
		Box box = Box.createHorizontalBox();
		
		JLabel label = new JLabel("Address:");
		label.setFont(Tools.monoFont);
		box.add(label);
		addrInput = new OctalInputField(6);
		addrInput.addActionListener(this);
		box.add(addrInput);
		
		box.add(Box.createHorizontalGlue());
		
		JButton loadButton = new JButton("Load ...");
		loadButton.setFont(Tools.monoFont);
		box.add(loadButton);
		loadButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
        		new BinOpenDialog(memory).setVisible(true);
        		// The loaded words show at once, in the disassembly too
        		if (getTopLevelAncestor() instanceof DebuggerFrame)
        			((DebuggerFrame) getTopLevelAncestor()).purge();
        		getTopLevelAncestor().repaint();
			}
		});
		
		add(box);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Focus leaves the field before the callback runs; the callback must not be null, because
		// there is no check here.
		transferFocusUpCycle();
		addrCallback.selectAddress(addrInput.getValue());
	}
}
