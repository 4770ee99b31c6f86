/*
 * Draws the whole 64 KB address space as rows of eight octal words read with peekWord. It is sized
 * to the height of every row so a scroll pane can move over it, but paints only the rows in view.
 * Scrolling steps one row per unit and preferredRows rows per block.
 */
package bk2010.gui.debugger.ui15;

import bk2010.gui.helpers.Tools;
import bk2010.hardware.bus.QBusProxy;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * Memory dump in octal words, eight words a row over the whole address space, with the word at
 * the selected address marked.
 */
public class MemoryView extends JComponent implements Scrollable {
	private static final long serialVersionUID = 1L;

	static final int WORDS_PER_ROW = 8;
	/**
	 * 65536 / 16 bytes a row = 4096 rows; the last row starts at 177760.
	 */
	static final int TOTAL_ROWS = 0x10000 / (2 * WORDS_PER_ROW);
	/** "001000:" and eight " 000000" */
	static final int COLUMNS = 7 + 7 * WORDS_PER_ROW;

	QBusProxy bus;
	/**
	 * -1 matches no even address, so nothing is marked at first.
	 */
	int selectedAddr = -1;
	int preferredRows = 8;
	int pad = 2;
	int rowHeight, preferredWidth;

	public MemoryView(QBusProxy bus) {
		this.bus = bus;
		setFont(Tools.monoFont);
		rowHeight = Tools.fontHeight + pad + pad;
		preferredWidth = Tools.fontWidth * COLUMNS + pad + pad;
		setPreferredSize(new Dimension(preferredWidth, rowHeight * TOTAL_ROWS));
	}

	public void setSelectedAddr(int addr) {
		selectedAddr = addr & 0xfffe;
		repaint();
	}

	/** Scrolls the row of addr to the top of the view, or as near as it goes */
	public void ensureVisible(int addr) {
		Container parent = getParent();
		if (!(parent instanceof JViewport))
			return;
		int row = (addr & 0xffff) / (2 * WORDS_PER_ROW);
		// A rectangle as tall as the viewport, starting at the row's top, fits only with that row
		// at the top edge; e.g. 001020 (528) is row 33.
		scrollRectToVisible(new Rectangle(0, row * rowHeight, preferredWidth, parent.getHeight()));
	}

	@Override
	protected void paintComponent(Graphics g) {
		// A copy keeps the antialiasing hint out of the caller's Graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Rectangle vis = getVisibleRect();
		int firstRow = Math.max(vis.y / rowHeight, 0);
		// E.g. rowHeight 18, vis.y 100 and height 50 give rows 5 to 9.
		int lastRow = Math.min((vis.y + vis.height + rowHeight - 1) / rowHeight, TOTAL_ROWS - 1);
		for (int row = firstRow; row <= lastRow; row++) {
			int y = row * rowHeight;
			int addr = row * 2 * WORDS_PER_ROW;
			StringBuilder sb = new StringBuilder(String.format("%06o:", addr));
			for (int i = 0; i < WORDS_PER_ROW; i++, addr += 2) {
				if (addr == selectedAddr) {
					g2.setColor(Color.YELLOW);
					// Filled before the row's text is drawn; for the first word sb is 7 chars
					// long, so the mark starts at column 8 and spans 6.
					g2.fillRect(pad + Tools.fontWidth * (sb.length() + 1), y, Tools.fontWidth * 6, rowHeight);
					g2.setColor(getForeground());
				}
				int word = bus.peekWord(addr);
				sb.append(word < 0 ? " ------" : String.format(" %06o", word));
			}
			g2.drawString(sb.toString(), pad, y + pad + Tools.fontBase);
		}
		g2.dispose();
	}

	/* Implementation of Scrollable methods */

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		return new Dimension(preferredWidth, rowHeight * preferredRows);
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return orientation == SwingConstants.VERTICAL ? rowHeight : 0;
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		return orientation == SwingConstants.VERTICAL ? rowHeight * preferredRows : 0;
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		return true;
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		// false keeps all 4096 rows at full height, so the viewport scrolls instead of squeezing
		// them.
		return false;
	}
}
