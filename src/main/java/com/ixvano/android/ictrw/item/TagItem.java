/*
 * Carries one tag record with its payload as raw bytes, and moves it between Android components as
 * a Parcelable. A record is described twice: by a byte abbreviation type and by a type string.
 * toMakeItem reads both to rebuild an editable MakeItem, either by parsing ToruCa header lines or
 * barcode key maps, or by guessing URL, mail address, phone number or plain text from unlabelled
 * content. The parcel constructor and writeToParcel must handle the fields in the same order.
 * Equality looks only at payload, title and type string.
 */
package com.ixvano.android.ictrw.item;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import com.ixvano.android.ictrw.R;
import com.ixvano.android.ictrw.util.Const;
import com.ixvano.android.ictrw.util.IcTagUtil;
import com.ixvano.android.ictrw.util.Util;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

public class TagItem implements Parcelable {
	private static final String     	TAG = TagItem.class.getSimpleName();
	/**
	 * Android's Parcelable contract needs this static CREATOR to recreate instances and arrays
	 * from a Parcel.
	 */
	public static final Parcelable.Creator<TagItem> CREATOR = new Parcelable.Creator<TagItem>() {
		@Override
		public TagItem createFromParcel(Parcel in) {
			return new TagItem(in);
		}
		@Override
		public TagItem[] newArray(int size) {
			return new TagItem[size];
		}
	};
	private int id = -1;					// ID
	private String tagId;					// tagId
	private byte type;						// 種別
	/**
	 * Defaults to "" rather than null, so string comparisons and prefix tests work on a fresh
	 * instance.
	 */
	private String typeStr = "";			// 種別
	private byte action;					// 処理種別
	private int length;						// データ長
	private boolean readOnly;				// ReadOnly
	private byte[] data;					// データ
	private String title;					// タイトル
	/**
	 * This field is not written to the parcel, so a TagItem recreated from a Parcel always has it
	 * null.
	 */
	private Parcelable[] dataParcel;        // NDEFデータ
	private Date createDate;

