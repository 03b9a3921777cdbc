/*
 * Shared logic for launches from other apps. A lazily created singleton holds the state of one
 * external session: the external flag, the timeout in seconds and the tag item passed in. init
 * resets that state. Static helpers do the intent work. parseParam copies the query parameters of
 * the intent's data URI into typed extras, and it turns NfcData into bytes for non-text types.
 * createTagData then reads those extras to build a TagItem, so parseParam must run first. share
 * turns share-intent extras into a text tag item and sends it through AndroidBeamActivity or
 * FelicaUtil.
 */
package com.ixvano.android.ictrw.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixvano.android.ictrw.R;
import com.ixvano.android.ictrw.activity.AndroidBeamActivity;
import com.ixvano.android.ictrw.activity.MakeTextActivity;
import com.ixvano.android.ictrw.item.TagItem;

import java.net.URLDecoder;

/***
 * 外部アプリ起動共通処理
 */
public class ExternalUtil {
    private static final String TAG = ExternalUtil.class.getSimpleName();

    /** 直接起動インテント */
    public static final String VIEW_EXTERNAL_ACTION = "com.ixvano.android.ictrw.ViewExternalAction.VIEW";

    /** インスタンス */
    private static ExternalUtil instance;

    /** 外部アプリからの処理を実行 */
    private boolean isExternal = false;
    /** 外部アプリ起動時のタイムアウト値(sec) */
    private int externalTimeout = DEFAULT_EXTERNAL_POLLING_TIMEOUT;
    /** 外部アプリから渡されたタグアイテム */
    private TagItem externalTagItem;

    /**
     * インスタンス取得
     * @return インスタンス
     */
    public static ExternalUtil getInstance() {

        // The instance is built on the first call, and every later call returns that same object,
        // so all callers share one set of session fields.
        if (instance == null) {

            instance = new ExternalUtil();
        }

        return instance;
    }

    /**
     * 初期化
     **/
    public void init() {
        // Puts back the same values the fields start with, so state from an earlier external
        // launch does not carry over.
        isExternal = false;
        // The default is a public non-final static, so this reads whatever value it holds at the
        // time of the call.
        externalTimeout = DEFAULT_EXTERNAL_POLLING_TIMEOUT;
        externalTagItem = null;
    }

    /**
     * URIからExtraに変換
     * @param intent インテント
     */
    public static void parseParam(final Intent intent) {

        // A launch with no data URI adds no extras.
        String uri = intent.getDataString();
        if (uri != null) {

            if (Util.isDebug()) {
                Log.d(TAG,"## uri=" + uri);
            }
            int pos = uri.indexOf("?");
            // Requires a '?' that is not the first character. The next check also requires at
            // least one character after it.
            if (pos > 0) {
                if ((pos + 1) < uri.length()) {
                    String paramString = uri.substring(pos + 1);
                    String[] params = paramString.split("&");
                    for (String s : params) {
                        // Splitting on every '=' means that a pair such as "a=b=c", or one with an
                        // empty key or value, fails the length check and is skipped.
                        String[] p = s.split("=");
                        if (p.length == 2 && p[0].length() > 0 && p[1].length() > 0) {
                            if (Util.isDebug()) { try { Log.d(TAG, "## PARAM: key=" + p[0] + ", val=" +  URLDecoder.decode(p[1], Const.UTF8)); } catch (Exception e) {} }

                            // Boolean.parseBoolean gives true only for "true" in any letter case,
                            // so "PollingSetting=1" is stored as false.
                            if (p[0].equals(Const.EX_KEY_EXTERNAL_POLLING_SETTING) || p[0].equals(Const.EX_KEY_EXTERNAL_IS_PUSH_SEND)) {
                                try { intent.putExtra(p[0], Boolean.parseBoolean(URLDecoder.decode(p[1], Const.UTF8)));} catch (Exception e) {}
                            } else if (p[0].equals(Const.EX_KEY_EXTERNAL_TIMEOUT)) {
                                // For "Timeout=15" the extra is the int 15. A value that is not a
                                // number throws, the exception is swallowed, and no Timeout extra
                                // is set.
                                try { intent.putExtra(p[0], Integer.parseInt(URLDecoder.decode(p[1], Const.UTF8)));} catch (Exception e) {}
                            } else {
                                // Every other key is stored as its URL-decoded string, for example
                                // "Type=text%2Fplain" becomes "text/plain".
                                try { intent.putExtra(p[0], URLDecoder.decode(p[1], Const.UTF8));} catch (Exception e) {}
                            }
                        }
                    }
                    // テキスト以外のデータの場合、バイナリーに変換
                    if (paramString.indexOf(Const.EX_KEY_EXTERNAL_NFC_DATA) >= 0
                            && !"text/plain".equals(intent.getStringExtra(Const.EX_KEY_EXTERNAL_TYPE))) {
                        // The check above searches the raw query text, so it also matches
                        // "NfcData" inside a value. If asByteArray throws, the extra stays a
                        // String.
                        try { intent.putExtra(Const.EX_KEY_EXTERNAL_NFC_DATA, Util.asByteArray(intent.getStringExtra(Const.EX_KEY_EXTERNAL_NFC_DATA)));} catch (Exception e) {}
                    }
                }
            }
        }
    }

