package bk2010.gui.helpers;

import javax.swing.JTextField;

/** SKELETON (issue 4) */
public class SlickTextField extends JTextField {
	private static final long serialVersionUID = 1L;
	public SlickTextField(String text, int columns) { super(text, columns); }
	public SlickTextField(int columns) { super(columns); }
}
