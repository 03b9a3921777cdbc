/*
 * Builds NDEF records from a TagItem, reads TagItems from NFC discovery intents, writes NDEF
 * messages to tags, and checks NFC and Beam state. createMimeRecord picks the record shape: a
 * smart poster built by createUri, a text record from createText, or a MIME record. writeNfcTag
 * wraps that record in a one-record message and tries Ndef, then NdefFormatable, then a FeliCa
 * Lite writer on NfcF tags. Check failures are thrown as NfcUtilException subclasses, whose
 * messages come from string resources. getNfcSettingDialog uses the NFC state checks to build a
 * dialog that sends the user to system settings or to the barcode screen.
 */
package com.ixvano.android.ictrw.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcF;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixvano.android.ictrw.R;
import com.ixvano.android.ictrw.activity.BarcodeActivity;
import com.ixvano.android.ictrw.activity.BaseActivity;
import com.ixvano.android.ictrw.activity.MakeActivity;
import com.ixvano.android.ictrw.activity.MakeTextActivity;
import com.ixvano.android.ictrw.activity.ReadListActivity;
import com.ixvano.android.ictrw.activity.TopActivity;
import com.ixvano.android.ictrw.item.TagItem;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;

public class NfcUtil {

    private static final String TAG = NfcUtil.class.getSimpleName();
    /**
     * Three-byte MIME type for the one-byte action record that createUri puts inside each smart
     * poster.
     */
    private static final byte[] ACTION_RECORD_TYPE = {'a', 'c', 't'};