	public TagItem() {

	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; reordering or adding a
	 * field on one side only shifts every later read.
	 */
	private TagItem(Parcel in) {
		id = in.readInt();
		tagId = in.readString();
		type = in.readByte();
		typeStr = in.readString();
		action = in.readByte();
		length = in.readInt();
		readOnly = in.readInt() == 1 ? true : false;
		data = in.createByteArray();
		title = in.readString();
		long createTime = in.readLong();
		// A 0 on the wire stands for a missing date and turns back into null.
		createDate = createTime != 0 ? new Date(createTime) : null;
	}

	/**
	 * Switches on the abbreviation type first; only records outside the URL, phone and mail
	 * abbreviations fall through to the type-string checks. On every path, mode is then set and
	 * createDate copied. Null text1, text2, text3 and url are replaced by "", so callers never
	 * receive them as null.
	 */
	public MakeItem toMakeItem() {
		MakeItem item = new MakeItem();

		String s = null;
		item.setId(getId());
		switch (getType()) {
		case IcTagUtil.ABBREVIATION_TYPE_HTTP_WWW:
		case IcTagUtil.ABBREVIATION_TYPE_HTTPS_WWW:
		case IcTagUtil.ABBREVIATION_TYPE_HTTP:
		case IcTagUtil.ABBREVIATION_TYPE_HTTPS:
			// Unlike the phone and mail cases, the text comes from
			// IcTagUtil.createLayout1DataToString rather than from a direct UTF-8 decode of data.
			s = IcTagUtil.createLayout1DataToString(this);
			item.setType(Const.MAKE_TYPE_URL);
			item.setText1(s);
			item.setText2(getTitle());
			break;
		case IcTagUtil.ABBREVIATION_TYPE_TEL:
			try {
				s = new String(getData(), "utf-8");
			} catch (Exception e) {
			}
			item.setType(Const.MAKE_TYPE_TEL);
			item.setText1(s);
			item.setText2(getTitle());
			break;
		case IcTagUtil.ABBREVIATION_TYPE_EMAIL:
			try {
				s = new String(getData(), "utf-8");
			} catch (Exception e) {
			}
			item.setType(Const.MAKE_TYPE_EMAIL);
			item.setText1(s);
			item.setText2(getTitle());
			break;
		default:
			if ("application/x-toruca".equals(getTypeStr())) {
				item.setType(Const.MAKE_TYPE_TORUCA);
				try {
					// ToruCa payloads are decoded as Shift_JIS, not UTF-8, and their lines are
					// parsed only when the text begins with "ToruCa".
					s = new String(getData(), "Shift_JIS");
				} catch (Exception e) {
				}
				if (s.startsWith("ToruCa")) {
					// Lines are split on CRLF and matched by key prefix; the header line, Version
					// and Type are recognised but not stored.
					String[] lines = s.split("\r\n");
					for (String line : lines) {
						if (Util.isDebug()) {
							Log.d(TAG, "### trc=" + line);
						}
						if (line.startsWith("ToruCa")) {
						} else if (line.startsWith("Version:")) {
							line = line.substring("Version:".length()).trim();
						} else if (line.startsWith("Type:")) {
							line = line.substring("Type:".length()).trim();
						} else if (line.startsWith("URL:")) {
							line = line.substring("URL:".length()).trim();
							item.setUrl(line);
						} else if (line.startsWith("Data1:")) {
							line = line.substring("Data1:".length()).trim();
							try {
								// Data1 to Data3 hold Base64 of Shift_JIS text; if decoding fails,
								// the trimmed raw value is kept instead.
								line = new String(Base64.decode(line, Base64.DEFAULT), "Shift_JIS");
							} catch (Exception e) {
							}
							item.setText1(line);
						} else if (line.startsWith("Data2:")) {
							line = line.substring("Data2:".length()).trim();
							try {
								line = new String(Base64.decode(line, Base64.DEFAULT), "Shift_JIS");
							} catch (Exception e) {
							}
							item.setText2(line);
						} else if (line.startsWith("Data3:")) {
							line = line.substring("Data3:".length()).trim();
							try {
								line = new String(Base64.decode(line, Base64.DEFAULT), "Shift_JIS");
							} catch (Exception e) {
							}
							item.setText3(line);
						} else if (line.startsWith("Cat:")) {
							line = line.substring("Cat:".length()).trim();
							item.setIcon(line.toLowerCase());
						} else if (line.startsWith("Dist:")) {
							line = line.substring("Dist:".length()).trim();
							// Integer.parseInt is outside any try here, so a non-numeric Dist or
							// Color-ID value throws out of toMakeItem.
							item.setDist(Integer.parseInt(line));
						} else if (line.startsWith("Color-ID:")) {
							line = line.substring("Color-ID:".length()).trim();
							item.setColorId(Integer.parseInt(line));
						}
					}
				}
			} else if ("text/x-barcode".equals(getTypeStr())) {
				try {
					s = new String(getData(), "utf-8");
				} catch (Exception e) {
				}
				Map<String, String> map = Util.parseBarcode(s);
				if (map != null && map.size() > 0) {
					// For a card, tel1 wins over email1; with neither, the type is TEL with no
					// text1, which ends as "". The name is name1 and name2 joined with no
					// separator.
					if ("card".equalsIgnoreCase(map.get("type"))) {
						if (map.containsKey("tel1")) {
							item.setType(Const.MAKE_TYPE_TEL);
							item.setText1(Util.nvl(map.get("tel1")));
						} else if (map.containsKey("email1")) {
							item.setType(Const.MAKE_TYPE_EMAIL);
							item.setText1(Util.nvl(map.get("email1")));
						} else {
							item.setType(Const.MAKE_TYPE_TEL);
						}
						item.setText2(Util.nvl(map.get("name1")) + Util.nvl(map.get("name2")));
					} else if ("email".equalsIgnoreCase(map.get("type"))) {
						item.setType(Const.MAKE_TYPE_EMAIL);
						item.setText1(map.get("to"));
						if (map.containsKey("subject")) {
							item.setText2(map.get("subject"));
						}
					} else if ("bookmark".equalsIgnoreCase(map.get("type"))) {
						item.setType(Const.MAKE_TYPE_URL);
						item.setText1(map.get("url"));
						if (map.containsKey("title")) {
							item.setText2(map.get("title"));
						}
					} else if (map.containsKey("text0")) {
						item.setType(Const.MAKE_TYPE_TEXT);
						item.setText1(s);
					}
				}
			} else if ("text/plain".equals(getTypeStr())) {
				try {
					s = new String(getData(), "utf-8");
				} catch (Exception e) {
				}
				item.setType(Const.MAKE_TYPE_TEXT);
				item.setText1(s);
				item.setText2(getTitle());
			} else {
				try {
					s = new String(getData(), "utf-8");
				} catch (Exception e) {
				}
				if (s.split(Const.LS).length == 1 && s.indexOf("://") > 0) {
					item.setType(Const.MAKE_TYPE_URL);
					item.setText1(s);
					item.setText2(getTitle());
				} else if (s.split(Const.LS).length == 1
						&& Pattern.compile(".+@.+\\..+").matcher(s).matches()) {
					item.setType(Const.MAKE_TYPE_EMAIL);
					item.setText1(s);
					item.setText2(getTitle());
				} else if (s.split(Const.LS).length == 1
						&& (Pattern.compile("^0\\d{9,10}$").matcher(s).matches()
								|| (Pattern.compile("^0\\d{1,4}-\\d{1,4}-\\d{4}$").matcher(s).matches()
										&& Pattern.compile("^0[\\d\\-]{11,12}$").matcher(s).matches()))) {
					item.setType(Const.MAKE_TYPE_TEL);
					item.setText1(s);
					item.setText2(getTitle());
				} else {
					item.setType(Const.MAKE_TYPE_TEXT);
					item.setText1(s);
					item.setText2(getTitle());
				}
			}
			break;
		}
		// Mode comes from the default_writable_mode string resource when Util has a context,
		// otherwise from Const.MODE_WRITABLE.
		if (Util.getContext() != null) {
			item.setMode(Util.parseInt(Util.getContext().getString(R.string.default_writable_mode)));
		} else {
			item.setMode(Const.MODE_WRITABLE);
		}
		item.setCreateDate(getCreateDate());

		if (item.getText1() == null) {
			item.setText1("");
		}
		if (item.getText2() == null) {
			item.setText2("");
		}
		if (item.getText3() == null) {
			item.setText3("");
		}
		if (item.getUrl() == null) {
			item.setUrl("");
		}
		return item;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(tagId);
		out.writeByte(type);
		out.writeString(typeStr);
		out.writeByte(action);
		out.writeInt(length);
		// Written as 1 or 0 to pair with the int read in the parcel constructor.
		out.writeInt(readOnly == true ? 1 : 0);
		out.writeByteArray(data);
		out.writeString(title);
		out.writeLong(createDate != null ? createDate.getTime() : 0L);
	}


	public int getId() {
		return id;
	}


	public void setId(int id) {
		this.id = id;
	}


	public String getTagId() {
		return tagId;
	}


	public void setTagId(String tagId) {
		this.tagId = tagId;
	}


	public byte getType() {
		return type;
	}


	public void setType(byte type) {
		this.type = type;
	}


	public String getTypeStr() {
		return typeStr;
	}


	public void setTypeStr(String typeStr) {
		this.typeStr = typeStr;
	}


	public byte getAction() {
		return action;
	}


	public void setAction(byte action) {
		this.action = action;
	}


	public int getLength() {
		return length;
	}


	public void setLength(int length) {
		this.length = length;
	}


	public boolean isReadOnly() {
		return readOnly;
	}


	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}


