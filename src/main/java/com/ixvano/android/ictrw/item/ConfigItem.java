/*
 * An immutable settings row: the constructor sets the four values once and the getters only read
 * them back, so changing a row means building a new ConfigItem.
 */
package com.ixvano.android.ictrw.item;

/**
 * A row of a settings list. type is the caller's own row code, and icon is null for a row that
 * shows no icon.
 */
public class ConfigItem {
	/** The icon a row shows: a list mark, or a check box */
	public enum IconPattern {
		LIST, CHECK
	}

	private int type;
	private String title;
	private String message;
	private IconPattern icon;

	public ConfigItem(int type, String title, String message, IconPattern icon) {
		this.type = type;
		this.title = title;
		this.message = message;
		this.icon = icon;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public IconPattern getIcon() {
		return icon;
	}
}