    /**
     * Returns true only on API 16 and later when an adapter exists and NDEF push is enabled. On
     * API 14 and 15 it falls back to isNfc. Below API 14 it returns false.
     */
    public static boolean isNfcBeam(Context context) {
        // The two linkage errors are swallowed so that devices whose framework lacks these NFC
        // classes or methods report false instead of crashing.
        try {
            if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
                NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(context);
                if (mAdapter != null) {
                    if (mAdapter.isNdefPushEnabled()) {
                        return true;
                    }
                }
            } else if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
                return isNfc(context);
            }
        } catch (NoClassDefFoundError ignore) {
        } catch (NoSuchMethodError ignore) {
        }

        return false;
    }

    /**
     * Checks only the declared NFC system feature, not whether NFC is switched on.
     */
    public static boolean isNfcHardware(Context context) {

        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_NFC);
    }

    /**
     * Returns a boxed Boolean that is never null. It is false when there is no adapter, when the
     * adapter is disabled, or when the NFC classes fail to link.
     */
    public static Boolean isNfc(Context context) {

        Boolean isNfc = false;
        try {
            NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(context);
            if (mAdapter != null) {

                if (mAdapter.isEnabled()) {
                    isNfc = true;
                }
            }
        } catch (NoClassDefFoundError ignore) {
        } catch (NoSuchMethodError ignore) {
        }

        return isNfc;
    }

    /**
     * Returns null when the item or its data is null. Otherwise the TagItem type byte chooses the
     * record shape.
     */
    public static NdefRecord createMimeRecord(Context context, TagItem data) {

        if (data == null || data.getData() == null) {
            return null;
        }

        NdefRecord record = null;
        // URL, phone and mail abbreviation types always become smart posters, whatever their type
        // string.
        switch (data.getType()) {
            case IcTagUtil.ABBREVIATION_TYPE_HTTP_WWW:
            case IcTagUtil.ABBREVIATION_TYPE_HTTPS_WWW:
            case IcTagUtil.ABBREVIATION_TYPE_HTTP:
            case IcTagUtil.ABBREVIATION_TYPE_HTTPS:
            case IcTagUtil.ABBREVIATION_TYPE_TEL:
            case IcTagUtil.ABBREVIATION_TYPE_EMAIL:
                record = createUri(data);
                break;
            default:
                // This MIME type is matched case-insensitively, and the raw item data becomes the
                // payload unchanged.
                if ("application/x-toruca".equalsIgnoreCase(data.getTypeStr())) {
                    record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "application/x-toruca".getBytes(Charset.forName("US-ASCII")), new byte[0], data.getData());
                } else {
                    String layout1Str = IcTagUtil.createLayout1DataToString(data);

                    if (layout1Str != null) {
                        // A layout string becomes a plain text record unless it starts with an
                        // http or https scheme or the type string is exactly "://". Those cases go
                        // to createUri instead.
                        if (!layout1Str.startsWith("http://")
                                && !layout1Str.startsWith("https://")
                                && !"://".equalsIgnoreCase(data.getTypeStr())) {
                            record = createText(layout1Str);
                        } else {
                            record = createUri(data);
                        }

                    } else {
                        // When no layout string can be built, the type string is encoded as
                        // US-ASCII and used as the MIME type. A null type string would throw here.
                        record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, data.getTypeStr().getBytes(Charset.forName("US-ASCII")), new byte[0], data.getData());
                    }
                }
                break;
        }


        return record;
    }

    /**
     * Builds a smart poster whose payload is a nested NDEF message of four records: title text,
     * URI, action and an empty terminator. Returns null when the item or its data is null.
     */
    public static NdefRecord createUri(TagItem tagData) {

        NdefRecord record = null;
        if (tagData == null || tagData.getData() == null) {
            return record;
        }

        // URI payload layout: the type byte is the URI identifier code and the data is the suffix.
        // For example, 11 data bytes give a 12-byte field with the code at index 0.
        byte[] uriField = new byte[tagData.getData().length + 1];
        uriField[0] = tagData.getType(); // URI identifier code
        System.arraycopy(tagData.getData(), 0, uriField, 1, tagData.getData().length); // suffix
        NdefRecord[] spRecord = new NdefRecord[4];

        if (!TextUtils.isEmpty(tagData.getTitle())) {
            spRecord[0] = createText(tagData.getTitle());
        } else {
            // An empty title still produces a text record, so the nested message always has
            // exactly four records.
            spRecord[0] = createText("");
        }
        spRecord[1] = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, new byte[0], uriField);
        spRecord[2] = getActionRecord(tagData.getAction());
        // The empty record fills the fourth slot of the nested message.
        spRecord[3] = getEmptyRecord();
        NdefMessage sp = new NdefMessage(spRecord);
        // The nested message is serialized and stored as the payload of the outer smart poster
        // record.
        record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER, new byte[0], sp.toByteArray());

        return record;
    }

    /**
     * Builds an NDEF text record tagged with the Japanese language code. Returns null only if an
     * encoding is unsupported, and a null text would throw.
     */
    public static NdefRecord createText(String text) {

        NdefRecord record = null;
        try {
            byte[] langBytes = Locale.JAPAN.getLanguage().getBytes("US-ASCII");
            byte[] textBytes = text.getBytes("utf-8");
            // The status byte is just the language code length, with the UTF-16 bit clear, so the
            // text is marked as UTF-8. With "ja" and text "Hi", the payload is 0x02 'j' 'a' 'H'
            // 'i', which is 5 bytes.
            char status = (char) (langBytes.length + 0);
            byte[] data = concat(new byte[]{(byte) status}, langBytes,
                    textBytes);
            record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN,
                    NdefRecord.RTD_TEXT, new byte[0], data);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "## createText UnsupportedEncodingException", e);
        }

        return record;
    }

    /**
     * The payload is the single method byte. The record has no id.
     */
    public static NdefRecord getActionRecord(byte method) {

        return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, ACTION_RECORD_TYPE, new byte[0], new byte[]{method});
    }

    /**
     * A TNF_EMPTY record with type, id and payload all zero-length.
     */
    public static NdefRecord getEmptyRecord() {

        final byte[] EMPTY = new byte[0];
        return new NdefRecord(NdefRecord.TNF_EMPTY, EMPTY, EMPTY, EMPTY);
    }

    /**
     * 指定されたbyte配列を連結します。
     *
     * @param arrays byte配列群。
     * @return 連結結果。
     */
    public static byte[] concat(byte[]... arrays) {

        // The first pass sums the lengths so the output is allocated once, and the second pass
        // copies the arrays in order. For example, lengths 1, 2 and 3 give 6 bytes. A null element
        // throws NullPointerException.
        int len = 0;
        for (int i = 0; i < arrays.length; i++) {
            len += arrays[i].length;
        }

        byte[] rv = new byte[len];
        int offset = 0;
        for (int i = 0; i < arrays.length; i++) {
            System.arraycopy(arrays[i], 0, rv, offset, arrays[i].length);
            offset += arrays[i].length;
        }

        return rv;
    }

    /**
     * ICカードをReadする.
     *
     * @param context Context
     * @param intent  Intent
     */
    public static TagItem readNfcTag(Context context, Intent intent) {

        // Returns null when the intent carries no Tag, no NDEF messages, or nothing it can parse.
        // Only the first record of the first message is decoded.
        Tag tag = null;
        Parcelable parcel = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (parcel != null && parcel instanceof Tag) {
            tag = (Tag) parcel;
        }

        if (tag == null) {
            if (Util.isDebug()) {
                Log.d(TAG, "## failed get tag.");
            }
            return null;
        }

        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMsgs == null || rawMsgs.length == 0) {
            if (Util.isDebug()) {
                Log.d(TAG, "## failed get ndef messages.");
            }
            return null;
        }

        NdefMessage[] msgs = null;
        if (rawMsgs != null && rawMsgs.length > 0) {

            String tagId;
            TagItem resultItem = null;
            msgs = new NdefMessage[rawMsgs.length];
            for (int i = 0; i < rawMsgs.length; i++) {
                msgs[i] = (NdefMessage) rawMsgs[i];
            }

            // The tag id becomes the item's tagId as a hex string. A "00" id is replaced by the
            // current time in hex, so such tags still get an id that differs between reads.
            tagId = Util.toHexString(tag.getId());
            if ("00".equals(tagId)) {
                tagId = Long.toHexString(System.currentTimeMillis());
            }
            if (Util.isDebug()) {
                for (NdefRecord rec : msgs[0].getRecords()) {
                    try {
                        Log.d(TAG, "##### rec=" + rec + ", TEXT=" + new String(rec.getPayload(), "utf-8"));
                    } catch (Exception ignore) {
                    }
                }
            }

            // The record type string is used only for debug logging, and a decoding failure leaves
            // it empty.
            String type = "";
            try {
                type = new String(msgs[0].getRecords()[0].getType(), "utf-8");
            } catch (Exception ignore) {
            }


            // The payload of the first record of the first message is what gets decoded.
            byte[] data = msgs[0].getRecords()[0].getPayload();

            if (Util.isDebug()) {
                Log.d(TAG, "## Read:NdefTag");
            }
            if (Util.isDebug()) {
                Log.d(TAG, "## Read:NdefType:" + type);
            }
            if (data != null) {
                if (Util.isDebug()) {
                    Log.d(TAG, "## read:" + Util.asHex(data));
                }
                if (Util.isDebug()) {
                    Log.d(TAG, "## msgs:" + Util.asHex(msgs[0].toByteArray()));
                }

                // Parsing is tried first on the bare payload, then on the whole serialized message
                // when the payload alone gives null.
                resultItem = IcTagUtil.read(data);
                if (Util.isDebug()) {
                    Log.d(TAG, "#### " + resultItem);
                }
                if (resultItem == null) {
                    resultItem = IcTagUtil.read(msgs[0].toByteArray());

                }
                if (Util.isDebug()) {
                    Log.d(TAG, "#### " + resultItem);
                }

                if (Util.isDebug()) {
                    Log.d(TAG, "## intent.getDataString():" + intent.getDataString());
                }
                // Last fallback: a URI carried in the intent data with one of the listed schemes
                // is turned into a text item. Any other data string means the read fails.
                if (resultItem == null) {
                    String dataString = intent.getDataString();
                    if (dataString != null && (dataString.startsWith("http://") || dataString.startsWith("https://") ||
                            dataString.startsWith("mailto:") || dataString.startsWith("tel:") ||
                            dataString.startsWith("phoneto:"))) {
                        resultItem = MakeTextActivity.makeTextTagItem(dataString);
                        // A URI item that carries no data counts as a failed read.
                        if (resultItem.getData() == null) {
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
                resultItem.setTagId(tagId);
                if (Util.isDebug()) {
                    Log.d(TAG, "## read:" + resultItem);
                }
                // Bluetooth items take their title from the second field of the parsed data, when
                // there is one, and keep the whole serialized message as their data instead of the
                // payload.
                if (resultItem.getType() == IcTagUtil.LAYOUT2_TYPE_BLUETOOTH) {
                    String[] readDatas = IcTagUtil.readBluetoothData(resultItem);
                    if (readDatas != null && 1 < readDatas.length) {
                        resultItem.setTitle(readDatas[1]);
                    }
                    resultItem.setData(msgs[0].toByteArray());
                }

                return resultItem;
            } else {
                return null;
            }

        }
        return null;
    }

    /**
     * ICカードへ書き込み
     */
    public static boolean writeNfcTag(Context context, Intent intent, TagItem tagItem) throws Exception {

        // Takes the tag and its IDm from the intent and wraps the item's record in a one-record
        // message. Returns false when the intent has no Tag.
        Tag tag = null;
        Parcelable parcel = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (parcel != null && parcel instanceof Tag) {
            tag = (Tag) parcel;
        }

        if (tag == null) {
            if (Util.isDebug()) {
                Log.d(TAG, "## failed get tag.");
            }
            return false;
        }

        // The IDm comes from EXTRA_ID and may be null. It is only used by the FeliCa Lite path.
        byte[] idm = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);

        // createMimeRecord returns null for an item with no data. The message is built from it
        // without any check.
        NdefMessage message = new NdefMessage(
                new NdefRecord[]{createMimeRecord(context, tagItem)
                });

        // The item's read-only flag decides whether the tag is locked after writing.
        return writeNfcTag(context, tag, idm, message, tagItem.isReadOnly());
    }

    /**
     * ICカードへWriteする.
     */
    public static boolean writeNfcTag(Context context, Tag tag, byte[] idm, NdefMessage message, boolean isReadOnly) throws Exception {

        // The message size is computed once and compared with Ndef capacity. Any NfcUtilException
        // is rethrown as a plain Exception carrying its resource message, other exceptions are
        // logged and give false, and any open Ndef or NdefFormatable connection is closed in
        // finally.
        boolean isSucc = false;
        int size = message.toByteArray().length;
        Ndef ndef = null;
        NdefFormatable  ndefFormat = null;
        try {
            // Tags that are already NDEF formatted take this path. Writability, capacity and
            // read-only support are all checked before anything is written, so a failing check
            // leaves the tag untouched.
            ndef = Ndef.get(tag);
            if (ndef != null) {
                ndef.connect();

                if (!ndef.isWritable()) {
                    if (Util.isDebug()) {
                        Log.w(TAG, "## Tag is read-only.");
                    }
                    throw new ReadOnlyException(context);
                }
                // The size is that of the full serialized message. For example, a 150-byte message
                // on a tag with a 137-byte maximum throws CapacityOverException.
                if (ndef.getMaxSize() < size) {
                    if (Util.isDebug()) {
                        Log.w(TAG, "## Tag capacity is " + ndef.getMaxSize() + " bytes, message is "
                                + size + " bytes.");
                    }
                    throw new CapacityOverException(context);
                }
                if (isReadOnly && !canMakeReadOnly(ndef)) {
                    if (Util.isDebug()) {
                        Log.w(TAG, "## Tag is no supported read-only.");
                    }
                    throw new ReadOnlyFailedException(context);
                }
                // The tag is locked only after the write succeeds. A failure in makeReadOnly
                // reaches the generic catch and returns false, even though the data is already
                // written.
                ndef.writeNdefMessage(message);
                if (isReadOnly) {
                    ndef.makeReadOnly();
                }

                isSucc = true;
                return isSucc;
            } else {
                // Unformatted tags are formatted and written in one operation. A read-only request
                // uses formatReadOnly so the tag is locked at the same time.
                ndefFormat = NdefFormatable.get(tag);
                if (ndefFormat != null) {
                    ndefFormat.connect();
                    // Here read-only support is judged from the tech list, because there is no
                    // Ndef object to ask.
                    if (isReadOnly && !canMakeReadOnly(tag)) {
                        if (Util.isDebug()) {
                            Log.w(TAG, "## Tag is no supported read-only.");
                        }
                        throw new ReadOnlyFailedException(context);
                    }
                    try {
                        if (isReadOnly) {
                            ndefFormat.formatReadOnly(message);
                        } else {
                            ndefFormat.format(message);
                        }

                        isSucc = true;
                        return isSucc;
                    } catch (IOException e) {
                        // An IOException on a read-only request is reported as
                        // ReadOnlyFailedException. Otherwise it is logged and the method returns
                        // false.
                        if (isReadOnly) {
                            throw new ReadOnlyFailedException(context);
                        }

                        Log.e(TAG, "## Failed to format tag.", e);
                        return isSucc;
                    }
                }


                // Reached only when the tag is neither Ndef nor NdefFormatable. Only NfcF tags
                // continue, and all others throw NotSupportedException.
                NfcF nfcF = NfcF.get(tag);
                if (nfcF == null) {
                    if (Util.isDebug()) {
                        Log.w(TAG, "## Tag doesn't support NDEF.");
                    }
                    throw new NotSupportedException(context);
                }

                // canMakeReadOnly(Tag) is false for any tag listing NfcF, so on this path a
                // read-only request always throws ReadOnlyFailedException.
                if (isReadOnly && !canMakeReadOnly(tag)) {
                    if (Util.isDebug()) {
                        Log.w(TAG, "## Tag is no supported read-only.");
                    }
                    throw new ReadOnlyFailedException(context);
                }

                try {
                    FeliCaLiteTag felicaTag = new FeliCaLiteTag(tag);

                    // The NDEF flag is applied before the message is written.
                    felicaTag.applyNdefFlag(idm, true);
                    felicaTag.writeNdefMessage(idm, message, isReadOnly);
                    isSucc = true;
                    return isSucc;
                } catch (IOException e) {
                    Log.e(TAG, "## Failed to format tag.", e);
                }
            }
        } catch (NfcUtilException e) {
            // The resource-based message is kept, but the specific exception type is lost to
            // callers.
            throw new Exception(e.getMessage());
        } catch (Exception e) {
            // Any other exception, including a runtime exception, is only logged, and the method
            // returns false.
            Log.e(TAG, "## Failed to write tag.", e);
        } finally {
            try {
                // Each connection is closed only if its object was obtained and is still
                // connected. Close errors are ignored.
                if (ndef != null && ndef.isConnected()) {
                    ndef.close();
                }

                if (ndefFormat != null && ndefFormat.isConnected()) {
                    ndefFormat.close();
                }
            } catch (IOException ignore) {
            }
        }

        return isSucc;
    }

    /**
     * Delegates to the tag's own answer and returns false for a null Ndef.
     */
    private static boolean canMakeReadOnly(Ndef ndef) {

        if (ndef == null) return false;
        return ndef.canMakeReadOnly();
    }

    /**
     * Returns false for a null tag or for any tag whose tech list contains NfcF
     * (case-insensitive). Every other tag is assumed lockable.
     */
    private static boolean canMakeReadOnly(Tag tag) {
        boolean canMakeReadOnly;

        if (tag != null) {
            String[] techs = tag.getTechList();
            canMakeReadOnly = true;
            for (String tech : techs) {
                if ("android.nfc.tech.NfcF".equalsIgnoreCase(tech)) {
                    canMakeReadOnly = false;
                    break;
                }
            }

        } else {
            canMakeReadOnly = false;
        }

        return canMakeReadOnly;
    }

    /**
     * 有効判定
     *
     * @param activity            アクティビティ
     */
    public static AlertDialog.Builder getNfcSettingDialog(final Activity activity, boolean isCancel, boolean isCloseCancelButton) {

        // Returns null on devices without NFC hardware. It also returns null whenever no title and
        // message are chosen, for example when NFC is already on outside share mode.
        if (!TagReader.isNfcHardware(activity.getApplicationContext())) {
            return null;
        } else {
            String title = null;
            String message = null;
            String actionTmp = null;
            String actionNfcSettings = null;
            // On API 16 and later the NFC settings action is always used. On older versions it is
            // used only if some activity resolves it.
            if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
                actionTmp = "android.settings.NFC_SETTINGS";
            } else {
                PackageManager packageManager = activity.getPackageManager();
                Intent intent = new Intent("android.settings.NFC_SETTINGS");
                List<ResolveInfo> appInfo = packageManager.queryIntentActivities(intent, 0);

                if (appInfo != null) {
                    if (appInfo.iterator().hasNext()) {
                        ResolveInfo resolveInfo = appInfo.iterator().next();
                        actionTmp = "android.settings.NFC_SETTINGS";
                    }
                }
            }
            // F-05E対応
            if (Build.MODEL.equalsIgnoreCase("F-05E")) {
                // A null action makes the dialog use the old-style message texts and open the
                // general settings screen.
                actionTmp = null;
            }
            actionNfcSettings = actionTmp;
            // In share mode both NFC and Beam must be on, and the NFC check runs first so that its
            // message wins. Below API 14 share mode shows a toast, finishes the activity and
            // returns null.
            if (BaseActivity.isShare(activity.getIntent())) {
                if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
                    if (!TagReader.isNfc(activity.getApplicationContext())) {
                        // NFCがOffもしくはないとき
                        title = activity.getString(R.string.title_setting);

                        if (actionNfcSettings != null) {
                            message = activity.getString(R.string.msg_disable_nfc_for_share);
                        } else {
                            message = activity.getString(R.string.msg_disable_nfc_for_share_old);
                        }
                    } else {
                        if (!TagReader.isNfcBeam(activity.getApplicationContext())) {
                            // NFC BEAMがOffのとき
                            title = activity.getString(R.string.title_setting);

                            if (actionNfcSettings != null) {
                                message = activity.getString(R.string.msg_disable_beam_for_share);
                            } else {
                                message = activity.getString(R.string.msg_disable_beam_for_share_old);
                            }
                        }
                    }
                } else {
                    Toast.makeText(activity, activity.getString(R.string.msg_failed_function), Toast.LENGTH_SHORT).show();
                    activity.finish();
                }
            } else {
                // Outside share mode only NFC itself is checked, and Beam is ignored.
                if (!TagReader.isNfc(activity.getApplicationContext())) {
                    title = activity.getString(R.string.title_disable_nfc);
                    if (actionNfcSettings != null) {
                        message = activity.getString(R.string.msg_disable_nfc);
                    } else {
                        message = activity.getString(R.string.msg_disable_nfc_old);
                    }
                }
            }

            // Both strings are set together in every branch, so this is false only when no problem
            // was found.
            if ((title != null) && (message != null)) {

                final String finalActionNfcSettings = actionNfcSettings;
                final boolean isBackground = isCloseCancelButton;
                final boolean isForce = isCancel;
                // The dialog cannot be dismissed by back or an outside touch, so the user must
                // pick one of its two buttons.
                return Util.setNegativeButton(activity.getApplicationContext(), Util.setPositiveButton(activity.getApplicationContext(),
                        new AlertDialog.Builder(activity)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setTitle(title)
                                .setMessage(message)
                                .setCancelable(false),
                        R.string.msg_setting, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    final DialogInterface dialog, final int which) {
                                try {
                                    if (finalActionNfcSettings != null) {
                                        try {
                                            // If the NFC settings screen cannot be opened, the
                                            // general settings screen is tried, and a toast is
                                            // shown if that also fails.
                                            activity.startActivity(new Intent(finalActionNfcSettings));
                                        } catch (ActivityNotFoundException e) {
                                            activity.startActivity(new Intent("android.settings.SETTINGS"));
                                        }
                                    } else {
                                        activity.startActivity(new Intent("android.settings.SETTINGS"));
                                    }

                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(activity.getApplicationContext(),
                                            R.string.msg_app_not_found_error, Toast.LENGTH_SHORT).show();
                                }
                                // With isCloseCancelButton set, the calling activity is finished
                                // after settings are opened.
                                if (isBackground) {
                                    activity.finish();
                                }
                            }
                        }), (isCancel || isCloseCancelButton) ? R.string.msg_cancel : R.string.msg_move_barcode,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    final DialogInterface dialog, final int which) {

                                // The negative button finishes the activity when
                                // isCloseCancelButton is set. Otherwise, unless isCancel is set,
                                // it opens the barcode screen, and with only isCancel set it
                                // starts nothing.
                                if (isBackground) {
                                    activity.finish();
                                } else if (!isForce) {
                                    // The animation extra depends on the caller: "style_left" from
                                    // the top or make screens, "style_down" from the read list,
                                    // and none otherwise.
                                    Intent intent = new Intent(activity.getApplicationContext(), BarcodeActivity.class);
                                    if (activity instanceof TopActivity || activity instanceof MakeActivity) {
                                        intent.putExtra("anim_style", "style_left");
                                    } else if (activity instanceof ReadListActivity) {
                                        intent.putExtra("anim_style", "style_down");
                                    }
                                    activity.startActivity(intent);
                                }
                            }

                        });
            }
        }

        // Also reached after the share-mode finish on old API levels.
        return null;

    }

    /**
     * Common base for write-check failures. writeNfcTag catches it and rethrows its message as a
     * plain Exception.
     */
    public abstract static class NfcUtilException extends Exception {

        private static final long serialVersionUID = 1L;
    }

    /**
     * Thrown when an NDEF tag reports it is not writable. Its message uses the unsupported-format
     * string resource.
     */
    public static class ReadOnlyException extends NfcUtilException {

        private static final long serialVersionUID = 1L;
        private Context context;

        /**
         * The context is kept only to resolve the message text later.
         */
        public ReadOnlyException(Context context) {
            this.context = context;
        }

        /**
         * Resolves the message from resources. With a null context it falls back to the superclass
         * message, which is null because the constructor sets none.
         */
        @Override
        public String getMessage() {

            if (context != null) {
                return context.getString(R.string.msg_no_supported_tag_format);
            }

            return super.getMessage();
        }
    }

    /**
     * Thrown when a read-only write was requested but the tag cannot be locked, or locking during
     * format failed.
     */
    public static class ReadOnlyFailedException extends NfcUtilException {

        private static final long serialVersionUID = 1L;
        private Context context;

        public ReadOnlyFailedException(Context context) {
            this.context = context;
        }

        @Override
        public String getMessage() {

            if (context != null) {
                return context.getString(R.string.msg_no_supported_readonly);
            }

            return super.getMessage();
        }
    }

    /**
     * Thrown when the serialized message is larger than the tag's NDEF maximum size.
     */
    public static class CapacityOverException extends NfcUtilException {

        private static final long serialVersionUID = 1L;
        private Context context;

        public CapacityOverException(Context context) {
            this.context = context;
        }

        @Override
        public String getMessage() {

            if (context != null) {
                return context.getString(R.string.msg_capacity_over);
            }

            return super.getMessage();
        }
    }

    /**
     * Thrown when the tag offers none of Ndef, NdefFormatable or NfcF.
     */
    public static class NotSupportedException extends NfcUtilException {

        private static final long serialVersionUID = 1L;
        private Context context;

        public NotSupportedException(Context context) {
            this.context = context;
        }

        @Override
        public String getMessage() {

            if (context != null) {
                return context.getString(R.string.msg_no_supported_tag_format);
            }

            return super.getMessage();
        }
    }
}
