/*
 * Shows and edits one Disk in place: two OnOffBox controls built from its mount and read-only
 * values, a read-only text field with the image path, and a Browse button. Browsing opens a file
 * chooser on the floppy or hard disk images directory, picked by isFD; approving a file writes it
 * into the Disk and selects the mount box. The text field is refreshed from the Disk after each
 * browse.
 */
package bk2010.gui.dialogs;

import bk2010.gui.helpers.DiskImageFileFilter;
import bk2010.gui.helpers.OnOffBox;
import bk2010.gui.helpers.SlickTextField;
import bk2010.preferences.PathStrings;
import bk2010.preferences.types.Disk;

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
 * Panel for selecting a disk image to mount
 * 
 * 
 */
public class DiskMountPanel extends JPanel {

	/**
	 * The caller's object, changed directly rather than copied.
	 */
	Disk diskSettings;
	boolean isFD;
	OnOffBox cbMount;
	OnOffBox cbReadOnly;
	SlickTextField jtfFileName;
	JFileChooser fileChooser;

	private void showSelectImageDialog() {
		// Created on the first browse and reused after, so it keeps its last directory.
		if (fileChooser == null) {
			String imagesPath = (isFD ? PathStrings.diskImagesPath : PathStrings.hddImagesPath);
			fileChooser = new JFileChooser(imagesPath);
			// Only the disk image filter is offered.
			fileChooser.setAcceptAllFileFilterUsed(false);
			fileChooser.setFileFilter(new DiskImageFileFilter(new File(imagesPath)));
		}
		// Preselects the current image so the chooser opens on it.
		if (diskSettings.imageFile != null) {
			fileChooser.setSelectedFile(diskSettings.imageFile);
		}

		// Cancel leaves imageFile and the mount box as they were.
		if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			diskSettings.imageFile = fileChooser.getSelectedFile();
			cbMount.setSelected(true);
		}

		// Runs after Cancel too; with no image at all the field keeps its text.
		if (diskSettings.imageFile != null)
			jtfFileName.setText(diskSettings.imageFile.getPath());
	}

	/**
	 * Constructor
	 *  
	 */
	public DiskMountPanel(String title, Disk theDiskSettings, boolean isFD) {
		this.diskSettings = theDiskSettings;
		this.isFD = isFD;
		setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		Box box = Box.createHorizontalBox();

		box.add(cbMount = new OnOffBox(diskSettings.doMount));
		box.add(cbReadOnly = new OnOffBox(diskSettings.readOnly));
		box.add(Box.createHorizontalGlue());
		add(box);

		box = Box.createHorizontalBox();
		// Empty when there is no image; the column count uses the floppy path length plus 32 even
		// for a hard disk panel.
		jtfFileName = new SlickTextField(theDiskSettings.imageFile == null ? ""
				: theDiskSettings.imageFile.getAbsolutePath(),
				PathStrings.diskImagesPath.length() + 32);
		// The path changes only through Browse.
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
