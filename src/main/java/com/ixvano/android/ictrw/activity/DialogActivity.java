/*
 * Turns one tag read, passed in as a TagItem extra, into an app launch. onStart builds up to four
 * candidate intents from the tag's type and payload, and setAppList collects the activities that
 * can handle them into four parallel lists. Running counters record which list range belongs to
 * which intent, and entries from a resource array can be moved or added to the front. The code
 * then starts the only candidate directly, starts a saved preferred app, or shows a chooser
 * dialog. bootApp does the launch, and static fields hold the running dialog, a recent-tag record
 * read by isDuplicated, and an activity flag.
 */
package com.ixvano.android.ictrw.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvano.android.ictrw.R;
import com.ixvano.android.ictrw.adapter.DialogAdapter;
import com.ixvano.android.ictrw.item.TagItem;
import com.ixvano.android.ictrw.service.MonitoringService;
import com.ixvano.android.ictrw.util.Const;
import com.ixvano.android.ictrw.util.FelicaUtil;
import com.ixvano.android.ictrw.util.IcTagUtil;
import com.ixvano.android.ictrw.util.OnCompleteListener;
import com.ixvano.android.ictrw.util.TagReader;
import com.ixvano.android.ictrw.util.Util;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Used as a short-lived chooser: onPause always finishes it, so each tag read gets a new instance
 * and a new pass through onStart.
 */
public class DialogActivity extends Activity {
	public static final String EX_KEY_DYNAMIC_TAG_DATA = "DynamicTagData";

	/** タグを処理したか判定する間隔(ms) */
	private static final long DUPLICATE_INTERVAL_TIME = 5000;
	/**
	 * Time in ms of the last tag handled or failed. Set together with duplicateId when a launch is
	 * decided or fails, and set alone, with the id cleared, when a read fails.
	 */
	private static long duplicateTime = 0;
	/**
	 * Tag id recorded with duplicateTime. It is null after a failed read, so a later check with a
	 * non-null id then reports no duplicate.
	 */
	private static String duplicateId = null;
	/**
	 * A non-null id counts as a duplicate only if it equals the recorded id within
	 * DUPLICATE_INTERVAL_TIME. A null id matches any record in that window. Example: recorded at
	 * t, a check at t+4999 returns true and a check at t+5000 returns false.
	 */
	public static boolean isDuplicated(String tagId) {
		if (tagId != null) {
			return duplicateId != null && tagId.equals(duplicateId) && System.currentTimeMillis() - duplicateTime < DUPLICATE_INTERVAL_TIME;
		} else {
			return System.currentTimeMillis() - duplicateTime < DUPLICATE_INTERVAL_TIME;
		}
	}
	/**
	 * Package and activity name of a push-send entry. When bootApp is asked to launch this pair,
	 * it hands the tag to a beam or push routine instead of starting an external activity.
	 */
	private final String PUSH_SEND_PACKAGE = "com.ixvano.android.ictrw.pushsend";
	private final String PUSH_SEND_FULLNAME = "com.ixvano.android.ictrw.pushsend.PushSend";

	private static final String TAG = DialogActivity.class.getSimpleName();

	/**
	 * Set in onResume and cleared about one second after onPause, unless another resume happened
	 * in between. It is static, so other classes can read it through isActive().
	 */
	private static volatile boolean isActive = false;
	/**
	 * Counts resumes so that the delayed thread started in onPause can tell whether a newer resume
	 * has happened since it began.
	 */
	private static volatile int resumeCount = 0;
	/**
	 * Tag being handled. It is filled from the "tag_item" extra, and a barcode bookmark can
	 * overwrite its title.
	 */
	private TagItem item;
	/**
	 * Boundaries in the parallel app lists: [0, firstCount) resolved the first intent,
	 * [firstCount, secondCount) the second, [secondCount, thirdCount) the third, and everything
	 * from thirdCount on the fourth. Launch code picks the intent by comparing an index with these
	 * values.
	 */
	private int firstCount;
	private int secondCount;
	private int thirdCount;

	/**
	 * Kept so that a read-failure toast can cancel the one shown before it.
	 */
	private Toast toast = null;
	/** AndroidBeam Timeout */
	public final static long PUSH_TIMEOUT = 20;

	/**
	 * Static so that onStart can see a chooser that is still showing and skip building a second
	 * one. onPause dismisses it and clears it.
	 */
	private static AlertDialog dialog = null;

	/**
	 * Each launcher_application_array entry must split on commas into exactly this many fields:
	 * label, package, activity name and the URL prefix it claims. Entries with any other field
	 * count are ignored.
	 */
	private static final int LAUNCHER_LENGTH = 4;
	private static final int LAUNCHER_LABEL = 0;
	private static final int LAUNCHER_PACKAGE = 1;
	private static final int LAUNCHER_FULLNAME = 2;
	private static final int LAUNCHER_DATA = 3;

	// キャッシュファイル情報
	public static final String CACHE_FILE_PREFIX = "tag";
	public static final String CACHE_FILE_SUFFIX_TORUCA = ".trc";
	public static final String CACHE_FILE_SUFFIX_VCARD = ".vcf";
	public static final String CACHE_FILE_SUFFIX_JPEG = ".jpg";
	public static final String CACHE_FILE_SUFFIX_GIF = ".gif";
	public static final String CACHE_FILE_SUFFIX_MFI = ".mld";
	public static final String CACHE_FILE_SUFFIX_SMF = ".mid";
	public static final String CACHE_FILE_SUFFIX_DAT = ".dat";

	// 略称型
	public static final String STR_ABBREVIATION_TYPE_PHONE = "phoneto:";
	public static final String STR_ABBREVIATION_TYPE_WIFI = "wifi://";

	public static final String URL_KEYWORD_SSID = "SSID=";

