package bk2010.hardware.bus;

/**
 * Told of every bus access. Types: 0 word write, 1 data read, 2 opcode fetch, 3 byte write.
 */
public interface QBusObserver {
	public void memoryAccessNotification(int addr, int type, int data);
}
