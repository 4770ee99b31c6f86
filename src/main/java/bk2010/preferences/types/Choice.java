package bk2010.preferences.types;

import bk2010.preferences.storage.ConfigFile;
import bk2010.preferences.storage.Setting;

/** One option out of a list of named options */
public class Choice {
	public final String title;
	public final String[] options;
	int selected = 0;

	public Choice(String title, String[] options) {
		this.title = title;
		this.options = options;
	}

	public void select(int index) {
		selected = index;
	}

	/** Selects the option of that name, ignoring case; false when no option has it */
	public boolean select(String name) {
		for (int i = 0; i < options.length; i++)
			if (options[i].equalsIgnoreCase(name)) {
				selected = i;
				return true;
			}
		return false;
	}

	public int getSelected() {
		return selected;
	}

	public String getSelectedName() {
		return options[selected];
	}

	/** Stores the selected option's name as "prefix+title" */
	public void saveTo(ConfigFile cf, String prefix) {
		Setting old = cf.getSetting(prefix + title);
		cf.setSetting(new Setting(prefix + title, getSelectedName(),
				old == null ? "" : old.comments));
	}

	public void readFrom(ConfigFile cf, String prefix) {
		Setting s = cf.getSetting(prefix + title);
		if (s != null)
			select(s.value);
	}
}
