package bk2010.gui.debugger.ui15;

/** Takes an address chosen in the debugger */
public interface AddressCallback {
	public void selectAddress(int addr);
}
