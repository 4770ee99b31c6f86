/*
 * Drives an Emulator started with -debug on a test display. Hot keys go through a KeyMapper and
 * then processInput, and debugger keys fire the disassembly panel's bound actions on the event
 * thread. Checks poll with waitFor, because in the first test runFrame runs on its own thread and
 * stays there while the debugger has it stopped. Components and windows are looked up by class
 * through find and window, and tearDown disposes the debugger and the MemScape window.
 */
package bk2010;

import static org.junit.Assert.*;

import bk2010.gui.debugger.ui15.*;
import bk2010.gui.dialogs.BinOpenDialog;
import bk2010.gui.helpers.OctalInputField;
import bk2010.gui.helpers.Tools;
import bk2010.io.*;
import bk2010.preferences.MachineConfiguration;
import java.awt.*;
import java.awt.event.*;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.swing.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** -debug with files/klad1.bin: the debugger window, its keys and panels, the hot keys, MemScape */
public class DebuggerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Height of one row in the debugger's views; a row's top is its index times ROW, and the
	 * disassembly row of an address has the index addr/2.
	 */
	static final int ROW = Tools.fontHeight + 4;
	KeyMapper keys = new KeyMapper(new JoystickMapper());
	Emulator e;

	@Before public void setUp() throws Exception {
		MachineConfiguration conf = new MachineConfiguration();
		conf.parseCommandLine(new String[] {"-bk10", "-silent", "-debug", "-bin", "files/klad1.bin"});
		e = new Emulator(conf, new TestDisplay(keys), false);
	}

	@After public void tearDown() {
		e.debugger.dispose();
		SwingUtilities.getWindowAncestor(e.msp).dispose();
	}

	/** A hot key pressed in the emulator's window, then seen by the emulator */
	void hotKey(int vk) {
		// The debugger window is given as the event's source; processInput then acts on the key
		// the mapper recorded.
		keys.keyPressed(new KeyEvent(e.debugger, KeyEvent.KEY_PRESSED, 0, 0, vk, KeyEvent.CHAR_UNDEFINED));
		e.processInput();
	}

	/** A key of the debugger window, through its key bindings */
	void key(int vk) {
		DisasmPanel p = find(e.debugger, DisasmPanel.class);
		// Takes the action bound to the bare key in the panel's focused-window input map, so the
		// key needs such a binding for a to be non-null.
		Action a = p.getActionMap().get(p.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(vk, 0)));
		// Not awaited: callers poll for the outcome with waitFor.
		SwingUtilities.invokeLater(() -> a.actionPerformed(null));
	}

	static Component find(Container c, Predicate<Component> p) {
		for (Component x : c.getComponents())
			if (p.test(x) || x instanceof Container && (x = find((Container)x, p)) != null) return x;
		return null;
	}

	static <T> T find(Container c, Class<T> k) {
		return k.cast(find(c, k::isInstance));
	}

	static <T> T window(Class<T> k) {
		// Only a showing window counts, so a dialog that has closed reads as null.
		for (Window w : Window.getWindows()) if (k.isInstance(w) && w.isShowing()) return k.cast(w);
		return null;
	}

	static void waitFor(BooleanSupplier b) throws InterruptedException {
		// Polls every 10 ms for at most 500 tries, about five seconds, then asserts once more so
		// that a change at the last moment still passes.
		for (int i = 0; i < 500 && !b.getAsBoolean(); i++) Thread.sleep(10);
		assertTrue(b.getAsBoolean());
	}

	boolean stoppedAt(int pc) {
		// Stopped means the debugger holds the lock, its window is showing and register 7, masked
		// to 16 bits, equals pc.
		return e.debuggerState.get() == DebuggerState.LOCK && e.debugger.isShowing() && (e.cpu.regs[7] & 0xffff) == pc;
	}

	static boolean shows(JComponent v, int row) {
		Rectangle r = v.getVisibleRect();
		// True when the row's top edge lies in the visible rectangle; with ROW 20, row 0100 starts
		// at 1280 and is shown when r.y <= 1280 < r.y + r.height.
		return r.y <= row * ROW && row * ROW < r.y + r.height;
	}

	/** The disassembly's row of addr as drawn; addr must be in view */
	static int[] drawnRow(DisasmView v, int addr) {
		BufferedImage img = new BufferedImage(v.getWidth(), ROW, BufferedImage.TYPE_INT_RGB);
		try {
			SwingUtilities.invokeAndWait(() -> {
				Graphics g = img.getGraphics();
				// Shifting up by the row's top draws just that row into the one-row image.
				g.translate(0, -addr / 2 * ROW);
				v.paint(g);
			});
		} catch (Exception x) {
			throw new RuntimeException(x);
		}
		return img.getRGB(0, 0, img.getWidth(), ROW, null, 0, img.getWidth());
	}

	static void click(Component c, int y, int count) throws Exception {
		// x is 0 and y picks the row; a count of 2 makes a double click.
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 1, y, count, false)));
	}

	@Test public void breakKeyStopsAndDebuggerKeysStepRunAndGoToAddress() throws Exception {
		assertTrue(e.msp.isShowing());
		hotKey(KeyEvent.VK_F10);
		assertTrue(e.cpu.enableTracing(true));
		hotKey(KeyEvent.VK_F10);
		assertFalse(e.cpu.enableTracing(false));
		hotKey(KeyEvent.VK_F9);
		// runFrame gets its own thread because it stays inside while stopped; the thread is joined
		// only after the last G.
		Thread t = new Thread(e::runFrame);
		t.start();
		waitFor(() -> stoppedAt(01000));
		for (Class<?> k : new Class<?>[] {CPURegistersView.class, StackView.class, MemoryView.class})
			assertTrue(((Component)find(e.debugger, k)).isShowing());
		DisasmView dv = find(e.debugger, DisasmView.class);
		assertTrue(shows(dv, 01000 / 2));
		key(KeyEvent.VK_SPACE);
		waitFor(() -> stoppedAt(01004));
		assertEquals(01000, e.cpu.regs[6]);
		key(KeyEvent.VK_A);
		waitFor(() -> window(AddressDialog.class) != null);
		SwingUtilities.invokeAndWait(() -> {
			OctalInputField f = find(window(AddressDialog.class), OctalInputField.class);
			f.setText("100000");
			f.postActionEvent();
		});
		waitFor(() -> shows(dv, 0100000 / 2) && window(AddressDialog.class) == null);
		// A breakpoint at FILL; G passes it and stops there again one loop later
		click(dv, 01040 / 2 * ROW + 1, 1);
		// The click sets a breakpoint, seen as trap type 1; the second click clears it back to 0.
		assertEquals(1, e.cpu.trapType(01040));
		key(KeyEvent.VK_G);
		waitFor(() -> stoppedAt(01040));
		int r1 = e.cpu.regs[1];
		key(KeyEvent.VK_G);
		// One more pass of the loop adds 8 to R1 before the breakpoint stops it again.
		waitFor(() -> stoppedAt(01040) && e.cpu.regs[1] == r1 + 8);
		click(dv, 01040 / 2 * ROW + 1, 1);
		assertEquals(0, e.cpu.trapType(01040));
		key(KeyEvent.VK_G);
		// With the breakpoint gone, G lets the frame finish: the thread must end within five
		// seconds and the debugger must hide.
		t.join(5000);
		assertFalse(t.isAlive());
		assertFalse(e.debugger.isVisible());
	}

	@Test public void memScapeLabelsAndMemoryPanel() throws Exception {
		e.runFrame();
		e.runFrame();
		e.msp.display.newFrame();
		BufferedImage img = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> e.msp.paint(img.getGraphics()));
		// Word write, byte write, untouched, read (klad1's FILL loop), fetch
		int[][] pixels = {{040000, 0xFF3030}, {040002, 0xFFFF30}, {040003, 0}, {040004, 0x30FF30}, {01040, 0x4080FF}};
		// Each address is a 2-by-2 block at x = 2*(a & 0xff), y = 2*(a >> 8); 040002 maps to x 4,
		// y 128.
		for (int[] p : pixels) assertEquals(p[1], img.getRGB(2 * (p[0] & 0xff), 2 * (p[0] >> 8)) & 0xffffff);
		for (int i = 0; i < 16; i++) e.msp.display.newFrame();
		SwingUtilities.invokeAndWait(() -> e.msp.paint(img.getGraphics()));
		// Sixteen frames with no new access let the mark of 040000, at x 0 and y 128, fade to
		// black.
		assertEquals(0, img.getRGB(0, 2 * 0100) & 0xffffff);

		// A double click on the last label of default.map, in a scrolled list
		LabelsModel m = new LabelsModel();
		assertTrue(m.readFromFile("default.map"));
		LabelsView lv = find(e.debugger, LabelsView.class);
		SwingUtilities.invokeAndWait(() -> {
			e.debugger.setSize(600, 400);
			e.debugger.validate();
			// Scrolling to the row past the last label makes sure the list is scrolled, as checked
			// next.
			lv.scrollRectToVisible(new Rectangle(0, m.size() * ROW, 1, 1));
		});
		assertTrue(lv.getVisibleRect().y > 0);
		click(lv, (m.size() - 1) * ROW + 1, 2);
		assertTrue(shows(find(e.debugger, DisasmView.class), m.records.get(m.size() - 1).address / 2));

		MemoryPanel mp = find(e.debugger, MemoryPanel.class);
		SwingUtilities.invokeAndWait(() -> {
			OctalInputField f = find(mp, OctalInputField.class);
			f.setText("40000");
			f.postActionEvent();
		});
		assertTrue(shows(find(mp, MemoryView.class), 040000 / 16));
		// The disassembly at the load address, as it was before the load
		DisasmView dv = find(e.debugger, DisasmView.class);
		SwingUtilities.invokeAndWait(() -> dv.scrollRectToVisible(new Rectangle(0, 02000 / 2 * ROW, 1, ROW)));
		int[] before = drawnRow(dv, 02000);
		File bin = tmp.newFile("t.bin");
		// Two little-endian words, load address 02000 and length 4, then the four data bytes,
		// which land as 0x0201 at 02000 and 0x0403 at 02002.
		Files.write(bin.toPath(), new byte[] {0, 4, 4, 0, 1, 2, 3, 4});
		// The first JButton in the memory panel opens the BinOpenDialog, which is awaited next.
		SwingUtilities.invokeLater(find(mp, JButton.class)::doClick);
		waitFor(() -> window(BinOpenDialog.class) != null);
		SwingUtilities.invokeAndWait(() -> {
			BinOpenDialog d = window(BinOpenDialog.class);
			find(d, JTextField.class).setText(bin.getPath());
			((JButton)find(d, x -> x instanceof JButton && "OK".equals(((JButton)x).getText()))).doClick();
		});
		waitFor(() -> e.machine.peekWord(02000) == 0x0201 && e.machine.peekWord(02002) == 0x0403);
		// The row must come to differ from the one captured before the load, so the disassembly
		// shows the changed memory.
		waitFor(() -> !Arrays.equals(before, drawnRow(dv, 02000)));
	}
}