	public byte[] getData() {
		return data;
	}


	public void setData(byte[] data) {
		this.data = data;
	}


	public String getTitle() {
		return title;
	}


	public void setTitle(String title) {
		this.title = title;
	}


	@Override
	public String toString() {
		return "TagItem [id=" + id
				+ ", tagId=" + tagId
				+ ", type=" + type
				+ ", typeStr=" + typeStr
				+ ", action=" + action
				+ ", length=" + length
				+ ", readOnly=" + readOnly
				+ ", data=" + Util.asHex(data)
				+ ", title=" + title
				+ ", createDate=" + createDate + "]";
	}

	/**
	 * Only the data contents, title and typeStr count, matching equals. id, tagId, type, action,
	 * length, readOnly and createDate are ignored, so records with the same payload, title and
	 * type string are equal even with different ids.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(data);
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + ((typeStr != null) ? typeStr.hashCode() : 0);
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
		TagItem other = (TagItem) obj;
		// Arrays.equals compares contents rather than references, and two null payloads count as
		// equal.
		if (!Arrays.equals(data, other.data))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		if (typeStr == null) {
			if (other.typeStr != null)
				return false;
		} else if (!typeStr.equals(other.typeStr))
			return false;
		return true;
	}


	public Parcelable[] getDataParcel() {
		return dataParcel;
	}


	public void setDataParcel(Parcelable[] dataParcel) {
		this.dataParcel = dataParcel;
	}


	public Date getCreateDate() {
		return createDate;
	}


	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
}
