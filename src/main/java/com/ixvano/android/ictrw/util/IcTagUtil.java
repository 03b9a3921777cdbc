/*
 * Converts between raw tag byte images and TagItem objects for four record layouts and a ucode
 * text form, and between TagItem and a one-line compact string. read() looks at the first bytes of
 * a buffer and passes it to readLayout1 through readLayout4 or readUcode; write() picks
 * writeLayout1, writeLayout2 or writeLayout3 from the item's type string. Short records carry a
 * one-byte payload length, and normal records a four-byte big-endian length built from hex digit
 * pairs; each writer uses the short form whenever its lengths fit in 255. The writers copy the
 * constant templates into fresh arrays before patching them, so the static arrays stay unchanged
 * between calls. encodeCompactData and decodeCompactData form a matching pair around a
 * letter-length-colon string.
 */
package com.ixvano.android.ictrw.util;

import android.text.TextUtils;
import android.util.Log;

import com.ixvano.android.ictrw.activity.MakeTextActivity;
import com.ixvano.android.ictrw.item.TagItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ICタグ読み書きユーティリティです。
 */
public class IcTagUtil {
    /** TAG */
    private static final String TAG = IcTagUtil.class.getSimpleName();
    /** 短いレコード定数 */
    private static final int SHORT_RECORD_MAX_LENGTH = 255;
    /** ABBREVIATION 固定長 */
    private static final int ABBREVIATION_FIXED_DATA_LENGTH = 1;
    /** TEXT 固定長 */
    private static final int TEXT_FIXED_DATA_LENGTH = 3;
    /** 16進数基数 */
    public static final int HEX_RADIX = 16;
    /** 通常レコードの長さサイズ */
    public static final int NORMAL_RECORD_LENGTH_SIZE = 4;

    /** レイアウトタイプ */
    private static final int LAYOUT1_SHORT_URI_TYPE = 3;
    /**
     * Index of the type byte in a five-byte short URI record; read() tests it on the whole buffer
     * to tell a layout 4 URI record from a layout 3 text record with the same first two bytes, and
     * readLayout1 adds it to the header length to test the record that follows the header.
     */
    private static final int LAYOUT4_SHORT_URI_TYPE = 3;
    /**
     * Offset of the abbreviation byte in a short URI record; the layout 1 and layout 4 copies hold
     * the same value because both records have the same shape.
     */
    private static final int LAYOUT1_SHORT_URI_PAYLOAD_ABBREVIATION = 4;
    private static final int LAYOUT4_SHORT_URI_PAYLOAD_ABBREVIATION = 4;
    /**
     * Offset of the one-byte payload length in a short URI record; the stored value is the body
     * length plus the abbreviation byte, so a 5-byte body is stored as 6.
     */
    private static final int LAYOUT1_SHORT_URI_PAYLOAD_LENGTH = 2;
    private static final int LAYOUT4_SHORT_URI_PAYLOAD_LENGTH = 2;

    /** レイアウト */
    private static final byte[] LAYOUT1_SHORT_HEADER = new byte[]{(byte) 0xd1, 0x02, 0, 0x53, 0x70};
    /**
     * Only its length, 5, is used: readLayout1 steps past a short URI header with it and
     * writeLayout1 counts it in the short-size test.
     */
    private static final byte[] LAYOUT1_SHORT_URI = new byte[]{(byte) 0x91, 0x01, 0, 0x55, 0};
    /**
     * Offset of the one-byte payload length in the short header; readLayout1 also uses it to read
     * the length byte of the title record, which sits at the same offset.
     */
    private static final int LAYOUT1_SHORT_HEADER_PAYLOAD_LENGTH = 2;
    /**
     * Compared with byte 3 of the record that follows a short layout 1 header to decide whether
     * the URI or the title comes first.
     */
    private static final byte BYTE_LAYOUT1_SHORT_URI_TYPE = 0x55;
    private static final byte BYTE_LAYOUT1_SHORT_TITLE_TYPE = 0x54;


    /**
     * Seven-byte title record template: index 2 is patched with the title length, index 3 is the
     * title type byte, and the last three bytes are the fixed part that TEXT_FIXED_DATA_LENGTH
     * accounts for, so the length byte is title bytes plus 3.
     */
    private static final byte[] LAYOUT1_SHORT_TITLE = new byte[]{(byte) 0x91, 0x01, 0, 0x54, 0x02, 0x6a, 0x61};
    /**
     * URI record header that writeLayout1 places after the title in the short form; index 2 takes
     * the body length plus 1 and index 4 the abbreviation code.
     */
    private static final byte[] LAYOUT1_SHORT_URI_FOR_TITLE = new byte[]{(byte) 0x11, 0x01, 0, 0x55, 0};
    /**
     * Seven-byte action record appended after the body; writeLayout1 puts the action type into its
     * last byte at index 6.
     */
    private static final byte[] LAYOUT1_SHORT_ACTION = new byte[]{0x51, 0x03, 0x01, 0x61, 0x63, 0x74, 0};

    /**
     * Eight-byte normal header; bytes 2 to 5 hold the four-byte big-endian payload length of
     * everything after the header.
     */
    private static final byte[] LAYOUT1_NORMAL_HEADER = new byte[]{(byte) 0xc1, 0x02, 0x00, 0x00, 0x00, 0x00, 0x53, 0x70};
    /**
     * Eight-byte normal URI header; bytes 2 to 5 hold the body length plus 1, byte 7 the
     * abbreviation code, and the body starts right after it at offset 8.
     */
    private static final byte[] LAYOUT1_NORMAL_URI = new byte[]{(byte) 0x81, 0x01, 0x00, 0x00, 0x00, 0x00, 0x55, 0x00};
    /**
     * The normal form reuses the short action record unchanged, so the action byte sits at index 6
     * in both forms.
     */
    private static final byte[] LAYOUT1_NORMAL_ACTION = LAYOUT1_SHORT_ACTION;
    private static final int LAYOUT1_NORMAL_HEADER_PAYLOAD_LENGTH = 2;
    private static final int LAYOUT1_NORMAL_URI_PAYLOAD_LENGTH = 2;
    /**
     * Offset of the abbreviation byte within the normal URI header; readLayout1 adds the
     * eight-byte header length, giving absolute index 15.
     */
    private static final int LAYOUT1_NORMAL_URI_PAYLOAD_ABBREVIATION = 7;
    private static final int LAYOUT1_NORMAL_URI_PAYLOAD_BODY_URL = 8;

    /**
     * Index of the action type byte in the action record, used for both short and normal forms.
     */
    private static final int LAYOUT1_NORMAL_ACTION_PAYLOAD_ACTION = 6;

    /**
     * Offset of the length byte within the title record template.
     */
    private static final int LAYOUT1_SHORT_TITLE_PAYLOAD_LENGTH = 2;
    private static final int LAYOUT1_SHORT_URI_PAYLOAD_BODY_URL = 5;
    private static final int LAYOUT1_SHORT_TITLE_PAYLOAD_BODY_URL = 7;

    private static final int LAYOUT1_SHORT_ACTION_PAYLOAD_ACTION = 6;

    /** 略語 */
    public static final byte ABBREVIATION_TYPE_NONE = 0x00;
    public static final byte ABBREVIATION_TYPE_HTTP_WWW = 0x01;
    public static final byte ABBREVIATION_TYPE_HTTPS_WWW = 0x02;
    public static final byte ABBREVIATION_TYPE_HTTP = 0x03;
    public static final byte ABBREVIATION_TYPE_HTTPS = 0x04;
    public static final byte ABBREVIATION_TYPE_TEL = 0x05;
    public static final byte ABBREVIATION_TYPE_EMAIL = 0x06;
    public static final byte FELICA_PLUG_TYPE = (byte) 0xff;
    /** 略語文字列 */
    public static final String STR_ABBREVIATION_TYPE_NONE = "";
    public static final String STR_ABBREVIATION_TYPE_HTTP_WWW = "http://www.";
    public static final String STR_ABBREVIATION_TYPE_HTTPS_WWW = "https://www.";
    public static final String STR_ABBREVIATION_TYPE_HTTP = "http://";
    public static final String STR_ABBREVIATION_TYPE_HTTPS = "https://";
    public static final String STR_ABBREVIATION_TYPE_TEL = "tel:";
    public static final String STR_ABBREVIATION_TYPE_EMAIL = "mailto:";

    /** アクション */
    public static final byte ACTION_TYPE_BROWSER = 0x00;
    public static final byte ACTION_TYPE_TEXT = 0x01;
    public static final byte ACTION_TYPE_MAILER = 0x02;


    /** レイアウト2 */
    private static final byte[] LAYOUT2_BLUETOOTH_TABLE6 = new byte[]{(byte) 0x5a};
    /**
     * Short layout 2 header: first byte, type-length byte at index 1, one-byte payload length at
     * index 2; the type string follows at index 3.
     */
    private static final byte[] LAYOUT2_SHORT_HEADER = new byte[]{(byte) 0xd2, 0x00, 0x00};
    /**
     * Normal layout 2 header: first byte, type-length byte at index 1, four-byte big-endian
     * payload length at indices 2 to 5; the type string follows at index 6.
     */
    private static final byte[] LAYOUT2_NORMAL_HEADER = new byte[]{(byte) 0xc2, 0x00, 0x00, 0x00, 0x00, 0x00};
    private static final int LAYOUT2_SHORT_HEADER_PAYLOAD_LENGTH = 2;
    private static final int LAYOUT2_NORMAL_HEADER_PAYLOAD_LENGTH = 2;
    private static final int LAYOUT2_SHORT_HEADER_TYPE = 3;
    private static final int LAYOUT2_NORMAL_HEADER_TYPE = 6;
    private static final int LAYOUT2_SHORT_HEADER_TYPE_LENGTH = 1;
    private static final int LAYOUT2_NORMAL_HEADER_TYPE_LENGTH = 1;

