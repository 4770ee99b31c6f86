/*
 * Shows and edits one Tape in place: an OnOffBox built from its use value, one from its
 * motor-control value, a read-only path field and a Browse button. The border title depends on
 * isOutput. Browsing opens a .wav chooser in the tape images directory; approving writes tapeFile
 * and selects the mount box, and the field is refreshed from tapeFile afterwards.
 */
package bk2010.gui.dialogs;

import bk2010.gui.helpers.FileExtensionFilter;
import bk2010.gui.helpers.OnOffBox;
import bk2010.gui.helpers.SlickTextField;
import bk2010.preferences.PathStrings;
import bk2010.preferences.types.Tape;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * Panel for selecting a tape image
 * 
 * 
 */
public class TapeMountPanel extends JPanel {

	/**
	 * The caller's object, changed directly.
	 */
	Tape tapeSettings;
	OnOffBox cbMount;
	OnOffBox cbMotor;
	SlickTextField jtfFileName;
	JFileChooser fileChooser;

	private void showSelectImageDialog() {
		// Created on the first browse and reused, so it keeps its last directory.
		if (fileChooser == null) {
			fileChooser = new JFileChooser(PathStrings.tapeImagesPath);
			fileChooser.setAcceptAllFileFilterUsed(false);
			fileChooser.setFileFilter(new FileExtensionFilter(new File(PathStrings.tapeImagesPath),".wav","BK2010 Tape File"));
		}
		// Preselects the current tape so the chooser opens on it.
		if (tapeSettings.tapeFile != null) {
			fileChooser.setSelectedFile(tapeSettings.tapeFile);
		}

		// Cancel leaves tapeFile and the mount box as they were.
		if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			tapeSettings.tapeFile = fileChooser.getSelectedFile();
			cbMount.setSelected(true);
		}

		if (tapeSettings.tapeFile != null)
			jtfFileName.setText(tapeSettings.tapeFile.getPath());
	}

	public TapeMountPanel(Tape tapeSettings) {
		this.tapeSettings = tapeSettings;
		
		setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), tapeSettings.isOutput ? "Tape output" : "Tape input"));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		Box box = Box.createHorizontalBox();
		box.add(cbMount = new OnOffBox(tapeSettings.useTape));
		box.add(cbMotor = new OnOffBox(tapeSettings.motorControl));
		// The motor box always starts cleared and disabled here, whatever motorControl holds, so
		// the user cannot switch it.
		cbMotor.setSelected(false);
		cbMotor.setEnabled(false);
		
		box.add(Box.createHorizontalGlue());
		add(box);
		
		box = Box.createHorizontalBox();
		// Empty when there is no tape file; columns are the tape path length plus 32.
		jtfFileName = new SlickTextField(tapeSettings.tapeFile == null ? "" : tapeSettings.tapeFile.getAbsolutePath(), PathStrings.tapeImagesPath.length() + 32);
		jtfFileName.setEditable(false);
		box.add(jtfFileName);
		box.add(Box.createRigidArea(new Dimension(10, 1)));
		
		JButton jbBrowse = new JButton("Browse");
		jbBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showSelectImageDialog();
			}
		});
		box.add(jbBrowse);
		add(box);
	}
}
