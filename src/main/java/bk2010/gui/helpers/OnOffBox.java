package bk2010.gui.helpers;

import bk2010.preferences.types.OnOff;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

/**
 * Check box bound to an OnOff switch: it shows the switch's name and state, and every change of
 * the box, by a click or by setSelected, is written to the switch.
 */
public class OnOffBox extends JCheckBox {

	private static final long serialVersionUID = 1L;

	public OnOffBox(OnOff onOff) {
		super(onOff.name, onOff.getState());
		addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				onOff.setState(isSelected());
			}
		});
	}
}
