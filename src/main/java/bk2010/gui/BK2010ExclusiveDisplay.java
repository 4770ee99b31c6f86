package bk2010.gui;

import bk2010.io.KeyMapper;
import bk2010.io.Mouse;

/** SKELETON (issue 3) */
public class BK2010ExclusiveDisplay extends BK2010WindowedDisplay {
	public BK2010ExclusiveDisplay(KeyMapper keyMapper, Mouse mouse, String title) throws NoExclusiveModeException {
		super(keyMapper, mouse, 0, 0, title);
		throw new NoExclusiveModeException();
	}
	public String getDeviceName() { return ""; }
}
