package bk2010.gui.debugger.ui15;

import java.util.ArrayList;

/** Dispatches debug view actions (eg., selecting a memory location)
 *  to any interested parties. 
 */
public final class DebugActionDispatcher {
	
	/**
	 * Shared by all views. Callbacks are never removed and are called in the order they were
	 * added.
	 */
	static ArrayList<AddressCallback> acbs;
	
	static {
		acbs = new ArrayList<AddressCallback>();
	}
	
	public static void addAddressCallback(AddressCallback cb) {
		// A null callback is ignored.
		if (null == cb) return;
		acbs.add(cb);
	}
	
	public static void selectAddress(int address) {
		for(AddressCallback acb: acbs) {
			acb.selectAddress(address);
		}
	}
	
	private DebugActionDispatcher() {}
}
