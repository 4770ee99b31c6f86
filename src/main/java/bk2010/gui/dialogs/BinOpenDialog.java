/*
 * Lets the user pick a .bin file and loads it into emulated memory through FakeTape.loadFile. OK
 * and Enter share one action, Cancel and Escape another, bound in the button row for the whole
 * focused window. The OK action disposes the dialog first, then takes the path from the
 * SelectFilePanel and reports a read failure in a message box.
 */
package bk2010.gui.dialogs;

import bk2010.hardware.bus.QBusProxy;
import bk2010.io.FakeTape;
import bk2010.preferences.PathStrings;
import bk2010.util.ResourceManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * Dialog for loading a .bin file into memory
 */

public class BinOpenDialog extends ConfigurationDialog{
	/**
	 * Created after the actions, which only read it when they fire.
	 */
	SelectFilePanel filePanel;
	
	public BinOpenDialog(QBusProxy memory){
		super("Open .bin file");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setIconImage(ResourceManager.getEmulatorIcon());

		AbstractAction okAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {

				// The dialog is closed before loading, so an error box does not stack on top of
				// it.
				dispose();
				File file = filePanel.getFile();
				if(file!=null) try {
					// getCanonicalPath can itself throw IOException, so a bad path also ends in
					// the error box below.
					FakeTape.loadFile(memory, (short) 0, file.getCanonicalPath());
				} catch (IOException ex) {
                    // With a null parent the message box is not tied to the already disposed
                    // dialog.
                    JOptionPane.showMessageDialog(null, "Could not read the file!", "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		};

		AbstractAction cancelAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};

		
		// Starts in the bin files directory and offers only .bin files.
		filePanel = new SelectFilePanel(PathStrings.binFilesPath,".bin", "BK binary dump file");
		add(filePanel,BorderLayout.CENTER);
		
		Box okCancelPanel = Box.createHorizontalBox();
		
		okCancelPanel.add(Box.createHorizontalGlue());
		
		JButton jbOk = new JButton("OK");
		jbOk.addActionListener(okAction);
		okCancelPanel.add(jbOk);
		JButton jbCancel = new JButton("Cancel");
		jbCancel.addActionListener(cancelAction);
		okCancelPanel.add(jbCancel);
		
		okCancelPanel.add(Box.createHorizontalGlue());

		// WHEN_IN_FOCUSED_WINDOW makes Enter and Escape work wherever focus is inside the dialog,
		// not only on the buttons.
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


}
