package bk2010.hardware.bus;

/**
 * Holds the value of one bus read.
 */
public final class QBusReadDTO {
	public short value;

	/** @return the value as an unsigned 16-bit number */
	public int getInt() {
		return value & 0xFFFF;
	}
}