    /**
     * Each code equals the character count of its type string and is written into the type-length
     * byte; "text/x-vcard" has 12 characters and LAYOUT2_TYPE_VCARD is 0x0c, and "audio/midi" and
     * "image/jpeg" both have 10, so the SMF and JPEG codes are both 0x0a.
     */
    public static final byte LAYOUT2_TYPE_GIF = 0x09;
    public static final byte LAYOUT2_TYPE_SMF = 0x0a;
    public static final byte LAYOUT2_TYPE_JPEG = 0x0a;
    public static final byte LAYOUT2_TYPE_VCARD = 0x0c;
    public static final byte LAYOUT2_TYPE_TORUCA = 0x14;
    public static final byte LAYOUT2_TYPE_MFI = 0x11;
    public static final byte LAYOUT2_TYPE_BLUETOOTH = 0x20;
    /**
     * Default type set by readLayout2 before it matches the type string; encodeCompactData selects
     * the "b" letter from this code rather than from a type string.
     */
    public static final byte LAYOUT2_TYPE_BINARY = (byte) 0x7f;

    /**
     * Type strings matched exactly by readLayout2, write() and encodeCompactData; layout 2 readers
     * map each of them back to the code of the same suffix.
     */
    public static final String STR_LAYOUT2_TYPE_VCARD = "text/x-vcard";
    public static final String STR_LAYOUT2_TYPE_TORUCA = "application/x-toruca";
    public static final String STR_LAYOUT2_TYPE_GIF = "image/gif";
    public static final String STR_LAYOUT2_TYPE_JPEG = "image/jpeg";
    public static final String STR_LAYOUT2_TYPE_MFI = "application/x-mld";
    public static final String STR_LAYOUT2_TYPE_BLUETOOTH = "application/vnd.bluetooth.ep.oob";
    public static final String STR_LAYOUT2_TYPE_SMF = "audio/midi";

    /**
     * Same text as the literal "://" that write() treats as a layout 1 prefix.
     */
    public static final String STR_LAYOUT4_TYPE_URI_SCHEME = "://";


    /**
     * Seven-byte short text record: length byte at index 2, type byte at 3, status byte at 4, two
     * language bytes at 5 and 6, and the text after them at index 7.
     */
    private static final byte[] LAYOUT3_SHORT_TEXT = new byte[]{(byte) 0xd1, 0x01, 0, 0x54, 0x02, 0, 0};
    /**
     * Ten-byte normal text record: four-byte length at indices 2 to 5, type byte at 6, status byte
     * at 7, language bytes at 8 and 9, and the text from index 10.
     */
    private static final byte[] LAYOUT3_NORMAL_TEXT = new byte[]{(byte) 0xc1, 0x01, 0x00, 0x00, 0x00, 0x00, 0x54, 0x02, 0x00, 0x00};
    private static final int LAYOUT3_SHORT_TEXT_TYPE = 4;
    private static final int LAYOUT3_NORMAL_TEXT_TYPE = 7;
    /**
     * Offset of the length field in both text forms; the value read there is the text length plus
     * TEXT_FIXED_DATA_LENGTH.
     */
    private static final int LAYOUT3_SHORT_TEXT_PAYLOAD_LENGTH = 2;
    private static final int LAYOUT3_NORMAL_TEXT_PAYLOAD_LENGTH = 2;

    /**
     * Where the two language characters go: indices 8 and 9 in the normal form, 5 and 6 in the
     * short form.
     */
    private static final int LAYOUT3_NORMAL_TEXT_LANGUAGE = 8;
    private static final int LAYOUT3_SHORT_TEXT_LANGUAGE = 5;


    /**
     * Five-byte short URI record for layout 4: length at index 2, type byte at 3, abbreviation at
     * 4, body from index 5.
     */
    private static final byte[] LAYOUT4_SHORT_URI = new byte[]{(byte) 0xd1, 0x01, 0, 0x55, 0};
    /**
     * Eight-byte normal URI record for layout 4: length at indices 2 to 5, type byte at 6,
     * abbreviation at 7, body from index 8.
     */
    private static final byte[] LAYOUT4_NORMAL_URI = new byte[]{(byte) 0xc1, 0x01, 0x00, 0x00, 0x00, 0x00, 0x55, 0x00};

    /**
     * Offsets inside the normal layout 4 record for the four-byte length, the type byte and the
     * abbreviation byte.
     */
    private static final int LAYOUT4_NORMAL_URI_PAYLOAD_LENGTH = 2;
    private static final int LAYOUT4_NORMAL_URI_TYPE = 6;
    private static final int LAYOUT4_NORMAL_URI_PAYLOAD_ABBREVIATION = 7;

    /**
     * One fixed payload byte, the abbreviation code, counted with the body in writeLayout4's
     * short-size test.
     */
    private static final int LAYOUT4_FIXED_DATA_LENGTH = 1;

    /**
     * Single-letter kind markers that start every compact string; decodeCompactData maps each
     * letter back to a type string or kind of item.
     */
    private static final String COMPACT_DATA_TYPE_TEXT = "x";
    private static final String COMPACT_DATA_TYPE_QRCODE = "q";
    private static final String COMPACT_DATA_TYPE_VCARD = "v";
    private static final String COMPACT_DATA_TYPE_TORUCA = "t";
    private static final String COMPACT_DATA_TYPE_GIF = "g";
    private static final String COMPACT_DATA_TYPE_JPEG = "j";
    private static final String COMPACT_DATA_TYPE_SMF = "s";
    private static final String COMPACT_DATA_TYPE_MFI = "m";
    private static final String COMPACT_DATA_TYPE_BINARY = "b";
    private static final String COMPACT_DATA_TYPE_FELICA_PLUG = "p";

    /** UCode データフォーマット 1*/
    private static final byte[] UCODE_FORMAT1 = {0x03, 0x2C, (byte) 0xD1, 0x01, 0x28, 0x55, 0x13};
    /** UCode ペイロードの前 */
    private static final int UCODE_FORMAT1_PAYLOAD_IDENTIFIER_CODE = 6;
    /** UCode データフォーマット 2*/
    private static final byte[] UCODE_FORMAT2 = {(byte) 0xFE};



    /**
     * レコード読み込み.
     * @param data
     * @return TagItem
     */
    public static TagItem read(final byte[] data) {
        // A null or empty buffer returns null before any byte is inspected.
        TagItem tagItem = null;
        if (data == null || data.length == 0) {
            return tagItem;
        }
        try {
            // Debug-only dump of the buffer as text; a failure here is ignored so it cannot stop
            // the read.
            if (Util.isDebug()) {
                Log.d(TAG, "## Tag Text=" + new String(data, "utf-8"));
            }
        } catch (Exception e) {
        }
        try {
            // Layout 1 is matched on its first two bytes against the short or normal header
            // template; its second byte differs from that of layouts 3 and 4, which share first
            // bytes with it.
            if ((data[0] == LAYOUT1_SHORT_HEADER[0]
                    && data[1] == LAYOUT1_SHORT_HEADER[1])
                    || (data[0] == LAYOUT1_NORMAL_HEADER[0]
                    && data[1] == LAYOUT1_NORMAL_HEADER[1])) {
                if (Util.isDebug()) {
                    Log.v(TAG, "## read Layout1");
                }
                tagItem = readLayout1(data);

            } else if (data[0] == LAYOUT2_SHORT_HEADER[0]
                    || data[0] == LAYOUT2_NORMAL_HEADER[0]
                    || data[0] == LAYOUT2_BLUETOOTH_TABLE6[0]) {
                if (Util.isDebug()) {
                    Log.v(TAG, "## read Layout2");
                }
                // Layout 2 is recognised by the first byte alone, accepting the short, normal or
                // extra first-byte value.
                tagItem = readLayout2(data);
            } else if ((data[0] == LAYOUT3_SHORT_TEXT[0] && data[1] == LAYOUT3_SHORT_TEXT[1])
                    || (data[0] == LAYOUT3_NORMAL_TEXT[0] && data[1] == LAYOUT3_NORMAL_TEXT[1])) {
                // A text record has the type 'T' and a status byte of 0x02; the status alone
                // also matches a URI record abbreviated 0x02 (https://www.).
                if ((data[3] == LAYOUT3_SHORT_TEXT[3] && data[4] == LAYOUT3_SHORT_TEXT[4])
                        || (data[6] == LAYOUT3_NORMAL_TEXT[6] && data[7] == LAYOUT3_NORMAL_TEXT[7])) {
                    if (Util.isDebug()) {
                        Log.v(TAG, "## read Layout3");
                    }
                    tagItem = readLayout3(data);
                } else if (data[LAYOUT4_SHORT_URI_TYPE] == LAYOUT4_SHORT_URI[LAYOUT4_SHORT_URI_TYPE]
                        || data[LAYOUT4_NORMAL_URI_TYPE] == LAYOUT4_NORMAL_URI[LAYOUT4_NORMAL_URI_TYPE]) {
                    if (Util.isDebug()) {
                        Log.v(TAG, "## read Layout4");
                    }
                    // Layout 4 is taken when byte 3 (short form) or byte 6 (normal form) matches
                    // the URI type byte; when neither text nor URI matches, nothing is read and
                    // null is returned, since the ucode branch is part of the same else-if chain.
                    tagItem = readLayout4(data);
                }
            } else if (isUcode(data)) {
                // isUcode already runs readUcode, so a matching buffer is parsed twice on this
                // path.
                tagItem = readUcode(data);
            }
        } catch (Exception e) {
            // Any exception from the layout readers, such as an index out of range when the buffer
            // is shorter than the offsets probed above, is logged and the method returns null.
            Log.e(TAG, "## ", e);
        }
        if (Util.isDebug()) {
            Log.d(TAG, "## read result=" + tagItem);
        }
        return tagItem;
    }

