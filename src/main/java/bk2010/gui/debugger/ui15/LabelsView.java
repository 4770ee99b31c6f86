/*
 * Lists the model's labels as "name = octal address" rows in a scrollable column, painting only
 * the visible ones. refreshModel sizes the name column from the records and sets every layout
 * metric, so the constructor's forced call has to come before any paint or click, both of which
 * divide by the row height. A double click turns the row under the pointer into its record's
 * address and broadcasts it through DebugActionDispatcher.
 */
package bk2010.gui.debugger.ui15;

import bk2010.gui.helpers.Tools;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class LabelsView extends JComponent implements Scrollable {
	private static final long serialVersionUID = 1L;

	static final int MAX_ROWS = 25000;
	
	AddressCallback callback;
	LabelsModel model;
	int labelWidth = 10;
	/**
	 * refreshModel rebuilds this to match labelWidth; the name is right-aligned in that width and
	 * the address printed as six octal digits.
	 */
	String labelFormat = "%10s = %06o";
	int dataRowCount = 0;
	int preferredColumns;
	int preferredRows = 10;
	int preferredWidth;
	Dimension preferredSize, totalSize;
	int pad = 2;
	int fontHeight, rowHeight, fontBaseline, totalHeight;

	public LabelsView(LabelsModel model, AddressCallback callback) {
		this.callback = callback;
		this.model = model;
		setFont(Tools.monoFont);
		fontHeight = Tools.fontHeight;
		
		refreshModel(true);
		addMouseListener(new MouseListener() {
			@Override
			public void mouseReleased(MouseEvent e) {}
			@Override
			public void mousePressed(MouseEvent e) {}
			@Override
			public void mouseExited(MouseEvent e) {}
			@Override
			public void mouseEntered(MouseEvent e) {}
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2)
					postSelectionEvent(e.getY());
			}
		});
		
		revalidate();
		repaint();
	}

	public void refreshModel(boolean force) {
		dataRowCount = model.size();
		int labelChars = 10;
		int maxChars = 20;
		for(LabelsModel.LabelRecord r: model.records) {
			// The name column is the longest name clamped between 10 and 20: names of 4, 14 and 25
			// characters give 14, then 20.
			labelChars = Math.min(maxChars, Math.max(labelChars, r.name.length()));
		}
		
		// Layout is redone only when forced or when the column width changes; dataRowCount is
		// updated on every call.
		if (force || labelChars != labelWidth) {
			labelFormat = String.format("%%%ds = %%06o",labelChars);
			preferredWidth = Tools.fontWidth*(labelWidth+3+6)+pad+pad;
			rowHeight = Tools.fontHeight + pad + pad;
			totalHeight = rowHeight*(model.size());
			fontBaseline = Tools.fontBase;
			labelWidth = labelChars;
			// The width is the name column, plus 3 for " = ", plus 6 octal digits, with a pad on
			// each side.
			preferredWidth = Tools.fontWidth*(labelWidth+3+6)+pad+pad;
			int prefHeight = rowHeight*(preferredRows+1);
			preferredSize = new Dimension(preferredWidth, prefHeight);
			totalSize = new Dimension(preferredWidth, totalHeight);
			setMinimumSize(new Dimension(preferredWidth, rowHeight*3));
			setMaximumSize(totalSize);
			setPreferredSize(totalSize);
		}
	}

	void postSelectionEvent(int y) {
		int line = Math.max(y/rowHeight, 0);
		// Clicks below the last record are ignored.
		if (line >= model.size()) return;
		int addr = model.records.get(line).address;
		DebugActionDispatcher.selectAddress(addr);
	}
	
	/* Implementation of Scrollable methods */
	
	@Override
	public Dimension getPreferredScrollableViewportSize() {
		return preferredSize;
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		if (orientation != SwingConstants.VERTICAL) return 0;
		return rowHeight;
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		if (orientation != SwingConstants.VERTICAL) return 0;
		return rowHeight*10;
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		return true;
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		return false;
	}
	
    /** Draw content.
     @param g Pointer to Graphics object
     */
	@Override
	protected void paintComponent(Graphics g) {
        final Graphics2D g2 = (Graphics2D) g.create();
		Rectangle vis = getVisibleRect();
		int firstLine = Math.max(vis.y/rowHeight, 0);
		int lastLine = Math.min((vis.y+vis.height+rowHeight-1)/rowHeight, dataRowCount-1);
		// With no records lastLine is -1, so nothing is drawn.
		if (lastLine < firstLine) { g2.dispose(); return; }
		for(int i = firstLine; i <= lastLine; i++) {
			int y = i*rowHeight+pad;
			LabelsModel.LabelRecord record = model.records.get(i);
			String name = record.name;
			// Names wider than the column keep labelWidth-2 characters plus "..", so a
			// 25-character name in a 20-character column shows 18 characters and "..".
			if (name.length() > labelWidth) name = name.substring(0,labelWidth-2)+"..";
			String text = String.format(labelFormat, name, record.address);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.drawString(text, 0, y + fontBaseline);
		}
		g2.dispose();
	}
}
