package bk2010.gui.debugger.memscape;

import bk2010.hardware.bus.QBusObserver;
import bk2010.util.ResourceManager;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * MemScape: the 64 KB address space as a 256x256 picture, one pixel per byte, address = 256 *
 * row + column, shown at twice the size. Every bus access lights its bytes in the colour of its
 * kind (read green, fetch blue, word write red, byte write yellow), and the light fades out over
 * the following frames.
 */
public class MemScapePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Frames an access stays visible */
	static final int FADE_FRAMES = 16;
	/** Colours by access type: 0 word write, 1 data read, 2 opcode fetch, 3 byte write */
	static final int[] COLORS = {0xFF3030, 0x30FF30, 0x4080FF, 0xFFFF30};

	final BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);

	/** Bus observer: records the accesses and renders them once a frame */
	public class Display implements QBusObserver {
		final byte[] kind = new byte[0x10000];
		final byte[] age = new byte[0x10000];
		final int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

		@Override
		public void memoryAccessNotification(int addr, int type, int data) {
			addr &= 0xffff;
			if (type != 3) {
				// A word access covers both bytes of the word
				addr &= 0xfffe;
				kind[addr + 1] = (byte)type;
				age[addr + 1] = FADE_FRAMES;
			}
			kind[addr] = (byte)type;
			age[addr] = FADE_FRAMES;
		}

		/** Draws the accesses at their brightness and ages them one frame */
		public void newFrame() {
			for (int i = 0; i < 0x10000; i++) {
				int a = age[i];
				if (a == 0) {
					pixels[i] = 0;
					continue;
				}
				int c = COLORS[kind[i]];
				pixels[i] = ((c >> 16 & 0xff) * a / FADE_FRAMES) << 16
						| ((c >> 8 & 0xff) * a / FADE_FRAMES) << 8 | (c & 0xff) * a / FADE_FRAMES;
				age[i] = (byte)(a - 1);
			}
			repaint();
		}
	}

	public final Display display = new Display();

	public MemScapePanel() {
		setPreferredSize(new Dimension(512, 512));
	}

	@Override
	protected void paintComponent(Graphics g) {
		g.drawImage(image, 0, 0, 512, 512, null);
	}

	/** Creates the panel in a window of its own and shows it */
	public static MemScapePanel createFramed() {
		JFrame frame = new JFrame("MemScape: read green, fetch blue, write red, byte write yellow");
		frame.setIconImage(ResourceManager.getEmulatorIcon());
		MemScapePanel panel = new MemScapePanel();
		frame.add(panel);
		frame.setResizable(false);
		frame.pack();
		frame.setVisible(true);
		return panel;
	}
}
