/*
 * Emulates a keyboard with a status word at 0xffb0 and a data word after it holding the last key
 * code. punch stores a key, sets ready bit 0x80 in status and marks the key as held. Reading the
 * data word or taking the interrupt clears 0x80 again. Bit 0x40 of status is the only bit the CPU
 * can write, and it masks the interrupt: gotInterrupt is true only when 0x80 is set and 0x40 is
 * clear.
 */
package bk2010.hardware.bus.registers;

import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.bus.QBusSlave;

public final class Keyboard implements QBusSlave {
    protected short keycode = 0;
    protected short status = 0x40;
    protected boolean keyDown = false;

    @Override
    public int getBaseAddress() {
        return 0xffb0;
    }

    @Override
    public int getNumWords() {
        return 2;
    }

    @Override
    public int peekWord(int addr) {
        if (addr == 0xffb0)
            return status;
        /* Reading data port */
        return keycode & 0x7f;
    }

    @Override
    public boolean readWord(int addr, QBusReadDTO result, boolean opcode) {
        if (addr == 0xffb0) {
            result.value = status;
            return true;
        }
        // Reading the data word acknowledges the key by clearing the ready bit, so gotInterrupt
        // stops firing. peekWord returns the same value without this side effect.
        status &= ~0x80;
        result.value = (short) (keycode & 0x7f);
        return true;
    }

    @Override
    public boolean writeByteAsWord(int addr, short data) {
        return writeWord(addr, data);
    }

    @Override
    public boolean writeWord(int addr, short data) {
        if (addr == 0xffb0) {
            // Only bit 0x40 changes. For example, status 0x80 written with 0x0040 becomes 0xc0,
            // which masks the pending interrupt.
            status = (short) (status & ~0x40 | (data & 0x40));
            return true;
        }
        return false;
    }

    @Override
    public boolean gotInterrupt() {
        if ((status & 0xc0) == 0x80)
            return true;
        return false;
    }

    @Override
    public byte interruptVector() {
        status &= ~0x80;
        // A key code with bit 0x80 set selects vector 0xbc, any other selects 0x30. The data port
        // strips that bit from the code it returns.
        return (byte) ((keycode & 0x80) != 0 ? 0xbc : 0x30);
    }

    @Override
    public void reset() {
        // While a key is held, a reset keeps it pending as ready with the interrupt masked (0xc0)
        // instead of clearing it.
        if (!keyDown) {
            keycode = 0;
            status = 0x40;
        } else {
            status = 0xc0;
        }
    }

    public void punch(byte key) {
        keycode = (short) (key & 0xff);
        status |= 0x80;
        keyDown = true;
    }

    public void setKeyDown(boolean isDown) {
        keyDown = isDown;
    }

    public boolean getKeyDown() {
        return keyDown;
    }

}