    /**
     * レコード書き込み.
     * @param item TagItrm
     * @return byte[]
     */
    public static byte[] write(final TagItem item) {
        // Null item or null data gives null without touching the type string.
        byte[] bytes = null;
        if (item == null || item.getData() == null) {
            return bytes;
        }

        try {
            // Any item whose type string starts with a known URI prefix, or with "://", is written
            // as layout 1; a null type string throws here and is caught below, returning null.
            if (item.getTypeStr().startsWith(STR_ABBREVIATION_TYPE_HTTP_WWW)
                    || item.getTypeStr().startsWith(STR_ABBREVIATION_TYPE_HTTPS_WWW)
                    || item.getTypeStr().startsWith(STR_ABBREVIATION_TYPE_HTTP)
                    || item.getTypeStr().startsWith(STR_ABBREVIATION_TYPE_HTTPS)
                    || item.getTypeStr().startsWith(STR_ABBREVIATION_TYPE_EMAIL)
                    || item.getTypeStr().startsWith(STR_ABBREVIATION_TYPE_TEL)
                    || item.getTypeStr().startsWith("://")
                    ) {
                if (Util.isDebug()) {
                    Log.v(TAG, "## write Layout1");
                }
                // Only layout 1 carries the title and the action; the item's type code is passed
                // as the abbreviation byte.
                bytes = writeLayout1(item.getData(), item.getTitle(), item.getType(), item.getAction());
            } else if (STR_LAYOUT2_TYPE_TORUCA.equals(item.getTypeStr())
                    || STR_LAYOUT2_TYPE_VCARD.equals(item.getTypeStr())
                    || STR_LAYOUT2_TYPE_GIF.equals(item.getTypeStr())
                    || STR_LAYOUT2_TYPE_JPEG.equals(item.getTypeStr())
                    || STR_LAYOUT2_TYPE_MFI.equals(item.getTypeStr())
                    || STR_LAYOUT2_TYPE_SMF.equals(item.getTypeStr())
                    ) {
                if (Util.isDebug()) {
                    Log.v(TAG, "## write Layout2");
                }
                // Exact match on the six media type strings; the Bluetooth type string is not
                // among them.
                bytes = writeLayout2(item.getData(), item.getType(), item.getTypeStr());
            } else {
                if (Util.isDebug()) {
                    Log.v(TAG, "## write Layout3");
                }
                // Every other type string, including text, barcode and Bluetooth items, is written
                // as a text record with the language code "ja".
                bytes = writeLayout3(item.getData(), "ja");
            }
        } catch (Exception e) {
            // Exceptions from any writer are logged and null is returned.
            Log.e(TAG, "## ", e);
        }
        if (Util.isDebug()) {
            Log.d(TAG, "## write result=" + Util.asHex(bytes));
        }
        return bytes;
    }

