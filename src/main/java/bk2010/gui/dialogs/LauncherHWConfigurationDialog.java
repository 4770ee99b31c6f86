/*
 * Edits a MachineConfiguration in place before start-up: audio and tape on top, machine type and
 * video on the left, drives A, B and the hard disk in the center. The two actions set doLaunch to
 * true or false and hide the dialog; Enter maps to launch and Escape to quit. invoke shows the
 * dialog, disposes it once setVisible returns, saves the configuration to file whichever button
 * was used, and returns the same object so the caller can check doLaunch. main loads the saved
 * settings, applies command-line arguments, then runs the dialog.
 */
package bk2010.gui.dialogs;

import bk2010.gui.helpers.RadioButtonPanel;
import bk2010.preferences.MachineConfiguration;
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
 * Dialog for viewing and changing launcher configuration
 * 
 * 
 */

public class LauncherHWConfigurationDialog extends ConfigurationDialog {

	/**
	 * Every panel here is built on this one object.
	 */
	private MachineConfiguration selectedConfiguration;

	/**
	 * Constructor
	 * 
	 * @param mc
	 */
	public LauncherHWConfigurationDialog(MachineConfiguration mc) {
		super("BK2010 Launcher");
		this.selectedConfiguration = mc;
		setIconImage(ResourceManager.getEmulatorIcon());
		AbstractAction launchAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// doLaunch is how the caller tells Start from Quit after the dialog closes.
				selectedConfiguration.doLaunch = true;
				setVisible(false);
			}
		};

		AbstractAction quitAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				selectedConfiguration.doLaunch = false;
				setVisible(false);
			}
		};

		add(new AudioAndTapePanel(selectedConfiguration), BorderLayout.NORTH);

		Box leftPanel = Box.createVerticalBox();
		leftPanel.add(new RadioButtonPanel(selectedConfiguration.machine));
		leftPanel.add(Box.createVerticalGlue());
		leftPanel.add(new VideoPanel(selectedConfiguration));
		add(leftPanel, BorderLayout.WEST);

		Box okExitPanel = Box.createHorizontalBox();
		okExitPanel.add(Box.createHorizontalGlue());

		JButton jbStart = new JButton("Start emulator");
		jbStart.addActionListener(launchAction);
		okExitPanel.add(jbStart);

		JButton jbExit = new JButton("Quit");
		jbExit.addActionListener(quitAction);
		okExitPanel.add(jbExit);

		okExitPanel.add(Box.createHorizontalGlue());

		InputMap imap = okExitPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "Launch");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Quit");

		ActionMap amap = okExitPanel.getActionMap();
		amap.put("Launch", launchAction);
		amap.put("Quit", quitAction);

		add(okExitPanel, BorderLayout.SOUTH);

		Box rPanel = Box.createVerticalBox();
		// Both floppies pass true for isFD; the hard disk panel passes false, so its chooser opens
		// the hard disk images directory.
		rPanel.add(new DiskMountPanel("Drive A:", selectedConfiguration.diskA, true));
		rPanel.add(new DiskMountPanel("Drive B:", selectedConfiguration.diskB, true));
		rPanel.add(new DiskMountPanel("HDD:", selectedConfiguration.diskIDE0, false));
		rPanel.add(Box.createVerticalGlue());
		add(rPanel, BorderLayout.CENTER);

		pack();
		center();
		jbStart.requestFocusInWindow();
	}

	/**
	 * Runs the dialog on a default configuration.
	 */
	public LauncherHWConfigurationDialog() {
		this(new MachineConfiguration());
	}

	/**
	 * Shows dialog and returns selected configuration
	 * 
	 * @param mc
	 * @return
	 */
	public static MachineConfiguration invoke(MachineConfiguration mc) {
		LauncherHWConfigurationDialog dlg = new LauncherHWConfigurationDialog(mc);
		dlg.setVisible(true);
		dlg.dispose();
		// Saved after disposal, on Quit as well as on Start.
		dlg.selectedConfiguration.saveToFile();
		return dlg.selectedConfiguration;
	}

	/**
	 * Test wrapper
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		MachineConfiguration hwConf = new MachineConfiguration();
		hwConf.readFromFile();
		// Arguments are applied after the file is read, so they take effect last.
		hwConf.parseCommandLine(args);
		invoke(hwConf);

		System.exit(0);
	}
}
