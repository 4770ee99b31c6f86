/*
 * Modal dialog with no owner, holding a six-column octal field. The field's action hides the
 * dialog, then passes the field's value to the callback; Escape only hides it. The constructor
 * packs and centres the dialog but doesn't show it, and clearInput empties the field before the
 * dialog is reused.
 */
package bk2010.gui.debugger.ui15;

import bk2010.gui.helpers.OctalInputField;
import bk2010.gui.helpers.Tools;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

/**
 * Modal dialog asking for an octal address: Enter passes it to the callback, Escape cancels.
 */
public class AddressDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	OctalInputField addrInput = new OctalInputField(6);

	public AddressDialog(final AddressCallback callback) {
		super((java.awt.Frame) null, "Go to address", true);
		setLayout(new FlowLayout());
		JLabel label = new JLabel("Address:");
		label.setFont(Tools.monoFont);
		add(label);
		add(addrInput);
		addrInput.addActionListener(e -> {
			setVisible(false);
			callback.selectAddress(addrInput.getValue());
		});
		// Bound on the root pane for the focused window, so Escape works whichever component has
		// the focus.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
			.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		getRootPane().getActionMap().put("cancel", new AbstractAction() {
			private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		pack();
		setLocationRelativeTo(null);
	}

	public void clearInput() {
		addrInput.setText("");
	}
}
