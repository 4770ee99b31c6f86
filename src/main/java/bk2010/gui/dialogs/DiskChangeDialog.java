/*
 * Edits a disk setting on a clone, so Cancel leaves the caller's Disk unchanged. DiskMountPanel
 * edits the clone; OK makes diskCfg point to it when it differs, and both actions only hide the
 * dialog. invoke builds the dialog, shows it, reads diskCfg once setVisible(true) returns, then
 * disposes it.
 */
package bk2010.gui.dialogs;

import bk2010.preferences.types.Disk;
import bk2010.util.ResourceManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Dialog for viewing and changing disk settings
 * 
 */

public class DiskChangeDialog extends ConfigurationDialog {

	/**
	 * The result: the caller's object until OK with changes, then the edited clone.
	 */
	Disk diskCfg;
	Disk editableCfg;

	public DiskChangeDialog(String diskName, Disk dc) {
		super("Change disk settings");
		setIconImage(ResourceManager.getEmulatorIcon());
		this.diskCfg = dc;

		// create editable copy of configuration
		editableCfg = dc.clone();

		AbstractAction okAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// When nothing changed the original reference is kept, so the caller gets back the
				// very object it passed in.
				if (!diskCfg.equals(editableCfg)) {
					diskCfg = editableCfg;
				}
				// Hides rather than disposes, so invoke can still read diskCfg afterwards.
				setVisible(false);
			}
		};

		AbstractAction cancelAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		};

		add(new DiskMountPanel(diskName, editableCfg, true), BorderLayout.CENTER);
		
		Box okCancelPanel = Box.createHorizontalBox();
		okCancelPanel.add(Box.createHorizontalGlue());
		JButton jbOk = new JButton("OK");
		jbOk.addActionListener(okAction);
		okCancelPanel.add(jbOk);
		JButton jbCancel = new JButton("Cancel");
		jbCancel.addActionListener(cancelAction);
		okCancelPanel.add(jbCancel);
		okCancelPanel.add(Box.createHorizontalGlue());

		InputMap imap = okCancelPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "OK");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");

		ActionMap amap = okCancelPanel.getActionMap();
		amap.put("OK", okAction);
		amap.put("Cancel", cancelAction);

		add(okCancelPanel, BorderLayout.SOUTH);
		pack();
		center();
		jbOk.requestFocusInWindow();
	}

	/**
	 * Shows dialog and returns selected configuration
	 * 
	 * @param diskName
	 * @param dc
	 * @return
	 */
	public static Disk invoke(String diskName, Disk dc) {
		DiskChangeDialog dlg = new DiskChangeDialog(diskName, dc);
		dlg.setVisible(true);
		// After Cancel or Escape this is still dc itself.
		Disk ndc = dlg.diskCfg;
		dlg.dispose();
		return ndc;
	}

	/**
	 * Test wrapper
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// Prints the image file of whatever configuration came back.
		Disk dc = DiskChangeDialog.invoke("Test disk", new Disk("test.img", false));
		System.out.println(dc.imageFile.toString());
		System.exit(0);
	}
}