    /** コンパクト化 */
    public static String encodeCompactData(final TagItem item) {
        StringBuilder sb = null;
        String type = null;
        String str = null;
        String title = item.getTitle();
        // URI items keep their text form with the prefix restored by createLayout1DataToString,
        // under the text letter.
        if (item.getTypeStr().startsWith(STR_ABBREVIATION_TYPE_HTTP_WWW)
                || item.getTypeStr().startsWith(STR_ABBREVIATION_TYPE_HTTPS_WWW)
                || item.getTypeStr().startsWith(STR_ABBREVIATION_TYPE_HTTP)
                || item.getTypeStr().startsWith(STR_ABBREVIATION_TYPE_HTTPS)
                || item.getTypeStr().startsWith(STR_ABBREVIATION_TYPE_EMAIL)
                || item.getTypeStr().startsWith(STR_ABBREVIATION_TYPE_TEL)) {
            type = COMPACT_DATA_TYPE_TEXT;
            try {
                str = createLayout1DataToString(item);
            } catch (Exception e) {
            }
        } else if ("text/x-barcode".equals(item.getTypeStr())) {
            // Barcode items use the same string conversion as URI items, only under their own
            // letter.
            type = COMPACT_DATA_TYPE_QRCODE;
            try {
                str = createLayout1DataToString(item);
            } catch (Exception e) {
            }
        } else if (STR_LAYOUT2_TYPE_VCARD.equals(item.getTypeStr())) {
            type = COMPACT_DATA_TYPE_VCARD;
            try {
                // Media items carry their raw bytes as the hex string from Util.asHex, so the
                // length counts hex characters, not data bytes.
                str = Util.asHex(item.getData());
            } catch (Exception e) {
            }
        } else if (STR_LAYOUT2_TYPE_TORUCA.equals(item.getTypeStr())) {
            type = COMPACT_DATA_TYPE_TORUCA;
            try {
                str = Util.asHex(item.getData());
            } catch (Exception e) {
            }
        } else if (STR_LAYOUT2_TYPE_GIF.equals(item.getTypeStr())) {
            type = COMPACT_DATA_TYPE_GIF;
            try {
                str = Util.asHex(item.getData());
            } catch (Exception e) {
            }
        } else if (STR_LAYOUT2_TYPE_JPEG.equals(item.getTypeStr())) {
            type = COMPACT_DATA_TYPE_JPEG;
            try {
                str = Util.asHex(item.getData());
            } catch (Exception e) {
            }
        } else if (STR_LAYOUT2_TYPE_MFI.equals(item.getTypeStr())) {
            type = COMPACT_DATA_TYPE_MFI;
            try {
                str = Util.asHex(item.getData());
            } catch (Exception e) {
            }
        } else if (STR_LAYOUT2_TYPE_SMF.equals(item.getTypeStr())) {
            type = COMPACT_DATA_TYPE_SMF;
            try {
                str = Util.asHex(item.getData());
            } catch (Exception e) {
            }
        } else if (LAYOUT2_TYPE_BINARY == item.getType()) {
            type = COMPACT_DATA_TYPE_BINARY;
            // Binary items put their type string into the title slot, which drops the real title;
            // decodeCompactData turns that trailing text back into the type string.
            title = item.getTypeStr();
            try {
                str = Util.asHex(item.getData());
            } catch (Exception e) {
            }
        } else if ("content://FeliCaPlugApplication".equals(item.getTypeStr())) {
            type = COMPACT_DATA_TYPE_FELICA_PLUG;
            try {
                // The FeliCa plug entry carries only the tag id as its value, not the data.
                str = item.getTagId();
            } catch (Exception e) {
            }
        } else {
            // Any other item, such as a layout 3 text item whose type is ABBREVIATION_TYPE_NONE,
            // is carried as its plain text.
            type = COMPACT_DATA_TYPE_TEXT;
            try {
                str = createLayout1DataToString(item);
            } catch (Exception e) {
            }
        }

        // A null value, from a null data array, a failed conversion, or an unknown abbreviation
        // code in createLayout1DataToString, makes the whole result null.
        if (type == null || str == null) {
            return null;
        }
        // The length is String.length of the value, which is the same unit decodeCompactData uses
        // with substring, so the value is cut back out exactly.
        sb = new StringBuilder(type)
                .append(str.length())
                .append(":")
                .append(str)
                .append(title == null ? "" : title);

        return sb.toString();
    }
    /** コンパクトデータのデコード */
    public static TagItem decodeCompactData(final String str) {
        // Reverses encodeCompactData; any failure, including a null or empty input, is logged and
        // null is returned.
        TagItem tagItem = null;
        try {
            String type = str.substring(0, 1);
            int dataTypeIndex = str.indexOf(":");
            // The colon must be at index 2 or later so that at least one length digit sits between
            // the letter and it; otherwise null is returned without an exception.
            if (dataTypeIndex >= 2) {
                int length = Integer.parseInt(str.substring(1, dataTypeIndex));
                String value = str.substring(dataTypeIndex + 1, dataTypeIndex + 1 + length);
                // Whatever follows the value is the title, and may be empty.
                String title = str.substring(dataTypeIndex + 1 + length);

                if (COMPACT_DATA_TYPE_TEXT.equals(type)) {
                    tagItem = MakeTextActivity.makeTextTagItem(value);
                    // The tag id is the value's hash code as a decimal string, so equal values
                    // give equal ids.
                    tagItem.setTagId(String.valueOf(value.hashCode()));
                } else if (COMPACT_DATA_TYPE_QRCODE.equals(type)) {
                    tagItem = new TagItem();
                    tagItem.setTypeStr("text/x-barcode");
                    try {
                        tagItem.setData(value.getBytes("utf-8"));
                    } catch (Exception e) {
                    }
                    tagItem.setTagId(String.valueOf(value.hashCode()));
                } else if (COMPACT_DATA_TYPE_FELICA_PLUG.equals(type)) {
                    tagItem = new TagItem();
                    tagItem.setTypeStr("content://FeliCaPlugApplication");
                    // The FeliCa plug value is the tag id itself, and no data is set.
                    tagItem.setTagId(value);
                } else {
                    tagItem = new TagItem();
                    try {
                        // Other letters carry hex data converted by Util.asByteArray; if that
                        // fails the data stays unset but the item is still returned.
                        tagItem.setData(Util.asByteArray(value));
                    } catch (Exception e) {
                    }
                    tagItem.setTagId(String.valueOf(value.hashCode()));
                    // An unrecognised letter still yields an item with data and tag id, but with
                    // no type string.
                    if (COMPACT_DATA_TYPE_VCARD.equals(type)) {
                        tagItem.setTypeStr(STR_LAYOUT2_TYPE_VCARD);
                    } else if (COMPACT_DATA_TYPE_TORUCA.equals(type)) {
                        tagItem.setTypeStr(STR_LAYOUT2_TYPE_TORUCA);
                    } else if (COMPACT_DATA_TYPE_GIF.equals(type)) {
                        tagItem.setTypeStr(STR_LAYOUT2_TYPE_GIF);
                    } else if (COMPACT_DATA_TYPE_JPEG.equals(type)) {
                        tagItem.setTypeStr(STR_LAYOUT2_TYPE_JPEG);
                    } else if (COMPACT_DATA_TYPE_SMF.equals(type)) {
                        tagItem.setTypeStr(STR_LAYOUT2_TYPE_SMF);
                    } else if (COMPACT_DATA_TYPE_MFI.equals(type)) {
                        tagItem.setTypeStr(STR_LAYOUT2_TYPE_MFI);
                    } else if (COMPACT_DATA_TYPE_BINARY.equals(type)) {
                        // The title slot holds the binary item's type string; as it is usually
                        // non-empty it is also copied to the title below.
                        tagItem.setType(LAYOUT2_TYPE_BINARY);
                        tagItem.setTypeStr(title);
                    }
                }
                // An empty title is skipped, leaving the item's default title.
                if (!TextUtils.isEmpty(title)) {
                    tagItem.setTitle(title);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "## " + e.getMessage(), e);
        }
        return tagItem;
    }


    // LAYOUT1 READ/WRITE

    /**
     * Layout1 レコード読み込み.
     * @param data
     * @return TagItem
     */
    public static TagItem readLayout1(final byte[] data) {
        // A null or empty buffer gives null.
        TagItem tagItem = null;
        if (data == null || data.length == 0) {
            return tagItem;
        }

        // The abbreviation starts as ABBREVIATION_TYPE_NONE, and titleData stays null when no
        // title record is present, as in every normal-form record.
        byte abbreviation = ABBREVIATION_TYPE_NONE;
        byte[] titleData = null;
        byte[] bodySrc = null;

        // Short form: the five-byte header is followed by either the title record or the URI
        // record, and the type byte of that first record, at index 8, decides the order.
        if (data[0] == LAYOUT1_SHORT_HEADER[0]) {
            // short
            if (data[LAYOUT1_SHORT_HEADER.length + LAYOUT1_SHORT_URI_TYPE] == BYTE_LAYOUT1_SHORT_TITLE_TYPE) {
                // title
                int pos = LAYOUT1_SHORT_HEADER.length;
                // With a two-byte title the title length byte is 5, so titleLength is 2 and the
                // title starts at 5 + 7 = 12.
                int titleLength = (data[pos + LAYOUT1_SHORT_HEADER_PAYLOAD_LENGTH] & 0xff) - TEXT_FIXED_DATA_LENGTH;
                pos += LAYOUT1_SHORT_TITLE.length;
                titleData = new byte[titleLength];
                for (int i = 0; i < titleData.length; i++) {
                    titleData[i] = data[pos + i];
                }

                pos += titleLength;
                // The URI header starts right after the title; its abbreviation byte is 4 and its
                // length byte 2 bytes into it.
                abbreviation = data[pos + LAYOUT1_SHORT_URI_PAYLOAD_ABBREVIATION];
                // The stored length includes the abbreviation byte, so a stored 6 means a
                // five-byte body starting 5 bytes after pos.
                int bodyLength = (data[pos + LAYOUT1_SHORT_URI_PAYLOAD_LENGTH] & 0xff) - ABBREVIATION_FIXED_DATA_LENGTH;

                pos += LAYOUT1_SHORT_URI.length;
                bodySrc = new byte[bodyLength];
                for (int i = 0; i < bodySrc.length; i++) {
                    bodySrc[i] = data[pos + i];
                }

            } else if (data[LAYOUT1_SHORT_HEADER.length + LAYOUT1_SHORT_URI_TYPE] == BYTE_LAYOUT1_SHORT_URI_TYPE) {
                // uri
                int pos = LAYOUT1_SHORT_HEADER.length;
                // URI-first order: the URI header sits directly after the main header and a title
                // may follow the body.
                abbreviation = data[pos + LAYOUT1_SHORT_URI_PAYLOAD_ABBREVIATION];
                int bodyLength = (data[pos + LAYOUT1_SHORT_URI_PAYLOAD_LENGTH] & 0xff) - ABBREVIATION_FIXED_DATA_LENGTH;

                pos += LAYOUT1_SHORT_URI.length;
                bodySrc = new byte[bodyLength];
                for (int i = 0; i < bodySrc.length; i++) {
                    bodySrc[i] = data[pos + i];
                }

                // title
                pos += bodySrc.length;
                // The bound check makes the trailing title optional; without it titleData remains
                // null.
                if (pos + LAYOUT1_SHORT_URI_TYPE < data.length
                        && data[pos + LAYOUT1_SHORT_URI_TYPE] == BYTE_LAYOUT1_SHORT_TITLE_TYPE) {
                    int titleLength = (data[pos + LAYOUT1_SHORT_HEADER_PAYLOAD_LENGTH] & 0xff) - TEXT_FIXED_DATA_LENGTH;
                    pos += LAYOUT1_SHORT_TITLE.length;
                    titleData = new byte[titleLength];
                    for (int i = 0; i < titleData.length; i++) {
                        titleData[i] = data[pos + i];
                    }
                }
            }

        } else if (data[0] == LAYOUT1_NORMAL_HEADER[0]) {
            // normal
            // uri/title
            abbreviation = data[LAYOUT1_NORMAL_HEADER.length + LAYOUT1_NORMAL_URI_PAYLOAD_ABBREVIATION];
            // Normal form: the URI header starts at index 8, so its abbreviation is at 15, its
            // four length bytes at 10 to 13 and the body at 16; bytes 00 00 01 2d give "0000012d",
            // 301, and a 300-byte body.
            String hexLengthStr = "";
            for (int i = 0; i < NORMAL_RECORD_LENGTH_SIZE; i++) {
                hexLengthStr += String.format("%02x", data[LAYOUT1_NORMAL_HEADER.length + LAYOUT1_NORMAL_URI_PAYLOAD_LENGTH + i] & 0xff);
            }
            int bodyLength = Integer.parseInt(hexLengthStr, HEX_RADIX) - ABBREVIATION_FIXED_DATA_LENGTH;
            // The body must fit after the 16 header bytes or null is returned; any bytes after the
            // body, such as the action record, are not read.
            if (bodyLength > data.length - (LAYOUT1_NORMAL_HEADER.length + LAYOUT1_NORMAL_URI.length)) {
                return null;
            }
            bodySrc = new byte[bodyLength];
            for (int i = 0; i < bodySrc.length; i++) {
                bodySrc[i] = data[LAYOUT1_NORMAL_HEADER.length + LAYOUT1_NORMAL_URI.length + i];
            }

        } else {
            // Only the short and normal first bytes are accepted here.
            return null;
        }

        String uri = null;
        try {
            uri = new String(bodySrc, "utf-8");
        } catch (Exception e) {
        }
        // A null here ends the read with null.
        if (uri == null) {
            return null;
        }

        tagItem = new TagItem();

        try {
            // When there is no title, titleData is null, the String constructor throws and the
            // title is left unset.
            tagItem.setTitle(new String(titleData, "utf-8"));
        } catch (Exception e) {
        }

        // Text を uri に変換
        switch (abbreviation) {
            // An unabbreviated body holds the full URI; a known prefix is stripped and turned into
            // the matching code, so the item has the same form as one read with an explicit code.
            case ABBREVIATION_TYPE_NONE:
                tagItem.setType(ABBREVIATION_TYPE_NONE);
                tagItem.setTypeStr(STR_ABBREVIATION_TYPE_NONE);
                // 略語なし
                if (uri.startsWith(STR_ABBREVIATION_TYPE_HTTP_WWW)) {
                    tagItem.setType(ABBREVIATION_TYPE_HTTP_WWW);
                    tagItem.setTypeStr(STR_ABBREVIATION_TYPE_HTTP_WWW);
                    uri = uri.substring(STR_ABBREVIATION_TYPE_HTTP_WWW.length());
                } else if (uri.startsWith(STR_ABBREVIATION_TYPE_HTTPS_WWW)) {
                    tagItem.setType(ABBREVIATION_TYPE_HTTPS_WWW);
                    tagItem.setTypeStr(STR_ABBREVIATION_TYPE_HTTPS_WWW);
                    uri = uri.substring(STR_ABBREVIATION_TYPE_HTTPS_WWW.length());
                } else if (uri.startsWith(STR_ABBREVIATION_TYPE_HTTP)) {
                    tagItem.setType(ABBREVIATION_TYPE_HTTP);
                    tagItem.setTypeStr(STR_ABBREVIATION_TYPE_HTTP);
                    uri = uri.substring(STR_ABBREVIATION_TYPE_HTTP.length());
                } else if (uri.startsWith(STR_ABBREVIATION_TYPE_HTTPS)) {
                    tagItem.setType(ABBREVIATION_TYPE_HTTPS);
                    tagItem.setTypeStr(STR_ABBREVIATION_TYPE_HTTPS);
                    uri = uri.substring(STR_ABBREVIATION_TYPE_HTTPS.length());
                } else if (uri.startsWith(STR_ABBREVIATION_TYPE_TEL)) {
                    tagItem.setType(ABBREVIATION_TYPE_TEL);
                    tagItem.setTypeStr(STR_ABBREVIATION_TYPE_TEL);
                    uri = uri.substring(STR_ABBREVIATION_TYPE_TEL.length());
                } else if (uri.startsWith(STR_ABBREVIATION_TYPE_EMAIL)) {
                    tagItem.setType(ABBREVIATION_TYPE_EMAIL);
                    tagItem.setTypeStr(STR_ABBREVIATION_TYPE_EMAIL);
                    uri = uri.substring(STR_ABBREVIATION_TYPE_EMAIL.length());
                }
                break;
            // With an explicit code the body already lacks the prefix, so only the type code and
            // prefix string are recorded.
            case ABBREVIATION_TYPE_HTTP_WWW:
                tagItem.setType(ABBREVIATION_TYPE_HTTP_WWW);
                tagItem.setTypeStr(STR_ABBREVIATION_TYPE_HTTP_WWW);
                break;
            case ABBREVIATION_TYPE_HTTPS_WWW:
                tagItem.setType(ABBREVIATION_TYPE_HTTPS_WWW);
                tagItem.setTypeStr(STR_ABBREVIATION_TYPE_HTTPS_WWW);
                break;
            case ABBREVIATION_TYPE_HTTP:
                tagItem.setType(ABBREVIATION_TYPE_HTTP);
                tagItem.setTypeStr(STR_ABBREVIATION_TYPE_HTTP);
                break;
            case ABBREVIATION_TYPE_HTTPS:
                tagItem.setType(ABBREVIATION_TYPE_HTTPS);
                tagItem.setTypeStr(STR_ABBREVIATION_TYPE_HTTPS);
                break;
            case ABBREVIATION_TYPE_TEL:
                tagItem.setType(ABBREVIATION_TYPE_TEL);
                tagItem.setTypeStr(STR_ABBREVIATION_TYPE_TEL);
                break;
            case ABBREVIATION_TYPE_EMAIL:
                tagItem.setType(ABBREVIATION_TYPE_EMAIL);
                tagItem.setTypeStr(STR_ABBREVIATION_TYPE_EMAIL);
                break;
            // An unknown code sets no type or type string and keeps the body as read.
            default:
                break;
        }
        try {
            // The stored data is the body with any prefix removed, and the length is its UTF-8
            // byte count.
            tagItem.setData(uri.getBytes("utf-8"));
        } catch (Exception e) {
            return null;
        }
        tagItem.setLength(tagItem.getData().length);

        return tagItem;
    }
    /**
     * Layout1 書き込み.
     * @param data
     * @param title
     * @param abbreviationType
     * @param actionType
     * @return byte[]
     */
    public static byte[] writeLayout1(final byte[] data, final String title, final byte abbreviationType, final byte actionType) {
        // Null data gives null; a null or empty title is allowed.
        if (data == null) {
            return null;
        }

        byte[] titleData = null;
        // A null or empty title becomes a zero-length title, and in the short form a title record
        // is still written with length byte 3.
        if (title != null && title.length() != 0) {
            try {
                titleData = title.getBytes("utf-8");
            } catch (Exception e) {
            }
        } else {
            titleData = new byte[0];
        }

        byte[] titleHeader = null;

        int recordSize = 0;
        try {
            // Combined body and title byte count used for the short-size test.
            recordSize = data.length + titleData.length;
        } catch (Exception e) {
        }


        byte[] layout1Header;
        byte[] layout1UriHeader;
        byte[] layout1ActionHeader;
        // The three fixed headers add 7 + 5 + 7 = 19 bytes, so the short form is chosen when body
        // plus title is at most 236 bytes; this keeps every one-byte length below 256.
        if (recordSize + LAYOUT1_SHORT_TITLE.length + LAYOUT1_SHORT_URI.length + LAYOUT1_SHORT_ACTION.length <= SHORT_RECORD_MAX_LENGTH)  {
            // short
            layout1Header = new byte[LAYOUT1_SHORT_HEADER.length];
            for (int i = 0; i < layout1Header.length; i++) {
                layout1Header[i] = LAYOUT1_SHORT_HEADER[i];
            }
            titleHeader = new byte[LAYOUT1_SHORT_TITLE.length];
            for (int i = 0; i < titleHeader.length; i++) {
                titleHeader[i] = LAYOUT1_SHORT_TITLE[i];
            }
            // The short form uses the URI header meant to follow a title, and places the title
            // first, so readLayout1 takes its title-first branch.
            layout1UriHeader = new byte[LAYOUT1_SHORT_URI_FOR_TITLE.length];
            for (int i = 0; i < layout1UriHeader.length; i++) {
                layout1UriHeader[i] = LAYOUT1_SHORT_URI_FOR_TITLE[i];
            }
            layout1ActionHeader = new byte[LAYOUT1_SHORT_ACTION.length];
            for (int i = 0; i < layout1ActionHeader.length; i++) {
                layout1ActionHeader[i] = LAYOUT1_SHORT_ACTION[i];
            }

            layout1UriHeader[LAYOUT1_SHORT_URI_PAYLOAD_ABBREVIATION] = abbreviationType;
            layout1ActionHeader[LAYOUT1_SHORT_ACTION_PAYLOAD_ACTION] = actionType;

            // A two-byte title and a five-byte body give length bytes 5 and 6.
            titleHeader[LAYOUT1_SHORT_TITLE_PAYLOAD_LENGTH] = (byte) (titleData.length + TEXT_FIXED_DATA_LENGTH);
            layout1UriHeader[LAYOUT1_SHORT_URI_PAYLOAD_LENGTH] = (byte) (data.length + ABBREVIATION_FIXED_DATA_LENGTH);
            // Header payload length is everything after the header: with a 2-byte title and 5-byte
            // body that is 2 + 7 + 5 + 5 + 7 = 26.
            layout1Header[LAYOUT1_SHORT_HEADER_PAYLOAD_LENGTH] = (byte) (titleData.length
                    + (titleHeader == null ? 0 : titleHeader.length)
                    + layout1UriHeader.length
                    + data.length
                    + layout1ActionHeader.length);

        } else {
            // normal: no title record, as readLayout1 reads this form
            titleHeader = new byte[0];
            titleData = new byte[0];
            layout1Header = new byte[LAYOUT1_NORMAL_HEADER.length];
            for (int i = 0; i < layout1Header.length; i++) {
                layout1Header[i] = LAYOUT1_NORMAL_HEADER[i];
            }
            layout1UriHeader = new byte[LAYOUT1_NORMAL_URI.length];
            for (int i = 0; i < layout1UriHeader.length; i++) {
                layout1UriHeader[i] = LAYOUT1_NORMAL_URI[i];
            }
            layout1ActionHeader = new byte[LAYOUT1_NORMAL_ACTION.length];
            for (int i = 0; i < layout1ActionHeader.length; i++) {
                layout1ActionHeader[i] = LAYOUT1_NORMAL_ACTION[i];
            }
            // In the normal form the abbreviation and action bytes land at indices 7 and 6 of
            // their records.
            layout1UriHeader[LAYOUT1_NORMAL_URI_PAYLOAD_ABBREVIATION] = abbreviationType;
            layout1ActionHeader[LAYOUT1_NORMAL_ACTION_PAYLOAD_ACTION] = actionType;

            // The body length plus 1 is padded to eight hex digits and cut into four pairs written
            // to bytes 2 to 5, the same pairs readLayout1 rebuilds with %02x; a 300-byte body
            // stores 301, which is 0x12d.
            String hexLengthStr = Util.paddingString(Integer.toHexString(data.length + ABBREVIATION_FIXED_DATA_LENGTH), NORMAL_RECORD_LENGTH_SIZE * 2, "0");
            for (int i = 0; i < NORMAL_RECORD_LENGTH_SIZE; i++) {
                String str = hexLengthStr.substring(i * 2, i * 2 + 2);
                layout1UriHeader[LAYOUT1_NORMAL_URI_PAYLOAD_LENGTH + i] = (byte) Integer.parseInt(str, HEX_RADIX);
            }
            // The normal header length covers the 8-byte URI header, the body and the 7-byte
            // action record.
            hexLengthStr = Util.paddingString(Integer.toHexString(layout1UriHeader.length + data.length + layout1ActionHeader.length), NORMAL_RECORD_LENGTH_SIZE * 2, "0");
            for (int i = 0; i < NORMAL_RECORD_LENGTH_SIZE; i++) {
                String str = hexLengthStr.substring(i * 2, i * 2 + 2);
                layout1Header[LAYOUT1_NORMAL_HEADER_PAYLOAD_LENGTH + i] = (byte) Integer.parseInt(str, HEX_RADIX);
            }
        }
        // Parts are copied in the order header, title header, title, URI header, body, action; in
        // the normal form both title parts are empty arrays and add nothing.
        int pos = 0;
        byte[] allData = new byte[layout1Header.length + titleHeader.length + titleData.length + layout1UriHeader.length + data.length + layout1ActionHeader.length];

        // ヘッダ
        for (int i = 0; i < layout1Header.length; i++) {
            allData[pos + i] = layout1Header[i];
        }
        pos += layout1Header.length;
        // タイトルヘッダ
        for (int i = 0; i < titleHeader.length; i++) {
            allData[pos + i] = titleHeader[i];
        }
        pos += titleHeader.length;
        // タイトル
        for (int i = 0; i < titleData.length; i++) {
            allData[pos + i] = titleData[i];
        }
        pos += titleData.length;
        // URIヘッダ
        for (int i = 0; i < layout1UriHeader.length; i++) {
            allData[pos + i] = layout1UriHeader[i];
        }
        pos += layout1UriHeader.length;
        // Body
        for (int i = 0; i < data.length; i++) {
            allData[pos + i] = data[i];
        }
        pos += data.length;
        // アクション
        for (int i = 0; i < layout1ActionHeader.length; i++) {
            allData[pos + i] = layout1ActionHeader[i];
        }

        if (Util.isDebug()) {
            Log.d(TAG, "## write result=" + Util.asHex(allData));
        }
        return allData;
    }

    /**
     * Layout1 データ変換 to String.
     * @param item
     * @return String
     */
    public static String createLayout1DataToString(final TagItem item) {
        // A null item or null data returns null; otherwise the data is decoded as UTF-8 and given
        // the prefix of the item's type code.
        String result = null;
        if (item == null || item.getData() == null) {
            return result;
        }
        String tag = null;
        try {
            tag = new String(item.getData(), "utf-8");
        } catch (Exception e) {
        }
        result = createLayout1DataToString(item.getType(), tag);

        return result;
    }

    /**
     * Layout1 データ変換 to String.
     * @param abbreviation
     * @param tag
     * @return String
     */
    public static String createLayout1DataToString(final byte abbreviation, final String tag) {
        String data = tag;
        // 略語を付けた uri に変換
        switch (abbreviation) {
            case ABBREVIATION_TYPE_NONE:
                // 略語なし
                data = tag;
                break;
            case ABBREVIATION_TYPE_HTTP_WWW:
                // The startsWith check leaves text that already has the prefix alone, so a second
                // call does not double it.
                data = tag.startsWith(STR_ABBREVIATION_TYPE_HTTP_WWW) ?
                        tag : STR_ABBREVIATION_TYPE_HTTP_WWW + tag;
                break;
            case ABBREVIATION_TYPE_HTTPS_WWW:
                data = tag.startsWith(STR_ABBREVIATION_TYPE_HTTPS_WWW) ?
                        tag : STR_ABBREVIATION_TYPE_HTTPS_WWW + tag;
                break;
            case ABBREVIATION_TYPE_HTTP:
                data = tag.startsWith(STR_ABBREVIATION_TYPE_HTTP) ?
                        tag : STR_ABBREVIATION_TYPE_HTTP + tag;
                break;
            case ABBREVIATION_TYPE_HTTPS:
                data = tag.startsWith(STR_ABBREVIATION_TYPE_HTTPS) ?
                        tag : STR_ABBREVIATION_TYPE_HTTPS + tag;
                break;
            case ABBREVIATION_TYPE_TEL:
                data = tag.startsWith(STR_ABBREVIATION_TYPE_TEL) ?
                        tag : STR_ABBREVIATION_TYPE_TEL + tag;
                break;
            case ABBREVIATION_TYPE_EMAIL:
                data = tag.startsWith(STR_ABBREVIATION_TYPE_EMAIL) ?
                        tag : STR_ABBREVIATION_TYPE_EMAIL + tag;
                break;
            default:
                // Callers react to this null: encodeCompactData returns null and
                // createLayout1DataToBytes falls back to the raw data.
                data = null;
                break;
        }

        return data;
    }

    /**
     * Layout1 データ変換 to byte[].
     * @param item
     * @return byte[]
     */
    public static byte[] createLayout1DataToBytes(final TagItem item) {
        // Gives the full URI as UTF-8 bytes.
        String dataStr = createLayout1DataToString(item);
        byte[] data = null;
        if (dataStr == null) {
            // When the string form is null, as for an unknown abbreviation code, the raw data
            // bytes are returned unchanged.
            data = item.getData();
        } else {
            data = null;
            try {
                data = dataStr.getBytes("utf-8");
            } catch (Exception e) {
            }
        }
        return data;
    }

    /**
     * Layout1 データ変換 to byte[].
     * @param abbreviation
     * @param tag
     * @return byte[]
     */
    public static byte[] createLayout1DataToBytes(final byte abbreviation, final String tag) {
        String dataStr = createLayout1DataToString(abbreviation, tag);
        byte[] data = null;
        try {
            // An unknown abbreviation code leaves dataStr null, getBytes then throws, and the
            // catch leaves the result null.
            data = dataStr.getBytes("utf-8");
        } catch (Exception e) {
        }
        return data;
    }


    // LAYOUT2 READ/WRITE

    /**
     * Layout2 レコード読み込み.
     * @param data
     * @return TagItem
     */
    public static TagItem readLayout2(final byte[] data) {
        // A null or empty buffer gives null.
        TagItem tagItem = null;
        if (data == null || data.length == 0) {
            return tagItem;
        }

        // The item is created first and discarded if the first byte matches neither form.
        tagItem = new TagItem();
        // The extra first-byte value is read exactly like the short form.
        if (data[0] == LAYOUT2_SHORT_HEADER[0] || data[0] == LAYOUT2_BLUETOOTH_TABLE6[0]) {
            // For a short vCard record starting d2 0c 64, the type length is 12, the data length
            // 100, and the data starts at 3 + 12 = 15.
            int pos = 1;
            // short
            int typeLength = data[pos];
            pos++;
            int dataLength = data[pos] & 0xff;
            pos++;
            pos += typeLength;
            // BINARY is the default, replaced below when the type string is one of the known ones.
            tagItem.setType(LAYOUT2_TYPE_BINARY);
            tagItem.setLength(dataLength);

            // TYPE
            String typeStr = "";
            // The type string is read from index 3 one byte at a time, each byte decoded on its
            // own.
            for (int i = 0; i < typeLength; i++) {
                try {
                    typeStr += new String(new byte[]{data[LAYOUT2_SHORT_HEADER_TYPE + i]}, "utf-8");
                } catch (Exception e) {
                }
            }
            tagItem.setTypeStr(typeStr);
            if (STR_LAYOUT2_TYPE_VCARD.equals(typeStr)) {
                tagItem.setType(LAYOUT2_TYPE_VCARD);
            } else if (STR_LAYOUT2_TYPE_TORUCA.equals(typeStr)) {
                tagItem.setType(LAYOUT2_TYPE_TORUCA);
            } else if (STR_LAYOUT2_TYPE_GIF.equals(typeStr)) {
                tagItem.setType(LAYOUT2_TYPE_GIF);
            } else if (STR_LAYOUT2_TYPE_JPEG.equals(typeStr)) {
                tagItem.setType(LAYOUT2_TYPE_JPEG);
            } else if (STR_LAYOUT2_TYPE_MFI.equals(typeStr)) {
                tagItem.setType(LAYOUT2_TYPE_MFI);
            } else if (STR_LAYOUT2_TYPE_SMF.equals(typeStr)) {
                tagItem.setType(LAYOUT2_TYPE_SMF);
            } else if (STR_LAYOUT2_TYPE_BLUETOOTH.equals(typeStr)) {
                tagItem.setType(LAYOUT2_TYPE_BLUETOOTH);
                // Bluetoothはreadlayout2のメインではデータ変換しない。
            }

            // DATA
            byte[] src = new byte[dataLength];
            for (int i = 0; i < src.length; i++) {
                src[i] = data[pos + i];
            }

            tagItem.setData(src);
        } else if (data[0] == LAYOUT2_NORMAL_HEADER[0]) {
            int pos = 1;
            // normal
            int typeLength = data[pos];
            pos++;
            String lengthStr = "";
            // The four length bytes at indices 2 to 5 are joined as hex and parsed, so 00 00 01 2c
            // gives 300.
            for (int i = 0; i < NORMAL_RECORD_LENGTH_SIZE; i++) {
                lengthStr += Util.asHex(new byte[]{data[i + pos] });
            }
            int dataLength = Integer.parseInt(lengthStr, HEX_RADIX);
            // The data starts after the six header bytes and the type string.
            pos += NORMAL_RECORD_LENGTH_SIZE;
            pos += typeLength;
            // A length larger than the bytes left after the header and type string gives null.
            if (dataLength > data.length - pos) {
                return null;
            }
            tagItem.setType(LAYOUT2_TYPE_BINARY);
            tagItem.setLength(dataLength);

            // TYPE
            String typeStr = "";
            // In the normal form the type string starts at index 6.
            for (int i = 0; i < typeLength; i++) {
                try {
                    typeStr += new String(new byte[]{data[i + LAYOUT2_NORMAL_HEADER_TYPE]}, "utf-8");
                } catch (Exception e) {
                }
            }
            tagItem.setTypeStr(typeStr);
            if (STR_LAYOUT2_TYPE_VCARD.equals(typeStr)) {
                tagItem.setType(LAYOUT2_TYPE_VCARD);
            } else if (STR_LAYOUT2_TYPE_TORUCA.equals(typeStr)) {
                tagItem.setType(LAYOUT2_TYPE_TORUCA);
            } else if (STR_LAYOUT2_TYPE_GIF.equals(typeStr)) {
                tagItem.setType(LAYOUT2_TYPE_GIF);
            } else if (STR_LAYOUT2_TYPE_JPEG.equals(typeStr)) {
                tagItem.setType(LAYOUT2_TYPE_JPEG);
            } else if (STR_LAYOUT2_TYPE_MFI.equals(typeStr)) {
                tagItem.setType(LAYOUT2_TYPE_MFI);
            } else if (STR_LAYOUT2_TYPE_SMF.equals(typeStr)) {
                tagItem.setType(LAYOUT2_TYPE_SMF);
            } else if (STR_LAYOUT2_TYPE_BLUETOOTH.equals(typeStr)) {
                tagItem.setType(LAYOUT2_TYPE_BLUETOOTH);
                // Bluetoothはreadlayout2のメインではデータ変換しない。
            }

            // DATA
            byte[] src = new byte[dataLength];
            for (int i = 0; i < src.length; i++) {
                src[i] = data[pos + i];
            }

            tagItem.setData(src);
        } else {
            // Any other first byte gives null.
            return null;
        }
        return tagItem;
    }
    /**
     * Bluetooth データ解析.
     * @param tagItem タグアイテム
     * @return リモートデバイスアドレス(0:MACアドレス 1:デバイス名)
     */
    public static String[] readBluetoothData(final TagItem tagItem) {
        // Only items whose type string is the Bluetooth type are parsed; others give null.
        String[] result = null;
        if (tagItem == null
                || !STR_LAYOUT2_TYPE_BLUETOOTH.equals(tagItem.getTypeStr())) {
            return result;
        }
        // Slot 0 gets the device address and slot 1 the device name; either may stay null if
        // parsing stops early.
        result = new String[2];
        byte[] src = tagItem.getData();
        try {
            int pos = 0;

            // (1) payload length (2byte: Little endian)
            int length = (src[pos] & 0xff) + ((src[pos + 1] & 0xff) * 256);
            pos += 2;

            // (2) Bluetooth device address
            List<String> addresses = new ArrayList<>();
            // The six address bytes are converted to hex one by one and joined in reverse order,
            // so the last byte comes first.
            for (int i = 0; i < 6; i++) {
                addresses.add(Util.asHex(new byte[] { src[pos + i] }));
            }
            Collections.reverse(addresses);
            String address = "";
            for (String str : addresses) {
                address += str;
            }
            result[0] = address;
            pos += 6;

            // (3)-(7) (option)
            for (int i = 0; pos < length && i < 10; i++) {
                // The length byte counts the type byte, so 05 09 followed by "abcd" gives len 4,
                // type 9 and the name "abcd".
                int len = (src[pos] & 0xff) - 1;
                pos++;
                int no = src[pos] & 0xff;
                pos++;
                String name = "";
                // The field with type 0x09 is the name; the result is returned as soon as it is
                // found.
                if (no == 0x09) {
                    try {
                        name = new String(src, pos, len, "utf-8");
                    } catch (Exception e) {
                    }
                    result[1] = name;
                    return result;
                } else {
                    // Any other field is skipped by its value length.
                    pos += len;
                }
            }

        } catch (Exception e) {
            // Any exception, such as data shorter than the fields claim, returns what was filled
            // so far.
            return result;
        }

        return result;
    }

    /**
     * Layout2 書き込み.
     * @param data データ
     * @param type データ種別
     * @param typeStr データ種別文字列
     * @return Bytes
     */
    public static byte[] writeLayout2(final byte[] data, final byte type, final String typeStr) {
        // Null data gives null.
        byte[] allData = null;
        if (data != null) {
            byte[] layout2Header;
            byte[] typeData;
            // Up to 255 bytes use the short form; 255 is stored as 0xff and readLayout2 masks it
            // back to 255.
            if (data.length <= SHORT_RECORD_MAX_LENGTH) {
                // short
                layout2Header = new byte[LAYOUT2_SHORT_HEADER.length];
                for (int i = 0; i < layout2Header.length; i++) {
                    layout2Header[i] = LAYOUT2_SHORT_HEADER[i];
                }
                // The type code goes into the type-length byte, so it must equal typeStr.length()
                // for readLayout2 to find the data; the LAYOUT2_TYPE_ constants satisfy this.
                layout2Header[LAYOUT2_SHORT_HEADER_TYPE_LENGTH] = type;
                layout2Header[LAYOUT2_SHORT_HEADER_PAYLOAD_LENGTH] = (byte) data.length;
                // Each character of the type string is narrowed to one byte, which keeps these
                // ASCII type strings intact.
                typeData = new byte[typeStr.length()];
                for (int i = 0; i < typeData.length; i++) {
                    typeData[i] = (byte) typeStr.charAt(i);
                }

            } else {
                // normal
                layout2Header = new byte[LAYOUT2_NORMAL_HEADER.length];
                for (int i = 0; i < layout2Header.length; i++) {
                    layout2Header[i] = LAYOUT2_NORMAL_HEADER[i];
                }
                layout2Header[LAYOUT2_NORMAL_HEADER_TYPE_LENGTH] = type;
                // A 300-byte body is written as 0x12c in bytes 2 to 5, the same pairs readLayout2
                // joins back.
                String hexLengthStr = Util.paddingString(Integer.toHexString(data.length), NORMAL_RECORD_LENGTH_SIZE * 2, "0");
                for (int i = 0; i < NORMAL_RECORD_LENGTH_SIZE; i++) {
                    String str = hexLengthStr.substring(i * 2, i * 2 + 2);
                    layout2Header[LAYOUT2_NORMAL_HEADER_PAYLOAD_LENGTH + i] = (byte) Integer.parseInt(str, HEX_RADIX);
                }
                typeData = new byte[typeStr.length()];
                for (int i = 0; i < typeData.length; i++) {
                    typeData[i] = (byte) typeStr.charAt(i);
                }

            }
            int pos = 0;
            // A 100-byte vCard in the short form gives 3 + 12 + 100 = 115 bytes.
            allData = new byte[layout2Header.length + typeData.length + data.length];
            // ヘッダ
            for (int i = 0; i < layout2Header.length; i++) {
                allData[pos + i] = layout2Header[i];
            }
            pos += layout2Header.length;
            // type
            for (int i = 0; i < typeData.length; i++) {
                allData[pos + i] = typeData[i];
            }
            pos += typeData.length;
            // Body
            for (int i = 0; i < data.length; i++) {
                allData[pos + i] = data[i];
            }

            if (Util.isDebug()) {
                Log.d(TAG, "## result=" + Util.asHex(allData));
            }
        }
        return allData;
    }

    // LAYOUT3 READ/WRITE

    /**
     * Layout3 レコード読み込み.
     * @param data
     * @return TagItem
     */
    public static TagItem readLayout3(final byte[] data) {
        // A null or empty buffer gives null.
        TagItem tagItem = null;
        if (data == null || data.length == 0) {
            return tagItem;
        }
        byte[] src;
        if (data[0] == LAYOUT3_SHORT_TEXT[0]) {
            // short
            int length = (data[LAYOUT3_SHORT_TEXT_PAYLOAD_LENGTH] & 0xff) - TEXT_FIXED_DATA_LENGTH;
            src = new byte[length];
            for (int i = 0; i < src.length; i++) {
                src[i] = data[LAYOUT3_SHORT_TEXT.length + i];
            }

        } else if (data[0] == LAYOUT3_NORMAL_TEXT[0]) {
            // normal
            String hexLengthStr = "";
            // The four length bytes at indices 2 to 5 are read as eight hex digits; the value
            // includes the three fixed bytes subtracted below.
            for (int i = 0; i < NORMAL_RECORD_LENGTH_SIZE; i++) {
                hexLengthStr += String.format("%02x", data[LAYOUT3_NORMAL_TEXT_PAYLOAD_LENGTH + i] & 0xff);
            }
            int length = Integer.parseInt(hexLengthStr, HEX_RADIX) - TEXT_FIXED_DATA_LENGTH;
            // The text must fit after the ten header bytes, or null is returned.
            if (length > data.length - LAYOUT3_NORMAL_TEXT.length) {
                return tagItem;
            }
            src = new byte[length];
            for (int i = 0; i < src.length; i++) {
                src[i] = data[LAYOUT3_NORMAL_TEXT.length + i];
            }

        } else {
            // Only the short and normal first bytes are accepted.
            return tagItem;
        }

        String tag = null;
        try {
            tag = new String(src, "utf-8");
        } catch (Exception e) {
        }
        if (tag == null) {
            return null;
        }
        tagItem = new TagItem();
        // The raw bytes are stored, with type ABBREVIATION_TYPE_NONE and "text/plain", which
        // encodeCompactData's fallback then carries under the text letter.
        tagItem.setData(src);
        tagItem.setLength(src.length);
        tagItem.setType(ABBREVIATION_TYPE_NONE);
        tagItem.setTypeStr("text/plain");

        return tagItem;
    }
    /**
     * Layout3 書き込み.
     * @param data
     * @param charset
     * @return byte[]
     */
    public static byte[] writeLayout3(final byte[] data, final String charset) {
        // The language code must be exactly two characters, one for each language byte.
        if (data == null || charset == null || charset.length() != 2) {
            return null;
        }
        byte[] layout3Header;
        // Text of up to 252 bytes uses the short form, since the length byte also counts the three
        // fixed bytes.
        if (data.length + TEXT_FIXED_DATA_LENGTH <= SHORT_RECORD_MAX_LENGTH) {
            // short
            layout3Header = new byte[LAYOUT3_SHORT_TEXT.length];
            for (int i = 0; i < layout3Header.length; i++) {
                layout3Header[i] = LAYOUT3_SHORT_TEXT[i];
            }
            layout3Header[LAYOUT3_SHORT_TEXT_LANGUAGE] = (byte) charset.charAt(0);
            layout3Header[LAYOUT3_SHORT_TEXT_LANGUAGE + 1] = (byte) charset.charAt(1);
            // "hello" gives a length byte of 8 and a 12-byte record.
            layout3Header[LAYOUT3_SHORT_TEXT_PAYLOAD_LENGTH] = (byte) (TEXT_FIXED_DATA_LENGTH + data.length);
        } else {
            // normal
            layout3Header = new byte[LAYOUT3_NORMAL_TEXT.length];
            for (int i = 0; i < layout3Header.length; i++) {
                layout3Header[i] = LAYOUT3_NORMAL_TEXT[i];
            }
            layout3Header[LAYOUT3_NORMAL_TEXT_LANGUAGE] = (byte) charset.charAt(0);
            layout3Header[LAYOUT3_NORMAL_TEXT_LANGUAGE + 1] = (byte) charset.charAt(1);
            // A 300-byte text stores 303, split into four bytes at indices 2 to 5.
            String hexLengthStr = Util.paddingString(Integer.toHexString(data.length + TEXT_FIXED_DATA_LENGTH), NORMAL_RECORD_LENGTH_SIZE * 2, "0");
            for (int i = 0; i < NORMAL_RECORD_LENGTH_SIZE; i++) {
                String str = hexLengthStr.substring(i * 2, i * 2 + 2);
                layout3Header[LAYOUT3_NORMAL_TEXT_PAYLOAD_LENGTH + i] = (byte) Integer.parseInt(str, HEX_RADIX);
            }
        }
        int pos = 0;
        byte[] allData = new byte[layout3Header.length + data.length];
        // ヘッダ
        for (int i = 0; i < layout3Header.length; i++) {
            allData[pos + i] = layout3Header[i];
        }
        pos += layout3Header.length;
        // Body
        for (int i = 0; i < data.length; i++) {
            allData[pos + i] = data[i];
        }

        if (Util.isDebug()) {
            Log.d(TAG, "## result=" + Util.asHex(allData));
        }
        return allData;
    }

    // LAYOUT4 READ/WRITE

    /**
     * Layout4 レコード読み込み.
     * @param data
     * @return TagItem
     */
    public static TagItem readLayout4(final byte[] data) {
        // A null or empty buffer gives null.
        TagItem tagItem = null;
        if (data == null || data.length == 0) {
            return tagItem;
        }

        byte abbreviation;
        byte[] src;
        if (data[0] == LAYOUT4_SHORT_URI[0]) {
            // short
            abbreviation = data[LAYOUT4_SHORT_URI_PAYLOAD_ABBREVIATION];
            int length = (data[LAYOUT4_SHORT_URI_PAYLOAD_LENGTH] & 0xff) - ABBREVIATION_FIXED_DATA_LENGTH;
            src = new byte[length];
            for (int i = 0; i < src.length; i++) {
                src[i] = data[LAYOUT4_SHORT_URI.length + i];
            }
        } else if (data[0] == LAYOUT4_NORMAL_URI[0]) {
            // normal
            abbreviation = data[LAYOUT4_NORMAL_URI_PAYLOAD_ABBREVIATION];
            // Normal form: abbreviation at index 7, four length bytes at 2 to 5, body from index
            // 8.
            String hexLengthStr = "";
            for (int i = 0; i < NORMAL_RECORD_LENGTH_SIZE; i++) {
                hexLengthStr += String.format("%02x", data[LAYOUT4_NORMAL_URI_PAYLOAD_LENGTH + i] & 0xff);
            }
            int length = Integer.parseInt(hexLengthStr, HEX_RADIX) - ABBREVIATION_FIXED_DATA_LENGTH;
            // The body must fit after the eight header bytes, or null is returned.
            if (length > data.length - LAYOUT4_NORMAL_URI.length) {
                return null;
            }
            src = new byte[length];
            for (int i = 0; i < src.length; i++) {
                src[i] = data[LAYOUT4_NORMAL_URI.length + i];
            }
        } else {
            return null;
        }

        String tag = null;
        try {
            tag = new String(src, "utf-8");
        } catch (Exception e) {
        }
        if (tag == null) {
            return null;
        }

        tagItem = new TagItem();

        // Text を uri に変換
        switch (abbreviation) {
            // Same normalisation as readLayout1: an unabbreviated body has a known prefix stripped
            // and mapped to its code; explicit codes are recorded as they are, and unknown codes
            // set nothing.
            case ABBREVIATION_TYPE_NONE:
                // 略語なし
                tagItem.setType(ABBREVIATION_TYPE_NONE);
                tagItem.setTypeStr(STR_ABBREVIATION_TYPE_NONE);
                if (tag.startsWith(STR_ABBREVIATION_TYPE_HTTP_WWW)) {
                    tagItem.setType(ABBREVIATION_TYPE_HTTP_WWW);
                    tagItem.setTypeStr(STR_ABBREVIATION_TYPE_HTTP_WWW);
                    tag = tag.substring(STR_ABBREVIATION_TYPE_HTTP_WWW.length());
                } else if (tag.startsWith(STR_ABBREVIATION_TYPE_HTTPS_WWW)) {
                    tagItem.setType(ABBREVIATION_TYPE_HTTPS_WWW);
                    tagItem.setTypeStr(STR_ABBREVIATION_TYPE_HTTPS_WWW);
                    tag = tag.substring(STR_ABBREVIATION_TYPE_HTTPS_WWW.length());
                } else if (tag.startsWith(STR_ABBREVIATION_TYPE_HTTP)) {
                    tagItem.setType(ABBREVIATION_TYPE_HTTP);
                    tagItem.setTypeStr(STR_ABBREVIATION_TYPE_HTTP);
                    tag = tag.substring(STR_ABBREVIATION_TYPE_HTTP.length());
                } else if (tag.startsWith(STR_ABBREVIATION_TYPE_HTTPS)) {
                    tagItem.setType(ABBREVIATION_TYPE_HTTPS);
                    tagItem.setTypeStr(STR_ABBREVIATION_TYPE_HTTPS);
                    tag = tag.substring(STR_ABBREVIATION_TYPE_HTTPS.length());
                } else if (tag.startsWith(STR_ABBREVIATION_TYPE_TEL)) {
                    tagItem.setType(ABBREVIATION_TYPE_TEL);
                    tagItem.setTypeStr(STR_ABBREVIATION_TYPE_TEL);
                    tag = tag.substring(STR_ABBREVIATION_TYPE_TEL.length());
                } else if (tag.startsWith(STR_ABBREVIATION_TYPE_EMAIL)) {
                    tagItem.setType(ABBREVIATION_TYPE_EMAIL);
                    tagItem.setTypeStr(STR_ABBREVIATION_TYPE_EMAIL);
                    tag = tag.substring(STR_ABBREVIATION_TYPE_EMAIL.length());
                }
                break;
            case ABBREVIATION_TYPE_HTTP_WWW:
                tagItem.setType(ABBREVIATION_TYPE_HTTP_WWW);
                tagItem.setTypeStr(STR_ABBREVIATION_TYPE_HTTP_WWW);
                break;
            case ABBREVIATION_TYPE_HTTPS_WWW:
                tagItem.setType(ABBREVIATION_TYPE_HTTPS_WWW);
                tagItem.setTypeStr(STR_ABBREVIATION_TYPE_HTTPS_WWW);
                break;
            case ABBREVIATION_TYPE_HTTP:
                tagItem.setType(ABBREVIATION_TYPE_HTTP);
                tagItem.setTypeStr(STR_ABBREVIATION_TYPE_HTTP);
                break;
            case ABBREVIATION_TYPE_HTTPS:
                tagItem.setType(ABBREVIATION_TYPE_HTTPS);
                tagItem.setTypeStr(STR_ABBREVIATION_TYPE_HTTPS);
                break;
            case ABBREVIATION_TYPE_TEL:
                tagItem.setType(ABBREVIATION_TYPE_TEL);
                tagItem.setTypeStr(STR_ABBREVIATION_TYPE_TEL);
                break;
            case ABBREVIATION_TYPE_EMAIL:
                tagItem.setType(ABBREVIATION_TYPE_EMAIL);
                tagItem.setTypeStr(STR_ABBREVIATION_TYPE_EMAIL);
                break;
            default:
                break;
        }
        try {
            // Data is the body without prefix, and the length its UTF-8 byte count.
            tagItem.setData(tag.getBytes("utf-8"));
        } catch (Exception e) {
            return null;
        }
        tagItem.setLength(tagItem.getData().length);
        return tagItem;
    }
    /**
     * Layout4 書き込み.
     * @return byte[]
     */
    public static byte[] writeLayout4(final byte[] data, final byte abbreviationType) {
        // Null data gives null.
        byte[] allData = null;
        if (data == null) {
            return allData;
        }

        byte[] layout4Header;
        int length = 0;
        try {
            length = data.length;
        } catch (Exception e) {
        }
        // Bodies of up to 254 bytes use the short form, whose length byte then holds at most 255.
        if (length + LAYOUT4_FIXED_DATA_LENGTH <= SHORT_RECORD_MAX_LENGTH) {
            // short
            layout4Header = new byte[LAYOUT4_SHORT_URI.length];
            for (int i = 0; i < layout4Header.length; i++) {
                layout4Header[i] = LAYOUT4_SHORT_URI[i];
            }
            layout4Header[LAYOUT4_SHORT_URI_PAYLOAD_ABBREVIATION] = abbreviationType;
            // The stored length includes the abbreviation byte, so a 10-byte body is stored as 11.
            layout4Header[LAYOUT4_SHORT_URI_PAYLOAD_LENGTH] = (byte) (ABBREVIATION_FIXED_DATA_LENGTH + data.length);
        } else {
            // normal
            layout4Header = new byte[LAYOUT4_NORMAL_URI.length];
            for (int i = 0; i < layout4Header.length; i++) {
                layout4Header[i] = LAYOUT4_NORMAL_URI[i];
            }
            layout4Header[LAYOUT4_NORMAL_URI_PAYLOAD_ABBREVIATION] = abbreviationType;
            // A 255-byte body stores 256, 0x100, in bytes 2 to 5.
            String hexLengthStr = Util.paddingString(Integer.toHexString(data.length + ABBREVIATION_FIXED_DATA_LENGTH), NORMAL_RECORD_LENGTH_SIZE * 2, "0");
            for (int i = 0; i < NORMAL_RECORD_LENGTH_SIZE; i++) {
                String str = hexLengthStr.substring(i * 2, i * 2 + 2);
                layout4Header[LAYOUT4_NORMAL_URI_PAYLOAD_LENGTH + i] = (byte) Integer.parseInt(str, HEX_RADIX);
            }
        }

        int pos = 0;
        // The record is the header followed directly by the body.
        allData = new byte[layout4Header.length + data.length];
        // ヘッダ
        for (int i = 0; i < layout4Header.length; i++) {
            allData[pos + i] = layout4Header[i];
        }
        pos += layout4Header.length;
        // Body
        for (int i = 0; i < data.length; i++) {
            allData[pos + i] = data[i];
        }

        if (Util.isDebug()) {
            Log.d(TAG, "## result=" + Util.asHex(allData));
        }

        return allData;
    }

    /**
     * データが Ucode かどうか
     * @param data
     * @return 判定結果
     */
    public static boolean isUcode(final byte[] data) {
        if (data == null || data.length == 0) {
            return false;
        }
        // A buffer counts as ucode exactly when readUcode can build an item from it.
        return readUcode(data) != null;
    }

    /**
     * 公共用 Ucode 読み込み.
     * @param data
     * @return TagItem
     */
    public static TagItem readUcode(final byte[] data) {
        // A null or empty buffer gives null.
        TagItem tagItem = null;
        if (data == null || data.length == 0) {
            return tagItem;
        }
        try {
            byte[] type = new byte[1];
            // The buffer must hold at least 7 + 39 = 46 bytes; a shorter one makes arraycopy
            // throw, which is swallowed and gives null.
            byte[] payload = new byte[39];
            System.arraycopy(data, UCODE_FORMAT1_PAYLOAD_IDENTIFIER_CODE, type, 0, type.length);
            System.arraycopy(data, UCODE_FORMAT1_PAYLOAD_IDENTIFIER_CODE + type.length, payload, 0, payload.length);
            String ucodeStr = new String(payload, "utf-8");
            // Three checks must all pass: the byte at index 6 equals the one in UCODE_FORMAT1, and
            // the 39-byte payload is non-empty text starting with "ucode:_".
            if (type[0] == UCODE_FORMAT1[UCODE_FORMAT1_PAYLOAD_IDENTIFIER_CODE]
                    && !TextUtils.isEmpty(ucodeStr)
                    && ucodeStr.startsWith("ucode:_")) {
                // The whole 39-byte payload string becomes a text item.
                tagItem = MakeTextActivity.makeTextTagItem(ucodeStr);
                if (Util.isDebug()) {
                    Log.d(TAG, "## Read:Ucode=" + ucodeStr);
                }
            }
        } catch (Exception e) {
        }
        return tagItem;
    }



}
