package bk2010.gui.helpers;

import java.awt.Dimension;

import javax.swing.JTextField;

/**
 * Text field that keeps its preferred height, so that a BoxLayout row stretches it only in width.
 */
public class SlickTextField extends JTextField {

	private static final long serialVersionUID = 1L;

	public SlickTextField(String text, int columns) {
		super(text, columns);
	}

	public SlickTextField(int columns) {
		super(columns);
	}

	@Override
	public Dimension getMaximumSize() {
		return new Dimension(super.getMaximumSize().width, getPreferredSize().height);
	}
}
