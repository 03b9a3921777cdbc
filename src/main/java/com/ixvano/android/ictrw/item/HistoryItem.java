/*
 * Sorts a TagItem into one of twelve history categories, and holds one history row: an id, a date,
 * a category code, a title and a state code. The static getType reads the TagItem's byte
 * abbreviation type, its type string and, for barcodes and unabbreviated records, its decoded
 * payload. The instance side is a plain holder whose type field takes the value that getType
 * returns.
 */
package com.ixvano.android.ictrw.item;

import com.ixvano.android.ictrw.util.Const;
import com.ixvano.android.ictrw.util.IcTagUtil;
import com.ixvano.android.ictrw.util.Util;

import java.util.Date;
import java.util.Map;

public class HistoryItem {
	/**
	 * Category codes run from 1 to 12; getType returns 0 when no rule applies, a value that none
	 * of these constants uses.
	 */
	public static final int HISTORY_ITEM_TYPE_URL = 1;
	public static final int HISTORY_ITEM_TYPE_TORUCA = 2;
	public static final int HISTORY_ITEM_TYPE_TEL = 3;
	public static final int HISTORY_ITEM_TYPE_EMAIL = 4;
	public static final int HISTORY_ITEM_TYPE_TEXT = 5;
	public static final int HISTORY_ITEM_TYPE_PLUG = 6;
	public static final int HISTORY_ITEM_TYPE_VCARD = 7;
	public static final int HISTORY_ITEM_TYPE_GIF = 8;
	public static final int HISTORY_ITEM_TYPE_JPG = 9;
	public static final int HISTORY_ITEM_TYPE_MID = 10;
	public static final int HISTORY_ITEM_TYPE_MLD = 11;
	public static final int HISTORY_ITEM_TYPE_BLUETOOTH = 12;
	/**
	 * The four-argument constructor leaves state at 0, which equals HISTORY_ITEM_STATE_NONE.
	 */
	public static final int HISTORY_ITEM_STATE_NONE = 0;
	public static final int HISTORY_ITEM_STATE_DELETE = 1;
	public static final int HISTORY_ITEM_STATE_SHARE = 2;
	private int id;
	private Date date;
	private int type;
	private String title;
	private int state;

	public HistoryItem(int id, Date date, int type, String title) {
		this.id = id;
		this.date = date;
		this.type = type;
		this.title = title;
	}

	public HistoryItem(int id, Date date, int type, String title, int state) {
		this(id, date, type, title);
		this.state = state;
	}

	/**
	 * The tests run in a fixed order and the first match wins, so the four URL abbreviation types
	 * are checked before any type string.
	 */
	public static int getType(TagItem item) {
		int historyType = 0;
		if (item.getType() == IcTagUtil.ABBREVIATION_TYPE_HTTP_WWW
				|| item.getType() == IcTagUtil.ABBREVIATION_TYPE_HTTPS_WWW
				|| item.getType() == IcTagUtil.ABBREVIATION_TYPE_HTTP
				|| item.getType() == IcTagUtil.ABBREVIATION_TYPE_HTTPS)
		{
			historyType = HISTORY_ITEM_TYPE_URL;
		} else if ("application/x-toruca".equals(item.getTypeStr())) {
			historyType = HISTORY_ITEM_TYPE_TORUCA;
		} else if (item.getType() == IcTagUtil.ABBREVIATION_TYPE_TEL) {
			historyType = HISTORY_ITEM_TYPE_TEL;
		} else if (item.getType() == IcTagUtil.ABBREVIATION_TYPE_EMAIL) {
			historyType = HISTORY_ITEM_TYPE_EMAIL;
		} else if ("text/x-vcard".equals(item.getTypeStr())) {
			historyType = HISTORY_ITEM_TYPE_VCARD;
		} else if ("image/gif".equals(item.getTypeStr())) {
			historyType = HISTORY_ITEM_TYPE_GIF;
		} else if ("image/jpeg".equals(item.getTypeStr())) {
			historyType = HISTORY_ITEM_TYPE_JPG;
		} else if ("application/x-mld".equals(item.getTypeStr())) {
			historyType = HISTORY_ITEM_TYPE_MLD;
		} else if ("audio/midi".equals(item.getTypeStr())) {
			historyType = HISTORY_ITEM_TYPE_MID;
		} else if ("application/vnd.bluetooth.ep.oob".equals(item.getTypeStr())) {
			historyType = HISTORY_ITEM_TYPE_BLUETOOTH;
		} else if (item.getTypeStr().startsWith("content://FeliCaPlugApplication")) {
			historyType = HISTORY_ITEM_TYPE_PLUG;
		} else if ("text/x-barcode".equals(item.getTypeStr())) {
			String s = null;
			// If decoding fails, s stays null and is still passed to Util.parseBarcode; a null or
			// empty map falls through to TEXT.
			try {
				s = new String(item.getData(), "utf-8");
			} catch (Exception e) {}
			Map<String, String> map = Util.parseBarcode(s);
			if (map != null && map.size() > 0) {
				if ("card".equalsIgnoreCase(map.get("type"))) {
					historyType = HISTORY_ITEM_TYPE_VCARD;
				} else if ("email".equalsIgnoreCase(map.get("type"))) {
					historyType = HISTORY_ITEM_TYPE_EMAIL;
				} else if ("bookmark".equalsIgnoreCase(map.get("type"))) {
					historyType = HISTORY_ITEM_TYPE_URL;
				} else {
					historyType = HISTORY_ITEM_TYPE_TEXT;
				}
			} else {
				historyType = HISTORY_ITEM_TYPE_TEXT;
			}
		} else {
			if ("text/plain".equals(item.getTypeStr())) {
				historyType = HISTORY_ITEM_TYPE_TEXT;
			} else {
				// Only records with no abbreviation reach the content test; an abbreviated type
				// whose type string matched nothing above leaves historyType at 0.
				if (item.getType() == IcTagUtil.ABBREVIATION_TYPE_NONE) {
					String content = IcTagUtil.createLayout1DataToString(item);
					if (content != null && content.split(Const.LS).length == 1 && content.indexOf("://") > 0) {
						historyType = HISTORY_ITEM_TYPE_URL;
					} else {
						historyType = HISTORY_ITEM_TYPE_TEXT;
					}
				}
			}
		}
		return historyType;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
