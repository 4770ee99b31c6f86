/*
 * Presents three fixed words at 0xffc0, 0xffc2 and 0xffc4 with constant contents. It accepts and
 * discards every write and never raises an interrupt.
 */
package bk2010.hardware.bus.registers;

import bk2010.hardware.bus.QBusSimpleSlave;

public class SystemRegs extends QBusSimpleSlave {

    @Override
    public int getBaseAddress() {
        return 0xffc0;
    }

    @Override
    public int getNumWords() {
        return 3;
    }

    @Override
    public boolean gotInterrupt() {
        return false;
    }

    @Override
    public byte interruptVector() {
        return 0;
    }

    @Override
    public int peekWord(int addr) {
        switch (addr) {
        case 0xffc0:
            return 0xffe0;
        case 0xffc2:
            return 0xffff;
        case 0xffc4:
            return 0xff20;
        default:
            return -1;
        }
    }

    /**
     * Both write paths return true and change nothing, so the values stay constant.
     */
    @Override
    public boolean writeByteAsWord(int addr, short data) {
        return true;
    }

    @Override
    public boolean writeWord(int addr, short data) {
        return true;
    }

    @Override
    public void reset() {

    }

}