	/**
	 * Does nothing beyond the superclass; all the work is done in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Runs on every start. Because onPause finishes the activity, that means once per delivered
	 * tag item.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Clears the shared flag that says the chooser is shown, before it is decided whether a
		// new one will appear.
		Util.setShownAppSelectDialog(false);
		// A chooser that is still showing owns the interaction, so no new intents are built.
		if (dialog != null && dialog.isShowing()) {
			return;
		}

		// A missing extra, or one of the wrong type, leaves item null, and the read-failure branch
		// at the end then runs.
		Parcelable parcel = getIntent().getParcelableExtra("tag_item");
		if (parcel != null && parcel instanceof TagItem) {
			this.item = (TagItem)parcel;
		}
		if (Util.isDebug()) Log.d(TAG, "## Launcher. item=" + this.item);

		// Each branch below fills sendIntentFirst to sendIntentFourth, any of them possibly null.
		// Only the final text branch sets url, which later matches launcher prefixes and picks
		// market searches.
		if (item != null) {
			// 外部アプリ名一覧
			String[] launchApps = getResources().getStringArray(R.array.launcher_application_array);
			// Each array entry is one comma-separated string. Splitting gives rows indexed by the
			// LAUNCHER_* constants.
			String[][] LAUNCHER = new String[launchApps.length][];
			// 分解
			for (int i = 0;i < launchApps.length;i++) {
				LAUNCHER[i] = launchApps[i].split(",");
			}

			// インテント
			Intent sendIntentFirst = null;
			Intent sendIntentSecond = null;
			Intent sendIntentThird = null;
			Intent sendIntentFourth = null;

			List<String> appLabelList = new ArrayList<String>();
			List<Drawable> appIconList = new ArrayList<Drawable>();
			List<String> appPackageList = new ArrayList<String>();
			List<String> appFullnameList = new ArrayList<String>();

			// URL
			String url = null;
			// The tag id must have at least four characters, because the first four are cut off
			// before the rest is appended to the content URI.
			if ("content://FeliCaPlugApplication".equals(item.getTypeStr())) {
				sendIntentSecond = new Intent(Intent.ACTION_VIEW, Uri.parse("content://FeliCaPlugApplication/p" + item.getTagId().substring(4)));
				sendIntentSecond.addCategory(Intent.CATEGORY_DEFAULT);
				sendIntentSecond.putExtra("IDm", item.getTagId());

			} else if ("text/x-vcard".equals(item.getTypeStr())
					|| "application/x-toruca".equals(item.getTypeStr())
					|| "image/jpeg".equals(item.getTypeStr())
					|| "image/gif".equals(item.getTypeStr())
					|| "application/x-mld".equals(item.getTypeStr())
					|| "audio/midi".equals(item.getTypeStr())) {
				// Decodes the payload as Shift_JIS only to log it in debug builds. A decoding
				// failure is swallowed.
				if (Util.isDebug() && ("text/x-vcard".equals(item.getTypeStr())
										|| "application/x-toruca".equals(item.getTypeStr()))) {
					String tmp = null;
					try {tmp = new String(item.getData(), "Shift_JIS");} catch (Exception e) {}
					if (Util.isDebug()) Log.d(TAG, "## Binary to Text: " + tmp);
				}

				// The file suffix follows the MIME type so that the viewing app receives a file
				// with a matching extension. The outer condition guarantees that one of these six
				// branches is taken.
				File cache = null;
				if ("text/x-vcard".equals(item.getTypeStr())) {
					cache = Util.createCacheFile(getApplicationContext(), CACHE_FILE_PREFIX, CACHE_FILE_SUFFIX_VCARD);
				} else if ("application/x-toruca".equals(item.getTypeStr())) {
					cache = Util.createCacheFile(getApplicationContext(), CACHE_FILE_PREFIX, CACHE_FILE_SUFFIX_TORUCA);
				} else if ("image/jpeg".equals(item.getTypeStr())) {
					cache = Util.createCacheFile(getApplicationContext(), CACHE_FILE_PREFIX, CACHE_FILE_SUFFIX_JPEG);
				} else if ("image/gif".equals(item.getTypeStr())) {
					cache = Util.createCacheFile(getApplicationContext(), CACHE_FILE_PREFIX, CACHE_FILE_SUFFIX_GIF);
				} else if ("application/x-mld".equals(item.getTypeStr())) {
					cache = Util.createCacheFile(getApplicationContext(), CACHE_FILE_PREFIX, CACHE_FILE_SUFFIX_MFI);
				} else if ("audio/midi".equals(item.getTypeStr())) {
					cache = Util.createCacheFile(getApplicationContext(), CACHE_FILE_PREFIX, CACHE_FILE_SUFFIX_SMF);
				}
				if (Util.isDebug()) Log.d(TAG, "## cache file=" + cache);
				if (Util.saveFile(cache, item.getData())) {
					sendIntentSecond = new Intent(Intent.ACTION_VIEW);
					sendIntentSecond.setDataAndType(Uri.parse("file://" + cache.getAbsolutePath()), item.getTypeStr());
					sendIntentSecond.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.msg_failed_save_file_to_sdcard), Toast.LENGTH_LONG).show();
					finish();
					return;
				}

			} else if (item.getType() == IcTagUtil.LAYOUT2_TYPE_BLUETOOTH) {
				// Any non-null result is read as [0] device address and [1] local name. A null
				// result skips straight to finish.
				String[] array = IcTagUtil.readBluetoothData(IcTagUtil.read(item.getData()));
			    if (array != null) {
	                if (Util.isDebug()) Log.d(TAG, "## Bluetooth Device Address:" + array[0]);
	                if (Util.isDebug()) Log.d(TAG, "## Bluetooth Local Name:" + array[1]);
	                if (Util.isDebug()) Toast.makeText(getApplicationContext(), "Address: " + array[0] + Const.LS + "Names: " + array[1], Toast.LENGTH_LONG).show();

				    try {
				    	// On the checked API level with NFC hardware present, only a toast is
				    	// shown. Otherwise the raw payload is sent, with the out-of-band MIME
				    	// type, to a vendor connection action.
				    	if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT
				    		&& TagReader.isNfcHardware(getApplicationContext())) {
							Toast.makeText(getApplicationContext(), getString(R.string.msg_bluetooth_handover_for_jellybean), Toast.LENGTH_LONG).show();
				    	} else {
				    		sendIntentSecond = new Intent("com.sony.easyconnect.action.NFCTAG_DISCOVERED");
				    		sendIntentSecond.setType("application/vnd.bluetooth.ep.oob");
				    		sendIntentSecond.addCategory(Intent.CATEGORY_DEFAULT);
				    		sendIntentSecond.putExtra("com.sony.easyconnect.extra.NDEFDATA", item.getData());
					        startActivity(sendIntentSecond);
				    	}
				    } catch (Exception e) {
						// If starting the vendor action throws, its market page is opened instead,
						// and tag polling is stopped because the user is leaving this flow.
						Toast.makeText(getApplicationContext(), getString(R.string.msg_no_start_intent_goto_market), Toast.LENGTH_LONG).show();
						try {
							String tmp = "com.sony.easyconnect";
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_market_details) + tmp));
							startActivity(intent);
						} catch (Exception e2) {
							Toast.makeText(getApplicationContext(), R.string.msg_notfound_googleplay, Toast.LENGTH_LONG).show();
						}
				    	stopPolling();
				    }
			    }
			    // The Bluetooth path never shows a chooser; it always ends here, whatever happened
			    // above.
			    finish();
				return;

			} else if (item.getType() == IcTagUtil.LAYOUT2_TYPE_BINARY) {
				// Same save-and-view flow as the media types, with a generic .dat suffix but still
				// the tag's own MIME type.
				File cache = Util.createCacheFile(getApplicationContext(), CACHE_FILE_PREFIX, CACHE_FILE_SUFFIX_DAT);
				if (Util.isDebug()) Log.d(TAG, "## cache file=" + cache);
				if (Util.saveFile(cache, item.getData())) {
					sendIntentSecond = new Intent(Intent.ACTION_VIEW);
					sendIntentSecond.setDataAndType(Uri.parse("file://" + cache.getAbsolutePath()), item.getTypeStr());
					sendIntentSecond.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.msg_failed_save_file_to_sdcard), Toast.LENGTH_LONG).show();
					finish();
					return;
				}

			} else {
				// A failed build or decode shows that no app can start it and ends the activity.
				try {
					// Rebuilds the tag's layout-1 bytes and reads them as UTF-8. This text is the
					// only source of url.
					byte[] buf = IcTagUtil.createLayout1DataToBytes(this.item);
					url = new String(buf, "utf-8");
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), getString(R.string.msg_no_start_intent), Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				if (Util.isDebug()) Log.d(TAG, "## URL:" + url);

				if (url != null) {
					int ssidIndex = url.indexOf(URL_KEYWORD_SSID);
					if (ssidIndex >= 0) {
						url = url.substring(ssidIndex + URL_KEYWORD_SSID.length());
					}
				}

				// Abbreviation types decide the intents directly. Any other type falls to default,
				// which looks at the prefix or content of the URL.
				switch (item.getType()) {
				case IcTagUtil.ABBREVIATION_TYPE_HTTP_WWW:
				case IcTagUtil.ABBREVIATION_TYPE_HTTPS_WWW:
				case IcTagUtil.ABBREVIATION_TYPE_HTTP:
				case IcTagUtil.ABBREVIATION_TYPE_HTTPS:
					if (Util.isDebug()) Log.d(TAG, "## http scheme.");
					// The URL is passed through changeTagUrl with the current time and the tag id
					// before it is viewed.
					sendIntentSecond = new Intent(Intent.ACTION_VIEW, Uri.parse(Util.changeTagUrl(url, System.currentTimeMillis(), item.getTagId())));
					sendIntentSecond.addCategory(Intent.CATEGORY_DEFAULT);
					break;
				case IcTagUtil.ABBREVIATION_TYPE_TEL:
					if (Util.isDebug()) Log.d(TAG, "## phone.");
					// A tel: URL produces three options: dial it, add the number after "tel:" to
					// contacts, and send an SMS to that number.
					sendIntentFirst = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					sendIntentSecond = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
					sendIntentSecond.putExtra(ContactsContract.Intents.Insert.PHONE, url.substring("tel:".length()));
					sendIntentThird = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto://"));
					sendIntentThird.setType("vnd.android-dir/mms-sms");
					sendIntentThird.putExtra("address", url.substring("tel:".length()));
					break;
				case IcTagUtil.ABBREVIATION_TYPE_EMAIL:
					if (Util.isDebug()) Log.d(TAG, "## e-mail. mail=" + url);
					// The address after "mailto:" is decoded if it is already URL-encoded, then
					// re-encoded for the URI, while the extras keep the decoded form. This avoids
					// encoding it twice.
					String mailto = url.substring("mailto:".length());
					if (Util.isUrlEncoded(mailto)) {mailto = Util.urlDecode(mailto);}
					sendIntentFirst = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Util.urlEncode(mailto)));
					sendIntentFirst.putExtra(Intent.EXTRA_EMAIL, mailto);
					if (!TextUtils.isEmpty(item.getTitle())) {
						sendIntentFirst.putExtra(Intent.EXTRA_SUBJECT, item.getTitle());
					}
					sendIntentSecond = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
					sendIntentSecond.putExtra(ContactsContract.Intents.Insert.EMAIL, mailto);
					break;
				default:
					// The check is case-insensitive. The text after "ucode:_" is appended as a
					// query value to a fixed lookup address.
					if (url.toLowerCase().startsWith("ucode:_")) {
						String urlStr = "http://rs.uidcenter.org/cgi-bin/gw?X-UIDC-UCODE=" + url.substring("ucode:_".length());
						sendIntentSecond = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
						sendIntentSecond.addCategory(Intent.CATEGORY_DEFAULT);

					} else if ("text/x-barcode".equals(item.getTypeStr())) {
						// Only a non-empty parsed map is used. A barcode whose type is not card,
						// email or bookmark and that has no text0 key leaves every intent null.
						Map<String, String> map = Util.parseBarcode(url);
						if (map != null && map.size() > 0) {
							if (Util.isDebug()) Log.d(TAG, "## Barcode task.");
							// A card yields up to four intents: dial tel1, insert a contact, SMS
							// to tel1, and mail to email1. The contact fields are copied only when
							// their keys are present.
							if ("card".equalsIgnoreCase(map.get("type"))) {
								if (Util.isDebug()) Log.d(TAG, "## v-card.");
								if (map.containsKey("tel1")) {
									sendIntentFirst = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Util.nvl(map.get("tel1"))));
								}
								sendIntentSecond = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
								if (map.containsKey("name1") || map.containsKey("name2")) {
									// The two name parts are joined with no separator, and missing
									// halves go through nvl.
									sendIntentSecond.putExtra(ContactsContract.Intents.Insert.NAME, Util.nvl(map.get("name1")) + Util.nvl(map.get("name2")));
								}
								if (map.containsKey("name1_kana") || map.containsKey("name2_kana")) {
									sendIntentSecond.putExtra(ContactsContract.Intents.Insert.PHONETIC_NAME, Util.nvl(map.get("name1_kana")) + Util.nvl(map.get("name2_kana")));
								}
								if (map.containsKey("tel1")) {
									sendIntentSecond.putExtra(ContactsContract.Intents.Insert.PHONE, map.get("tel1"));
									if (map.containsKey("tel1_type")) {
										// Each *_type value must be an integer string, because
										// Integer.parseInt throws on anything else.
										sendIntentSecond.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, Integer.parseInt(map.get("tel1_type")));
									}
								}
								if (map.containsKey("tel2")) {
									sendIntentSecond.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, map.get("tel2"));
									if (map.containsKey("tel2_type")) {
										sendIntentSecond.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, Integer.parseInt(map.get("tel2_type")));
									}
								}
								if (map.containsKey("tel3")) {
									sendIntentSecond.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, map.get("tel3"));
									if (map.containsKey("tel3_type")) {
										sendIntentSecond.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, Integer.parseInt(map.get("tel3_type")));
									}
								}
								if (map.containsKey("email1")) {
									String tmp = map.get("email1");
									if (Util.isUrlEncoded(tmp)) {tmp = Util.urlDecode(tmp);}
									sendIntentSecond.putExtra(ContactsContract.Intents.Insert.EMAIL, tmp);
									if (map.containsKey("email1_type")) {
										sendIntentSecond.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, Integer.parseInt(map.get("email1_type")));
									}
								}
								if (map.containsKey("email2")) {
									String tmp = map.get("email2");
									if (Util.isUrlEncoded(tmp)) {tmp = Util.urlDecode(tmp);}
									sendIntentSecond.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL, tmp);
									if (map.containsKey("email2_type")) {
										sendIntentSecond.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE, Integer.parseInt(map.get("email2_type")));
									}
								}
								if (map.containsKey("email3")) {
									String tmp = map.get("email3");
									if (Util.isUrlEncoded(tmp)) {tmp = Util.urlDecode(tmp);}
									sendIntentSecond.putExtra(ContactsContract.Intents.Insert.TERTIARY_EMAIL, tmp);
									if (map.containsKey("email3_type")) {
										sendIntentSecond.putExtra(ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE, Integer.parseInt(map.get("email3_type")));
									}
								}
								if (map.containsKey("note")) {
									sendIntentSecond.putExtra(ContactsContract.Intents.Insert.NOTES, map.get("note"));
								}
								if (map.containsKey("company")) {
									sendIntentSecond.putExtra(ContactsContract.Intents.Insert.COMPANY, map.get("company"));
								}
								if (map.containsKey("job_title")) {
									sendIntentSecond.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, map.get("job_title"));
								} if (map.containsKey("address")) {
									sendIntentSecond.putExtra(ContactsContract.Intents.Insert.POSTAL, map.get("address"));
								}
								// The SMS and mail intents exist only when tel1 or email1 is
								// present, so for cards without them the third and fourth ranges
								// stay empty.
								if (map.containsKey("tel1")) {
									sendIntentThird = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto://"));
									sendIntentThird.setType("vnd.android-dir/mms-sms");
									sendIntentThird.putExtra("address", Util.nvl(map.get("tel1")));
								}
								if (map.containsKey("email1")) {
									String tmp = map.get("email1");
									if (Util.isUrlEncoded(tmp)) {tmp = Util.urlDecode(tmp);}
									sendIntentFourth = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Util.urlEncode(tmp)));
									sendIntentFourth.putExtra(Intent.EXTRA_EMAIL, tmp);
								}
							} else if ("email".equalsIgnoreCase(map.get("type"))) {
								if (Util.isDebug()) Log.d(TAG, "## e-mail.");
								// The raw "to" value is put in EXTRA_EMAIL, and the decoded then
								// re-encoded form is used in the URI, the same way as for the
								// abbreviated email type.
								mailto = map.get("to");
								if (Util.isUrlEncoded(mailto)) {mailto = Util.urlDecode(mailto);}
								sendIntentFirst = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Util.urlEncode(mailto)));
								sendIntentFirst.putExtra(Intent.EXTRA_EMAIL, map.get("to"));
								sendIntentFirst.putExtra(Intent.EXTRA_SUBJECT, map.get("subject"));
								sendIntentFirst.putExtra(Intent.EXTRA_TEXT, map.get("body"));
								sendIntentSecond = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
								sendIntentSecond.putExtra(ContactsContract.Intents.Insert.EMAIL, mailto);
							} else if ("bookmark".equalsIgnoreCase(map.get("type"))) {
								if (Util.isDebug()) Log.d(TAG, "## bookmark.");
								String tmp = map.get("url");
								sendIntentSecond = new Intent(Intent.ACTION_VIEW, Uri.parse(Util.changeTagUrl(tmp, System.currentTimeMillis(), item.getTagId())));
								sendIntentSecond.addCategory(Intent.CATEGORY_DEFAULT);
								if (tmp.indexOf("http://") < 0 && tmp.indexOf("https://") < 0) {
									sendIntentFirst = new Intent(Intent.ACTION_VIEW, Uri.parse(Util.changeTagUrl(tmp, System.currentTimeMillis(), item.getTagId())));
									sendIntentFirst.addCategory(Intent.CATEGORY_DEFAULT);
								}
								// A barcode title replaces the tag title, and that title is later
								// added to the chooser heading.
								if (map.containsKey("title")) {
									item.setTitle(map.get("title"));
								}
							} else if (map.containsKey("text0")) {
								if (Util.isDebug()) Log.d(TAG, "## text.");
								// Plain barcode text is offered two ways: a web search with line
								// separators turned into spaces, and a text/plain share of the
								// text itself.
								sendIntentFirst = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_search_google) + Util.urlEncode(url.replaceAll(Const.LS, " "))));
								sendIntentFirst.addCategory(Intent.CATEGORY_DEFAULT);
								sendIntentSecond = new Intent(Intent.ACTION_SEND, Uri.parse(url));
								sendIntentSecond.addCategory(Intent.CATEGORY_DEFAULT);
								sendIntentSecond.setType("text/plain");
								sendIntentSecond.putExtra(Intent.EXTRA_TEXT, url);
							}
						}
					} else if (url.toLowerCase().startsWith("tel:") || url.toLowerCase().startsWith(STR_ABBREVIATION_TYPE_PHONE)) {
						if (Util.isDebug()) Log.d(TAG, "## phone.");
						// Handles both "tel:" and the "phoneto:" short form, case-insensitively.
						// The number without its prefix goes to the contact and SMS intents, while
						// the dial intent keeps the full url.
						String tel = url;
						if (url.toLowerCase().startsWith("tel:")) {
							tel = url.substring("tel:".length());
						} else if (url.toLowerCase().startsWith(STR_ABBREVIATION_TYPE_PHONE)) {
							tel = url.substring(STR_ABBREVIATION_TYPE_PHONE.length());
						}
						// The dial intent is given the original url, so a "phoneto:" value is
						// passed on with that prefix.
						sendIntentFirst = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						sendIntentSecond = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
						sendIntentSecond.putExtra(ContactsContract.Intents.Insert.PHONE, tel);
						sendIntentThird = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto://"));
						sendIntentThird.setType("vnd.android-dir/mms-sms");
						sendIntentThird.putExtra("address", tel);
					} else if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
						sendIntentSecond = new Intent(Intent.ACTION_VIEW, Uri.parse(Util.changeTagUrl(url, System.currentTimeMillis(), item.getTagId())));
						sendIntentSecond.addCategory(Intent.CATEGORY_DEFAULT);
					} else if (url.indexOf("://") > 0) {
						if (Util.isDebug()) Log.d(TAG, "## url scheme.");
						try {
							// If building either view intent throws, the code falls back to the
							// plain-text search and share pair.
							sendIntentFirst = new Intent(Intent.ACTION_VIEW, Uri.parse(Util.changeTagUrl(url, System.currentTimeMillis(), item.getTagId())));
							sendIntentFirst.addCategory(Intent.CATEGORY_DEFAULT);
							sendIntentSecond = new Intent(Intent.ACTION_VIEW, Uri.parse(Util.changeTagUrl(url, System.currentTimeMillis(), item.getTagId())));
							sendIntentSecond.addCategory(Intent.CATEGORY_DEFAULT);
						} catch (Exception e) {
							if (Util.isDebug()) Log.e(TAG, "## url scheme error. msg=" + e.getMessage(), e);
							sendIntentFirst = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_search_google) + Util.urlEncode(url.replaceAll(Const.LS, " "))));
							sendIntentFirst.addCategory(Intent.CATEGORY_DEFAULT);
							sendIntentSecond = new Intent(Intent.ACTION_SEND, Uri.parse(url));
							sendIntentSecond.addCategory(Intent.CATEGORY_DEFAULT);
							sendIntentSecond.setType("text/plain");
							sendIntentSecond.putExtra(Intent.EXTRA_TEXT, url);
						}
					} else {
						if (Util.isDebug()) Log.d(TAG, "## text.");
						// Text with no recognised prefix or scheme is offered as a web search and
						// as a share.
						sendIntentFirst = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_search_google) + Util.urlEncode(url.replaceAll(Const.LS, " "))));
						sendIntentFirst.addCategory(Intent.CATEGORY_DEFAULT);
						sendIntentSecond = new Intent(Intent.ACTION_SEND, Uri.parse(url));
						sendIntentSecond.addCategory(Intent.CATEGORY_DEFAULT);
						sendIntentSecond.setType("text/plain");
						sendIntentSecond.putExtra(Intent.EXTRA_TEXT, url);
					}
				}
			}
			// setAppList appends in intent order and skips activities already listed, so each
			// count is the number of new entries. Example: 2 dialers, then 3 contact apps, then 1
			// SMS app gives firstCount 2, secondCount 5, thirdCount 6.
			firstCount = setAppList(sendIntentFirst, appLabelList, appIconList, appPackageList, appFullnameList);
			secondCount = firstCount + setAppList(sendIntentSecond, appLabelList, appIconList, appPackageList, appFullnameList);
			thirdCount = secondCount + setAppList(sendIntentThird, appLabelList, appIconList, appPackageList, appFullnameList);
			// The fourth intent's count is not kept; every index at or past thirdCount falls to
			// it.
			setAppList(sendIntentFourth, appLabelList, appIconList, appPackageList, appFullnameList);

			// あらかじめリストに登録されているアクティビティへ変更
			for (int i = LAUNCHER.length - 1;i >= 0;i--) {
				// The loop runs from the last array entry to the first and inserts each match at
				// the head, so the earliest matching entry ends up first. An entry matches when
				// url starts with its data field.
				if (LAUNCHER[i].length == LAUNCHER_LENGTH && url != null && url.startsWith(LAUNCHER[i][LAUNCHER_DATA])) {
					String appPkg = LAUNCHER[i][LAUNCHER_PACKAGE];
					// An app that already resolved is moved to the front with its label and
					// activity name replaced by the configured values. Its icon is kept.
					if (appPackageList.contains(appPkg)) {
						int index = appPackageList.indexOf(appPkg);
						appPackageList.remove(index);
						appPackageList.add(0, appPkg);
						appLabelList.remove(index);
						appLabelList.add(0, LAUNCHER[i][LAUNCHER_LABEL]);
						appIconList.add(0, appIconList.remove(index));
						appFullnameList.remove(index);
						appFullnameList.add(0, LAUNCHER[i][LAUNCHER_FULLNAME]);
						// The positions ahead of the moved entry move down by one.
						if (firstCount <= index) firstCount++;
						// Each boundary at or below the old index grows by one. Example:
						// firstCount 1, secondCount 3, index 2 gives firstCount 2 while
						// secondCount stays 3.
						if (secondCount <= index) secondCount++;
						if (thirdCount <= index) thirdCount++;
					} else {
						// A configured app that did not resolve is still inserted at the head,
						// with a null icon, and every boundary shifts by one.
						appPackageList.add(0, appPkg);
						appLabelList.add(0, LAUNCHER[i][LAUNCHER_LABEL]);
						appIconList.add(0, null);
						appFullnameList.add(0, LAUNCHER[i][LAUNCHER_FULLNAME]);
						// The positions behind the new head move down by one.
						firstCount++;
						secondCount++;
						thirdCount++;
					}
				}
			}

			if (Util.isDebug()) Log.d(TAG, "## Labels:" + appLabelList);
			if (Util.isDebug()) Log.d(TAG, "## Icons:" + appIconList);
			if (Util.isDebug()) Log.d(TAG, "## Packages:" + appPackageList);
			if (Util.isDebug()) Log.d(TAG, "## Fullnames:" + appFullnameList);

			// With no candidates the second intent is started without a chooser. Any failure,
			// including a null intent, goes to the catch block.
			if (appPackageList.size() == 0) {
				try {
					if (Util.isDebug()) Log.d(TAG, "## DataString:" + sendIntentSecond.getDataString());
					// Throws, for example, ActivityNotFoundException when nothing handles the
					// intent, which leads to the market fallbacks below.
					startActivity(sendIntentSecond);
				} catch (Exception e) {
					// The failure is recorded so that the same tag is treated as a duplicate for
					// the next five seconds.
					DialogActivity.duplicateId = item.getTagId();
					DialogActivity.duplicateTime = System.currentTimeMillis();
					// 対応アプリなし -> Googleplaysearch
					if (TextUtils.isEmpty(url) && !"application/x-toruca".equals(item.getTypeStr())) {
						// A message alone is shown when there is no text and the type is not
						// x-toruca, since there is nothing to search for.
						Toast.makeText(getApplicationContext(), getString(R.string.msg_no_start_intent), Toast.LENGTH_LONG).show();
					} else {
						// On one specific device model, if any of the built intents carries http
						// data, a model-specific message is shown instead of a market search.
						if (Build.MODEL.equals("SH-05E")
								&& ((sendIntentFirst != null && !TextUtils.isEmpty(sendIntentFirst.getDataString()) && sendIntentFirst.getDataString().startsWith("http"))
									|| (sendIntentSecond != null && !TextUtils.isEmpty(sendIntentSecond.getDataString()) && sendIntentSecond.getDataString().startsWith("http"))
									|| (sendIntentThird != null && !TextUtils.isEmpty(sendIntentThird.getDataString()) && sendIntentThird.getDataString().startsWith("http"))
									|| (sendIntentFourth != null && !TextUtils.isEmpty(sendIntentFourth.getDataString()) && sendIntentFourth.getDataString().startsWith("http"))
									)) {
							Toast.makeText(getApplicationContext(), getString(R.string.msg_no_start_intent_sh05e), Toast.LENGTH_LONG).show();
						} else if ("application/x-toruca".equals(item.getTypeStr())
								|| url.startsWith("toruca://")) {
							Toast.makeText(getApplicationContext(), getString(R.string.msg_no_start_intent_goto_market_other), Toast.LENGTH_LONG).show();
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_market_details_toruca)));
								startActivity(intent);
							} catch (Exception e2) {
								Toast.makeText(getApplicationContext(), getString(R.string.msg_notfound_googleplay_other), Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.msg_no_start_intent_goto_market), Toast.LENGTH_LONG).show();
							int index = url.indexOf("://");
							if (index > 0) {
								url = url.substring(0, index);
							}
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_market_search) + url));
								startActivity(intent);
							} catch (Exception e2) {
								Toast.makeText(getApplicationContext(), getString(R.string.msg_notfound_googleplay), Toast.LENGTH_LONG).show();
							}
						}
						// Polling stops only when the user was sent to a market page or saw the
						// model message, not in the first branch.
						stopPolling();
					}
					Log.w(TAG, "## " + e.getMessage(), e);
				}
				// Ends the activity whether the direct start worked or not.
				finish();
			} else if (appPackageList.size() == 1) {
				// A single candidate is launched at once. The tag is recorded as handled, and a
				// vibration for the two music types, or a sound otherwise, is played unless the
				// read came from a barcode.
				DialogActivity.duplicateId = item.getTagId();
				DialogActivity.duplicateTime = System.currentTimeMillis();
				// 通知音
				if (item != null && !getIntent().getBooleanExtra("from_barcode", false)) {
					if ("application/x-mld".equals(item.getTypeStr()) || "audio/midi".equals(item.getTypeStr())) {
						Util.playVibrator(this);
					} else {
						Util.playSound(this, true);
					}
				}

				// １つのみ -> 起動
				int index = 0;
				// Index 0 is compared against the boundaries to pick the intent whose range holds
				// it, falling back to the fourth intent.
				String appPackage = appPackageList.get(index);
				String appFullname = appFullnameList.get(index);
				// Intents are tried in order. A null intent has an empty range, so the first
				// non-null intent whose boundary is above the index is used.
				if (sendIntentFirst != null && index < firstCount) {
					bootApp(sendIntentFirst, appPackage, appFullname);
				} else if (sendIntentSecond != null && index < secondCount) {
					bootApp(sendIntentSecond, appPackage, appFullname);
				} else if (sendIntentThird != null && index < thirdCount) {
					bootApp(sendIntentThird, appPackage, appFullname);
				} else if (sendIntentFourth != null) {
					bootApp(sendIntentFourth, appPackage, appFullname);
				}

			} else {
				// お気に入りから検索
				SharedPreferences sp = getSharedPreferences("preferred_apps", Context.MODE_PRIVATE);
				// Saved preferences have keys of the form "activity name,MIME type". The first key
				// whose activity is in the candidate list is launched, and the chooser is skipped.
				for (String key : sp.getAll().keySet()) {
					// String.split drops trailing empty parts, so a key saved with an empty type,
					// such as "a.B,", splits to one part and is rebuilt here with an empty second
					// field.
					String[] spKey = key.split(",");
					if (spKey.length == 1 && key.charAt(key.length() - 1) == ',') {
						spKey = new String[]{spKey[0], ""};
					}
					// When the saved type matches the tag type, ignoring case, only the activity
					// name is kept for the lookup. Otherwise the whole key, comma included, is
					// compared with the names.
					if (spKey.length == 2 && spKey[1].equalsIgnoreCase(item.getTypeStr())) {
						key = spKey[0];
					}
					// The match is on activity name only, so a saved choice is used only if that
					// activity resolved, or was added from the launcher array, for this tag.
					if (appFullnameList.contains(key)) {
						DialogActivity.duplicateId = item.getTagId();
						DialogActivity.duplicateTime = System.currentTimeMillis();
						// 通知音
						if (item != null && !getIntent().getBooleanExtra("from_barcode", false)) {
							if ("application/x-mld".equals(item.getTypeStr()) || "audio/midi".equals(item.getTypeStr())) {
								Util.playVibrator(this);
							} else {
								Util.playSound(this, true);
							}
						}

						// The preferred activity's position decides which intent range it belongs
						// to, in the same way as the single-candidate case.
						int index = appFullnameList.indexOf(key);
						String appPackage = appPackageList.get(index);
						String appFullname = appFullnameList.get(index);
						if (sendIntentFirst != null && index < firstCount) {
							bootApp(sendIntentFirst, appPackage, appFullname);
						} else if (sendIntentSecond != null && index < secondCount) {
							bootApp(sendIntentSecond, appPackage, appFullname);
						} else if (sendIntentThird != null && index < thirdCount) {
							bootApp(sendIntentThird, appPackage, appFullname);
						} else if (sendIntentFourth != null) {
							bootApp(sendIntentFourth, appPackage, appFullname);
						}
						// Returning leaves the chooser unbuilt. bootApp has already finished the
						// activity on the external-launch path.
						return;
					}
				}
				// ２つ以上 -> リスト表示
				// 通知音
				if (item != null && !getIntent().getBooleanExtra("from_barcode", false)) {
					// The notification runs only here, when the chooser is about to appear, so a
					// preferred or single launch does not play it twice.
					if ("application/x-mld".equals(item.getTypeStr()) || "audio/midi".equals(item.getTypeStr())) {
						Util.playVibrator(this);
					} else {
						Util.playSound(this, true);
					}
				}

				// リスナーから参照するインテント
				final Intent bootIntentFirst = sendIntentFirst;
				// Copied into final locals so that the anonymous listener can read them after
				// onStart returns.
				final Intent bootIntentSecond = sendIntentSecond;
				final Intent bootIntentThird = sendIntentThird;
				final Intent bootIntentFourth = sendIntentFourth;

				LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.select_dialog, null);
				// DialogAdapter calls this with isSuccess and the tapped row index. The index
				// refers to the same parallel lists and boundaries built above.
				OnCompleteListener clickListener = new OnCompleteListener() {
					@Override
					public void onComplete(boolean isSuccess, Object object) {
						// A call with isSuccess false does nothing, and the dialog stays open.
						if (isSuccess) {
							int index = (Integer)object;
							String appPackage = appPackageList.get(index);
							String appFullname = appFullnameList.get(index);
							CheckBox checkBox = (CheckBox)view.findViewById(R.id.select_dialog_checkbox);
							// When the remember box is ticked, the choice is saved as "activity
							// name,MIME type" mapped to the label, which is the key format the
							// preference scan above reads.
							if (checkBox.isChecked()) {
								SharedPreferences sp = getSharedPreferences("preferred_apps", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = sp.edit();
								editor.putString(appFullname + "," + item.getTypeStr(), appLabelList.get(index));
								editor.commit();
							}
							// The same range-based intent selection as the direct paths, using the
							// final copies of the intents.
							if (bootIntentFirst != null && index < firstCount) {
								bootApp(bootIntentFirst, appPackage, appFullname);
							} else if (bootIntentSecond != null && index < secondCount) {
								bootApp(bootIntentSecond, appPackage, appFullname);
							} else if (bootIntentThird != null && index < thirdCount) {
								bootApp(bootIntentThird, appPackage, appFullname);
							} else if (bootIntentFourth != null) {
								bootApp(bootIntentFourth, appPackage, appFullname);
							}
						}
					}
				};
				// L-04E, N-05E では下部パディングをマージンに置き換える
				if (Build.MODEL.startsWith("L-04E") || Build.MODEL.startsWith("N-05E")) {
					// On two device models, matched by name prefix, the layout's bottom padding is
					// moved into a bottom margin. Any failure, such as the cast to FrameLayout
					// parameters, is ignored and the layout stays unchanged.
					try {
						LinearLayout layout = (LinearLayout)view.findViewById(R.id.select_dialog_layout2);
						FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)layout.getLayoutParams();
						params.bottomMargin = layout.getPaddingBottom();
						layout.setPadding(0, 0, 0, 0);
						layout.setLayoutParams(params);
					} catch (Exception e) {}
				}
				// The adapter shows labels and icons in list order. Rows added from the launcher
				// array have null icons.
				ListView listView = (ListView)view.findViewById(R.id.select_dialog_list);
				listView.setAdapter(new DialogAdapter(getApplicationContext(), R.layout.dialog_adapter, appLabelList, appIconList, clickListener));

				// The tag title, if any, goes on a second line under the fixed prompt. The
				// TextView built below is not attached to the dialog.
				String title = getString(R.string.msg_select_app);
				if (this.item.getTitle() != null) {
					title += Const.LS + this.item.getTitle();
				}
				TextView textView = new TextView(this);
				textView.setText(title);
				// The dialog is kept in the static field so that onStart, bootApp and onPause can
				// find it. Cancelling it finishes the activity.
				dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icd_app_ic)
					.setTitle(title)
					.setView(view)
					.setCancelable(true)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							DialogActivity.this.finish();
						}
					})
					.show();
			}
		} else {
			// No tag item means the read failed. The message of an Exception passed in the
			// "exception" extra is shown when it is non-empty, and a generic failure text
			// otherwise.
			Exception ex = null;
			Serializable exceptionExtra = getIntent().getSerializableExtra("exception");
			if (exceptionExtra != null && exceptionExtra instanceof Exception) {
				ex = (Exception)exceptionExtra;
			}
			if (toast != null) {
				toast.cancel();
			}
			// The previous toast was cancelled first, so repeated failures replace each other
			// instead of queueing.
			if (ex != null && !TextUtils.isEmpty(ex.getMessage())) {
				toast = Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT);
			} else {
				toast = Toast.makeText(getApplicationContext(), R.string.msg_failed_read_felica, Toast.LENGTH_SHORT);
			}
			// With the id cleared, only isDuplicated(null) calls inside five seconds report a
			// duplicate.
			DialogActivity.duplicateId = null;
			DialogActivity.duplicateTime = System.currentTimeMillis();
			toast.show();
			finish();
		}
	}

	/**
	 * 指定したインテントを受け付けるアプリ情報をリストに追加する。
	 * @param intent
	 * @param appLabelList
	 * @param appIconList
	 * @param appPackageList
	 * @param appFullnameList
	 * @return 追加した件数
	 */
	private int setAppList(Intent intent, List<String> appLabelList, List<Drawable> appIconList, List<String> appPackageList, List<String> appFullnameList) {
		// Appends one row per resolved activity to the four lists at the same index, so they stay
		// parallel. Returns the number of rows added, which is 0 for a null intent.
		int cnt = 0;
		if (intent != null) {
			// インテントに対応するアプリ名、アイコン、パッケージ名を取得
			PackageManager packageManager = getPackageManager();
			// Flags 0 means no matching filter such as MATCH_DEFAULT_ONLY is applied.
			List<ResolveInfo> appInfo = packageManager.queryIntentActivities(intent, 0);
			if (appInfo != null) {
				if (Util.isDebug()) Log.d(TAG, "## intent:" + intent);
				for (ResolveInfo app : appInfo) {
					if (Util.isDebug()) Log.d(TAG, "## Label:" + (String)app.loadLabel(packageManager) + ", FullName:" + app.activityInfo.name);
					// Activities already listed from an earlier intent are skipped, so an activity
					// that handles several intents stays in the first range that found it.
					if (!appFullnameList.contains(app.activityInfo.name)) {
						appLabelList.add((String)app.loadLabel(packageManager));
						appIconList.add(app.loadIcon(packageManager));
						appPackageList.add(app.activityInfo.packageName);
						appFullnameList.add(app.activityInfo.name);
						cnt++;
					}
				}
			}
		}
		return cnt;
	}

