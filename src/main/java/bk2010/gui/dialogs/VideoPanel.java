package bk2010.gui.dialogs;

import bk2010.preferences.MachineConfiguration;

import javax.swing.JPanel;

/** SKELETON (issue 4) */
public class VideoPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	public VideoPanel(MachineConfiguration conf) {}
}
