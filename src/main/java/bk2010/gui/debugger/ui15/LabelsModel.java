package bk2010.gui.debugger.ui15;

import java.util.ArrayList;
import java.util.List;

/** SKELETON (issue 7) */
public class LabelsModel {
	public static class LabelRecord { public String name; public int address; }
	public List<LabelRecord> records = new ArrayList<LabelRecord>();
	public int size() { return records.size(); }
	public boolean readFromFile(String fileName) { return false; }
}