	/**
	 * 選択されたアプリを起動する。
	 * @param sendIntent
	 * @param appPackage
	 * @param appFullname
	 */
	private void bootApp(Intent sendIntent, String appPackage, String appFullname) {
		// Launching the push-send pair hands the tag itself, not an intent, to NFC beaming or to
		// the other reader's push routine, with PUSH_TIMEOUT.
		if (PUSH_SEND_PACKAGE.equals(appPackage) && PUSH_SEND_FULLNAME.equals(appFullname)) {//AndroidBeam / PushSend
			// With NFC the tag and timeout go to AndroidBeamActivity, and this activity finishes.
			if (TagReader.isNfc(getApplicationContext())) {
				Intent intent = new Intent(DialogActivity.this, AndroidBeamActivity.class);
				intent.putExtra("tag_item", item);
				intent.putExtra("Timeout", PUSH_TIMEOUT);
				startActivity(intent);
				finish();
			} else if (TagReader.isMfc(DialogActivity.this)) {
				// isShowing is checked so that dismiss is called only on a live dialog that still
				// belongs to a running activity.
				if (!isFinishing() && DialogActivity.dialog != null && DialogActivity.dialog.isShowing()) {
					DialogActivity.dialog.dismiss();
				}
				FelicaUtil.getInstance().pushSend(DialogActivity.this, item, new Handler(), PUSH_TIMEOUT);
			}
		} else {//外部アプリ起動
			if (!isFinishing() && DialogActivity.dialog != null && DialogActivity.dialog.isShowing()) {
				DialogActivity.dialog.dismiss();
			}
			// Intents whose type is x-toruca stay implicit. Every other intent is pinned to the
			// chosen package and activity.
			if (!"application/x-toruca".equals(sendIntent.getType())) {
				sendIntent.setClassName(appPackage, appFullname);
			}
			// Polling is stopped after a launch that works, and also after a failure, in the catch
			// block.
			try {
				startActivity(sendIntent);
				stopPolling();
			} catch (Exception e) {
				// On one device model, a failure with http data shows a model-specific message.
				// Otherwise the market details page of the chosen package is opened.
				if (Build.MODEL.equals("SH-05E")
						&& !TextUtils.isEmpty(sendIntent.getDataString()) 
						&& sendIntent.getDataString().indexOf("http") >= 0) {
					Toast.makeText(getApplicationContext(), getString(R.string.msg_no_start_intent_sh05e), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.msg_no_install), Toast.LENGTH_LONG).show();
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_market_details) + appPackage));
						startActivity(intent);
					} catch (Exception e2) {
						Toast.makeText(getApplicationContext(), getString(R.string.msg_notfound_googleplay), Toast.LENGTH_LONG).show();
					}
				}
				// Runs after either failure message.
				stopPolling();
			}
			// The external-launch path always ends the activity, whatever the outcome.
			finish();
		}
	}

	/**
	 * Lets other code ask whether this activity is in front, or was paused less than a second ago.
	 */
	public static boolean isActive() {
		return isActive;
	}

	/**
	 * Marks the activity active and turns on foreground dispatch, so tag events go to it while it
	 * is in front.
	 */
	@Override
	public void onResume() {
		super.onResume();
		isActive = true;
		// Raising the counter cancels any pending clear from an earlier onPause, because that
		// thread's saved count will no longer match.
		resumeCount++;
		Util.enableForegroundDispatch(this, false, true);
	}

	@Override
	public void onPause() {
		super.onPause();

		// 1秒後に非アクティブ状態にする
		final int count = resumeCount;
		// Clears isActive after about one second, but only if no resume happened in the meantime.
		// A quick pause and resume keeps it true.
		new Thread() {
			@Override
			public void run() {
				try {Thread.sleep(1000);} catch (Exception e) {}
				if (count == resumeCount) isActive = false;
			}
		}.start();

		// The dialog is dismissed only while the activity is still running. The static reference
		// is then always cleared, so the next onStart is not blocked by a stale dialog.
		if (!isFinishing() && DialogActivity.dialog != null && DialogActivity.dialog.isShowing()) {
			DialogActivity.dialog.dismiss();
		}
		DialogActivity.dialog = null;
		// Finishing on every pause ties the activity's life to being visible; the next tag starts
		// a new one.
		finish();
		Util.disableForegroundDispatch(this, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * タグのポーリングを停止する。
	 */
	private void stopPolling() {
		// Reads the "always_polling" setting from the "settings" preferences.
		SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
		// 常時ポーリング設定でなく監視中の場合のみ停止を要求
		if (TagReader.isMfc(this) && !sp.getBoolean("always_polling", false) && MonitoringService.isMonitoring()) {
			// A stop request is sent to MonitoringService only for the isMfc reader, with
			// always-polling off and monitoring running. In every other case polling continues.
			Intent intent = new Intent(getApplicationContext(), MonitoringService.class);
			intent.setAction("com.ixvano.android.ictrw.service.ACTION_STOP_TAG");
			startService(intent);
		}
	}
}
