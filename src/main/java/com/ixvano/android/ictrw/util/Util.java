/*
 * Static helpers shared by the app's activities and its MonitoringService. They cover logging, hex
 * and string conversion, parsing scanned barcode text into a key/value map, sound and vibration
 * feedback, cache files, NFC foreground dispatch, the status-bar notification, starting and
 * stopping the service, and the common four-icon bottom menu. parseBarcode chooses a branch by
 * prefix and delegates to parseBarcodeSub and getVcardProp. playSound(Context, boolean) picks a
 * resource through getSoundResourceId. State lives in static fields: the last Context passed to
 * three getters, dialog flags, the last notification state, the dispatch flag, a pending-poll flag
 * and the screen that opened the list view.
 */
package com.ixvano.android.ictrw.util;

import a_vcard.android.syncml.pim.PropertyNode;
import a_vcard.android.syncml.pim.VDataBuilder;
import a_vcard.android.syncml.pim.VNode;
import a_vcard.android.syncml.pim.vcard.VCardParser;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvano.android.ictrw.R;
import com.ixvano.android.ictrw.activity.BarcodeActivity;
import com.ixvano.android.ictrw.activity.BaseActivity;
import com.ixvano.android.ictrw.activity.ExternalActivity;
import com.ixvano.android.ictrw.activity.MakeActivity;
import com.ixvano.android.ictrw.activity.ReadListActivity;
import com.ixvano.android.ictrw.activity.TopActivity;
import com.ixvano.android.ictrw.service.MonitoringService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 共通処理クラス
 */
public class Util {
    /**
     * ログ用タグ
     */
    private static final String TAG = Util.class.getSimpleName();
    /**
     * デバッグモード
     */
    private static boolean isDebug = false;

    /**
     * Holds the Context most recently passed to isDebug(Context), getVersionName or
     * getVersionCode, which are the only places that assign it; getContext therefore returns null
     * until one of them has run.
     */
    private static Context mContext;

    private static final String TAG_URL_FORMAT = "ictrwdate=%1$s&ictrwtag=%2$s";
    private static final String TAG_URL_KEY = "SSID=";

    /**
     * Returns the stored Context as is, so a caller may get an Activity that has since finished or
     * a null if none of the recording methods has been called.
     */
    public static Context getContext(){
        return mContext;
    }

    /**
     * 重複起動ダイアログ表示状態
     */
    private static boolean shownConflictDialog = false;
    /** 重複起動ダイアログ表示状態を取得 */
    public static boolean isShownConflictDialog() {
        // checkConflictFelicaForMake reads this flag and shows no conflict dialog while it is
        // true; nothing in this class sets it, so callers decide when it is raised and cleared.
        return shownConflictDialog;
    }
    /** 重複起動ダイアログ表示状態を設定 */
    public static void setShownConflictDialog(boolean flag) {
        // Plain setter with no side effects; the flag is static, so a value set from one activity
        // is seen by every other screen.
        shownConflictDialog = flag;
    }

    /**
     * アプリ設定ダイアログ表示状態
     */
    private static boolean shownAppSelectDialog = false;
    /** アプリ設定ダイアログ表示状態を取得 */
    public static boolean isShownAppSelectDialog() {
        // Only stored and returned here; no method of this class reads it for any decision.
        return shownAppSelectDialog;
    }
    /** アプリ設定ダイアログ表示状態を設定 */
    public static void setShownAppSelectDialog(boolean val) {
        // Setter for the app-selection dialog flag; shared process-wide like the other static
        // flags.
        shownAppSelectDialog = val;
    }

    /** デバックモードを取得 */
    public static boolean isDebug() {
        // The backing field is private and starts false, and no statement in this class assigns
        // it, so every isDebug()-guarded log below stays silent.
        return isDebug;
    }
    /** デバックモードを取得 */
    public static boolean isDebug(Context context) {
        // Records the context for getContext before returning the same value as the no-argument
        // overload.
        mContext = context;
        return isDebug();
    }
    /** アプリのバージョン名を取得 */
    public static String getVersionName(Context context) {
        mContext = context;
        // Starts as null so a failed package lookup is returned as null rather than an empty name;
        // the error is only logged.
        String name = null;
        try {
            PackageManager mgr = context.getPackageManager();
            PackageInfo info = mgr.getPackageInfo(context.getPackageName(), 0);
            name = info.versionName;
        } catch (Exception e) {
            Log.e(TAG, "## ", e);
        }
        return name;
    }
    /** アプリのバージョンコードを取得 */
    public static int getVersionCode(Context context) {
        mContext = context;
        // -1 is the result when the package lookup fails; updateSettings compares this against 17,
        // so a failed lookup skips its migration.
        int code = -1;
        try {
            PackageManager mgr = context.getPackageManager();
            PackageInfo info = mgr.getPackageInfo(context.getPackageName(), 0);
            code = info.versionCode;
        } catch (Exception e) {
            Log.e(TAG, "## ", e);
        }
        return code;
    }

    /**
     * MAPの内容をログ出力する。
     * @param map Map
     */
    public static void log(Map<String, String> map) {
        // Each entry is logged at debug level under the fully qualified class name, not TAG, so
        // the lines must be filtered by that name.
        if (map != null) {
            for (String key : map.keySet()) {
                Log.d(Util.class.getName(), "## key=" + key + ", val=" + map.get(key));
            }
        } else {
            Log.d(Util.class.getName(), "## map is null.");
        }
    }

    /**
     * 配列の内容をログ出力する。
     * @param list 配列
     */
    public static void log(List<String> list) {
        if (list != null) {
            // Converts to an array so the whole list prints as one comma-joined line through the
            // String[] overload; a null list logs nothing at all, unlike the other overloads.
            Util.log(list.toArray(new String[list.size()]));
        }
    }

    /**
     * 二次元配列の内容をログ出力する。
     * @param list 二次元配列
     */
    public static void log(String[][] list) {
        if (list != null) {
            for (String[] str : list) {
                // Each row becomes its own log line; a null row is handled by the String[]
                // overload and logs its null message.
                Util.log(str);
            }
        } else {
            Log.d(Util.class.getName(), "## list is null.");
        }
    }

    /**
     * 配列の内容をログ出力する。
     * @param list 配列
     */
    public static void log(String[] list) {
        if (list != null) {
            // Builds a comma-separated line with no spaces; null elements print as "null", so
            // {"a", null, "b"} logs "## a,null,b".
            StringBuffer strbf = new StringBuffer();
            for (String str : list) {
                if (strbf.length() != 0) {
                    strbf.append(",");
                }
                strbf.append(str);
            }
            Log.d(Util.class.getName(), "## " + strbf.toString());
        } else {
            Log.d(Util.class.getName(), "## array is null.");
        }
    }

    /**
     *  文字列の特殊文字をエスケープする。
     * @param str 対象文字列
     * @return エスケープ後文字列
     */
    public static String escapeHtml(String str) {
        // The ampersand must be replaced first; otherwise the "&" inside the "&lt;" and "&gt;"
        // produced later would be escaped again. For example "<&" becomes "&lt;&amp;". Quotes are
        // left as they are.
        return str == null ? null
                : str.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");

    }

    /**
     *  ScaledDensityを取得する
     * @param activity アクティビティ
     * @return ScaledDensity
     */
    public static float getScaledDensity(Activity activity) {
        // The DisplayMetrics is filled from the default display; scaledDensity includes the user's
        // font-size setting, unlike plain density.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.scaledDensity;
    }

    /**
     * READチェーンマップより名称を取得する。
     * @param chainMap READチェーンマップ
     * @param val TargetVal値
     * @return 名称
     */
    public static String getNameByValue(String[][] chainMap, String val) {
        // Expects exactly two rows: row 0 holds names and row 1 holds values at matching indices.
        // With {{"A","B"},{"x","y"}} and "y", indexOf gives 1 and "B" is returned. Row 0 must be
        // at least as long as row 1, duplicate values resolve to the first match, and an unknown
        // value or malformed map returns null.
        if (chainMap != null && chainMap.length == 2 && chainMap[0] != null && chainMap[1] != null) {
            List<String> list = Arrays.asList(chainMap[1]);
            int pos = list.indexOf(val);
            if (pos >= 0) {
                return chainMap[0][pos];
            }
        }
        return null;
    }

    /**
     * バイト列を16進数文字列に変換する。
     * @param byteArray バイト列
     * @return 16進数文字列
     */
    public static String asHex(byte[] byteArray) {
        // Returns null for a null array and "" for an empty one.
        if (byteArray != null) {
            StringBuffer strbuf = new StringBuffer(byteArray.length * 2);
            int i;
            for (i = 0; i < byteArray.length; i++) {
                // Masking with 0xff turns the signed byte into 0..255, so (byte)0xFF gives 255
                // rather than -1 and is printed as "ff".
                int bt = byteArray[i] & 0xff;
                // Values below 16 get a leading zero so every byte takes exactly two lowercase
                // digits; {0x0A, 0xFF} becomes "0aff".
                if (bt < 16) {
                    strbuf.append("0");
                }
                strbuf.append(Integer.toHexString(bt));
            }
            return strbuf.toString();
        }
        return null;
    }

