package bk2010.hardware;

/**
 * Memory map switching of the BK-0010 models, driven by the floppy controller.
 */
public interface BKMemorySelector {
	public void setBase10Model();
	public void setFDD10Model();
	public void setBASIC10Model();
	/** @return false when the selected area is not readable */
	public boolean setMemoryModelByFDCBits(short data);
}
