/*
 * Holds one category entry in three plain fields with getters and setters; nothing here checks the
 * values, so a null code or title, or an icon id of 0, passes through as given.
 */
package com.ixvano.android.ictrw.item;

/**
 * A ToruCa category shown in the category picker: its code, the drawable id of its icon and its
 * name.
 */
public class CategoryItem {
	private String code;
	private int iconResId;
	private String title;

	public CategoryItem(String code, int iconResId, String title) {
		this.code = code;
		this.iconResId = iconResId;
		this.title = title;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getIconResId() {
		return iconResId;
	}

	public void setIconResId(int iconResId) {
		this.iconResId = iconResId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
