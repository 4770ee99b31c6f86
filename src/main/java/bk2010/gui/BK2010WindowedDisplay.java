package bk2010.gui;

import bk2010.io.KeyMapper;
import bk2010.io.Mouse;
import bk2010.util.ResourceManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * The emulator's screen in a window whose picture area has the given size, titled with the
 * machine name: it shows the image that Emulator hands to setDisplay, scaled to the window
 * (smoothed if asked), with a HUD of the machine name and the hot keys over it. Its keys go to the
 * KeyMapper and its mouse events to the Mouse; closing the window asks the KeyMapper to exit.
 */
public class BK2010WindowedDisplay extends BK2010Display {
	/** HUD lines after the machine name */
	private static final String[] HUD_KEYS = {
		"F11 reset   F12 exit   Esc STOP",
		"F5 next colour mode   F6 grey",
		"F7/F8 drive A/B   F9 break   F10 trace",
		"PrtSc screenshot (+Shift unscaled, +Ctrl clipboard)",
		"F1 POVT  F2 KT  F3 RUS  F4 LAT  Ctrl SU  Alt AR2",
		"Joystick: keypad 8 6 2 4, fire 0 and 5",
	};

	protected final KeyMapper keyMapper;
	protected final Mouse mouse;
	protected final JFrame frame;
	/** The component that shows the picture and takes the keys and the mouse */
	protected final JComponent screen;
	private final String title;
	private volatile BufferedImage image;
	private volatile boolean interpolate, showHUD = true;

	public BK2010WindowedDisplay(KeyMapper keyMapper, Mouse mouse, int width, int height, String title) {
		this(keyMapper, mouse, title);
		screen.setPreferredSize(new Dimension(width, height));
		frame.pack();
		frame.setLocationRelativeTo(null);
		show();
	}

	/** Builds the frame and its screen without showing them */
	protected BK2010WindowedDisplay(KeyMapper keyMapper, Mouse mouse, String title) {
		this.keyMapper = keyMapper;
		this.mouse = mouse;
		this.title = title;
		frame = new JFrame(title);
		frame.setBackground(Color.BLACK);
		frame.setIconImage(ResourceManager.getEmulatorIcon());
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				keyMapper.requestExit();
			}
		});
		screen = new JComponent() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				paintScreen((Graphics2D)g, getWidth(), getHeight());
			}
		};
		screen.setOpaque(true);
		screen.setFocusable(true);
		// Tab is a BK key, not a focus move.
		screen.setFocusTraversalKeysEnabled(false);
		screen.addKeyListener(keyMapper);
		screen.addMouseListener(mouse);
		screen.addMouseMotionListener(mouse);
		frame.add(screen);
	}

	private void paintScreen(Graphics2D g, int width, int height) {
		BufferedImage img = image;
		if (img == null) {
			g.setColor(Color.BLACK);
			g.fillRect(0, 0, width, height);
		} else {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolate ?
					RenderingHints.VALUE_INTERPOLATION_BILINEAR :
					RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			g.drawImage(img, 0, 0, width, height, null);
		}
		if (showHUD) {
			g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 14));
			int lineHeight = g.getFontMetrics().getHeight();
			g.setColor(new Color(0, 0, 0, 160));
			g.fillRect(4, 4, g.getFontMetrics().stringWidth(HUD_KEYS[3]) + 16,
					lineHeight * (HUD_KEYS.length + 1) + 12);
			g.setColor(Color.WHITE);
			int y = 10 + g.getFontMetrics().getAscent();
			g.drawString(title, 12, y);
			g.setColor(Color.YELLOW);
			for (String line : HUD_KEYS)
				g.drawString(line, 12, y += lineHeight);
		}
	}

	/** Shows the frame and gives the keyboard focus to the screen */
	protected void show() {
		frame.setVisible(true);
		screen.requestFocusInWindow();
	}

	@Override
	public Mouse getMouse() {
		return mouse;
	}

	@Override
	public KeyMapper getKeyMapper() {
		return keyMapper;
	}

	/** The image to show; it is read again on every repaint */
	@Override
	public void setDisplay(BufferedImage image) {
		this.image = image;
		screen.repaint();
	}

	/** Brings the frame to the front with the keyboard focus on the screen */
	@Override
	public void requestFocus() {
		frame.toFront();
		screen.requestFocus();
	}

	/** Redraws the image */
	@Override
	public void repaint() {
		screen.repaint();
	}

	@Override
	public boolean isFullScreen() {
		return false;
	}

	/** Removes the HUD from the picture */
	@Override
	public void hideHUD() {
		showHUD = false;
		screen.repaint();
	}

	/** Smooths the picture when it is scaled (bilinear), or keeps its pixels sharp */
	@Override
	public void setInterpolate(boolean interpolate) {
		this.interpolate = interpolate;
		screen.repaint();
	}
}
