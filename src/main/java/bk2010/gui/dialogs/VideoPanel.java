package bk2010.gui.dialogs;

import bk2010.gui.helpers.OnOffBox;
import bk2010.preferences.MachineConfiguration;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Launcher panel for the video settings: the full-screen, antiflicker and debugger switches, and a
 * button that opens LauncherAdvancedDialog on the same configuration.
 */
public class VideoPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public VideoPanel(MachineConfiguration conf) {
		setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Video"));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(new OnOffBox(conf.fullScreen));
		add(new OnOffBox(conf.mixFrames));
		add(new OnOffBox(conf.debugger));

		JButton jbAdvanced = new JButton("Video settings...");
		jbAdvanced.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				LauncherAdvancedDialog.invoke(conf);
			}
		});
		add(jbAdvanced);
	}
}
