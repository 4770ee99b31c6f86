/*
 * Draws memory as one disassembly row per 16-bit word, with row i showing address 2*i, across
 * 32768 rows inside a scroll pane. Only visible rows are painted, each taken from the model as
 * text, with a green bar on the marked row, a yellow frame on the cursor row and a red bullet in
 * column 0 where the trap source reports a trap. Clicks in column 0 toggle traps; other clicks
 * broadcast the address through DebugActionDispatcher, which this view also listens to, so its
 * cursor follows.
 */
package bk2010.gui.debugger.ui15;

import bk2010.gui.helpers.Tools;
import bk2010.hardware.DBTrapSource;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class DisasmView extends JComponent implements Scrollable, AddressCallback {
	private static final long serialVersionUID = -5391332494503602378L;
	
	/**
	 * Octal 0100000 is 32768, the number of words in a 16-bit byte address space.
	 */
	static final int TOTAL_MEMWORDS = 0100000;
	DisasmModel disasmModel;
	int preferredColumns;
	int preferredRows = 30;
	int preferredWidth;
	Dimension preferredSize, totalSize;
	int pad = 2;
	int fontHeight, fontWidth, rowHeight, fontBaseline, totalHeight;
	/**
	 * Rows hold word indices; cursorRow -1 matches no row, so no cursor is drawn until one is set.
	 */
	int markedRow = 3;
	int cursorRow = -1;
	private DBTrapSource trapSource;
	
	public DisasmView(DisasmModel disasmModel) {
		this.disasmModel = disasmModel;
		preferredColumns = disasmModel.getMaxWidth();
		setFont(Tools.monoFont);
		fontHeight = Tools.fontHeight;
		fontWidth = Tools.fontWidth;
		preferredWidth = fontWidth*preferredColumns+pad+pad;
		rowHeight = fontHeight + pad + pad;
		totalHeight = rowHeight*TOTAL_MEMWORDS;
		fontBaseline = Tools.fontBase;
		int prefHeight = rowHeight*preferredRows;
		preferredSize = new Dimension(preferredWidth, prefHeight);
		totalSize = new Dimension(preferredWidth, totalHeight);
		setMinimumSize(new Dimension(preferredWidth, rowHeight));
		setMaximumSize(totalSize);
		// The preferred size is the full height of all rows so the scroll pane can reach every
		// word; preferredSize only sizes the viewport, at 30 rows.
		setPreferredSize(totalSize);

		DebugActionDispatcher.addAddressCallback(this);
		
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
				postSelectionEvent(e.getX(), e.getY());
			}
		});
	}

	void postSelectionEvent(int x, int y) {
		// With a row height of 20, a click at y=45 hits row 2, which is address 4.
		int line = Math.max(y/rowHeight, 0);
		if (line >= TOTAL_MEMWORDS) return;
		int addr = (y/rowHeight)*2;
		
		// A click in the first column toggles a trap, elsewhere selects the address
		int cpos = x/fontWidth;
		// Column 0 is where the trap bullet is drawn, since paint starts the text one character
		// in.
		if (cpos == 0) {
			if (trapSource != null) trapSource.trapToggle(addr);
		} else {
			DebugActionDispatcher.selectAddress(addr);
		}
		repaint();
	}

	/** Arrange the view to make address visible
	 * @param addr address to show 
	 */
	public void ensureVisible(int addr) {
		// Clearing bit 0 and every bit above 15 maps an odd address to its word, e.g. 01001 to
		// 01000.
		addr &= 0177776;
		Container parent = getParent();
		if (!(parent instanceof JViewport)) return;
		// The rectangle starts at the word's row and is half the preferred rows tall, so the row
		// comes into view with up to 15 rows below it.
		scrollRectToVisible(new Rectangle(0, rowHeight*(addr>>1), preferredWidth, rowHeight*preferredRows/2));
	}

	public void setMarkedAddr(int addr) {
		// Masks to 16 bits, then halves, so 01001 and 01000 both mark row 0400.
		markedRow = (addr&0xFFFF)>>1;
	}

	public void setCursorAddr(int addr) {
		cursorRow = (addr&0xFFFF)>>1;
	}

	/* Implementation of AddressCallback.selectAddress() */
	@Override
	public void selectAddress(int address) {
		setCursorAddr(address);
		ensureVisible(address);
	}
	
	/* Implementation of Scrollable methods */

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		return preferredSize;
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		// Scrolling is vertical only, one row per unit and ten rows per block; the width follows
		// the viewport.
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
        final Color oldColor = g2.getColor();
		Rectangle vis = getVisibleRect();
		int firstLine = Math.max(vis.y/rowHeight, 0);
		// Rounding up includes a partly shown last row: vis.y=50, height 100 and row height 20
		// give rows 2 to 8, capped at the last word.
		int lastLine = Math.min((vis.y+vis.height+rowHeight-1)/rowHeight, TOTAL_MEMWORDS-1);
		if (lastLine < firstLine) return;
		for(int i = firstLine; i <= lastLine; i++) {
			int y = i*rowHeight+pad;
			int addr = i*2;
			// Check if pointer should be drawn
			if (i == markedRow) {
				g2.setColor(Color.GREEN);
				g2.fillRect(0, y-pad, getWidth(), rowHeight);
				g2.setColor(oldColor);
			}
			if (i == cursorRow) {
				g2.setColor(Color.YELLOW);
				g2.drawRect(0, y-pad, getWidth(), rowHeight);
				g2.setColor(oldColor);
			}
            String disasm = disasmModel.getDisasm(addr);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // If trap map is present, query it and display trap state if present
            if (trapSource != null) {
            	int trapType = trapSource.trapType(addr);
            	if (trapType != 0) {
					g2.setColor(Color.RED);
                    g2.drawChars("\u2022".toCharArray(), 0, 1, 0, y+fontBaseline);
					g2.setColor(oldColor);
            	}
            }
            g2.drawString(disasm, fontWidth, y + fontBaseline);
            
		}
	}

	/** Opt-in trap source
	 * @param source DBTrapSource object
	 */
	public void setTrapSource(DBTrapSource source) {
		this.trapSource = source;
	}
}
