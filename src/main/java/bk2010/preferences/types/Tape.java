package bk2010.preferences.types;

import bk2010.preferences.PathStrings;
import bk2010.preferences.storage.ConfigFile;
import bk2010.preferences.storage.Setting;

import java.io.File;

/** A tape slot: the WAV file to read or write and its switches */
public class Tape {
	public File tapeFile;
	public OnOff useTape = new OnOff("Use tape", true);
	public OnOff motorControl = new OnOff("Motor control");
	public final boolean isOutput;

	public Tape(String fileName, boolean isOutput) {
		this.isOutput = isOutput;
		// As in Disk, the name is appended straight to the folder string.
		tapeFile = new File(PathStrings.tapeImagesPath + fileName);
	}

	public void saveTo(ConfigFile cf, String prefix) {
		Setting old = cf.getSetting(prefix + "Image");
		cf.setSetting(new Setting(prefix + "Image", tapeFile.getPath(),
				old == null ? "" : old.comments));
		useTape.saveTo(cf, prefix);
		motorControl.saveTo(cf, prefix);
	}

	public void readFrom(ConfigFile cf, String prefix) {
		useTape.readFrom(cf, prefix);
		motorControl.readFrom(cf, prefix);
		Setting s = cf.getSetting(prefix + "Image");
		if (s != null && !s.value.isEmpty())
			tapeFile = new File(s.value);
	}
}
