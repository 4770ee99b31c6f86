/*
 * Filters a Swing file chooser to readable files inside one root directory whose lower-cased path
 * ends with a listed suffix. It also accepts directories that lie under the root or on the path
 * down to it.
 */
package bk2010.gui.helpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import javax.swing.filechooser.FileFilter;

public class FileExtensionFilter extends FileFilter {

	
	String root;
	String []extensionList;
	String description;
	
	public FileExtensionFilter(File rootDirectory, String extensions, String description) {
		try {
			root = rootDirectory.getCanonicalPath();
		} catch (IOException e) {
			root = rootDirectory.getAbsolutePath();
		}
		// With no extensions, every readable file under the root passes and the description stays
		// null.
		if (extensions == null || extensions.isEmpty()) {
			return;
		}
		
		extensionList = extensions.split(";");
		this.description = description;
		
	}
	
	@Override
	public boolean accept(File f) {
		if (!f.canRead()) {
			return false;
		}
		String path;
		try {
			path = f.getCanonicalPath();
		} catch (IOException e) {
			// for some reason, we cannot get a canonical path - oh, well
			path = f.getAbsolutePath();
		}
		if (Paths.get(path).startsWith(root)) {
			if (f.isDirectory()) {
				return true;
			}
			if (extensionList==null) {
				return true;
			}
			path = path.toLowerCase();
			for (String ext: extensionList) {
				if (path.endsWith(ext)) {
					return true;
				}
			}
		}
		// A directory outside the root is still accepted when it is an ancestor of the root; for
		// example, root /a/b accepts /a.
		if (f.isDirectory()) {
			
			if (Paths.get(root).startsWith(path)) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public String getDescription() {
		return description;
	}

}
