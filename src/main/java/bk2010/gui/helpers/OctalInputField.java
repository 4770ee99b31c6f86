/*
 * Text field holding at most a fixed number of octal digits, read back as an integer. Its document
 * drops every character outside 0–7 and cuts each insertion to the room left, so getValue can
 * parse the text in base 8.
 */
package bk2010.gui.helpers;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class OctalInputField extends JTextField {

	private static final long serialVersionUID = 4079850305851014312L;
	
	static class OctalDocument extends PlainDocument {
		
		private static final long serialVersionUID = -7172090116482807879L;
		int maxChars;
		
		public OctalDocument(int maxChars) {
			this.maxChars = maxChars;
		}
		
		@Override
		public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
			if (str == null) {
				return;
			}
			
		
			// Room left in the field; the loop below stops once that many digits are kept.
			int limit = maxChars-getLength();
			if (limit<=0) {
				return;
			}
			
			StringBuilder sb = new StringBuilder();
			for (char c: str.toCharArray()) {
				if (c>='0' && c<='7') {
					sb.append(c);
				}
				// The check follows the append, so only kept digits count: maxChars 6 with 4
				// present gives limit 2, and pasting "19x77" keeps "17".
				if(sb.length()>=limit) {
					break;
				}
			}
			try {
				super.insertString(offs, sb.toString(), a);
			} catch (BadLocationException e) {}
		}
	}
	
	int maxChars;
	
	public OctalInputField(int size) {
		super(new OctalDocument(size), null, size);
		maxChars = size;
		setFont(Tools.monoFont);
	}
	
	
	@Override
	protected Document createDefaultModel() {
		return new OctalDocument(6);
	}
	
	public int getValue() {
		Document doc = getDocument();
		try {
			String str = doc.getText(0, doc.getLength());
			// Empty text makes parseUnsignedInt throw, and the catch turns that into 0.
			return Integer.parseUnsignedInt(str, 8);
		} catch (Exception e) {
		
		}
		return 0;
	}
}
