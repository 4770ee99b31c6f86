package bk2010.io;

import java.io.File;

/** SKELETON (issue 5) */
public class FloppyDisk {
	public FloppyDisk(long cpuFrequency) {}
	public void mountImage(File image, boolean readOnly) {}
	public void unmountImage() {}
	public void cycles(long howMany) {}
	public int getStatus(int side) { return 0; }
	public boolean isMarker(int side) { return false; }
	public int getData(int side) { return 0; }
	public void deferredWrite(int side, short data) {}
	public void stepPlus() {}
	public void stepMinus() {}
	public void setMarker(boolean marker) {}
	public void flush() {}
}
