/*
 * Provides an editable path field with a Browse button, and the field is what counts: getFile
 * always builds a File from its current text. The field starts out holding the start path itself.
 * Browse opens a chooser, created on first use with an extension filter, and writes an approved
 * file back into the field.
 */
package bk2010.gui.dialogs;

import bk2010.gui.helpers.FileExtensionFilter;
import bk2010.gui.helpers.SlickTextField;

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
 * Panel for selecting a file
 * 
 * 
 */
public class SelectFilePanel extends JPanel {

	SlickTextField fileNameInput;
	/**
	 * Last file approved in the chooser; it only feeds the text field.
	 */
	File file;
	JFileChooser fileChooser;

	private void showSelectFileDialog(String path, String extensions, String typeDescription) {
		if (fileChooser == null) {
			fileChooser = new JFileChooser(path);
			fileChooser.setAcceptAllFileFilterUsed(false);
			fileChooser.setFileFilter(new FileExtensionFilter(new File(path),extensions,typeDescription));
		}

		// If a file was approved earlier, Cancel writes it back into the field below, replacing
		// any text typed since.
		if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			file = fileChooser.getSelectedFile();
		}

		if (file != null) {
			fileNameInput.setText(file.getPath());
		}
	}
	
	/**
	 * Never null: a typed path or the untouched start directory both become File objects, whether
	 * or not they exist.
	 */
	public File getFile(){
		return new File(fileNameInput.getText());
	}

	/**
	 * Constructor
	 *  
	 */
	public SelectFilePanel(String path, String extensions, String typeDescription) {
		
		setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),"Select " + typeDescription));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		Box box = Box.createHorizontalBox();

		// Column count is the start path length plus 32.
		fileNameInput = new SlickTextField(path.length() + 32);
		fileNameInput.setText(path);
		fileNameInput.setEditable(true);
		box.add(fileNameInput);
		box.add(Box.createRigidArea(new Dimension(10, 1)));

		JButton jbBrowse = new JButton("Browse");
		jbBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The constructor's arguments are effectively final, so the listener can capture
				// them.
				showSelectFileDialog(path, extensions, typeDescription);
			}
		});
		box.add(jbBrowse);
		add(box);
	}
}
