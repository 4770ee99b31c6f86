package bk2010.gui.helpers;

import bk2010.preferences.types.Choice;

import javax.swing.JPanel;

/** SKELETON (issue 4) */
public class RadioButtonPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	public RadioButtonPanel(Choice choice) {}
}
