/*
 * Holds the fields of a user-made tag entry, builds one from a 13-column string row, and converts
 * it into a TagItem. toTagItem picks the record layout from the make type. A URL is split into a
 * known scheme prefix and the remainder, and ToruCa bytes come from
 * MakeTorucaActivity.makeToruCaData called on this same object. Phone, mail and text entries carry
 * text1 as UTF-8 bytes. Equality and hashing cover the content fields only, so id, lastModified
 * and createDate play no part in them.
 */
package com.ixvano.android.ictrw.item;

import com.ixvano.android.ictrw.activity.MakeTorucaActivity;
import com.ixvano.android.ictrw.util.Const;
import com.ixvano.android.ictrw.util.DBUtil;

import java.util.Date;

public class MakeItem {
	/**
	 * -1 marks an item without a stored id; the String[] constructor replaces it only when the row
	 * has exactly 13 columns and the id parses.
	 */
	private int           id = -1;
	private int           type;
	private String        icon;
	private String        text1;
	private String        text2;
	private String        text3;
	private String        url;
	private int           colorId;
	private int           dist;
	private String        lastModified;
	private String        expire;
	private int           mode;
	private Date          createDate;

	public MakeItem() {
	}

	/**
	 * Columns are read strictly in the order id, type, icon, text1, text2, text3, url, colorId,
	 * dist, lastModified, expire, mode, createDate; any other length leaves every field at its
	 * default. A parse failure stops the sequence silently. For example, a non-numeric colorId
	 * leaves id through url set, while colorId, dist, lastModified, expire, mode and createDate
	 * keep their defaults.
	 */
	public MakeItem(String[] data) {
		if (data == null || data.length != 13) {
			return;
		}
		int offset = 0;
		try {
			setId(Integer.parseInt(data[offset++]));
			setType(Integer.parseInt(data[offset++]));
			setIcon(data[offset++]);
			setText1(data[offset++]);
			setText2(data[offset++]);
			setText3(data[offset++]);
			setUrl(data[offset++]);
			setColorId(Integer.parseInt(data[offset++]));
			setDist(Integer.parseInt(data[offset++]));
			setLastModified(data[offset++]);
			setExpire(data[offset++]);
			setMode(Integer.parseInt(data[offset++]));
			// The create date must match DBUtil.SQL_DATE_FORMAT; it is parsed last, so a bad date
			// still leaves every other column filled.
			setCreateDate(DBUtil.SQL_DATE_FORMAT.parse(data[offset++]));
		} catch (Exception e) {
		}
	}

