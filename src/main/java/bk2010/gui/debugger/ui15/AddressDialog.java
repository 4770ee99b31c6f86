package bk2010.gui.debugger.ui15;

import javax.swing.JDialog;

/** SKELETON (issue 7) */
public class AddressDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	public AddressDialog(AddressCallback callback) {}
	public void clearInput() {}
}
