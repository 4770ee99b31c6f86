package bk2010.gui.debugger.ui15;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Labels of a map file. Each line holds a name and its octal address, as "KBD = 177660" or
 * "KBD 177660"; empty lines, lines starting with ';' and lines without an octal address are
 * skipped.
 */
public class LabelsModel {
	public static class LabelRecord {
		public String name;
		public int address;

		public LabelRecord(String name, int address) {
			this.name = name;
			this.address = address;
		}
	}

	public List<LabelRecord> records = new ArrayList<LabelRecord>();

	public int size() {
		return records.size();
	}

	/** Replaces the labels with those of the file; false when it cannot be read */
	public boolean readFromFile(String fileName) {
		records.clear();
		try (BufferedReader in = new BufferedReader(new FileReader(fileName))) {
			String line;
			while ((line = in.readLine()) != null) {
				String[] parts = line.trim().split("\\s*=\\s*|\\s+");
				if (parts.length != 2 || parts[0].startsWith(";"))
					continue;
				try {
					records.add(new LabelRecord(parts[0], Integer.parseInt(parts[1], 8)));
				} catch (NumberFormatException e) {
					// not a label line
				}
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