    /**
     * 共有データの送信
     * @param activity アクティビティ
     * @return 外部起動対象の場合、true
     */
    public static boolean share(Activity activity) {

        // When a conflicting FeliCa app is found, this returns true without sending, so the caller
        // treats the share as handled.
        if (TagReader.isMfc(activity)) {
            // FeliCa競合を確認する
            if (Util.checkConflictAppInfo(activity, (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE),
                    activity.getResources().getStringArray(R.array.felica_stop_application_array)) != null) {

                return true;
            }
        }

        if (Util.isDebug()) { Log.d(TAG, "## intent=" + activity.getIntent()); }
        if (Util.isDebug()) { Log.d(TAG, "## TYPE=" + activity.getIntent().getType()); }
        if (Util.isDebug()) { Log.d(TAG, "## DATA=" + activity.getIntent().getDataString()); }
        String share = null;
        if (Util.isDebug()) { Log.d(TAG, "## EXTRA_STREAM=" + activity.getIntent().getStringExtra(Intent.EXTRA_STREAM));}
        // Only the first present source is used, in this order: email addresses, then phone
        // number, then non-empty text, then a stream.
        if (activity.getIntent().getStringArrayExtra(Intent.EXTRA_EMAIL) != null) {
            // Multiple addresses are joined by commas, for example ["a@b","c@d"] gives "a@b,c@d"
            // and then "mailto:a@b,c@d".
            share = TextUtils.join(",", activity.getIntent().getStringArrayExtra(Intent.EXTRA_EMAIL));
            if (Util.isDebug()) { Log.d(TAG, "## EXTRA_EMAIL=" + share);}
            if (!share.startsWith("mailto:")) {
                // The prefix is added only when absent. "a@b" becomes "mailto:a@b", and
                // "mailto:a@b" is kept as is.
                share = "mailto:" + share;
            }
        } else if (activity.getIntent().getStringExtra(Intent.EXTRA_PHONE_NUMBER) != null) {
            if (Util.isDebug()) { Log.d(TAG, "## EXTRA_PHONE_NUMBER=" + activity.getIntent().getStringExtra(Intent.EXTRA_PHONE_NUMBER));}
            share = activity.getIntent().getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            // A bare number such as "123" becomes "tel:123", and a value that already starts with
            // "tel:" is kept.
            if (!share.startsWith("tel:")) {
                share = "tel:" + share;
            }
        } else if (!TextUtils.isEmpty(activity.getIntent().getStringExtra(Intent.EXTRA_TEXT))) {
            if (Util.isDebug()) { Log.d(TAG, "## EXTRA_TEXT=" + activity.getIntent().getStringExtra(Intent.EXTRA_TEXT));}
            share = activity.getIntent().getStringExtra(Intent.EXTRA_TEXT);
        } else if (activity.getIntent().getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            // text/plainのファイル送信の場合、対象外を表示する
            if("text/plain".equals(activity.getIntent().getType())) {
                // Leaves share null, so a stream-only intent ends with false after the toast.
                Toast.makeText(activity, activity.getString(R.string.msg_share_on_textfile), Toast.LENGTH_SHORT).show();
            }
       }

        // Once there is text to send, the method returns true whether it is sent or the activity
        // is finished for lack of support.
        if (!TextUtils.isEmpty(share)) {
            if (Util.isDebug()) { Log.d(TAG, "## push text=" + share); }
            if (TagReader.isNfcBeam(activity) || TagReader.isMfc(activity)) {
                TagItem item = MakeTextActivity.makeTextTagItem(share);

                // タイトル
                if (activity.getIntent().getStringExtra(Intent.EXTRA_SUBJECT) != null) {
                    // The subject, when given, becomes the item's title and the shared text stays
                    // as the data.
                    item.setTitle(activity.getIntent().getStringExtra(Intent.EXTRA_SUBJECT));
                }

                // Marks the activity's own intent as a push send, so later code reading that
                // intent can tell this launch apart.
                activity.getIntent().putExtra(Const.EX_KEY_EXTERNAL_IS_PUSH_SEND, true);

                // 送信実行
                if (TagReader.isNfc(activity.getApplicationContext())) {
                    // AndroidBeamへ飛ばし、Nfc処理開始
                    Intent intent = new Intent(activity, AndroidBeamActivity.class);
                    intent.putExtra(Const.EX_KEY_TAG_ITEM, item);
                    // The timeout is passed as a long of 20 seconds here, while parseParam stores
                    // Timeout as an int.
                    intent.putExtra(Const.EX_KEY_EXTERNAL_TIMEOUT, 20L);
                    // The beam result comes back to this activity's onActivityResult under
                    // REQUEST_CODE_EXTERNAL.
                    activity.startActivityForResult(intent,
                            Const.REQUEST_CODE_EXTERNAL);
                } else if (TagReader.isMfc(activity)) {
                    // FelicaPlugin
                    FelicaUtil.getInstance().pushSend(activity
                            , item
                            , new Handler()
                            , 20L);
                }
            } else {
                Toast.makeText(activity, activity.getString(R.string.msg_failed_function), Toast.LENGTH_SHORT).show();

                // 終了
                activity.finish();
            }
            return true;
        }
        return false;
    }

