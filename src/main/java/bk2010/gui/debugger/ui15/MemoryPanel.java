/*
 * Builds a memory-inspection panel with a controls strip on top and a scrollable MemoryView below,
 * both working on the same QBusProxy. The controls panel gets this panel as its AddressCallback,
 * so an address chosen there comes back through selectAddress, which marks it in the view and
 * scrolls to it. The main method shows the panel alone in a window, over a BaseBK001x machine
 * whose time source always reports cycle zero.
 */
package bk2010.gui.debugger.ui15;

import bk2010.hardware.BaseBK001x;
import bk2010.hardware.TimeSource;
import bk2010.hardware.bus.QBusProxy;
import bk2010.io.Mouse;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class MemoryPanel extends JPanel implements AddressCallback {

    private static final long serialVersionUID = -987489298492415729L;
    MemoryView memoryView;

    public MemoryPanel(QBusProxy memory) {
        super(new BorderLayout());
        // memoryView is still null at this point; selectAddress relies on it being assigned just
        // below.
        MemoryControlsPanel controlsPanel = new MemoryControlsPanel(this, memory);
        add(controlsPanel, BorderLayout.NORTH);
        memoryView = new MemoryView(memory);
        // The view scrolls only vertically, and the vertical bar is always shown, so the layout
        // width does not change when the bar would otherwise appear.
        JScrollPane memoryScroll = new JScrollPane(memoryView,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        memoryScroll.setBorder(BorderFactory.createLoweredBevelBorder());
        add(memoryScroll, BorderLayout.CENTER);
    }

    @Override
    public void selectAddress(int addr) {
        memoryView.setSelectedAddr(addr);
        memoryView.ensureVisible(addr);
    }

    /**
     * Scrolls to addr but leaves the selection as it is, unlike selectAddress.
     */
    public void ensureVisible(int addr) {
        memoryView.ensureVisible(addr);
    }

    public static void main(String[] args) throws IOException {
        JFrame fr = new JFrame("Memory15 test");
        fr.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        BaseBK001x machine = new BaseBK001x(new Mouse(), false);
        // dummy time source that never advances
        TimeSource stillTime = new TimeSource() {
            @Override
            public long getCycles() {
                return 0;
            }
        };
        // The machine and its timer get the same frozen source, so neither sees any cycles pass
        // while the window is open.
        machine.setTimeSource(stillTime, 1000000);
        machine.timer.setTimeSource(stillTime);

        fr.add(new MemoryPanel(machine));
        fr.pack();
        fr.setVisible(true);

    }
}
