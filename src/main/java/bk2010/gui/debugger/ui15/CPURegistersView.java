/*
 * Paints a fixed-size panel of CPU and timer state as 13 monospaced text rows: eight registers,
 * the PSW in octal, the PSW's named bits, and three timer words. Every paint reads the values
 * afresh from the CPU and the timer, so each repaint shows the current state.
 */
package bk2010.gui.debugger.ui15;

import bk2010.gui.helpers.Tools;
import bk2010.hardware.bus.registers.CPUTimer;
import bk2010.hardware.cpu.Disasm;
import bk2010.hardware.cpu.K1801VM1;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

public class CPURegistersView extends JComponent {
	private static final long serialVersionUID = -4995692271629717425L;

	public static final int PSW_WIDTH = 11;
	/**
	 * Character i names PSW bit 10-i, so bit 0 is C, bit 3 is N and bit 8 is H; blank positions
	 * are unnamed bits.
	 */
	public static final String PSW_BITNAMES = "  HI  TNZVC";
	
	int rowHeight, baseOffset;
	
	// 8 registers, PSW value, PSW bits, 3 timer registers
	int rows = 13;
	int pad = 2;
	private K1801VM1 cpu;
	private CPUTimer timer;
	
	/** Constructor.
	 * @param cpu to monitor
	 */
	public CPURegistersView(K1801VM1 cpu, CPUTimer timer) {
		this.cpu = cpu;
		this.timer = timer;
		this.setFont(Tools.monoFont);
		// Every row is 11 characters, so this width fits them all; minimum and maximum equal the
		// preferred size, which fixes the panel's size.
		int prefWidth = Tools.fontWidth*PSW_WIDTH+pad+pad;
		rowHeight = Tools.fontHeight + pad + pad;
		int prefHeight = rowHeight*rows;
		baseOffset = Tools.fontBase + pad;
		Dimension boxSize = new Dimension(prefWidth, prefHeight);
		setPreferredSize(boxSize);
		setMinimumSize(boxSize);
		setMaximumSize(boxSize);
	}

    /** Draw content.
     @param graphics Pointer to Graphics object
     */
	@Override
    protected void paintComponent(Graphics graphics) {
        // Drawing on a copy keeps the antialiasing hint and font off the caller's Graphics.
        final Graphics2D g = (Graphics2D) graphics.create();
        int startY = baseOffset;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setFont(this.getFont());
        for (int index = 0; index < rows; index++) {
            String buf = "";
            if (index >= 0  &&  index < 8) {
                // Masking to 16 bits prints a value with the sign bit set as six octal digits,
                // e.g. -1 as 177777.
                buf = String.format("%2s = %06o",Disasm.getRegName(index), cpu.regs[index]&0xFFFF);
            } else if (index == 8) {
            	buf = String.format("PSW: %06o", cpu.psw&0xFFFF);
            } else if (index == 9) {
            	StringBuilder sb = new StringBuilder(PSW_WIDTH);
            	int psw = cpu.psw;
            	// Walks bits 10 down to 0; for PSW 011 (bits 3 and 0) this builds seven spaces, N,
            	// two spaces, C.
            	for(int i=PSW_WIDTH; i>0; i--) {
            		sb.append((psw&(1<<(i-1)))>0 ? PSW_BITNAMES.charAt(PSW_WIDTH-i) : ' ');
            	}
            	buf = sb.toString();
            } else if (index == 10) {
				buf = String.format("TMS: %06o", timer.peekWord(0177706)&0xFFFF);
            } else if (index == 11) {
				buf = String.format("TMC: %06o", timer.peekWord(0177710)&0xFFFF);
            } else if (index == 12) {
				buf = String.format("TMF: %06o", timer.peekWord(0177712)&0xFFFF);
            } else {
                buf = "";
            }
            g.drawString(buf, pad, startY);
            startY += rowHeight;
        }
        g.dispose();
	}
}
