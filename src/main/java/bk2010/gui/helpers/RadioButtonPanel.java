package bk2010.gui.helpers;

import bk2010.preferences.types.Choice;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * Panel titled with a Choice's title, holding one radio button per option. The selected option is
 * checked, and clicking another one selects it in the Choice.
 */
public class RadioButtonPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private final TitledBorder border;

	public RadioButtonPanel(Choice choice) {
		setBorder(border = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), choice.title));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < choice.options.length; i++) {
			final int index = i;
			JRadioButton button = new JRadioButton(choice.options[i], i == choice.getSelected());
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					choice.select(index);
				}
			});
			group.add(button);
			add(button);
		}
	}

	/**
	 * Widens a size to fit the title. TitledBorder.getMinimumSize counts 2 px of space at each
	 * side of the title where it paints 5, hence the 6 more.
	 */
	private Dimension fitTitle(Dimension size) {
		size.width = Math.max(size.width, border.getMinimumSize(this).width + 6);
		return size;
	}

	@Override
	public Dimension getPreferredSize() {
		return fitTitle(super.getPreferredSize());
	}

	/** A vertical Box keeps its children within their maximum width. */
	@Override
	public Dimension getMaximumSize() {
		return fitTitle(super.getMaximumSize());
	}
}
