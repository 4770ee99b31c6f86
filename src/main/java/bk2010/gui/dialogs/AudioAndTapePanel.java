package bk2010.gui.dialogs;

import bk2010.gui.helpers.OnOffBox;
import bk2010.gui.helpers.RadioButtonPanel;
import bk2010.preferences.MachineConfiguration;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Launcher panel for the sound and tape settings: the AY and Covox choices, the filter, no-sound
 * and fake-tape switches, and the input and output tapes. Edits go straight to the configuration.
 */
public class AudioAndTapePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public AudioAndTapePanel(MachineConfiguration conf) {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		add(new RadioButtonPanel(conf.AY));
		add(new RadioButtonPanel(conf.Covox));

		JPanel switches = new JPanel();
		switches.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Sound"));
		switches.setLayout(new BoxLayout(switches, BoxLayout.Y_AXIS));
		switches.add(new OnOffBox(conf.filterSound));
		switches.add(new OnOffBox(conf.noSound));
		switches.add(new OnOffBox(conf.fakeTape));
		add(switches);

		Box tapes = Box.createVerticalBox();
		tapes.add(new TapeMountPanel(conf.readTape));
		tapes.add(new TapeMountPanel(conf.writeTape));
		add(tapes);

		// Lines the panels up at the top of the row
		for (Component c : getComponents())
			((JComponent) c).setAlignmentY(TOP_ALIGNMENT);
	}
}