    /**
     * 16進数文字列をバイト列に変換する。
     * @param hexStr 16進数文字列
     * @return バイト列
     */
    public static byte[] asByteArray(String hexStr) {
        try {
            // The length is halved with integer division, so an odd trailing character is ignored:
            // "abc" yields the single byte 0xab.
            byte[] result = new byte[hexStr.length() / 2];
            for (int i = 0; i < result.length; i++) {
                // Each pair of characters is parsed in base 16 and narrowed to a byte, so "ff"
                // becomes -1 as a byte.
                result[i] = (byte) Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16);
            }
            return result;
        } catch (Exception e) {
            // A null string or any pair that is not valid hex ends the whole conversion with null,
            // not a partial array.
            return null;
        }
    }

    /**
     * nullはブランクに置換する。
     * @param str 対象文字列
     * @return 置換後文字列
     */
    public static String nvl(String str) {
        return str == null ? "" : str;
    }

    /**
     * 引数1+対象文字列+引数3を返す。対象文字列がnullの場合はブランク。
     * @param str1 引数1
     * @param targetStr 対象文字列
     * @param str2 引数3
     * @return 返却値
     */
    public static String nvl(String str1, String targetStr, String str2) {
        // Wraps the target only when it exists: ("(", "x", ")") gives "(x)", while a null target
        // gives "" with no wrapper text at all.
        return targetStr != null ? str1 + targetStr + str2 : "";
    }

    /**
     * 文字列を整数に変換する。
     * @param str 対象文字列
     * @return 整数値。変換に失敗した場合は0。
     */
    public static int parseInt(String str) {
        // Returns 0 for null, blank, non-numeric or out-of-range text, so callers cannot tell a
        // real 0 from a failed parse.
        int result = 0;
        try {
            result = Integer.parseInt(str);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * 文字列サイズのNullチェックを行う。
     * @param str 対象文字列
     * @return null/NULL文字の場合true。
     */
    public static boolean isEmpty(String str) {
        return (str == null || str.length() == 0);
    }

    /**
     * 文字列サイズのリスト要素チェックを行う。
     * @param list リストデータ
     * @return 要素数が0の場合true。
     */
    public static boolean isEmpty(List list) {
        return (list == null || list.size() == 0);
    }

    /**
     * 文字列サイズのマップ要素チェックを行う。
     * @param map マップデータ
     * @return 要素数が0の場合true。
     */
    public static boolean isEmpty(Map map) {
        return (map == null || map.size() == 0);
    }

    /**
     * シリアル番号を取得する。
     * @param context コンテキスト
     * @return シリアル番号
     */
    public static String getSerialNumber(Context context) {
        // Tries a chain of identifiers and moves on only when the previous one is empty:
        // subscriber ID, device ID, Settings.Secure.ANDROID_ID, Build.SERIAL on API 9 and above,
        // and finally Build.MODEL followed by the SDK level. The last step always produces
        // non-empty text.
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String serial = null;

        // serial is still null here, so the chain always starts from the subscriber ID.
        if (TextUtils.isEmpty(serial)) {
            // telManager.getSubscriberId()を使用してシリアル番号を取得できなければ、telManager.getDeviceId()を使用する
            serial = telManager.getSubscriberId();
            if (isDebug()) Log.d(TAG, "## SubscriberId=" + serial);
            if (TextUtils.isEmpty(serial)) {
                serial = telManager.getDeviceId();
                if (isDebug()) Log.d(TAG, "## DeviceId=" + serial);
                if (TextUtils.isEmpty(serial)) {
                    try {
                        // Throwable is caught so that any failure of this lookup just falls
                        // through to the next fallback.
                        serial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    } catch (Throwable e) {
                        // ignore.
                    }
                    if (isDebug()) Log.d(TAG, "## AndroidId=" + serial);
                    if (TextUtils.isEmpty(serial)) {
                        try {
                            // Build.SERIAL only exists from API 9; older platforms get null so the
                            // model-based fallback runs.
                            if (9 <= android.os.Build.VERSION.SDK_INT) {
                                serial = android.os.Build.SERIAL;
                            } else {
                                serial = null;
                            }
                        } catch (Throwable e) {
                            // ignore.
                        }
                        if (isDebug()) Log.d(TAG, "## SERIAL=" + serial);
                        if (TextUtils.isEmpty(serial)) {
                            // Concatenates model and SDK level directly, for example model "X1" on
                            // SDK 19 gives "X119"; this is not unique across devices of the same
                            // model.
                            serial = android.os.Build.MODEL + android.os.Build.VERSION.SDK_INT;
                            if (isDebug()) Log.d(TAG, "## MODEL+SDK=" + serial);
                        }
                    }
                }
            }
        }

        return serial;
    }

    /**
     * 対象文字列が指定サイズになるまで補正文字を繰り返し先頭に加える。
     * @param src 対象文字列
     * @param size 指定サイズ
     * @param pad 補正文字
     * @return 補正後文字列
     */
    public static String paddingString(String src, int size, String pad) {
        // Prepends pad once for every missing character, counted from the source length. ("7", 3,
        // "0") gives "007", but a two-character pad over-fills: ("7", 3, "ab") gives "abab7". A
        // null source or one already at least size long is returned unchanged.
        String ret = src;
        if (src != null && size > src.length()) {
            ret = src;
            for (int i = ret.length(); i < size; i++) {
                ret = pad + ret;
            }
        }
        return ret;
    }

    /**
     * ビットマップをリサイズする。
     * @param d 描画オブジェクト
     * @param toWidth Width（px）
     * @param toHeight Height（px）
     * @return 描画オブジェクト
     */
    public static Drawable resizeBitmap(Drawable d, int toWidth, int toHeight) {
        // The Drawable must be a BitmapDrawable, otherwise the cast throws; a null drawable
        // returns null.
        Drawable dRet = null;
        if (d != null) {
            Bitmap org = ((BitmapDrawable) d).getBitmap();
            Matrix matrix = new Matrix();
            // Width and height are scaled independently, so aspect ratio is not kept: 200x100 to
            // 50x50 gives scaleW 0.25 and scaleH 0.5.
            float scaleW = (float) toWidth / org.getWidth();
            float scaleH = (float) toHeight / org.getHeight();
            matrix.postScale(scaleW, scaleH);
            // The filter flag is true, so downscaling is smoothed; the result is a new Bitmap and
            // the original is left untouched.
            Bitmap resized = Bitmap.createBitmap(org, 0, 0, org.getWidth(), org.getHeight(), matrix, true);
            dRet = new BitmapDrawable(resized);
        }
        return dRet;
    }

    /**
     * 文字列をハッシュ化する(MD5)。
     * @param src 対象文字列
     * @return ハッシュ値の16進数文字列
     */
    public static String crypt(String src) {
        // Null or empty input returns null; otherwise the result is the 32-character lowercase hex
        // MD5 from asHex, or null if the digest cannot be created.
        String dest = null;
        if (isEmpty(src)) {
            dest = null;
        } else {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                // getBytes() uses the platform default charset, so the same text hashes
                // differently if that charset differs.
                digest.update(src.getBytes());
                byte[] _src = digest.digest();
                dest = asHex(_src);
            } catch (Exception e) {
                // ignore.
            }
        }
        return dest;
    }

    /**
     * 対象URLを変更せずに返す。
     * @param ssid 対象URL
     * @param date 日付
     * @param tag タグ
     * @return 対象URL
     */
    public static String changeTagUrl(String ssid, long date, String tag) {
        return ssid;
    }

    /**
     * Last show flag passed to the notification; updateStatusBar compares against it to skip
     * reposting an unchanged notification. Null until the first update that has a polling flag.
     */
    private static Boolean statusBarStateShow = null;
    /**
     * Last polling flag shown (1 start, 2 stop, 3 started); also used as the default when
     * updateStatusBar receives a null flag.
     */
    private static Integer statusBarStatePolling = null;

    /**
     * 設定情報を更新する。
     * @param context コンテキスト
     */
    public static final void updateSettings(Context context) {
        // Runs only when this app's version code is 17 or higher, so the -1 from a failed lookup
        // skips it. It runs on every call, not once.
        if (17 <= Util.getVersionCode(context)) {
            SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            int soundId = sp.getInt("action_sound", 1);
            // Stored sound IDs above 4 are folded into the range getSoundResourceId knows: 10
            // becomes 3, 11 becomes 4, and any other value above 4 becomes 1. IDs 0 to 4 are left
            // alone and nothing is written.
            if (4 < soundId) {
                if (soundId == 10) {
                    soundId = 3;
                } else if (soundId == 11) {
                    soundId = 4;
                } else {
                    soundId = 1;
                }
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("action_sound", soundId);
                // commit() writes synchronously on the calling thread, so the new value is on disk
                // before the next read.
                editor.commit();
            }

            // The whole "preferred_apps" preference file is emptied on every call that passes the
            // version check.
            sp = context.getSharedPreferences("preferred_apps", Context.MODE_PRIVATE);
            sp.edit().clear().commit();
        }
    }

    /**
     * バイブレータを起動する。
     * @param context コンテキスト
     */
    public static void playVibrator(Context context) {
        // The default pattern waits 0 ms and then vibrates for 100 ms.
        Util.playVibrator(context, new long[]{0, 100L});
    }

    /**
     * バイブレータを起動する。
     * @param context コンテキスト
     * @param pattern 振動パターン
     */
    public static void playVibrator(Context context, long[] pattern) {
        // The pattern alternates off and on durations in milliseconds, starting with an off
        // period; the call needs the vibrate permission.
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // 1回振動させる
        vibrator.vibrate(pattern, -1);
    }

    /**
     * バイブレータを停止する。
     * @param context コンテキスト
     */
    public static void cancelVibrator(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Stops any vibration in progress, including a pattern started by playVibrator.
        vibrator.cancel();
    }

    /**
     * サウンドを再生する。
     * @param context コンテキスト
     * @param isSuccess 読み込みに成功した場合True、失敗の場合False
     */
    public static void playSound(Context context,boolean isSuccess){
        // On success the device vibrates and then plays the user's chosen sound, defaulting to ID
        // 1; on failure only the NG sound plays, with no vibration.
        SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        if (isSuccess) {
            Util.playVibrator(context);

            // The stored ID goes through getSoundResourceId, so ID 0 maps to resource 0 and the
            // later playSound call returns without playing anything.
            Util.playSound(context, getSoundResourceId(sp.getInt("action_sound", 1)));
        } else {
            Util.playSound(context, R.raw.sound_ng);
        }
    }

    /**
     * Maps a stored sound ID to a raw resource. 0 gives 0, meaning silent; 2, 3 and 4 give sound2
     * to sound4; 1 and every other value, for example 7, fall back to sound1.
     */
    public static int getSoundResourceId(int soundId) {
        int resId = R.raw.sound1;
        switch (soundId) {
            case 0:
                resId = 0;
                break;
            case 2:
                resId = R.raw.sound2;
                break;
            case 3:
                resId = R.raw.sound3;
                break;
            case 4:
                resId = R.raw.sound4;
                break;
            default:
                resId = R.raw.sound1;
                break;
        }
        return resId;
    }

    /**
     * サウンドをstreamに設定して再生する。
     * @param context コンテキスト
     * @param resid リソースID
     */
    public static void playSound(Context context, int resid){
        // Resource ID 0 is the silent setting from getSoundResourceId, so nothing is created or
        // played.
        if (resid == 0) return;
        MediaPlayer mp = new MediaPlayer();
        if (mp != null) {
            // The player releases itself when playback ends, so each call's MediaPlayer frees its
            // resources without the caller keeping a reference.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            try {
                mp.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + resid));
                // The ring stream is used, so loudness follows the ringer volume rather than media
                // volume; the stream type must be set before prepare().
                mp.setAudioStreamType(AudioManager.STREAM_RING);
                mp.setLooping(false);
                // prepare() is synchronous and runs on the calling thread; any failure here or in
                // start() is swallowed silently.
                mp.prepare();
                mp.seekTo(0);
                mp.start();
            } catch (Exception e) {
                // ignore.
            }
        }
    }

    /**
     * Second-resolution timestamp used in cache file names; two files with the same prefix created
     * within one second get the same name.
     */
    public static final SimpleDateFormat yyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * キャッシュファイルを作成する。
     * @return ファイルオブジェクト
     */
    public static File createCacheFile(Context context, String prefix, String suffix){
        // Returns null when any argument is null, when external storage is not mounted, or when an
        // exception occurs. Otherwise it returns a File under <external storage>/<package name>
        // whose name is prefix, "_", a 14-digit timestamp and suffix, for example
        // "scan_<timestamp>.png". The file itself is not created here unless the temp-file
        // fallback runs.
        File file = null;
        if (context != null && prefix != null && suffix != null) {
            boolean isSdcard = false;
            if (!isSdcard) {
                // Only a mounted external store is used; read-only or absent storage falls
                // straight through to the null result.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    try {
                        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getPackageName());
                        if (dir.exists() && dir.isDirectory()) {
                            File[] files = dir.listFiles();
                            // 古いファイルから削除し、99件まで残す
                            if (99 < files.length) {
                                // Files are sorted by name, which for the prefix_yyyyMMddHHmmss
                                // names is oldest first, and deleted until 99 remain. For example,
                                // 105 files lead to the oldest 6 being deleted.
                                Arrays.sort(files);
                                int i = 0;
                                for (File f : files) {
                                    if (!(i < files.length) || !(99 < files.length - i)) break;
                                    f.delete();
                                    i++;
                                }
                            }
                        }
                        File cacheFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getPackageName() + "/" + prefix + "_" + yyyyMMddHHmmss.format(new Date()) + suffix);
                        // If the directory is missing and cannot be created, a temp file is made
                        // instead in the default temp directory. That call creates an empty file
                        // and uses a generated name, not the timestamp format.
                        if (!cacheFile.getParentFile().exists() && !cacheFile.getParentFile().mkdirs()) {
                            cacheFile = File.createTempFile(prefix, suffix);
                        }
                        file = cacheFile;
                    } catch (Exception e) {
                        Log.e(TAG, "## " + e.getMessage(), e);
                    }
                }
            }
        }
        return file;
    }

    /**
     * Returns true only when every byte was written and flushed; a null file or buffer, or any I/O
     * error, returns false. The file must have a parent path, because getParentFile() is
     * dereferenced before the try block.
     */
    public static boolean saveFile(File file, byte[] buff) {
        boolean result = false;
        if (file != null && buff != null) {
            // Missing parent directories are created first; the result of mkdirs is not checked,
            // so a failure shows up as an exception when the stream is opened.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            // The old file is removed before writing, so if the write then fails the previous
            // content is gone and false is returned.
            file.delete();
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new ByteArrayInputStream(buff);
                // The ByteArrayInputStream is copied in 4096-byte chunks; for an in-memory buffer
                // this is equivalent to one write of the whole array.
                out = new FileOutputStream(file);
                byte[] bytes = new byte[4096];
                int bytesRead;
                while ((bytesRead = in.read(bytes)) != -1) {
                    out.write(bytes, 0, bytesRead);
                }
                out.flush();
                result = true;
            } catch (Exception e) {
                Log.e(TAG,"## ",e);
            } finally {
                if (in != null) try { in.close(); } catch (Exception e) { }
                if (out != null) try { out.close(); } catch (Exception e) { }
            }
        }
        return result;
    }
    /**
     * バーコード読み込み結果文字列をMAPに変換する。
     * @param barcodeStr バーコード文字列
     * @return データMAP
     */
    public static Map<String, String> parseBarcode(String barcodeStr) {
        // A null barcode returns null. Any other input returns a map, possibly empty or partly
        // filled, because exceptions are caught below. The branches are tested in a fixed order
        // and the first match wins, so, for example, text containing "MECARD:" anywhere is never
        // treated as a plain URL.
        if (barcodeStr == null) return null;
        // A LinkedHashMap keeps insertion order, so callers iterating the map see fields in the
        // order they were parsed.
        Map<String, String> barcodeMap = new LinkedHashMap<String, String>();
        try {
            // The vCard branch needs the text to begin exactly with "BEGIN:VCARD", case-sensitive;
            // if the parser returns false the map stays empty.
            if (barcodeStr.startsWith("BEGIN:VCARD")) {
                // VCARDの解析
                VCardParser parser = new VCardParser();
                VDataBuilder builder = new VDataBuilder();
                if (parser.parse(barcodeStr, "utf-8", builder)) {
                    barcodeMap.put("carrier", "unknown");
                    barcodeMap.put("type", "card");
                    // Every card in the text is walked. Single-valued keys such as name1 or
                    // company are overwritten by later properties, while TEL and EMAIL fill the
                    // first free of three numbered slots.
                    List<VNode> pimContacts = builder.vNodeList;
                    for (VNode contact : pimContacts) {
                        ArrayList<PropertyNode> props = contact.propList;
                        for (PropertyNode prop : props) {
                            // N is split on ";": "Doe;John" gives name1 "Doe" and name2 "John",
                            // and a single component leaves name2 empty.
                            if ("N".equalsIgnoreCase(prop.propName)) {
                                String[] dataArray = prop.propValue.split(";");
                                barcodeMap.put("name1", dataArray[0]);
                                if (2 <= dataArray.length) {
                                    barcodeMap.put("name2", dataArray[1]);
                                } else {
                                    barcodeMap.put("name2", "");
                                }
                            } else if ("FN".equalsIgnoreCase(prop.propName)) {
                                // FN is used only when no name1 exists yet, so a structured N
                                // always wins. An N that comes after FN still overwrites it.
                                if (barcodeMap.containsKey("name1") == false) {
                                    barcodeMap.put("name1", prop.propValue);
                                    barcodeMap.put("name2", "");
                                }
                            } else if ("X-PHONETIC-FIRST-NAME".equalsIgnoreCase(prop.propName)) {
                                // Phonetic first name goes to name2_kana and phonetic last name to
                                // name1_kana, matching N, where name1 is the first component.
                                barcodeMap.put("name2_kana", prop.propValue);
                            } else if ("X-PHONETIC-LAST-NAME".equalsIgnoreCase(prop.propName)) {
                                barcodeMap.put("name1_kana", prop.propValue);
                            } else if ("ORG".equalsIgnoreCase(prop.propName)) {
                                barcodeMap.put("company", prop.propValue);
                            } else if ("TITLE".equalsIgnoreCase(prop.propName)) {
                                barcodeMap.put("job_title", prop.propValue);
                            } else if ("TEL".equalsIgnoreCase(prop.propName)) {
                                // The TYPE parameters become a numeric type via getVcardProp; the
                                // _type key is written only when a known type was found.
                                String type = getVcardProp(prop.propName, prop.paramMap_TYPE);
                                // Numbers fill tel1, tel2 and tel3 in order of appearance; a
                                // fourth TEL and any later ones are dropped.
                                if (barcodeMap.containsKey("tel1") == false) {
                                    barcodeMap.put("tel1", prop.propValue);
                                    if (type != null) {
                                        barcodeMap.put("tel1_type", type);
                                    }
                                } else if (barcodeMap.containsKey("tel2") == false) {
                                    barcodeMap.put("tel2", prop.propValue);
                                    if (type != null) {
                                        barcodeMap.put("tel2_type", type);
                                    }
                                } else if (barcodeMap.containsKey("tel3") == false) {
                                    barcodeMap.put("tel3", prop.propValue);
                                    if (type != null) {
                                        barcodeMap.put("tel3_type", type);
                                    }
                                }
                            } else if ("EMAIL".equalsIgnoreCase(prop.propName)) {
                                // Email addresses fill email1 to email3 the same way as phone
                                // numbers, each with an optional numeric type.
                                String type = getVcardProp(prop.propName, prop.paramMap_TYPE);
                                if (barcodeMap.containsKey("email1") == false) {
                                    barcodeMap.put("email1", prop.propValue);
                                    if (type != null) {
                                        barcodeMap.put("email1_type", type);
                                    }
                                } else if (barcodeMap.containsKey("email2") == false) {
                                    barcodeMap.put("email2", prop.propValue);
                                    if (type != null) {
                                        barcodeMap.put("email2_type", type);
                                    }
                                } else if (barcodeMap.containsKey("email3") == false) {
                                    barcodeMap.put("email3", prop.propValue);
                                    if (type != null) {
                                        barcodeMap.put("email3_type", type);
                                    }
                                }
                            } else if ("ADR".equalsIgnoreCase(prop.propName)) {
                                // The ADR value is stored as the parser delivers it, without
                                // splitting it into components; a later ADR replaces an earlier
                                // one.
                                barcodeMap.put("address", prop.propValue);
                            }
                        }
                    }
                }
            } else if (barcodeStr.indexOf("MECARD:") >= 0) {
                // 連絡先対応
                barcodeMap.put("carrier", "docomo");
                // The prefix may appear anywhere; text before it is kept under "text", and its
                // trailing separator is trimmed after all branches have run.
                barcodeMap.put("type", "card");
                String str = "";
                int pos = -1;
                pos = barcodeStr.indexOf("MECARD:");
                // pos is greater than 0 only when something precedes the prefix; at index 0 no
                // "text" key is written.
                if (pos > 0) {
                    barcodeMap.put("text", barcodeStr.substring(0, pos));
                }
                // Fields are searched only after the prefix. Each value runs up to the next ";",
                // so "MECARD:N:Doe,John;TEL:123;;" gives name1 "Doe", name2 "John" and tel1 "123".
                str = barcodeStr.substring(pos + "MECARD:".length());
                // The name is split on ",", so a single component leaves name2 empty.
                String text = parseBarcodeSub(str, "N:", ";", 1);
                if (text != null) {
                    String[] data = text.split(",");
                    barcodeMap.put("name1", data[0]);
                    if (2 <= data.length) {
                        barcodeMap.put("name2", data[1]);
                    } else {
                        barcodeMap.put("name2", "");
                    }
                }
                // SOUND holds the reading and is split on "," the same way as N, into name1_kana
                // and name2_kana.
                text = parseBarcodeSub(str, "SOUND:", ";", 1);
                if (text != null) {
                    String[] data = text.split(",");
                    barcodeMap.put("name1_kana", data[0]);
                    if (2 <= data.length) {
                        barcodeMap.put("name2_kana", data[1]);
                    } else {
                        barcodeMap.put("name2_kana", "");
                    }
                }
                // The last argument selects the nth occurrence, so the three calls pick the first,
                // second and third TEL; missing occurrences return null and leave the key out.
                text = parseBarcodeSub(str, "TEL:", ";", 1);
                if (text != null) {
                    barcodeMap.put("tel1", text);
                }
                text = parseBarcodeSub(str, "TEL:", ";", 2);
                if (text != null) {
                    barcodeMap.put("tel2", text);
                }
                text = parseBarcodeSub(str, "TEL:", ";", 3);
                if (text != null) {
                    barcodeMap.put("tel3", text);
                }
                text = parseBarcodeSub(str, "EMAIL:", ";", 1);
                if (text != null) {
                    barcodeMap.put("email1", text);
                }
                text = parseBarcodeSub(str, "EMAIL:", ";", 2);
                if (text != null) {
                    barcodeMap.put("email2", text);
                }
                text = parseBarcodeSub(str, "EMAIL:", ";", 3);
                if (text != null) {
                    barcodeMap.put("email3", text);
                }
                // Only the first ADR and the first NOTE are read; a value containing ";" is cut at
                // that character.
                text = parseBarcodeSub(str, "ADR:", ";", 1);
                if (text != null) {
                    barcodeMap.put("address", text);
                }
                text = parseBarcodeSub(str, "NOTE:", ";", 1);
                if (text != null) {
                    barcodeMap.put("note", text);
                }
            } else if (barcodeStr.startsWith("MEMORY:")) {
                // This format is line-based: the text must start with "MEMORY:" and is split on
                // Const.LS, and each line is matched by its own prefix.
                barcodeMap.put("carrier", "kddi");
                barcodeMap.put("type", "card");
                String[] str_lines = barcodeStr.split(Const.LS);
                for (String line : str_lines) {
                    if (line.startsWith("MEMORY:")) {
                        barcodeMap.put("note", line.substring("MEMORY:".length()));
                    } else if (line.startsWith("NAME1:")) {
                        // NAME1 fills name1 and always blanks name2; NAME2 is a reading and goes
                        // to name1_kana, also blanking name2_kana.
                        barcodeMap.put("name1", line.substring("NAME1:".length()));
                        barcodeMap.put("name2", "");
                    } else if (line.startsWith("NAME2:")) {
                        barcodeMap.put("name1_kana", line.substring("NAME2:".length()));
                        barcodeMap.put("name2_kana", "");
                    } else if (line.startsWith("TEL1:")) {
                        barcodeMap.put("tel1", line.substring("TEL1:".length()));
                    } else if (line.startsWith("TEL2:")) {
                        barcodeMap.put("tel2", line.substring("TEL2:".length()));
                    } else if (line.startsWith("TEL3:")) {
                        barcodeMap.put("tel3", line.substring("TEL3:".length()));
                    } else if (line.startsWith("MAIL1:")) {
                        barcodeMap.put("email1", line.substring("MAIL1:".length()));
                    } else if (line.startsWith("MAIL2:")) {
                        barcodeMap.put("email2", line.substring("MAIL2:".length()));
                    } else if (line.startsWith("MAIL3:")) {
                        barcodeMap.put("email3", line.substring("MAIL3:".length()));
                    } else if (line.startsWith("ADD:")) {
                        barcodeMap.put("address", line.substring("ADD:".length()));
                    }
                }
            } else if (barcodeStr.indexOf("MATMSG:") >= 0) {
                // Eメール対応
                barcodeMap.put("carrier", "docomo");
                // Email in a tag-value form: TO, SUB and BODY each end at the next ";", so a body
                // that contains ";" is truncated there.
                barcodeMap.put("type", "email");
                String str = "";
                int pos = -1;
                // As in the contact branch, text before the prefix is kept under "text".
                pos = barcodeStr.indexOf("MATMSG:");
                if (pos > 0) {
                    barcodeMap.put("text", barcodeStr.substring(0, pos));
                }
                str = barcodeStr.substring(pos + "MATMSG:".length());
                String text = parseBarcodeSub(str, "TO:", ";", 1);
                if (text != null) {
                    barcodeMap.put("to", text);
                }
                text = parseBarcodeSub(str, "SUB:", ";", 1);
                if (text != null) {
                    barcodeMap.put("subject", text);
                }
                text = parseBarcodeSub(str, "BODY:", ";", 1);
                if (text != null) {
                    barcodeMap.put("body", text);
                }
            } else if (barcodeStr.startsWith("MAILTO:")) {
                // Line-based email form that must start with "MAILTO:". A later line with the same
                // prefix overwrites the earlier value.
                barcodeMap.put("carrier", "kddi");
                barcodeMap.put("type", "email");
                String[] str_lines = barcodeStr.split(Const.LS);
                for (String line : str_lines) {
                    if (line.startsWith("MAILTO:")) {
                        barcodeMap.put("to", line.substring("MAILTO:".length()));
                    } else if (line.startsWith("SUBJECT:")) {
                        barcodeMap.put("subject", line.substring("SUBJECT:".length()));
                    } else if (line.startsWith("BODY:")) {
                        barcodeMap.put("body", line.substring("BODY:".length()));
                    }
                }
            } else if (barcodeStr.indexOf("MEBKM:") >= 0) {
                // ブックマーク対応
                barcodeMap.put("carrier", "docomo");
                // Bookmark form: TITLE and URL, each ending at the next ";".
                barcodeMap.put("type", "bookmark");
                String str = "";
                int pos = -1;
                pos = barcodeStr.indexOf("MEBKM:");
                if (pos > 0) {
                    barcodeMap.put("text", barcodeStr.substring(0, pos));
                }
                str = barcodeStr.substring(pos + "MEBKM:".length());
                String text = parseBarcodeSub(str, "TITLE:", ";", 1);
                if (text != null) {
                    barcodeMap.put("title", text);
                }
                text = parseBarcodeSub(str, "URL:", ";", 1);
                if (text != null) {
                	text = text.replaceAll("\\\\:", ":");
                    barcodeMap.put("url", text);
                }
            } else if (barcodeStr.split(Const.LS).length == 1 && barcodeStr.indexOf("://") > 0) {
                // A single line with "://" after its first character is taken as a URL. Uri.parse
                // is called only as a check, and its result is discarded.
                try {
                    Uri.parse(barcodeStr);

                    String checkval = barcodeStr.toLowerCase();
                    if (checkval.startsWith("http://")) {
                        barcodeStr = "http" + barcodeStr.substring(4);
                    }
                    if (checkval.startsWith("https://")) {
                        barcodeStr = "https" + barcodeStr.substring(5);
                    }
                    barcodeMap.put("carrier", "kddi");
                    barcodeMap.put("type", "bookmark");
                    barcodeMap.put("url", barcodeStr);
                } catch (Exception e) {
                    // ignore.
                }
            } else if (barcodeStr.split(Const.LS).length == 1 && Pattern.compile(".+@.+\\..+").matcher(barcodeStr).matches()) {
                try {
                    barcodeMap.put("carrier", "unknown");
                    barcodeMap.put("type", "email");
                    barcodeMap.put("to", barcodeStr);
                } catch (Exception e) {
                    // ignore.
                }
            } else if (barcodeStr.split(Const.LS).length == 1 && (Pattern.compile("^0\\d{9,10}$").matcher(barcodeStr).matches() || Pattern.compile("^0\\d{1,4}-\\d{1,4}-\\d{4}$").matcher(barcodeStr).matches() && Pattern.compile("^0[\\d\\-]{11,12}$").matcher(barcodeStr).matches())) {
                // The phone branch accepts a single line that starts with 0 and is followed by 9
                // or 10 digits, for example "0312345678". It also accepts a line that matches both
                // the three-group hyphen pattern and the 12-to-13-character length pattern, for
                // example "03-1234-5678", because && binds tighter than ||.
                try {
                    barcodeMap.put("carrier", "unknown");
                    barcodeMap.put("type", "card");
                    barcodeMap.put("tel1", barcodeStr);
                } catch (Exception e) {
                    // ignore.
                }
            } else {
                // テキストとして扱う
                String[] lines = barcodeStr.split(Const.LS);
                // Anything else is plain text. Each line becomes text0, text1 and so on, with no
                // "type" or "carrier" key, and http/https schemes are lowercased the same way as
                // in the URL branch.
                for (int i = 0; i < lines.length; i++) {
                    String checkval = lines[i].toLowerCase();
                    if (checkval.startsWith("http://")) {
                        lines[i] = "http" + lines[i].substring(4);
                    }
                    if (checkval.startsWith("https://")) {
                        lines[i] = "https" + lines[i].substring(5);
                    }
                    barcodeMap.put("text" + i, lines[i]);
                }
            }
            // Applies only to the prefix text kept by the contact, email and bookmark branches. If
            // its last character equals Const.LS, that one character is removed.
            if (barcodeMap.containsKey("text")) {
                String tmp = barcodeMap.get("text");
                if (Const.LS.equals(tmp.substring(tmp.length() - 1, tmp.length()))){
                    barcodeMap.put("text", tmp.substring(0, tmp.length() - 1));
                }
            }
        } catch (Exception e) {
            // Errors are logged and the partly filled map is still returned, so callers must not
            // assume that a "type" key means the parse completed.
            Log.e(TAG, "## " + e.getMessage(), e);
        }
        // The map is never null at this point; an unrecognised format still yields at least text0.
        return barcodeMap;
    }
    /**
     * 固定値(前)と固定値(後)で囲まれた文字列のうち、指定番目のものを取得する。
     * @param str 対象文字列
     * @param Before 固定値(前)
     * @param After 固定値(後)
     * @param pos 取得位置
     * @return 指定位置の文字列
     */
    private static String parseBarcodeSub(String str, String Before, String After, int pos) {
        // Returns the text between the pos-th Before and the following After, or null if any
        // argument is empty or that occurrence is missing. For "TEL:1;TEL:2;" with pos 2, the
        // first pass ends at index 5 and the second finds "TEL:" at 6, returning "2". "TEL:;"
        // gives "" rather than null.
        if (str == null || str.length() == 0) return null;
        if (Before == null || Before.length() == 0) return null;
        if (After == null || After.length() == 0) return null;
        String ret = null;
        int index = 0;
        int i;
        for (i = 1; i <= pos; i++) {
            ret = null;
            // Each pass resumes at the previous terminator, so occurrences are counted left to
            // right without overlap.
            index = str.indexOf(Before, index);
            if (index >= 0) {
                int start = index;
                // The terminator is searched from the start of Before, not from its end, so a
                // Before that itself contains After ends the value before it starts.
                index = str.indexOf(After, index);
                if (index >= 0) {
                    // The value starts right after Before and stops before the terminator, so
                    // Before and After are never part of the result.
                    ret = str.substring(start + Before.length(), index);
                }
            }
            if (ret == null) {
                break;
            }
        }
        return ret;
    }
    /**
     * vCardのtypeパラメータから値を取得する。
     * @param key type名
     * @param parameter vCardのtypeの値
     * @return 項目毎に決められた整数値。取得失敗の場合はnull
     */
    private static String getVcardProp(String key, Set<String> parameter) {
        // Converts vCard TYPE parameters into a Phone or Email type constant written as a decimal
        // string. The first entry found in the fixed order below wins, so {"WORK","FAX_WORK"}
        // gives the WORK type. Matching is exact and case-sensitive. An empty set, another
        // property, or no recognised entry returns null.
        String res = null;
        if (parameter != null && parameter.size() > 0) {
            if ("TEL".equalsIgnoreCase(key)) {
                if (parameter.contains("HOME")) {
                    res = String.valueOf(Phone.TYPE_HOME);
                } else if (parameter.contains("MOBILE")) {
                    res = String.valueOf(Phone.TYPE_MOBILE);
                } else if (parameter.contains("WORK")) {
                    res = String.valueOf(Phone.TYPE_WORK);
                } else if (parameter.contains("FAX_WORK")) {
                    res = String.valueOf(Phone.TYPE_FAX_WORK);
                } else if (parameter.contains("FAX_HOME")) {
                    res = String.valueOf(Phone.TYPE_FAX_HOME);
                } else if (parameter.contains("PAGER")) {
                    res = String.valueOf(Phone.TYPE_PAGER);
                } else if (parameter.contains("OTHER")) {
                    res = String.valueOf(Phone.TYPE_OTHER);
                } else if (parameter.contains("CALLBACK")) {
                    res = String.valueOf(Phone.TYPE_CALLBACK);
                } else if (parameter.contains("CAR")) {
                    res = String.valueOf(Phone.TYPE_CAR);
                } else if (parameter.contains("COMPANY_MAIN")) {
                    res = String.valueOf(Phone.TYPE_COMPANY_MAIN);
                } else if (parameter.contains("ISDN")) {
                    res = String.valueOf(Phone.TYPE_ISDN);
                } else if (parameter.contains("MAIN")) {
                    res = String.valueOf(Phone.TYPE_MAIN);
                } else if (parameter.contains("OTHER_FAX")) {
                    res = String.valueOf(Phone.TYPE_OTHER_FAX);
                } else if (parameter.contains("RADIO")) {
                    res = String.valueOf(Phone.TYPE_RADIO);
                } else if (parameter.contains("TELEX")) {
                    res = String.valueOf(Phone.TYPE_TELEX);
                } else if (parameter.contains("TTY_TDD")) {
                    res = String.valueOf(Phone.TYPE_TTY_TDD);
                } else if (parameter.contains("WORK_MOBILE")) {
                    res = String.valueOf(Phone.TYPE_WORK_MOBILE);
                } else if (parameter.contains("WORK_PAGER")) {
                    res = String.valueOf(Phone.TYPE_WORK_PAGER);
                } else if (parameter.contains("ASSISTANT")) {
                    res = String.valueOf(Phone.TYPE_ASSISTANT);
                } else if (parameter.contains("MMS")) {
                    res = String.valueOf(Phone.TYPE_MMS);
                }
            } else if ("EMAIL".equalsIgnoreCase(key)) {
                // Email types recognise only HOME, WORK, OTHER and MOBILE, checked in that order.
                if (parameter.contains("HOME")) {
                    res = String.valueOf(Email.TYPE_HOME);
                } else if (parameter.contains("WORK")) {
                    res = String.valueOf(Email.TYPE_WORK);
                } else if (parameter.contains("OTHER")) {
                    res = String.valueOf(Email.TYPE_OTHER);
                } else if (parameter.contains("MOBILE")) {
                    res = String.valueOf(Email.TYPE_MOBILE);
                }
            }
        }
        return res;
    }

    /**
     * Reports whether the last enable or disable call actually reached the NFC adapter; calls
     * skipped by the version or isWrite check leave it unchanged.
     */
    public static boolean isEnableForegroundDispatch() {
        return isEnableForegroundDispatch;
    }
    private static boolean isEnableForegroundDispatch = false;
    /**
     * フォアグランドを有効にする。
     * @param activity アクティビティ
     * @param isWrite 書込み・検出時Trueを渡す。
     */
    public static void enableForegroundDispatch(Activity activity, boolean isWrite) {
        // Same as the three-argument form without the "fake" extra.
        enableForegroundDispatch(activity, isWrite, false);
    }
    /**
     * フォアグランドを有効にする。
     * @param activity アクティビティ
     * @param isWrite 書込み・検出時Trueを渡す。
     * @param isFake 呼び出し元のクラス名をインテントに付与する場合True
     */
    public static void enableForegroundDispatch(Activity activity, boolean isWrite, boolean isFake) {
        // Routes NDEF-discovered intents and NfcF, NfcA and NfcB tags to ExternalActivity while
        // the caller is in the foreground. It does so only when an adapter exists and the platform
        // is older than JELLY_BEAN or isWrite is true. The platform requires this call on the main
        // thread while the activity is resumed.
        try {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
            if (nfcAdapter != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || isWrite)) {
                Intent intent = new Intent(activity, ExternalActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (isFake) {
                    // The caller's simple class name travels in the "fake" extra so the receiving
                    // activity can see which screen enabled dispatch.
                    intent.putExtra("fake", activity.getClass().getSimpleName());
                }
                PendingIntent mPendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);
                // Only the NDEF-discovered action is filtered; the tech lists below add tag
                // technologies whose contents are not NDEF.
                IntentFilter[] mFilters = new IntentFilter[] {new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED),};
                // Inner arrays are combined with AND and outer entries with OR, so a tag matching
                // any one of the three technologies is dispatched.
                String[][] mTechLists = new String[][] { new String[] { NfcF.class.getName() }, new String[] { NfcA.class.getName() }, new String[] { NfcB.class.getName() } };
                // The flag is set only after the adapter call returns; errors from missing classes
                // or methods on old platforms are swallowed and leave it false.
                nfcAdapter.enableForegroundDispatch(activity, mPendingIntent, mFilters, mTechLists);
                isEnableForegroundDispatch = true;
            }
        } catch (NoClassDefFoundError e) {
        } catch (NoSuchMethodError e) {
        } catch (Exception e) {
        }

        // "app_foreground" is written as true whether or not dispatch was enabled, so it tracks
        // the activity's lifecycle, not NFC state.
        SharedPreferences sp = activity.getSharedPreferences("application", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("app_foreground", true);
        editor.commit();
    }
    /**
     * フォアグランドを無効にする。
     * @param activity アクティビティ
     * @param isWrite 書込み・検出時Trueを渡す。
     */
    public static void disableForegroundDispatch(Activity activity, boolean isWrite) {
        // Uses the same condition as enableForegroundDispatch so that calls pair up; the platform
        // requires this before the activity pauses.
        try {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
            if (nfcAdapter != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || isWrite)) {
                nfcAdapter.disableForegroundDispatch(activity);
                isEnableForegroundDispatch = false;
            }
        } catch (NoClassDefFoundError e) {
        } catch (NoSuchMethodError e) {
        } catch (Exception e) {
        }

        // "app_foreground" is set to false whether or not the adapter call ran.
        SharedPreferences sp = activity.getSharedPreferences("application", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("app_foreground", false);
        editor.commit();
    }
    /**
     * Volatile because the caller's thread writes it and the delayed worker thread reads it.
     */
    private static volatile boolean isPollingForHome = false;
    /**
     * ホーム画面表示用のポーリング処理を実行する。
     * @param context コンテキスト
     */
    public static void pollingForToHome(final Context context) {
        // Polling is scheduled only when TagReader.isMfc is true, the terms have been accepted,
        // always_polling is on, and the service is not already monitoring.
        SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        if (TagReader.isMfc(context) && sp.getBoolean("terms_and_conditions", false) && sp.getBoolean("always_polling", false) && !MonitoringService.isMonitoring()) {
            isPollingForHome = true;
            (new Thread() {
                public void run() {
                    // The 500 ms wait gives pollingForFromHome a window to cancel. The flag is
                    // re-checked after the sleep, and the service is started only if it is still
                    // set.
                    try {Thread.sleep(500);} catch (Exception e) {}
                    if (isPollingForHome) {
                        // ポーリング処理を行う
                        if (!MonitoringService.isMonitoring()) {
                            // The application context builds the intent so the worker thread holds
                            // no tie to the caller's UI component; monitoring is checked again
                            // first because it may have started during the wait.
                            Intent intent = new Intent(context.getApplicationContext(), MonitoringService.class);
                            intent.setAction("com.ixvano.android.ictrw.service.ACTION_READ_TAG");
                            context.startService(intent);
                        }
                        // Cleared after the service is started, so a later pollingForFromHome call
                        // has nothing left to cancel.
                        isPollingForHome = false;
                    }
                }
            }).start();
        }
    }
    /**
     * ホーム画面表示用のポーリング処理を取り消す。
     */
    public static void pollingForFromHome() {
        // Only effective within the 500 ms delay of a pending pollingForToHome.
        isPollingForHome = false;
    }
    /**
     * FeliCaの排他用チェックを行う。
     * @param context アクティビティ
     * @return 制御可の場合True
     */
    public static boolean checkConflictFelicaForMake(final Activity context) {
        // Returns true at once when TagReader.isMfc is false. Otherwise it looks for a running
        // task from felica_stop_application_array. If one is found and no conflict dialog is
        // flagged as shown, it shows a dialog naming that app and returns false. A conflict found
        // while the flag is set still returns true.
        boolean canProceed = true;
        if (!TagReader.isMfc(context.getApplicationContext())) {
            return canProceed;
        }
        // Package names to watch come from a string-array resource, so changing the set needs no
        // code change.
        ActivityManager.RunningTaskInfo conflictInfo = checkConflictAppInfo(context, (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE), context.getResources().getStringArray(R.array.felica_stop_application_array));
        if (conflictInfo != null && !isShownConflictDialog()) {
            String conflictApp = "";
            try {
                // If the label cannot be looked up, the message is shown with an empty app name
                // rather than failing.
                conflictApp = (String) (context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(conflictInfo.topActivity.getPackageName(), 0)));
            } catch (Exception e) {
            }
            // The OK button only cancels the dialog, so both OK and Back end up in the same cancel
            // handler.
            new AlertDialog.Builder(context)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(R.string.title_felica_conflict)
            .setMessage(context.getString(R.string.msg_felica_conflict_write, conflictApp))
            .setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // The same timestamp is stored in BaseActivity and sent as "finish_time", and
                    // CLEAR_TOP removes the activities above TopActivity.
                    long finishTime = System.currentTimeMillis();
                    BaseActivity.setFinishTime(finishTime);
                    Intent intent = new Intent(context, TopActivity.class);
                    intent.putExtra("finish_time", finishTime);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                }
            })
            .show();
            // false is returned right after show(), while the dialog is still open; the move to
            // TopActivity happens later, on cancel.
            canProceed = false;
        }
        return canProceed;
    }
    /**
     * 排他対象の他アプリが実行中か確認する。
     * @return 排他対象アプリのタスク情報。該当なしの場合はnull
     */
    public static ActivityManager.RunningTaskInfo checkConflictAppInfo(Context context, ActivityManager mActivityMgr, String[] stopPkgArray) {
        // Returns the first running task whose top activity's package is in the list, or null for
        // a null or empty list. The context parameter is not read.
        if (stopPkgArray == null || stopPkgArray.length == 0) return null;
        List<String> stopPkgList = new ArrayList<String>(Arrays.asList(stopPkgArray));
        ActivityManager.RunningTaskInfo conflictInfo = null;
        // At most 100 tasks are examined, in the order the ActivityManager returns them.
        List<ActivityManager.RunningTaskInfo> runningList = mActivityMgr.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo info : runningList) {
            if (stopPkgList.contains(info.topActivity.getPackageName())) {
                conflictInfo = info;
                break;
            }
        }
        return conflictInfo;
    }

    /**
     * ステータスバーにインジケータを表示する。
     * @param context コンテキスト
     * @param isShow インジケータの表示／非表示フラグ
     * @param isPolling ポーリング時True、停止中にFalse
     * @param initMessage 初期メッセージ
     */
    public static void updateStatusBar(Context context, boolean isShow, boolean isPolling, String initMessage) {
        // Maps the boolean to the numeric polling flag: true is 1 (start) and false is 2 (stop).
        if (isPolling) {
            updateStatusBar(context, isShow, 1, initMessage);
        } else {
            updateStatusBar(context, isShow, 2, initMessage);
        }
    }

    /**
     * ステータスバーにインジケータを表示する。
     * @param context コンテキスト
     * @param isShow インジケータの表示／非表示フラグ
     * @param pollingFlag 1:ポーリング開始、2:停止、3:開始済み。nullの場合は前回の値
     * @param initMessage 初期メッセージ
     */
    public static void updateStatusBar(Context context, boolean isShow, Integer pollingFlag, String initMessage) {
        // シリアル番号が取得できない場合はステータスバーに表示しない
        if (Util.isEmpty(Util.getSerialNumber(context))) {
            // getSerialNumber runs its full fallback chain on every call, because nothing here
            // caches the result.
            isShow = false;
        }
        // A null flag reuses the last one shown; if nothing was shown yet it stays null and the
        // method does nothing.
        if (pollingFlag == null) {
            pollingFlag = statusBarStatePolling;
        }
        if (pollingFlag != null) {
            // The notification is rebuilt only when the show flag or the polling flag differs from
            // the last call. Calling (true, 1) twice posts once; a later (false, null) reuses flag
            // 1 and cancels.
            if (statusBarStateShow == null || statusBarStateShow.booleanValue() != isShow ||
                    statusBarStatePolling == null || statusBarStatePolling != pollingFlag) {

                statusBarStateShow = isShow;
                statusBarStatePolling = pollingFlag;

                // The stored state is updated before the notification is posted, so a failure
                // while posting still counts as shown on the next call.
                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (isShow) {
                    Notification notification = new Notification(R.drawable.icd_stas_ic, initMessage, System.currentTimeMillis());
                    // 削除不可に設定
                    notification.flags |= Notification.FLAG_NO_CLEAR;

                    // Tapping the notification starts MonitoringService with the notify-specific
                    // action and a fixed data URI.
                    Intent i = new Intent(context, MonitoringService.class);
                    i.setAction("com.ixvano.android.ictrw.service.ACTION_READ_TAG_FOR_NOTIFY");
                    i.setData(Uri.parse("content://com.ixvano.android.ictrw"));

                    // PendingIntentの作成
                    PendingIntent pIntent = PendingIntent.getService(context, 0, i, 0);

                    // Flags other than 1, 2 or 3 leave the message empty while the notification is
                    // still posted.
                    String message = "";
                    if (pollingFlag == 1) {
                        message = context.getString(R.string.msg_notification_message_start);
                    } else if (pollingFlag == 2) {
                        message = context.getString(R.string.msg_notification_message_stop);
                    } else if (pollingFlag == 3) {
                        message = context.getString(R.string.msg_notification_message_started);
                    }

                    // Uses the legacy Notification constructor together with setLatestEventInfo,
                    // with the initial message as ticker text.
                    notification.setLatestEventInfo(context, context.getString(R.string.msg_notification_title), message, pIntent);
                    // The app_name string ID serves as the notification ID, so each post replaces
                    // the previous one and the cancel below removes it.
                    notificationManager.notify(R.string.app_name, notification);
                } else {
                    // ステータスバーからアイコンを削除
                    notificationManager.cancel(R.string.app_name);
                }
            }
        }
    }

    /**
     * トーストを表示する。
     * @param handler ハンドラー
     * @param context コンテキスト
     * @param msg メッセージ
     * @param length 表示時間
     */
    public static void postToast(Handler handler, final Context context, final String msg, final int length) {
        // Runs on the handler's looper; with a main-thread handler a background thread can show a
        // toast this way.
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(context, msg, length).show();
            }
        });
    }

    /**
     * スレッドからダイアログを操作する
     * @param handler ハンドラー
     * @param dialog ダイアログ
     * @param msg メッセージ
     */
    public static void postDialog(Handler handler, final ProgressDialog dialog, final String msg) {
        // Only the message is changed, and on the handler's thread, because the dialog must be
        // touched from the thread that owns it.
        handler.post(new Runnable() {
            public void run() {
                dialog.setMessage(msg);
            }
        });
    }

    /**
     * urlエンコード処理を行う。
     * @param txt 対象文字列
     * @return 対象文字列
     */
    public static String urlEncode(String txt) {
        // Form encoding in UTF-8 turns spaces into "+"; if encoding throws, for example on null
        // input, the input is returned unchanged.
        try {
            txt = URLEncoder.encode(txt, "utf-8");
        } catch (Exception e) {
        }
        return txt;
    }
    /**
     * urlデコード処理を行う。
     * @param txt 対象文字列
     * @return 対象文字列
     */
    public static String urlDecode(String txt) {
        // "+" decodes to a space, and a malformed escape such as "%G1" makes the original text
        // come back unchanged.
        try {
            txt = URLDecoder.decode(txt, "utf-8");
        } catch (Exception e) {
        }
        return txt;
    }
    /**
     * 文字列がurlエンコードされていることを判定する。
     * @param txt 対象文字列
     * @return エンコードされている場合true
     */
    public static boolean isUrlEncoded(String txt) {
        boolean res = false;
        // Looks for "%" followed by two characters that are digits or uppercase letters: "a%2Fb"
        // is true, "a%2fb" is false, and "%ZZ" is also true. The text must not be null.
        Matcher mat = Pattern.compile("%[0-9A-Z][0-9A-Z]").matcher(txt);
        res = mat.find();
        return res;
    }

    /**
     * 文字列からURLを抜き出す。
     * @param text 対象文字列
     * @return URLの配列(重複なし。空白・括弧で区切られた単位で取得する)
     */
    public static String[] extractUrl(String text) {
        // A LinkedHashSet drops duplicates while keeping the order in which URLs first appear.
        Set<String> res = new LinkedHashSet<String>();
        if (!TextUtils.isEmpty(text)) {
            // CR, LF, round, square and curly brackets, angle brackets and the full-width space
            // all become separators before the text is split on spaces.
            String[] txts = text.replaceAll("\r", " ").replaceAll("\n", " ").replaceAll("\\(", " ").replaceAll("\\)", " ").replaceAll("\\[", " ").replaceAll("\\]", " ").replaceAll("\\{", " ").replaceAll("\\}", " ").replaceAll("<", " ").replaceAll(">", " ").replaceAll("　", " ").split(" ");
            for (String txt : txts) {
                int pos = txt.indexOf("http://");
                if (pos >= 0) {
                    res.add(txt.substring(pos));
                } else {
                    pos = txt.indexOf("https://");
                    if (pos >= 0) {
                        res.add(txt.substring(pos));
                    } else if (txt.indexOf("://") > 0) {
                        res.add(txt);
                    }
                }
            }
        }
        // Empty or null text yields an empty array, never null.
        return res.toArray(new String[res.size()]);
    }

    /**
     * uri配列から、もっとも適したものを選択する。
     * @param uris URI配列
     * @return 選択されたURI
     */
    public static String selectUrl(String[] uris) {
        // Returns the first URI unless a status-post URL (host/user/status/digits, http or https)
        // is present, in which case the first such URI wins. An empty array returns null, and the
        // array must not be null.
        String res = null;
        if (uris.length > 0) {
            // デフォルトは最初のURL
            res = uris[0];

            // ツイートのURLがあればそれを優先する
            Pattern ptn1 = Pattern.compile("https*:\\/\\/twitter.com\\/\\w+\\/status\\/\\d+");
            for (String uri : uris) {
                if (ptn1.matcher(uri).find()) {
                    res = uri;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * リードを開始する。
     * @param context コンテキスト
     */
    public static boolean startPolling(Context context) {
        // Returns false if the context is null or monitoring is already running. Otherwise it
        // sends ACTION_READ_TAG to MonitoringService and blocks for up to 10 × 50 ms = 500 ms
        // waiting for isMonitoring to turn true.
        if (context == null || MonitoringService.isMonitoring()) return false;
        Intent intent = new Intent(context, MonitoringService.class);
        intent.setAction("com.ixvano.android.ictrw.service.ACTION_READ_TAG");
        context.startService(intent);
        // リード開始を待つ
        for (int i = 0; i < 10 && !MonitoringService.isMonitoring(); i++) {
            try { Thread.sleep(50); } catch (Exception e) {}
        }
        // true means only that the start request was sent; monitoring may still be off when the
        // wait runs out.
        return true;
    }

    /**
     * フォントサイズ設定に関わらず、一定のフォントサイズをセットする。
     * @param context コンテキスト
     * @param text TextView
     */
    public static void setFixedTextSize(Context context, TextView text) {
        // フォントサイズの倍数を取得する
        float fontScale = Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE, 1);
        // 指定したフォントサイズを取得する
        float fontSize = text.getTextSize() / fontScale;
        // 指定したフォントサイズをセットする
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    }


    /**
     * リードを終了する。
     * @param context コンテキスト
     */
    public static boolean stopPolling(Context context) {
        // Returns false if the context is null or monitoring is not running; otherwise it sends
        // the same ACTION_READ_TAG action as startPolling.
        if (context == null || !MonitoringService.isMonitoring()) return false;
        Intent intent = new Intent(context, MonitoringService.class);
        intent.setAction("com.ixvano.android.ictrw.service.ACTION_READ_TAG");
        // The caller's thread then waits up to 500 ms in 50 ms steps for isMonitoring to turn
        // false.
        context.startService(intent);
        // リード終了を待つ
        for (int i = 0; i < 10 && MonitoringService.isMonitoring(); i++) {
            try { Thread.sleep(50); } catch (Exception e) {}
        }
        // true means the request was sent, not that monitoring has actually stopped.
        return true;
    }
    
    /**
     * 機内モード設定ダイアログ表示処理を行う。
     */
    public static Dialog showAirplaneModeDialog(final Activity activity) {
        // アクティビティ終了要求があれば何もせずに戻る
        if (activity instanceof BaseActivity) {
            // A BaseActivity already marked terminated gets no dialog, and null is returned.
            final BaseActivity base = (BaseActivity) activity;
            if (base.isTerminated()) {
                return null;
            }
        }
        
        // Not cancelable by Back or outside touch; only the negative button's dialog.cancel()
        // reaches the cancel listener below.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.title_airplane_mode).setMessage(R.string.msg_failed_airplane_mode).setCancelable(false);
        // Goes through Util.setPositiveButton, so when R.bool.isIcs is true this button sits in
        // the negative slot.
        builder = Util.setPositiveButton(activity.getApplicationContext(), builder, R.string.msg_setting, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            try {
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
            } catch(ActivityNotFoundException e) {
            Toast.makeText(activity.getApplicationContext(), R.string.msg_app_not_found_error, Toast.LENGTH_SHORT).show();
            }
            // The activity finishes after the settings screen is opened, or after the toast when
            // no settings activity exists.
            activity.finish();
            }
        });
        builder = Util.setNegativeButton(activity.getApplicationContext(), builder, R.string.msg_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        // Returns the dialog that is already showing. Cancel marks a BaseActivity as terminated
        // before finishing, which the check at the top then uses to suppress further dialogs.
        return builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // アクティビティのみ終了する
                    if (activity instanceof BaseActivity) {
                        final BaseActivity base = (BaseActivity) activity;
                        base.setTerminated();
                    }
                    activity.finish();
                }
            }).show();
    }

    /**
     * Remembers which screen opened ReadListActivity so the list icon can go back to that class;
     * it is cleared after one return.
     */
    private static Activity activityMenuBefore = null;
    
    /** メニュー表示状態の設定を行う */
    public static void setCommonMenu(final Activity activity) {
        // バーコード画面のアイコンの表示制御
        if (BarcodeActivity.class.getSimpleName().equals(activity.getClass().getSimpleName())) {
            ((ImageView) activity.findViewById(R.id.menu_image1)).setImageResource(R.drawable.menu1_on);
        }
        // The first icon opens BarcodeActivity from any other screen and does nothing on
        // BarcodeActivity itself. It does not finish the current activity.
        activity.findViewById(R.id.menu_image1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // バーコード画面以外からの遷移
                if (!BarcodeActivity.class.getSimpleName().equals(activity.getClass().getSimpleName())) {
                    // "next_top_display" is removed and the termination flag cleared before every
                    // menu navigation, so the target screen starts from a clean state.
                    SharedPreferences sp = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
                    sp.edit().remove("next_top_display").commit();
                    // 終了フラグをクリア
                    BaseActivity.clearTerminated();
                    // 遷移
                    Intent intent = new Intent();
                    intent.setClass(activity, BarcodeActivity.class);
                    // anim_style tells the target which transition to play: from Top or Make it
                    // slides left, from the list it slides down.
                    if (TopActivity.class.getSimpleName().equals(activity.getClass().getSimpleName())) {
                        intent.putExtra("anim_style", "style_left");
                    } else if (MakeActivity.class.getSimpleName().equals(activity.getClass().getSimpleName())) {
                        intent.putExtra("anim_style", "style_left");
                    } else if (ReadListActivity.class.getSimpleName().equals(activity.getClass().getSimpleName())) {
                        intent.putExtra("anim_style", "style_down");
                    }
                    activity.startActivity(intent);
                }
            }
        });
        // トップ画面のアイコンの表示制御
        if (TopActivity.class.getSimpleName().equals(activity.getClass().getSimpleName())) {
            ((ImageView) activity.findViewById(R.id.menu_image2)).setImageResource(R.drawable.menu2_on);
        }
        // The second icon opens TopActivity. It is ignored when there is neither NFC hardware nor
        // TagReader.isMfc support, or when the current screen is already TopActivity.
        activity.findViewById(R.id.menu_image2).setOnClickListener(new View.OnClickListener() {
            // Each listener keeps its own toast so repeated taps replace the lock message instead
            // of stacking copies.
            private Toast toast;
            public void onClick(View v) {
                if ((!TagReader.isNfcHardware(activity.getApplicationContext()) && !TagReader.isMfc(activity))
                        || TopActivity.class.getSimpleName().equals(activity.getClass().getSimpleName())) {
                    return;
                }
                // ロック中処理
                if (TagReader.isMfc(activity) && FelicaUtil.getInstance().isLockedFelica()) {
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(activity.getApplicationContext(), R.string.msg_osaifu_keitai_locked, Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                SharedPreferences sp = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
                // Navigation needs either a device without TagReader.isMfc support or the
                // "initialized_felica" preference set; otherwise the tap does nothing.
                if (!TagReader.isMfc(activity) || sp.getBoolean("initialized_felica", false)) {
                    sp.edit().remove("next_top_display").commit();
                    // 終了フラグをクリア
                    BaseActivity.clearTerminated();
                    // トップ画面に遷移
                    Intent intent = new Intent();
                    intent.setClass(activity, TopActivity.class);
                    // Leaving BarcodeActivity closes its camera first. Unlike the first icon, this
                    // one also finishes the current activity.
                    if (BarcodeActivity.class.getSimpleName().equals(activity.getClass().getSimpleName())) {
                        ((BarcodeActivity) activity).closeCamera();
                        intent.putExtra("anim_style", "style_right");
                    } else if (MakeActivity.class.getSimpleName().equals(activity.getClass().getSimpleName())) {
                        intent.putExtra("anim_style", "style_left");
                    } else if (ReadListActivity.class.getSimpleName().equals(activity.getClass().getSimpleName())) {
                        intent.putExtra("anim_style", "style_down");
                    }
                    activity.startActivity(intent);
                    activity.finish();
                }
            }
        });
        // Makeの遷移の表示制御
        if (MakeActivity.class.getSimpleName().equals(activity.getClass().getSimpleName())) {
            ((ImageView) activity.findViewById(R.id.menu_image3)).setImageResource(R.drawable.menu3_on);
        }
        // The third icon opens MakeActivity with the same gating as the top icon, plus a check for
        // conflicting running apps on TagReader.isMfc devices.
        activity.findViewById(R.id.menu_image3).setOnClickListener(new View.OnClickListener() {
            private Toast toast;
            public void onClick(View v) {
                if ((!TagReader.isNfcHardware(activity.getApplicationContext()) && !TagReader.isMfc(activity))
                        || MakeActivity.class.getSimpleName().equals(activity.getClass().getSimpleName())) {
                    return;
                }
                // ロック中処理
                if (TagReader.isMfc(activity) && FelicaUtil.getInstance().isLockedFelica()) {
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(activity.getApplicationContext(), R.string.msg_osaifu_keitai_locked, Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                // NFCではない場合
                if (!TagReader.isNfcHardware(activity.getApplicationContext()) && !TagReader.isMfc(activity)) {
                    Toast.makeText(activity.getApplicationContext(), R.string.msg_failed_function, Toast.LENGTH_SHORT).show();
                    return;
                }
                SharedPreferences sp = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
                if (!TagReader.isMfc(activity) || sp.getBoolean("initialized_felica", false)) {
                    // 他アプリに排他チェック
                    if (TagReader.isMfc(activity)) {
                        ActivityManager.RunningTaskInfo conflictInfo = null;
                        // On TopActivity the conflict result that screen already holds is reused;
                        // elsewhere the running tasks are checked fresh.
                        if (TopActivity.class.getSimpleName().equals(activity.getClass().getSimpleName())) {
                            conflictInfo = ((TopActivity) activity).getConflictInfo();
                        } else {
                            conflictInfo = checkConflictAppInfo(activity.getApplicationContext(), (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE), activity.getResources().getStringArray(R.array.felica_stop_application_array));
                        }
                        // A conflict shows a long toast naming the other app and keeps the user on
                        // the current screen.
                        if (conflictInfo != null) {
                            String conflictApp = "";
                            try {
                                conflictApp = (String) (activity.getPackageManager().getApplicationLabel(activity.getPackageManager().getApplicationInfo(conflictInfo.topActivity.getPackageName(), 0)));
                            } catch (Exception e) {
                            }
                            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.msg_felica_conflict_write, conflictApp), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    sp.edit().remove("next_top_display").commit();
                    // 終了フラグをクリア
                    BaseActivity.clearTerminated();
                    // 遷移
                    Intent intent = new Intent();
                    intent.setClass(activity, MakeActivity.class);
                    if (BarcodeActivity.class.getSimpleName().equals(activity.getClass().getSimpleName())) {
                        ((BarcodeActivity) activity).closeCamera();
                        intent.putExtra("anim_style", "style_right");
                    } else if (TopActivity.class.getSimpleName().equals(activity.getClass().getSimpleName())) {
                        intent.putExtra("anim_style", "style_right");
                    } else if (ReadListActivity.class.getSimpleName().equals(activity.getClass().getSimpleName())) {
                        intent.putExtra("anim_style", "style_down");
                    }
                    activity.startActivity(intent);
                }
            }
        });

        // ReadListActivityのアイコンの表示制御
        if (ReadListActivity.class.getSimpleName().equals(activity.getClass().getSimpleName())) {
            ((ImageView) activity.findViewById(R.id.menu_image4)).setImageResource(R.drawable.menu4_on);
        }
        // The fourth icon toggles the read list. From another screen it remembers that screen and
        // opens the list. From the list it returns to the remembered screen's class, or finishes
        // the list when none is remembered.
        activity.findViewById(R.id.menu_image4).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing happens on devices with neither NFC hardware nor TagReader.isMfc
                // support.
                if (TagReader.isNfcHardware(activity.getApplicationContext()) || TagReader.isMfc(activity)) {
                    // リスト画面から押されたときは直前の画面に戻る
                    if (!ReadListActivity.class.getSimpleName().equals(activity.getClass().getSimpleName())) {
                        // リスト画面でないなら遷移
                        activityMenuBefore = activity;
                        // 終了フラグをクリア
                        BaseActivity.clearTerminated();
                        // 遷移
                        Intent intent = new Intent();
                        intent.setClass(activity, ReadListActivity.class);
                        if (BarcodeActivity.class.getSimpleName().equals(activity.getClass().getSimpleName())) {
                            ((BarcodeActivity) activity).closeCamera();
                            intent.putExtra("anim_style", "style_up");
                        } else if (TopActivity.class.getSimpleName().equals(activity.getClass().getSimpleName())) {
                            intent.putExtra("anim_style", "style_up");
                        } else if (MakeActivity.class.getSimpleName().equals(activity.getClass().getSimpleName())) {
                            intent.putExtra("anim_style", "style_up");
                        }
                        activity.startActivity(intent);
                    } else if (activityMenuBefore != null) {
                        // 終了フラグをクリア
                        BaseActivity.clearTerminated();
                        // 遷移
                        Intent intent = new Intent();
                        // A new instance of the remembered class is started, not the stored
                        // activity object itself.
                        intent.setClass(activity, activityMenuBefore.getClass());
                        if (BarcodeActivity.class.getSimpleName().equals(activity.getClass().getSimpleName())) {
                            ((BarcodeActivity) activity).closeCamera();
                        }
                        intent.putExtra("anim_style", "style_down");
                        activity.startActivity(intent);
                        // Cleared after returning, so a second tap from the list with nothing
                        // remembered finishes the list instead.
                        activityMenuBefore = null;
                    } else {
                        // 直前の画面が不明な場合は終了する
                        activity.finish();
                    }
                }
            }
        });
    }

    /**
     * Returns true for a null or empty URI and for any URI outside the two fixed prefixes below;
     * it returns false only for URIs starting with one of those prefixes. The context is not read.
     */
    public static boolean checkExternalBootUri(Context context, String uri) {
        boolean result = false;
        if (uri == null || TextUtils.isEmpty(uri)) {
            result = true;
        } else if (uri.startsWith("http://reader.example")) {
        } else if (uri.startsWith("ictrw://")) {
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Returns true unless pkg equals this app's own package name ignoring case; null or empty
     * input also returns true.
     */
    public static boolean checkExternalBootPackage(Context context, String pkg) {
        boolean result = true;
        if (pkg == null || TextUtils.isEmpty(pkg)) {
        } else if (context.getPackageName().equalsIgnoreCase(pkg)) {
            result = false;
        }
        return result;
    }

    /**
     * FeliCaコマンドの実行結果を2桁の16進数で取り出す。
     * @param data FeliCaコマンドの実行結果
     * @return FeliCaコマンドの実行結果
     */
    public static String toHex2String(int data){
        // Any byte value yields two lowercase digits: 10 gives "0a" and -1 gives "ff".
        String data_string;
        if (data >= 0 && data < 0x10) {
            data_string = "0" + Integer.toHexString(data);
        } else {
            // Only the low byte is kept, so ints of 256 and above lose their high bits.
            data_string = Integer.toHexString(data&0xff);
        }

        return data_string;
    }

    /**
     * 値を指定した桁数の16進数文字列で取り出す。
     * @param blockNo 対象の値
     * @param blockByteSize 桁数
     * @return 16進数文字列
     */
    public static String toHexNString(int blockNo, int blockByteSize) {
        // Left-pads with zeros to at least blockByteSize hex characters and never truncates: (5,
        // 4) gives "0005" and (0x12345, 2) gives "12345". The width counts characters, not bytes.
        String hexString = Integer.toHexString(blockNo);
        while(hexString.length() < blockByteSize) {
            hexString = "0" + hexString;
        }
        return hexString;
    }

    /**
     * 16進数文字出力
     * @param block バイトデータ
     * @return 16進数
     */
    public static String toHexString(byte[] block) {
        // Each byte adds two characters through toHex2String, giving the same text as asHex; a
        // null array throws here instead of returning null.
        String blockData = "";
        for(int i=0; i<block.length; i++){
            blockData += Util.toHex2String(block[i]);
        }
        return blockData;
    }
    /**
     * helper to set a button on an Alert Dialog
     * @param context
     * @param builder
     * @param text resourceId of the text to display
     * @param listener
     * On ICS the positive and negative buttons are swapped.
     */
    public static AlertDialog.Builder setPositiveButton( final Context context, final AlertDialog.Builder builder, int text, DialogInterface.OnClickListener listener){
        // A null context or builder returns null rather than the builder, so chained calls on the
        // result need a check.
        if(context == null || builder == null){
            return null;
        }
        return setPositiveButton( context, builder, context.getString(text), listener);
    }

    /**
     * helper to set a button on an Alert Dialog
     * @param context
     * @param builder
     * @param text String to display
     * @param listener
     * On ICS the positive and negative buttons are swapped.
     */
    public static AlertDialog.Builder setPositiveButton( final Context context, final AlertDialog.Builder builder, String text, DialogInterface.OnClickListener listener){
        if(context == null || builder == null){
            return null;
        }
        if(text != null){
            // The listener always stays with its label, so only the button's position changes when
            // R.bool.isIcs is true; a null text leaves the builder untouched.
            if(context.getResources().getBoolean(R.bool.isIcs)){
                builder.setNegativeButton(text, listener);
            } else{
                builder.setPositiveButton(text, listener);
            }
        }
        return builder;
    }

    /**
     * helper to set a button on an Alert Dialog
     * @param context
     * @param builder
     * @param text resourceId of the text to display
     * @param listener
     * On ICS the positive and negative buttons are swapped.
     */
    public static AlertDialog.Builder setNegativeButton( final Context context, final AlertDialog.Builder builder, int text, DialogInterface.OnClickListener listener){
        // Mirrors setPositiveButton(int), returning null for a null context or builder.
        if(context == null || builder == null){
            return null;
        }
        return setNegativeButton( context, builder, context.getString(text), listener);
    }

    /**
     * helper to set a button on an Alert Dialog
     * @param context
     * @param builder
     * @param text String to display
     * @param listener
     * On ICS the positive and negative buttons are swapped.
     */
    public static AlertDialog.Builder setNegativeButton( final Context context, final AlertDialog.Builder builder, String text, DialogInterface.OnClickListener listener){
        if(context == null || builder == null){
            return null;
        }
        if(text != null){
            // The reverse of setPositiveButton: when R.bool.isIcs is true, the negative action is
            // placed in the positive slot.
            if(context.getResources().getBoolean(R.bool.isIcs)){
                builder.setPositiveButton(text, listener);
            } else{
                builder.setNegativeButton(text, listener);
            }
        }
        return builder;
    }
}