	/**
	 * A null text1 is replaced with "" on this item itself before use, so the hashCode and
	 * getBytes calls below never see null.
	 */
	public TagItem toTagItem() {
		TagItem tagItem = new TagItem();
		if (getText1() == null) {
			setText1("");
		}
		tagItem.setId(getId());
		// The tag id is the decimal string of text1's String.hashCode; the ToruCa branch
		// overwrites it with the hash of the generated payload.
		tagItem.setTagId(String.valueOf(getText1().hashCode()));
		try {
			switch (getType()) {
			case Const.MAKE_TYPE_URL:
				tagItem.setAction((byte) 0);
				tagItem.setTitle(getText2());
				if (getText1().startsWith("http://www.")) {
					tagItem.setType((byte) 1);
					tagItem.setTypeStr("http://www.");
					tagItem.setData(getText1().substring("http://www.".length()).getBytes("utf-8"));
				} else if (getText1().startsWith("https://www.")) {
					tagItem.setType((byte) 2);
					tagItem.setTypeStr("https://www.");
					tagItem.setData(getText1().substring("https://www.".length()).getBytes("utf-8"));
				} else if (getText1().startsWith("http://")) {
					tagItem.setType((byte) 3);
					tagItem.setTypeStr("http://");
					tagItem.setData(getText1().substring("http://".length()).getBytes("utf-8"));
				} else if (getText1().startsWith("https://")) {
					tagItem.setType((byte) 4);
					tagItem.setTypeStr("https://");
					tagItem.setData(getText1().substring("https://".length()).getBytes("utf-8"));
				}
				break;
			case Const.MAKE_TYPE_TORUCA:
				tagItem.setType((byte) 20);
				tagItem.setTypeStr("application/x-toruca");
				tagItem.setTitle(getText1());
				tagItem.setData(MakeTorucaActivity.makeToruCaData(this));
				// The payload is decoded as UTF-8 only to compute this hash; the stored data stays
				// exactly as makeToruCaData returned it.
				tagItem.setTagId(String.valueOf(new String(tagItem.getData(), "utf-8").hashCode()));
				break;
			case Const.MAKE_TYPE_TEL:
				tagItem.setType((byte) 5);
				tagItem.setTypeStr("tel:");
				tagItem.setAction((byte) 2);
				tagItem.setTitle(getText2());
				tagItem.setData(getText1().getBytes("utf-8"));
				break;
			case Const.MAKE_TYPE_EMAIL:
				tagItem.setType((byte) 6);
				tagItem.setTypeStr("mailto:");
				tagItem.setAction((byte) 2);
				tagItem.setTitle(getText2());
				tagItem.setData(getText1().getBytes("utf-8"));
				break;
			// Text entries get no title, so text2 is dropped on this path.
			case Const.MAKE_TYPE_TEXT:
				tagItem.setType((byte) 0);
				tagItem.setTypeStr("");
				tagItem.setAction((byte) 1);
				tagItem.setData(getText1().getBytes("utf-8"));
				break;
			}
		} catch (Exception e) {
		}
		tagItem.setCreateDate(getCreateDate());
		return tagItem;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getText1() {
		return text1;
	}

	public void setText1(String text1) {
		this.text1 = text1;
	}

	public String getText2() {
		return text2;
	}

	public void setText2(String text2) {
		this.text2 = text2;
	}

	public String getText3() {
		return text3;
	}

	public void setText3(String text3) {
		this.text3 = text3;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getColorId() {
		return colorId;
	}

	public void setColorId(int colorId) {
		this.colorId = colorId;
	}

	public int getDist() {
		return dist;
	}

	public void setDist(int dist) {
		this.dist = dist;
	}

	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public String getExpire() {
		return expire;
	}

	public void setExpire(String expire) {
		this.expire = expire;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * createDate is not included in this text.
	 */
	@Override
	public String toString() {
		return "MakeItem ["
				+ "id=" + id
				+ ", type=" + type
				+ ", icon=" + icon
				+ ", text1=" + text1
				+ ", text2=" + text2
				+ ", text3=" + text3
				+ ", url=" + url
				+ ", colorId=" + colorId
				+ ", dist=" + dist
				+ ", lastModified=" + lastModified
				+ ", expire=" + expire
				+ ", mode=" + mode + "]";
	}

	/**
	 * Must stay in step with equals: both use colorId, dist, expire, icon, mode, text1, text2,
	 * text3, type and url. Changing one without the other breaks hash-based collections.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + colorId;
		result = prime * result + dist;
		result = prime * result + ((expire == null) ? 0 : expire.hashCode());
		result = prime * result + ((icon == null) ? 0 : icon.hashCode());
		result = prime * result + mode;
		result = prime * result + ((text1 == null) ? 0 : text1.hashCode());
		result = prime * result + ((text2 == null) ? 0 : text2.hashCode());
		result = prime * result + ((text3 == null) ? 0 : text3.hashCode());
		result = prime * result + type;
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MakeItem other = (MakeItem) obj;
		if (colorId != other.colorId)
			return false;
		if (dist != other.dist)
			return false;
		if (expire == null) {
			if (other.expire != null)
				return false;
		} else if (!expire.equals(other.expire))
			return false;
		if (icon == null) {
			if (other.icon != null)
				return false;
		} else if (!icon.equals(other.icon))
			return false;
		if (mode != other.mode)
			return false;
		if (text1 == null) {
			if (other.text1 != null)
				return false;
		} else if (!text1.equals(other.text1))
			return false;
		if (text2 == null) {
			if (other.text2 != null)
				return false;
		} else if (!text2.equals(other.text2))
			return false;
		if (text3 == null) {
			if (other.text3 != null)
				return false;
		} else if (!text3.equals(other.text3))
			return false;
		if (type != other.type)
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		return true;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
}
