package bk2010.gui.dialogs;

import javax.swing.JDialog;

/** SKELETON (issue 4) */
public class ConfigurationDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	public ConfigurationDialog(String title) { super((java.awt.Frame)null, title, true); }
	public void center() { setLocationRelativeTo(null); }
}