    /***
     * 書き込み用タグアイテムの作成
     * @param intent
     * @return
     */
    public static TagItem createTagData(Intent intent) {
        TagItem item = null;
        // Returns null when there is no NfcData extra.
        if (intent.getExtras().containsKey(Const.EX_KEY_EXTERNAL_NFC_DATA)) {

            // Typeに応じてタグアイテムを作成する
            item = new TagItem();
            String type = intent.getStringExtra(Const.EX_KEY_EXTERNAL_TYPE);
            if (type != null && "application/x-toruca".equals(type)) {

                // Each known binary MIME type maps to its layout type, and the bytes that
                // parseParam produced are stored unchanged.
                item.setType(IcTagUtil.LAYOUT2_TYPE_TORUCA);
                item.setTypeStr("application/x-toruca");
                item.setData(intent.getByteArrayExtra(Const.EX_KEY_EXTERNAL_NFC_DATA));
            } else if (type != null && "text/x-vcard".equals(type)) {

                item.setType(IcTagUtil.LAYOUT2_TYPE_VCARD);
                item.setTypeStr("text/x-vcard");
                item.setData(intent.getByteArrayExtra(Const.EX_KEY_EXTERNAL_NFC_DATA));
            } else if (type != null && "image/gif".equals(type)) {

                item.setType(IcTagUtil.LAYOUT2_TYPE_GIF);
                item.setTypeStr("image/gif");
                item.setData(intent.getByteArrayExtra(Const.EX_KEY_EXTERNAL_NFC_DATA));
            } else if (type != null && "image/jpeg".equals(type)) {

                item.setType(IcTagUtil.LAYOUT2_TYPE_JPEG);
                item.setTypeStr("image/jpeg");
                item.setData(intent.getByteArrayExtra(Const.EX_KEY_EXTERNAL_NFC_DATA));
            } else if (type != null && "audio/midi".equals(type)) {

                item.setType(IcTagUtil.LAYOUT2_TYPE_SMF);
                item.setTypeStr("audio/midi");
                item.setData(intent.getByteArrayExtra(Const.EX_KEY_EXTERNAL_NFC_DATA));
            } else if (type != null && "application/x-mld".equals(type)) {

                item.setType(IcTagUtil.LAYOUT2_TYPE_MFI);
                item.setTypeStr("application/x-mld");
                item.setData(intent.getByteArrayExtra(Const.EX_KEY_EXTERNAL_NFC_DATA));
            } else if (type != null && "text/plain".equals(type)) {
                // For text/plain, parseParam leaves NfcData as a String, so it is read as a string
                // here rather than as bytes.
                item = MakeTextActivity.makeTextTagItem(intent.getStringExtra(Const.EX_KEY_EXTERNAL_NFC_DATA));
            } else {
                // ByteArrayからStringに変換
                String data = null;
                try {
                    // If the extra is missing or not a byte array, getByteArrayExtra returns null
                    // and the constructor throws, so data stays null when it is passed on.
                    data = new String(intent.getByteArrayExtra(Const.EX_KEY_EXTERNAL_NFC_DATA), Const.UTF8);
                } catch (Exception e) {
                    // 例外が発生しても、処理を続行する
                }

                if (Util.isDebug()) { Log.d(TAG, "## external write text=" + data); }

                // Any unlisted or absent Type falls back to a text item built from the decoded
                // UTF-8 text.
                item = MakeTextActivity.makeTextTagItem(data);
            }
            if (Util.isDebug()) { Log.d(TAG, "## item=" + item); }
        }
        return item;
    }

    /** デフォルトのタイムアウト値(sec)　外部アプリ起動時のみ適用 */
    public static int DEFAULT_EXTERNAL_POLLING_TIMEOUT = 30;


    /** 外部アプリからの処理を実行 */
    public boolean isExternal() {
        return isExternal;
    }
    /** 外部アプリからの処理を実行 */
    public void setExternal(boolean isExternal) {
        this.isExternal = isExternal;
    }
    /** 外部アプリ起動時のタイムアウト値 */
    public int getExternalTimeout() {
        return externalTimeout;
    }
    /** 外部アプリ起動時のタイムアウト値 */
    public void setExternalTimeout(int externalTimeout) {
        this.externalTimeout = externalTimeout;
    }
    /** 外部アプリから渡されたタグアイテム */
    public TagItem getExternalTagItem() {
        // Returns the item exactly as it was last set, or null after init.
        return externalTagItem;
    }
    /** 外部アプリから渡されたタグアイテム */
    public void setExternalTagItem(TagItem externalTagItem) {
        this.externalTagItem = externalTagItem;
    }


}
