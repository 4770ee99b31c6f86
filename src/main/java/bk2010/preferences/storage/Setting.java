package bk2010.preferences.storage;

/** One "name=value" line of the configuration file with the comment lines above it */
public class Setting {
	public String name;
	public String value;
	/** Comment and blank lines that stand above the setting, joined by newlines */
	public String comments;

	public Setting(String name, String value, String comments) {
		this.name = name;
		this.value = value;
		this.comments = comments;
	}
}
