/*
 * Builds a left-aligned row that holds an octal address field and a "Bus errors" checkbox under an
 * "Intercept" label. Pressing Enter in the field fires actionPerformed, which hands the parsed
 * value to the callback given at construction.
 */
package bk2010.gui.debugger.ui15;

import bk2010.gui.helpers.OctalInputField;
import bk2010.gui.helpers.Tools;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DebuggerControlsPanel extends JPanel implements ActionListener {
	
	OctalInputField addrInput;
	AddressCallback addrCallback;
	
	public DebuggerControlsPanel(AddressCallback addrCallback) {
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
		
		label = new JLabel("Intercept: ");
		label.setFont(Tools.monoFont);
		box.add(label);
		
		JCheckBox beEnable = new JCheckBox("Bus errors");
		beEnable.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				e.getStateChange();
			}
		});
		beEnable.setFont(Tools.monoFont);
		box.add(beEnable);
		
		add(box);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// A null callback is allowed and makes Enter do nothing.
		if (addrCallback != null) addrCallback.selectAddress(addrInput.getValue());
	}
}
