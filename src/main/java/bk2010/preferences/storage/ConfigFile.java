package bk2010.preferences.storage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * An ini-style file of "name=value" lines. Lines starting with ';' or '#', and blank lines, are
 * comments; they stay with the setting below them (or at the end of the file) when it is written
 * back.
 */
public class ConfigFile {
	final File file;
	final List<Setting> settings = new ArrayList<Setting>();
	String trailer = "";

	public ConfigFile(File file) {
		this.file = file;
	}

	public boolean readFromDisk() {
		settings.clear();
		StringBuilder comments = new StringBuilder();
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = in.readLine()) != null) {
				String trimmed = line.trim();
				int eq = line.indexOf('=');
				if (trimmed.isEmpty() || trimmed.startsWith(";") || trimmed.startsWith("#") || eq < 0) {
					if (comments.length() > 0) comments.append('\n');
					comments.append(line);
					continue;
				}
				setSetting(new Setting(line.substring(0, eq).trim(), line.substring(eq + 1).trim(),
						comments.toString()));
				comments.setLength(0);
			}
		} catch (IOException e) {
			return false;
		}
		trailer = comments.toString();
		return true;
	}

	public boolean writeToDisk() {
		try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
			for (Setting s : settings) {
				if (!s.comments.isEmpty())
					out.println(s.comments);
				out.println(s.name + "=" + s.value);
			}
			if (!trailer.isEmpty())
				out.println(trailer);
			return !out.checkError();
		} catch (IOException e) {
			return false;
		}
	}

	public Setting getSetting(String name) {
		for (Setting s : settings)
			if (s.name.equals(name))
				return s;
		return null;
	}

	/** Replaces the setting of the same name in its place, or adds it at the end */
	public void setSetting(Setting setting) {
		for (int i = 0; i < settings.size(); i++)
			if (settings.get(i).name.equals(setting.name)) {
				settings.set(i, setting);
				return;
			}
		settings.add(setting);
	}
}
