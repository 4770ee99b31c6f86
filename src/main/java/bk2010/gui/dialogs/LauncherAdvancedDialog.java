/*
 * Shows four RadioButtonPanels bound to the window size, interpolation, mono color and color mode
 * of a MachineConfiguration, in west, center and east columns. There is only an OK action, bound
 * to the button, Enter and Escape, and it only hides the dialog. No copy is made, so any change
 * the panels make is in the caller's configuration at once and cannot be undone here. invoke shows
 * the dialog and disposes it once setVisible returns.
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
 * Dialog for viewing and changing video settings
 * 
 */

public class LauncherAdvancedDialog extends ConfigurationDialog{
	/**
	 * The caller's object, not a copy.
	 */
	MachineConfiguration selectedConfiguration;
	
	public LauncherAdvancedDialog(MachineConfiguration mc){
		super("Video settings");
		selectedConfiguration = mc;
		setIconImage(ResourceManager.getEmulatorIcon());

		AbstractAction okAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		};

		Box leftPanel = Box.createVerticalBox();
		leftPanel.add(new RadioButtonPanel(selectedConfiguration.windowSize));
		// Vertical glue keeps the radio group at the top of its column.
		leftPanel.add(Box.createVerticalGlue());
		add(leftPanel,BorderLayout.WEST);
		
		Box centerPanel = Box.createVerticalBox();
		centerPanel.add(new RadioButtonPanel(selectedConfiguration.interpolation));
		centerPanel.add(Box.createVerticalGlue());
		centerPanel.add(new RadioButtonPanel(selectedConfiguration.monoColor));
		add(centerPanel,BorderLayout.CENTER);

		Box rightPanel = Box.createVerticalBox();
		rightPanel.add(new RadioButtonPanel(selectedConfiguration.colorMode));
		rightPanel.add(Box.createVerticalGlue());
		add(rightPanel,BorderLayout.EAST);
		
		Box okPanel = Box.createHorizontalBox();
		okPanel.add(Box.createHorizontalGlue());
		
		JButton jbOk = new JButton("OK");
		jbOk.addActionListener(okAction);
		okPanel.add(jbOk);
		
		okPanel.add(Box.createHorizontalGlue());
		
		InputMap imap = okPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "OK");
		// Escape runs the same OK action, since there is nothing to cancel.
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "OK");

		ActionMap amap = okPanel.getActionMap();
		amap.put("OK", okAction);

		add(okPanel,BorderLayout.SOUTH);
		pack();
		center();
		jbOk.requestFocusInWindow();
	}
	
	public static void invoke(MachineConfiguration mc){
		LauncherAdvancedDialog dlg = new LauncherAdvancedDialog(mc);
		dlg.setVisible(true);
		// Disposed only after setVisible returns.
		dlg.dispose();
	}
	
	public static void main(String args[]){
		
		// Test run on a fresh default configuration.
		LauncherAdvancedDialog.invoke(new MachineConfiguration());
		System.exit(0);
	}
}
