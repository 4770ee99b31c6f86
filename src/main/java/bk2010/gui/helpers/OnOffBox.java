package bk2010.gui.helpers;

import bk2010.preferences.types.OnOff;

import javax.swing.JCheckBox;

/** SKELETON (issue 4) */
public class OnOffBox extends JCheckBox {
	private static final long serialVersionUID = 1L;
	public OnOffBox(OnOff onOff) { super(onOff.name, onOff.getState()); }
}
