/*
 * Draws the CPU stack as text: a title row, the word-aligned stack pointer in octal, then
 * consecutive memory words upward from it with their byte offsets. The constructor sizes the
 * component from one row height plus two header rows, and painting derives the data row count from
 * the current height, clamped between 1 and MAX_ROWS. Memory is read with peekWord, and a negative
 * result is shown as dashes instead of a value.
 */
package bk2010.gui.debugger.ui15;

import bk2010.gui.helpers.Tools;
import bk2010.hardware.bus.QBusProxy;
import bk2010.hardware.cpu.K1801VM1;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * Displays the stack
 */
public class StackView extends JComponent {
    private static final long serialVersionUID = 3230601056609591194L;

    /**
     * Upper bound on data rows; the maximum height reserves these plus the two header rows.
     */
    static int MAX_ROWS = 31;

    int rowHeight;
    int baseOffset;
    int pad = 2;
    int preferredRows = 10;

    private K1801VM1 cpu;
    private QBusProxy memory;

    public StackView(K1801VM1 cpu, QBusProxy memory) {
        this.cpu = cpu;
        this.memory = memory;
        setFont(Tools.monoFont);
        // Eleven monospace characters fit the widest row, e.g. "+76: 177777" or "---Stack---",
        // with padding on both sides.
        int prefWidth = Tools.fontWidth * 11 + pad + pad;
        rowHeight = Tools.fontHeight + pad + pad;
        int prefHeight = rowHeight * (preferredRows + 2);
        int maxHeight = rowHeight * (MAX_ROWS + 2);
        // Text baseline for the first row, padded down from the top edge; each later row is
        // rowHeight lower.
        baseOffset = Tools.fontBase + pad;
        setMinimumSize(new Dimension(prefWidth, rowHeight * 3));
        setMaximumSize(new Dimension(prefWidth, maxHeight));
        setPreferredSize(new Dimension(prefWidth, prefHeight));
    }

    @Override
    protected void paintComponent(Graphics graphics) {

        // Paints on a copy of the Graphics so the antialias hint and font do not leak into other
        // painting; the copy is disposed at the end.
        Graphics2D g = (Graphics2D) graphics.create();
        int startY = baseOffset;

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setFont(getFont());
        g.drawString("---Stack---", pad, startY);
        startY += rowHeight;
        // Keeps 16 bits and clears bit 0, so an odd SP such as 0177777 is shown as 0177776.
        int addr = cpu.regs[K1801VM1.SP] & 0xfffe;
        String buf = String.format(" At %06o", addr);
        g.drawString(buf, pad, startY);
        startY += rowHeight;
        // Two rows go to the headers; e.g. height 200 with rowHeight 18 gives 200/18 - 2 = 9 data
        // rows, and a very short component still shows 1.
        int rows = Math.min(Math.max(getHeight() / rowHeight - 2, 1), MAX_ROWS);

        for (int index = 0; index < rows; index++) {
            // Words are two bytes apart, so the offset column reads +00, +02, ... up to +76 for
            // index 31.
            int word = memory.peekWord(addr + index * 2);
            // A negative peek result is shown as dashes; otherwise the low 16 bits are printed as
            // six octal digits.
            if (word < 0) {
                buf = String.format("+%02o: ------", index * 2);
            } else {
                buf = String.format("+%02o: %06o", index * 2, word & 0xffff);
            }
            g.drawString(buf, pad, startY);
            startY += rowHeight;
        }
        g.dispose();
    }


}
