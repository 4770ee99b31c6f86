package bk2010.gui.helpers;

import java.io.File;

/**
 * File chooser filter for floppy (.img, .bkd) and hard disk (.hdi) images under the root folder.
 */
public class DiskImageFileFilter extends FileExtensionFilter {

	public DiskImageFileFilter(File root) {
		super(root, ".img;.bkd;.hdi", "BK disk and HDD images");
	}
}
