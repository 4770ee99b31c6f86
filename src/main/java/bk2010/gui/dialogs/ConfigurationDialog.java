package bk2010.gui.dialogs;

import javax.swing.JDialog;

/**
 * Base of the emulator's settings dialogs: a modal dialog with no owner, so setVisible(true)
 * blocks until the dialog is hidden. The subclasses lay out their panels in its BorderLayout.
 */
public class ConfigurationDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public ConfigurationDialog(String title) {
		super((java.awt.Frame) null, title, true);
	}

	/**
	 * Places the dialog in the middle of the screen; call after pack().
	 */
	public void center() {
		setLocationRelativeTo(null);
	}
}
