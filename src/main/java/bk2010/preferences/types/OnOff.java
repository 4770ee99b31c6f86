/*
 * A named boolean setting that saveTo and readFrom keep in a ConfigFile under prefix plus name,
 * written as on or off; clone, equals and hashCode treat the name and the state together as its
 * value.
 */
package bk2010.preferences.types;

import bk2010.preferences.storage.ConfigFile;
import bk2010.preferences.storage.Setting;

/** A named on/off switch */
public class OnOff implements Cloneable {
	public final String name;
	boolean state;

	public OnOff(String name) {
		this(name, false);
	}

	public OnOff(String name, boolean initial) {
		this.name = name;
		state = initial;
	}

	public boolean getState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}

	/** Stores the switch as "prefix+name=on|off", keeping the comments of an existing entry */
	public void saveTo(ConfigFile cf, String prefix) {
		Setting old = cf.getSetting(prefix + name);
		cf.setSetting(new Setting(prefix + name, state ? "on" : "off",
				old == null ? "" : old.comments));
	}

	public void readFrom(ConfigFile cf, String prefix) {
		Setting s = cf.getSetting(prefix + name);
		if (s == null) return;
		// Values are matched ignoring case; any word outside these two lists, such as "maybe",
		// leaves the state as it was.
		switch (s.value.toLowerCase()) {
			case "on": case "1": case "true": case "yes": state = true; break;
			case "off": case "0": case "false": case "no": state = false; break;
			default:
		}
	}

	@Override
	public OnOff clone() {
		return new OnOff(name, state);
	}

	@Override
	public int hashCode() {
		// Uses the same two fields that equals compares, so equal switches hash alike.
		return name.hashCode() * 31 + (state ? 1 : 0);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof OnOff)) return false;
		OnOff other = (OnOff) obj;
		return state == other.state && name.equals(other.name);
	}
}
