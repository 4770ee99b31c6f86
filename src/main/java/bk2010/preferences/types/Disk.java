/*
 * Holds one floppy or hard-disk image setting: the image file plus "Read only" and "Mount"
 * switches. saveTo and readFrom persist it in a ConfigFile under keys built from a caller-supplied
 * prefix, with the image path stored under prefix + "Image". readFrom keeps the current file when
 * no usable path is stored. clone gives the copy its own switch objects, and equals and hashCode
 * compare the switches and file but not isHDD.
 */
package bk2010.preferences.types;

import bk2010.preferences.PathStrings;
import bk2010.preferences.storage.ConfigFile;
import bk2010.preferences.storage.Setting;

import java.io.File;

public class Disk implements Cloneable {
	public File imageFile;
	public OnOff readOnly;
	public OnOff doMount;
	final public boolean isHDD;
	
	public Disk(String defaultFN, boolean hdd) {
		readOnly = new OnOff("Read only");
		doMount = new OnOff("Mount");
		
		isHDD = hdd;
		
		// The folder string and defaultFN are joined with plain concatenation, so no separator is
		// inserted between them.
		imageFile = new File(
				(isHDD ? PathStrings.hddImagesPath : PathStrings.diskImagesPath) +
				defaultFN);
		
		// New disks start mounted, while read-only keeps the OnOff default.
		doMount.setState(true);
	}
	
	public Disk(File defaultFile, boolean hdd) {
		readOnly = new OnOff("Read only");
		doMount = new OnOff("Mount");
		
		isHDD = hdd;
		
		imageFile = defaultFile;

		doMount.setState(true);
	}
	
	public void saveTo(ConfigFile cf, String prefix) {
		String imageName = prefix + "Image";
		Setting s = cf.getSetting(imageName);
		if (s == null) {
			s = new Setting(imageName, imageFile.getPath(), "");
		} else {
			// An existing setting keeps its name and comments, and only its value is replaced.
			s = new Setting(s.name, imageFile.getPath(), s.comments);
		}
		cf.setSetting(s);
		
		readOnly.saveTo(cf, prefix);
		doMount.saveTo(cf, prefix);
	}
	
	public void readFrom(ConfigFile cf, String prefix) {
		readOnly.readFrom(cf, prefix);
		doMount.readFrom(cf, prefix);

		String imageName = prefix + "Image";
		Setting s = cf.getSetting(imageName);
		// A missing or empty stored path leaves imageFile as it was, for example the constructor's
		// default.
		if (s == null) return;
		if (s.value.isEmpty()) return;
		
		imageFile = new File(s.value);
	}
	
	@Override
	public Disk clone() {
		// The constructor sets doMount to true, but the next two lines replace both switches with
		// clones, so the copy keeps this disk's states.
		Disk tmp = new Disk(imageFile, isHDD);
		tmp.doMount = doMount.clone();
		tmp.readOnly = readOnly.clone();
		return tmp;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((doMount == null) ? 0 : doMount.hashCode());
		result = prime * result
				+ ((imageFile == null) ? 0 : imageFile.hashCode());
		result = prime * result
				+ ((readOnly == null) ? 0 : readOnly.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Disk other = (Disk) obj;
		if (doMount == null) {
			if (other.doMount != null)
				return false;
		} else if (!doMount.equals(other.doMount))
			return false;
		if (imageFile == null) {
			if (other.imageFile != null)
				return false;
		} else if (!imageFile.equals(other.imageFile))
			return false;
		if (readOnly == null) {
			if (other.readOnly != null)
				return false;
		} else if (!readOnly.equals(other.readOnly))
			return false;
		return true;
	}
	
	
}
