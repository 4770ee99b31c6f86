/*
 * Pairs a LabelsModel with a scrolling LabelsView; loadLabels fills the model from a file and
 * forces the view to re-measure. The callback is only passed on to the view, and main shows the
 * panel with a null callback and loads test.map.
 */
package bk2010.gui.debugger.ui15;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

/** Panel to load and list labels from a .MAP file
 *
 */
public class LabelsPanel extends JPanel {	
	private static final long serialVersionUID = 1L;
	
	LabelsModel labelsModel = new LabelsModel();
	LabelsView labelsView;
	Border labelsBorder;

	public LabelsPanel(AddressCallback callback) {
		super(new BorderLayout());
		
		labelsView = new LabelsView(labelsModel, callback);
		JScrollPane labelsScroll = new JScrollPane(labelsView,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		labelsScroll.setBorder(BorderFactory.createLoweredBevelBorder());
		add(labelsScroll);
	}
	
	public boolean loadLabels(String fileName) {
		boolean result = labelsModel.readFromFile(fileName);
		// The view is refreshed even when the read fails, and the read result is returned
		// unchanged.
		labelsView.refreshModel(true);
		return result;
	}
	
	/** Test harness
	 * @param args
	 */
	public static void main(String[] args) throws IOException {
		JFrame fr = new JFrame("Labels test");
		fr.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		LabelsPanel lp = new LabelsPanel(null);
		fr.add(lp);
		lp.loadLabels("test.map");
		
		fr.pack();
		fr.setVisible(true);
	}
}
