package bk2010.gui.helpers;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** SKELETON (issue 4) */
public class DiskImageFileFilter extends FileFilter {
	public DiskImageFileFilter(File root) {}
	public boolean accept(File f) { return true; }
	public String getDescription() { return ""; }
}
