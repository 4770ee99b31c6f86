package bk2010.hardware.bus;

// device on a QBUS
public interface QBusSlave {
	
	//fetch base address
	public int getBaseAddress();
	
	//return # of words
	public int getNumWords();

	//was an interrupt requested?
	public boolean gotInterrupt();
	
	//if gotInterrupt==true, this returns device's interrupt vector
	public byte interruptVector();
	
	// reset the device.
	public void reset();
	
	//quiet read for debug purposes: address treated as word
	//if the returned value is negative, the access was a BUS error.
	public int peekWord(int addr);

	//read a 16-bit word from a bus address
	//isOpcode - flag whether instruction, or data
	public boolean readWord(int addr, QBusReadDTO result, boolean isOpcode);
	
	//write a 16-bit word to bus address
	public boolean writeWord(int addr, short data);
	
	//write a byte to the bus address
	public boolean writeByteAsWord(int addr, short data);

}
