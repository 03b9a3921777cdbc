/*
 * Detects type 3 NFC tags through the com.sony.nfc library and reads or writes them. It uses an
 * Android NFC manager when given an Activity and falls back to MfcNfcTagManager otherwise. All
 * state is static: callers set a completion listener and, for a write, a TagItem, then call
 * startDetect, detect or readTag. initialize builds the manager and the detector set from that
 * state. Results arrive asynchronously through the shared NfcTagListener, which hands NDEF tags to
 * dispatchTag and reports dynamic tags itself. sendUserData then posts a usage record on a
 * background thread for each result that has an item.
 */
package com.ixvano.android.ictrw.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcF;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.ixvano.android.ictrw.R;
import com.ixvano.android.ictrw.activity.MakeTextActivity;
import com.ixvano.android.ictrw.activity.MakeTorucaActivity;
import com.ixvano.android.ictrw.item.TagItem;
import com.sony.nfc.AndroidNfcTagManager;
import com.sony.nfc.GenealType3TagDetector;
import com.sony.nfc.MfcNfcTagManager;
import com.sony.nfc.MfcPermit;
import com.sony.nfc.NdefType3Tag;
import com.sony.nfc.NdefType3TagDetector;
import com.sony.nfc.NfcDynamicTag;
import com.sony.nfc.NfcDynamicTagDetector;
import com.sony.nfc.NfcTag;
import com.sony.nfc.NfcTagDetector;
import com.sony.nfc.NfcTagListener;
import com.sony.nfc.NfcTagManager;
import com.sony.nfc.err.NfcTagAlreadyStartedException;
import com.sony.nfc.err.NfcTagException;
import com.sony.nfc.err.NfcTagInvalidDataException;
import com.sony.nfc.err.NfcTagPermissionException;
import com.sony.nfc.err.NfcTagRfBusyException;
import com.sony.nfc.err.NfcTagUnknownTagException;

public class TagReader {

/**
 * The three permit strings are passed unchanged to MfcNfcTagManager through PERMITS_READ and
 * PERMITS_WRITE, and every detector entry lists all three.
 */
public static final String PERMIT_FOR_DOCOMO = "MIICVTCCAUwWBDAwMDEWAjAyFgYwMDAwMDAWDFNOMDAwMDAwMDM1NhYEMDAwMDAqGBMyMDExMTEwOTAwMDAwMCswOTAwGBMyMDk5MTIzMTIzNTk1OSswOTAwFghTVjAwMDA4NRYzaHR0cHM6Ly9tcy5mbm9wZi5qcC93cy9yZXZvY2F0aW9uP2s9MDImaT0xMDAwMDEmbj0xMIG4MBIWBDAwMDEECjAIFgYxMDAwMDEwdBYEMDAwMgRsMGoEAgAABAIABDBgMB4WBEZFRTEwFjAUFggwMDAwMDAwORYIMDAwMDAwMEIwHhYEMTJGQzAWMBQWCDAwMDAwMDA5FggwMDAwMDAwQjAeFgQ4OEI0MBYwFBYIMDAwMDAwMDkWCDAwMDAwMDBCMCwWBDAwMDQEJDAiBCCyYyEC6T+SEyuPkdNu31wOa32adhzl3TgO0qb6+EPqQAOCAQEAZE5LzRLeNxISuEwqCj8ZpC+73YtLS7nkWa9ttPoK/4/DGIHme7CE5PboZM7GQGJp++C9pY4wyo96RxiORmd/YbvUIei1QC6oaR5R2VB+2qQ9EHZajKH/tsItTg+TrQh7Lrq2yMh8h23alKl54Nl/d3WNEQ+KykjLXazbQeRCjJ1XCFuEVlUJNaE5pO0pI/TwFcAiXwRrejZN9GP4gj28aXtRQwF4BgKtcmiTg5/OVyYxuGvEz6AnrjGbace8He8zJFYyFxDpsbebaZznxUz5qWZAn/sMS5VujHPuIKs8EZAgUEX2uEn5TRWlavcP25CWW7GvYJkv3pE7KicjcHmDuw==";
public static final String PERMIT_FOR_KDDI   = "MIICVTCCAUwWBDAwMDEWAjAyFgYwMDAwMDAWDFNOMDAwMDAwMDM1NxYEMDAwMDAqGBMyMDExMTEwOTAwMDAwMCswOTAwGBMyMDk5MTIzMTIzNTk1OSswOTAwFghTVjAwMDA4NRYzaHR0cHM6Ly9tcy5mbm9wZi5qcC93cy9yZXZvY2F0aW9uP2s9MDImaT0xMDAwMDImbj0xMIG4MBIWBDAwMDEECjAIFgYxMDAwMDIwdBYEMDAwMgRsMGoEAgAABAIABDBgMB4WBEZFRTEwFjAUFggwMDAwMDAwORYIMDAwMDAwMEIwHhYEMTJGQzAWMBQWCDAwMDAwMDA5FggwMDAwMDAwQjAeFgQ4OEI0MBYwFBYIMDAwMDAwMDkWCDAwMDAwMDBCMCwWBDAwMDQEJDAiBCCyYyEC6T+SEyuPkdNu31wOa32adhzl3TgO0qb6+EPqQAOCAQEAABqP6HGATkZ0g+8+Vu5Ts+PhETgQBeu+yvUHaaFyiluBvO9Ok/GDxKLmAgpoK2W28L6UjOVYeGwTotOrrCpbGipZUrtP3M3Hisag5g4NKK6BZC9kFXxTNSWvzoow6Ht1jRJaYjZ/7hg5sgHROu7RAh8bm17TPRIGkDMjd3sFMstHbJ2+TGCUWzcLRZbhoRsq1gX2uIGRejS3g8qwccpL4/JIgzEMA78/tJTW5dxbSp6JyydHWk6eQuTFYO4GQ0deSlaLa5gCr3GyZokb3pPzcSCCPS2AJv7P1oBqWzzpphSrqN3cXSHgtT4rY36gg2Q2Nq0Sqxwc+y+4Lp6fcNvEqQ==";
public static final String PERMIT_FOR_SOFTBANK = "MIICVTCCAUwWBDAwMDEWAjAyFgYwMDAwMDAWDFNOMDAwMDAwMDM1OBYEMDAwMDAqGBMyMDExMTEwOTAwMDAwMCswOTAwGBMyMDk5MTIzMTIzNTk1OSswOTAwFghTVjAwMDA4NRYzaHR0cHM6Ly9tcy5mbm9wZi5qcC93cy9yZXZvY2F0aW9uP2s9MDImaT0xMDAwMDMmbj0xMIG4MBIWBDAwMDEECjAIFgYxMDAwMDMwdBYEMDAwMgRsMGoEAgAABAIABDBgMB4WBEZFRTEwFjAUFggwMDAwMDAwORYIMDAwMDAwMEIwHhYEMTJGQzAWMBQWCDAwMDAwMDA5FggwMDAwMDAwQjAeFgQ4OEI0MBYwFBYIMDAwMDAwMDkWCDAwMDAwMDBCMCwWBDAwMDQEJDAiBCCyYyEC6T+SEyuPkdNu31wOa32adhzl3TgO0qb6+EPqQAOCAQEAo/VftZAyrYz9JWgTymDTNNx5FDFdYc6evL0HbuOV0Eu/AOgXlI6eRCCBgPowHoUR6sEXgdqz3xZlnsbR4D5zx9JmOkW6qm2EYPGTzZ3w2tqXciCE0VLFduGw1JzqA3nuQRJe8C2cQVBIne6lq7TYkLiq3S3D6IJuybOjuctyOsYnw0zLHoyPsP20d3pOZVUqRHb14a1yx+xTvg6y96wn9LTiR+LeemvLmbt/56dx3ws4cW6JbwpW+FWL497OpFcb0Fe9AiG0CaJkwic1EgSvVv85F3YEb6J3FhmeL03IhBHzZyivrKDUfAFrX1T5M3Pw6PITw63WCv4oUTv8A8agAw==";

private static final String TAG = TagReader.class.getSimpleName();

/**
 * readTag(Intent) compares these, ignoring case, with the hex of NfcF.getSystemCode() to decide
 * whether a tag without NDEF messages is still handed to the library reader.
 */
private static final String SYSTEMCODE_DYNAMICTAG    = "FEE1";
private static final String SYSTEMCODE_UNFORMATTAG   = "88B4";
private static final String SYSTEMCODE_UNFORMATTAG2  = "4860";

/**
 * The read permits cover all three detectors. PERMITS_WRITE below leaves out the dynamic tag
 * detector, matching the detector set that initialize builds when mWriteTagItem is set.
 */
private static final MfcPermit[] PERMITS_READ = {
	new MfcPermit(GenealType3TagDetector.class, new String[]{ PERMIT_FOR_DOCOMO, PERMIT_FOR_KDDI, PERMIT_FOR_SOFTBANK }),
	new MfcPermit(NdefType3TagDetector.class,   new String[]{ PERMIT_FOR_DOCOMO, PERMIT_FOR_KDDI, PERMIT_FOR_SOFTBANK }),
	new MfcPermit(NfcDynamicTagDetector.class,  new String[]{ PERMIT_FOR_DOCOMO, PERMIT_FOR_KDDI, PERMIT_FOR_SOFTBANK })
};
private static final MfcPermit[] PERMITS_WRITE = {
	new MfcPermit(GenealType3TagDetector.class, new String[]{ PERMIT_FOR_DOCOMO, PERMIT_FOR_KDDI, PERMIT_FOR_SOFTBANK }),
	new MfcPermit(NdefType3TagDetector.class,   new String[]{ PERMIT_FOR_DOCOMO, PERMIT_FOR_KDDI, PERMIT_FOR_SOFTBANK })
};

/**
 * TagLibraryの初期化エラーのタグの検出回数
 */
private static int TAG_LIBRARY_INITIALIZE_ERROR_COUNT = 5;
/**
 * タグ検出の再起動回数
 */
private static int TAG_DETECT_RESTART_COUNT = 5;

/**
 * Counts listener errors other than unknown-tag, already-started and RF-busy. Once it exceeds
 * TAG_LIBRARY_INITIALIZE_ERROR_COUNT, startDetect stops the manager, rebuilds it and resets this
 * count to zero.
 */
private static int tagErrorCount = 0;
/**
 * Counts startDetect calls made while detection is already started. started(), stopDetect and
 * every restart reset it to zero.
 */
private static int tagDetectCount = 0;

/**
 * Built by initialize and shared by startDetect, detect and MyReadTag.
 */
private static NfcTagDetector[] mTagDetectors;

/**
 * Application context stored by initialize. The listener and dispatchTag load message strings from
 * it, and sendUserData passes it to HttpUtil.
 */
private static Context mContext;
private static Intent  mIntent;

/**
 * The single callback given to every manager. It updates the flags and counters that startDetect
 * checks and routes results to mCompleteListener.
 */
private static final NfcTagListener mListener  = new NfcTagListener () {
	private NfcTag tag;
	private long detectedTime;
	@Override
	public void errorOccurred (final NfcTagException e) {
		if (Util.isDebug()) Log.e(TAG, "## errorOccurred()", e);
		// Unknown tags are reported to the listener as a non-NDEF-format failure.
		if (e instanceof NfcTagUnknownTagException) {
			if (Util.isDebug()) Log.d(TAG, "## unsupported tag.");
			if (mCompleteListener != null)
				mCompleteListener.onComplete(false, new Exception(mContext.getString(R.string.msg_ictag_non_ndef_format)));
		} else if (e instanceof NfcTagAlreadyStartedException) {
			// Putting the count at the limit makes the next startDetect increment it past the
			// limit and restart. With a limit of 5, the count becomes 5, the next call makes it 6,
			// and 5 < 6 forces a restart.
			tagDetectCount = TAG_DETECT_RESTART_COUNT;
		} else if (e instanceof NfcTagRfBusyException) {
			// Clearing both flags makes the next startDetect act as a fresh start instead of going
			// through the restart check.
			mIsStartDetect = false;
			mIsStart = false;
		} else {
			// These errors add toward the manager rebuild that startDetect performs once the limit
			// is passed.
			tagErrorCount ++;
		}
	}
	@Override
	public void started () {
		// startTime is set only on a start that is not a restart, so this logs the time since the
		// first startDetect.
		if (Util.isDebug()) Log.i(TAG, "## started() time=" + (System.currentTimeMillis() - startTime) + "ms");
		tag = null;
		// While this is true, startDetect returns false without restarting unless tagErrorCount
		// has passed its limit.
		mIsPolling = true;
		tagDetectCount = 0;
		// mStartedListener is set only by the four-argument startDetect.
		if (mStartedListener != null) mStartedListener.run();
	}
	@Override
	public void stopped () {
		if (Util.isDebug()) Log.v(TAG, "## stopped()");
		tag = null;
		mIsPolling = false;
	}
	@Override
	public void tagDetected (final NfcTag tag) {
		if (Util.isDebug()) {
			Log.d(TAG, "#### tagDetected() " + tag + ", " + Util.toHexString(tag.getId()));
		}
		
		// ダイナミックタグの場合はリスナーへ通知する
		if (NfcDynamicTag.class.isAssignableFrom(tag.getClass())) {
			if (mCompleteListener != null) {
				TagItem item = new TagItem();
				item.setTagId(Util.toHexString(tag.getId()));
				item.setTypeStr("content://FeliCaPlugApplication");
				mCompleteListener.onComplete(true, item);
				sendUserData(item, item.getTagId(), Const.SEND_USER_DATA_RW_TYPE_READ,
						Const.SEND_USER_DATA_DATA_TYPE_FELICA_PLUG, Const.SEND_USER_DATA_RESULT_CODE_SUCCESSFUL);
			}
		}
		
		// Kept only for the detected-to-read timing log in dataRead.
		detectedTime = System.currentTimeMillis();
		this.tag = tag;
	}
	@Override
	public void dataRead (final NfcTag tag) {
		if (Util.isDebug()) {
			Log.d(TAG, "#### dataRead() " + tag + ", " + Util.toHexString(tag.getId()));
		}
		if (Util.isDebug()) {
			Log.v(TAG, "#### detected -> read. time=" + (System.currentTimeMillis() - detectedTime) + "ms");
		}
		
		// isNfc queries NfcUtil again and overwrites the cached flag on each call.
		if (NfcDynamicTag.class.isAssignableFrom(tag.getClass())) {
			// ダイナミックタグの場合はNFC利用時のみ通知する
			if (TagReader.isNfc(mContext)) {
				if (mCompleteListener != null) {
					TagItem item = new TagItem();
					item.setTagId(Util.toHexString(tag.getId()));
					item.setTypeStr("content://FeliCaPlugApplication");
					mCompleteListener.onComplete(true, item);
					sendUserData(item, item.getTagId(), Const.SEND_USER_DATA_RW_TYPE_READ,
							Const.SEND_USER_DATA_DATA_TYPE_FELICA_PLUG, Const.SEND_USER_DATA_RESULT_CODE_SUCCESSFUL);
				}
			}
		} else {
			// Every other tag class goes to dispatchTag, which sorts it into write, read or
			// unsupported.
			dispatchTag(tag);
		}
	}
};
/**
 * Set by the most recent call to readTag, startDetect or detect. Each call replaces it, so only
 * the latest caller receives results.
 */
private static OnCompleteListener mCompleteListener;
private static Runnable mStartedListener;

/**
 * mIsStart means a start was requested and has not failed. mIsStartDetect means the library
 * startDetect succeeded and has not been stopped. mIsPolling is true between the started() and
 * stopped() callbacks.
 */
private static boolean mIsStart = false;
private static boolean mIsStartDetect = false;
private static boolean mIsPolling = false;
private static NfcTagManager mNfcTagManager;
/**
 * Non-null means write mode. It selects the write detectors and permits in initialize and the
 * write branch in dispatchTag, which clears it after each attempt.
 */
private static TagItem mWriteTagItem;
/**
 * isMfc is null until isMfc or initialize decides it, then it is cached. isNfc holds the last
 * value set by isNfc, isMfc or initialize.
 */
private static Boolean isMfc = null;
private static Boolean isNfc = null;
private static long startTime; 

/**
 * Reports mIsStart, which startDetect sets and which stopDetect, detect and failed starts clear.
 */
public static boolean isPolling () {
    return mIsStart;
}

public static boolean isNfcBeam(final Context context) {
	return NfcUtil.isNfcBeam(context);
}

public static boolean isNfcHardware(final Context context) {
	return NfcUtil.isNfcHardware(context);
}

/**
 * Queries NfcUtil on every call and stores the answer in isNfc.
 */
public static Boolean isNfc(final Context context) {
	isNfc = NfcUtil.isNfc(context);
	return isNfc;
}

/**
 * Answers from the cache once it is set. With NFC hardware it returns false without touching the
 * library. Otherwise it probes by letting initialize build a manager, which sets isMfc true when
 * MfcNfcTagManager succeeds. Missing library classes or methods yield false.
 */
public static Boolean isMfc(final Context context) {
	Boolean result;
	if (isMfc != null) {
		result = isMfc;
	} else if (isNfcHardware(context)) {
		isMfc = false;
		result = isMfc;
	} else {
		try {
			if (mNfcTagManager == null) {
				TagReader.initialize(context);
				if (mNfcTagManager == null) {
					if (context instanceof Activity) isNfc = false;
					isMfc = false;
				}
				// The probe manager is dropped so that the next real start builds a fresh one with
				// the caller's listener and write state.
				mNfcTagManager = null;
			}
		} catch (NoClassDefFoundError e) {
			if (context instanceof Activity) isNfc = false;
			isMfc = false;
		} catch (NoSuchMethodError e) {
			if (context instanceof Activity) isNfc = false;
			isMfc = false;
		}
		result = isMfc;
	}
	return result;
}

/**
 * Forces the next initialize to build a new manager.
 */
public static void resetNfcTagManager () {
	mNfcTagManager = null;
}

/**
 * Builds a manager only when none exists, so callers that need a new detector set or new permits
 * set mNfcTagManager to null first. The polling interval below is applied on every call, whether
 * or not a manager was just built.
 */
private static void initialize (final Context context) {
	if (mNfcTagManager == null) {
		if (Util.isDebug()) Log.v(TAG, "## initialize");
		mContext = context.getApplicationContext();
		try {
			// The limits come from string resources. A missing or non-numeric value throws inside
			// the try and keeps the current value, which starts at 5.
			TAG_LIBRARY_INITIALIZE_ERROR_COUNT = Integer.parseInt(context.getString(R.string.tag_library_initialize_error_count));
		} catch (Exception e) {
		}
		try {
			TAG_DETECT_RESTART_COUNT = Integer.parseInt(context.getString(R.string.tag_detect_restart_count));
		} catch (Exception e) {
		}
		// Write mode leaves out the dynamic tag detector, so dynamic tags are not reported while
		// writing.
		if (mWriteTagItem != null) {
			mTagDetectors = new NfcTagDetector[]{
				new GenealType3TagDetector(),
				new NdefType3TagDetector()
			};
		} else {
			mTagDetectors = new NfcTagDetector[]{
				new GenealType3TagDetector(),
				new NdefType3TagDetector(),
				new NfcDynamicTagDetector()
			};
		}
		mNfcTagManager = null;
		try {
			// The Android NFC manager is tried only with an Activity. With any other Context,
			// mNfcTagManager stays null here and the MFC manager is tried next.
			if (context instanceof Activity) {
				mNfcTagManager = new AndroidNfcTagManager((Activity) context);
				isNfc = true;
				isMfc = false;
			}		
		} catch (NfcTagException e) {
			// The device doesn't support Android NFC.
			Log.e(TAG, "Error: new AndroidNfcTagManager()");
		} catch (NoClassDefFoundError e) {
			Log.w(TAG, "Warning: new AndroidNfcTagManager()");
		} catch (NoSuchMethodError e) {
			Log.w(TAG, "Warning: new AndroidNfcTagManager()");
		} catch (ExceptionInInitializerError e) {
			Log.w(TAG, "Warning: new AndroidNfcTagManager()");
		} catch (SecurityException e) {
			// SecurityExceptionが発生することがある
			Log.w(TAG, "Warning: new AndroidNfcTagManager()");
		} catch (Throwable e) {
			Log.e(TAG, "Error:" + e.getMessage(), e);
		}
		if (mNfcTagManager == null) {
			// Check Sony Mobile Communications MFC library.
			try {
				// Falls back to the library's MFC manager, with permits matching the detector set.
				// If this also fails, mNfcTagManager stays null, which callers treat as no usable
				// reader.
				mNfcTagManager  = new MfcNfcTagManager(context.getApplicationContext(), (mWriteTagItem != null)? PERMITS_WRITE: PERMITS_READ, 2);
				if (context instanceof Activity) isNfc = false;
				isMfc = true;
				mNfcTagManager.setType3SelectTimeout(10);
			} catch (NfcTagException se) {
				Log.e(TAG, "Error: new mfcNfcTagManager()");
			} catch (Throwable th) {
				// Failed Sony Mobile Communications MFC library.
				Log.e(TAG, "## Error:" + th.getMessage(), th);
			}
		}
	}
	if (mNfcTagManager != null) {
		// The defaults are active 0 and inactive 2000. The interval is set only when active is 0
		// and inactive is positive. With both resources missing, setPollingInterval(2000) is
		// called; with active at 100, the library's own interval is left unchanged.
		int active = 0;
		int inactive = 2000;
		try {
			active = Integer.parseInt(context.getString(R.string.polling_interval_active_time));
		} catch (Exception e) {
		}
		try {
			inactive = Integer.parseInt(context.getString(R.string.polling_interval_inactive_time));
		} catch (Exception e) {
		}
		if (active == 0 && inactive > 0) {
			mNfcTagManager.setPollingInterval(inactive);
		}
	}
}

/**
 * Handles an NFC discovery intent. With an item it writes: NfcF tags go to the library through
 * readTag(Tag), and others go to NfcUtil.writeNfcTag. Without an item it reads the intent's NDEF
 * messages through NfcUtil. Any other action, or a missing EXTRA_TAG, returns without calling the
 * listener.
 */
public static void readTag (final Context context, final Intent intent, final OnCompleteListener l, final TagItem item) {
	if (Util.isDebug()) Log.v(TAG, "## readTag() " + intent);
	// NfcAdapter has an extra field called EXTRA_TAG,
	// which is a Tag object 
	// corresponding to the discovered tag. 
	final String action = intent.getAction();
	Tag tag = null;
	boolean isSuccess = false;
	if (
			"android.nfc.action.NDEF_DISCOVERED".equals(action) 
			|| 
			"android.nfc.action.TECH_DISCOVERED".equals(action) 
			||
			"android.nfc.action.TAG_DISCOVERED".equals(action)
			) {
		Object o = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		// The instanceof test alone already rejects null.
		if (o != null && o instanceof Tag) {
			tag = (Tag) o;
		}
		if (tag != null) {
				for (String t : tag.getTechList()) {
					if (Util.isDebug()) Log.d(TAG, "## tech:" + t);
				}

				// Any exception in the write path is passed to the listener as the failure cause.
				if (item != null) {
					try {
						NfcF nfcf = NfcF.get(tag);
						if (nfcf != null) {
							// The toast is shown only when foreground dispatch is disabled.
							if (!Util.isEnableForegroundDispatch()) Toast.makeText(context, R.string.msg_reading_tag, Toast.LENGTH_SHORT).show();
							readTag(context, tag, l, item);
							return;
						} else {
							isSuccess = NfcUtil.writeNfcTag(context, intent, item);
							if (isSuccess) {
								if (l != null) l.onComplete(true, item);
								return;
							} else {
								if (l != null) l.onComplete(false, null);
								return;
							}
						}
					} catch (Exception e) {
						if (l != null) l.onComplete(false, e);
						return;
					}
				} else {
					Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
					// With no messages, a tag exposing Ndef or NdefFormatable is reported as
					// unformatted. Only a tag that exposes just NfcF is considered for the library
					// reader, and only if its system code is a dynamic or unformatted one.
					if (messages == null || messages.length == 0) {
						if (Util.isDebug()) Log.d(TAG, "## failed get ndef messages.");
						Ndef ndef = Ndef.get(tag);
						if (ndef == null) {
							final NdefFormatable ndefFormatable = NdefFormatable.get(tag);
							if (ndefFormatable == null) {
								final NfcF nfcf = NfcF.get(tag);
								if (nfcf != null) {
									if (Util.isDebug()) Log.d(TAG, "## unsupported or unformated or dynamic tag.");
									// タグがフェリカの場合の処理
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
										readTag(context, tag, l, item);
									} else {
										// Matching ignores case, so a hex string of "fee1" still
										// matches SYSTEMCODE_DYNAMICTAG.
										final String systemCode = Util.asHex((nfcf.getSystemCode()));
										if (Util.isDebug()) Log.d(TAG, "## SystemCode=" + systemCode);
										if (SYSTEMCODE_DYNAMICTAG.equalsIgnoreCase(systemCode)) {
											// ダイナミックタグの処理
											if (Util.isDebug()) Log.d(TAG, "## dynamic tag.");
											readTag(context, tag, l, item);
										} else if (SYSTEMCODE_UNFORMATTAG.equalsIgnoreCase(systemCode) || SYSTEMCODE_UNFORMATTAG2.equalsIgnoreCase(systemCode)) {
											// 未フォーマットタグの処理
											if (Util.isDebug()) Log.d(TAG, "## unformated tag.");
											readTag(context, tag, l, item);
										} else {
											if (Util.isDebug()) Log.d(TAG, "## unsupported tag.");
											// 未対応のタグ形式の場合ここに来るから
											if (l != null) l.onComplete(false, new Exception(context.getString(R.string.msg_ictag_non_ndef_format)));
										}
									}
								// サポート対象外のタグの場合
								} else {
									if (Util.isDebug()) Log.d(TAG, "## unsupported tag.");
									// 未対応のタグ形式の場合ここに来るから
									if (l != null) l.onComplete(false, new Exception(context.getString(R.string.msg_ictag_non_ndef_format)));
								}
							// 未フォーマットタグの場合の処理
							} else {
								if (Util.isDebug()) Log.d(TAG, "## unformated tag.");
								if (l != null) l.onComplete(false, new Exception(context.getString(R.string.msg_ictag_unformated)));
							}
						// 未フォーマットタグの場合の処理
						} else {
							if (Util.isDebug()) Log.d(TAG, "## unformated tag.");
							if (l != null) l.onComplete(false, new Exception(context.getString(R.string.msg_ictag_unformated)));
						}
					} else {
						// When NfcUtil cannot turn the messages into an item, an NfcF tag gets a
						// second try through the library reader. Other tags report failure with a
						// null cause.
						final TagItem readTagItem = NfcUtil.readNfcTag(context, intent);
						if (readTagItem != null) {
							if (l != null) l.onComplete(true, readTagItem);
						} else {
							final NfcF nfcf = NfcF.get(tag);
							if (nfcf != null) {
								readTag(context, tag, l, item);
							} else if (l != null) {
								l.onComplete(false, null);
							}
						}
					}
				}
		} else {
			if (Util.isDebug()) Log.d(TAG, "## failed get tag.");
		}
	} else {
		if (Util.isDebug()) Log.d(TAG, "## failed discovered. action=" + action);
	}
}

/**
 * Replaces the listener and write item, forces a new manager, and starts MyReadTag only when that
 * manager is the Android NFC one. With the MFC manager or no manager, nothing runs and the
 * listener is never called.
 */
public static void readTag (final Context context, final Tag tag, final OnCompleteListener l, final TagItem item) {
	if (Util.isDebug()) Log.v(TAG, "## readTag() " + tag);
	mCompleteListener= l;
	mWriteTagItem    = item;
	// Clearing the manager makes initialize rebuild it with the detector set and permits that
	// match item.
	mNfcTagManager   = null;
	initialize(context);
	if (mNfcTagManager != null && AndroidNfcTagManager.class.isAssignableFrom(mNfcTagManager.getClass())) {
		MyReadTag thread = new MyReadTag(tag);
		thread.start();
	}
}

/**
 * Leaves mStartedListener and mWriteTagItem as earlier calls set them.
 */
public static boolean startDetect (final Context context, final OnCompleteListener l) {
	mCompleteListener= l;
	return startDetect(context);
}

/**
 * The detector set follows item only when initialize actually builds a new manager, so switching
 * between reading and writing needs no manager to exist.
 */
public static boolean startDetect (final Context context, final Runnable r, final OnCompleteListener l, final TagItem item) {
	mCompleteListener= l;
	mStartedListener = r;
	mWriteTagItem    = item;
	return startDetect(context);
}

/**
 * Returns true when detection started or restarted, and false on failure or when it was already
 * running with no restart due. If polling is active, it returns false unless tagErrorCount has
 * passed its limit. Otherwise each call raises tagDetectCount, and a restart happens once the
 * count passes TAG_DETECT_RESTART_COUNT. With limits of 5, the first five repeat calls return
 * false and the sixth restarts and resets the count.
 */
private static boolean startDetect (final Context context) {
	boolean ret = false;
    if (Util.isDebug() && !mIsStartDetect) {
    	Log.v(TAG, "#### startDetect. mStartDetect=" + mIsStartDetect);
    }
	TagReader.initialize(context);
    // Because this is set before the check, whether the restart logic runs depends only on
    // mIsStartDetect.
    mIsStart = true;

    boolean restart = false;
    // 検出中の場合は再起動が必要かどうかを判定する
    if (!mIsStart || mIsStartDetect) {
	    if (mIsPolling) {
	    	if (TAG_LIBRARY_INITIALIZE_ERROR_COUNT < tagErrorCount) {
	    		restart = true;
	    	} else {
	    		return ret;
	    	}
	    }
    	tagDetectCount ++;
    	if (Util.isDebug()) Log.d(TAG, "## detect count=" + tagDetectCount);
    	if (TAG_DETECT_RESTART_COUNT < tagDetectCount) {
    		restart = true;
    	} else {
    		if (TAG_LIBRARY_INITIALIZE_ERROR_COUNT < tagErrorCount) {
    			restart = true;
    		} else {
    			return ret;
    		}
    	}
    	tagDetectCount = 0;
    }
    if (mNfcTagManager != null) {
		try {
			// A restart stops detection first. If the errors passed the limit, the manager is
			// rebuilt, and a failed rebuild returns false.
			if (restart) {
				if (Util.isDebug()) Log.v(TAG, "## stop for restart.");
				mNfcTagManager.stopDetect();
				if (TAG_LIBRARY_INITIALIZE_ERROR_COUNT < tagErrorCount) {
					if (Util.isDebug()) Log.v(TAG, "## initialize for error.");
					tagErrorCount = 0;
					mNfcTagManager = null;
					initialize(context);
					if (mNfcTagManager == null) {
						mIsStart = false;
						return mIsStart;
					}
				}
			}
	    	if (Util.isDebug()) Log.v(TAG, "#### detect start");
	    	// A restart keeps the first start's startTime, so the started() log measures from the
	    	// first startDetect.
	    	if (!restart) startTime = System.currentTimeMillis();
			mNfcTagManager.startDetect(mTagDetectors, mListener);
			mIsStartDetect = true;
	    } catch (Exception e) {
	    	Log.e(TAG, "Error:" + e, e);
	    	mIsStart = false;
		}
    } else {
    	mIsStart = false;
    }
    ret = mIsStart;
	return ret;
}

/**
 * Returns true only when detection had been started, after resetting the counter and mIsStart.
 * initialize runs first so that a manager exists. A failing library stop is logged and detection
 * is still treated as stopped, but mIsStartDetect is cleared only when a manager exists.
 */
public static boolean stopDetect (final Context context) {
	boolean ret = false;
    if (Util.isDebug() && mIsStartDetect) {
    	Log.v(TAG, "## stopDetect. mStartDetect=" + mIsStartDetect);
    }
	initialize(context);
    if (mIsStartDetect) {
    	tagDetectCount = 0;
    	if (mNfcTagManager != null) {
    		try {
    	    	if (Util.isDebug()) Log.v(TAG, "#### detect stop");
    			mNfcTagManager.stopDetect();
    	    } catch (Exception e) {
    	    	Log.e(TAG, "Error:" + e, e);
    		}
    		mIsStartDetect = false;
    	}
        mIsStart = false;
        ret = true;
    }
    return ret;
}

/**
 * Stops library detection without touching any flag or counter, so a later startDetect still sees
 * detection as started and goes through the restart check.
 */
public static void stopDetectAsync (final Context context) {
	if (mNfcTagManager != null) {
		try {
	    	if (Util.isDebug()) Log.v(TAG, "#### detect stop asynchronous");
			mNfcTagManager.stopDetect();
	    } catch (Exception e) {
	    	Log.e(TAG, "Error:" + e, e);
		}
	}
}

/**
 * One-shot detection that runs only with the MFC manager and only when startDetect has not already
 * started detection. It passes true as the third argument. mIsStart is cleared right after, so
 * isPolling reports false while results still arrive through mListener.
 */
public static void detect (final Context context, final OnCompleteListener l) {
    if (Util.isDebug()) Log.v(TAG, "## detect");
    mCompleteListener = l;
	initialize(context);
    mIsStart = true;
    
    if (mIsStart && !mIsStartDetect) {
	    if (mNfcTagManager != null && MfcNfcTagManager.class.isAssignableFrom(mNfcTagManager.getClass())) {
	    	MfcNfcTagManager manager = (MfcNfcTagManager) mNfcTagManager;
			try {
		    	if (Util.isDebug()) Log.v(TAG, "## detect start");
				manager.startDetect(mTagDetectors, mListener, true);
		    } catch (NfcTagException e) {
		    	Log.e(TAG, "Error:" + e, e);
			}
	    }
	    mIsStart = false;
    }
}

/**
 * For an NdefType3Tag, writes when mWriteTagItem is set and reads otherwise. In a write, tag is the
 * item written; sendUserData sends nothing when tag is null, as after a failed read.
 */
private static void dispatchTag (final NfcTag ntag) {
	TagItem tag = null;
	String tid = Util.toHexString(ntag.getId());
	// デフォルトを読み込みタイプとする
	int rwtype = Const.SEND_USER_DATA_RW_TYPE_READ;
	// A value of 0 makes sendUserData derive the data type from the item's contents.
	int uptype = 0;
	int error = Const.SEND_USER_DATA_RESULT_CODE_SUCCESSFUL;
	final Class<? extends NfcTag> clazz = ntag.getClass();
    if (NdefType3Tag.class.isAssignableFrom(clazz)) {
    	NdefType3Tag tag3 = (NdefType3Tag) ntag;
    	byte[] data = tag3.getNdefData();
    	if (Util.isDebug()) Log.d(TAG, "#### Detect:" + mWriteTagItem);
    	// Write mode: the record sent afterwards is a write record.
    	if (mWriteTagItem != null) {
    		// 書き込みのはず
    		rwtype = Const.SEND_USER_DATA_RW_TYPE_WRITE;
    		tag = mWriteTagItem;
    		try {
				// 書き込みデータが容量範囲内に収まるかチェックする
				int maxlength = 0;
				int count     = 0;
				if ("application/x-toruca".equals(mWriteTagItem.getTypeStr())) {
					maxlength= MakeTorucaActivity.getFelicaMaxSize();
					count    = MakeTorucaActivity.calcLength(mWriteTagItem.toMakeItem());
				} else {
					maxlength= MakeTextActivity.getFelicaMaxSize();
					count    = MakeTextActivity.calcLength(mWriteTagItem.toMakeItem());
				}
				if (maxlength < count) {
					if (Util.isDebug()) Log.d(TAG, "#### MaxLength=" + maxlength + " < count=" + count);
					if (mCompleteListener != null) mCompleteListener.onComplete(false, new Exception(mContext.getString(R.string.msg_capacity_over)));
				} else {
					boolean ignoreCheckIdm   = false;
					boolean isProtection = false;
					mWriteTagItem.setTagId(Util.toHexString(tag3.getId()));
					// A read-only item without data asks to protect the tag's existing content.
					// That content is parsed first, and an empty or unparsable tag throws
					// NullPointerException, which the catch below reports as a failed write.
					if (mWriteTagItem.getData() == null) {
						// 読み取り専用の場合
						if (mWriteTagItem.isReadOnly()) {
							if (data != null && data.length > 0) {
								if (Util.isDebug()) Log.d(TAG, "## read:" + Util.asHex(data));
								tag = IcTagUtil.read(data);
							}
							if (tag == null) {
								throw new NullPointerException();
							}
							isProtection = true;
						}
					}
					if (Util.isDebug()) Log.d(TAG, "## write:" + Util.asHex(mWriteTagItem.getData()));
					// Protection writes one 16-byte block through update instead of writing NDEF
					// data.
					if (isProtection) {
						// 書き込み保護のパターンを書き込む
						byte[] block = new byte[16];
						block[0] = (byte) 0x0B;
						block[1] = (byte) 0x0B;
						block[2] = (byte) 0x00;
						block[3] = (byte) 0x01;
						block[4] = (byte) 0x07;
						tag3.update(new int[]{0x09}, 1, new byte[]{(byte) 0x80, (byte) 0x88}, block);
					} else {
						try {
							tag3.writeNdefData(IcTagUtil.write(mWriteTagItem), mWriteTagItem.isReadOnly(), ignoreCheckIdm);
						} catch (NfcTagInvalidDataException e) {
							byte[] id = tag3.getId();
							byte[] idwrite  = new byte[16];
							System.arraycopy(id, 0, idwrite, 0, 8);
							if (Util.isDebug()) Log.d(TAG, "## first write:" + Util.asHex(idwrite));
							tag3.update(new int[]{0x09}, 1, new byte[]{(byte) 0x80, (byte) 0x82}, idwrite);
							byte[] key = new byte[16];
							key[0] = (byte) 0x01;
							tag3.update(new int[]{0x09}, 1, new byte[]{(byte) 0x80, (byte) 0x86}, key);
							key = new byte[16];
							key[0] = (byte) 0xFF;
							key[1] = (byte) 0xFF;
							key[2] = (byte) 0xFF;
							key[3] = (byte) 0x01;
							key[4] = (byte) 0x07;
							tag3.update(new int[]{0x09}, 1, new byte[]{(byte) 0x80, (byte) 0x88}, key);
							tag3.issue(1, 0x01, 16);
							tag3.writeNdefData(IcTagUtil.write(mWriteTagItem), mWriteTagItem.isReadOnly(), ignoreCheckIdm);
						}
					}
					// The listener gets mWriteTagItem. sendUserData later gets tag, which in
					// protection mode is the parsed existing content.
					if (mCompleteListener != null) mCompleteListener.onComplete(true, mWriteTagItem);
				}
			} catch (NfcTagPermissionException e) {
				Log.e(TAG, "## " + e.getMessage(), e);
				error = Const.SEND_USER_DATA_RESULT_CODE_ERROR;
				if (mCompleteListener != null) mCompleteListener.onComplete(false, new Exception(mContext.getString(R.string.msg_no_supported_tag_format)));
			} catch (Exception e) {
				Log.e(TAG, "## " + e.getMessage(), e);
				error = Const.SEND_USER_DATA_RESULT_CODE_ERROR;
				if (mCompleteListener != null) mCompleteListener.onComplete(false, null);
			}
			// Cleared after every write attempt, so the next detected tag is read unless a new
			// item is set.
			mWriteTagItem = null;
    	} else {
    		// 読み取りのはず
			rwtype = Const.SEND_USER_DATA_RW_TYPE_READ;
	    	if (Util.isDebug()) Log.d(TAG, "## Read:NdefTag");
	    	// Null NDEF data means a blank tag, which is reported as unformatted. tag stays null,
	    	// so no usage record is sent.
	    	if (data != null) {
				if (Util.isDebug()) Log.d(TAG, "## read:" + Util.asHex(data));
				tag = IcTagUtil.read(data);
				if (tag != null) {
					tag.setTagId(Util.toHexString(tag3.getId()));
					// For the Bluetooth layout, the second value from readBluetoothData becomes
					// the title, and the raw NDEF bytes become the item's data.
					if (tag.getType() == IcTagUtil.LAYOUT2_TYPE_BLUETOOTH) {
						String[] values = IcTagUtil.readBluetoothData(tag);
						if (values != null && 1 < values.length) {
							tag.setTitle(values[1]);
						}
						tag.setData(data);
					}
					if (mCompleteListener != null) mCompleteListener.onComplete(true, tag);
				} else {
					if (mCompleteListener != null) mCompleteListener.onComplete(false, null);
				}
			} else {
				if (Util.isDebug()) Log.d(TAG, "## Read:White");
				if (mCompleteListener != null) mCompleteListener.onComplete(false, new Exception(mContext.getString(R.string.msg_ictag_unformated)));
			}
    	}
    } else if (NfcDynamicTag.class.isAssignableFrom(clazz)) {
    	// ダイナミックタグはリスナー側で通知済み
    } else {
    	// tag stays null on this path, so sendUserData sends nothing. The same holds for dynamic
    	// tags, which the listener has already reported.
    	if (Util.isDebug()) Log.d(TAG, "## Read:Unknown");
    	if (mCompleteListener != null) mCompleteListener.onComplete(false, new Exception(mContext.getString(R.string.msg_ictag_non_ndef_format)));
    }
	// ユーザデータ送信
	sendUserData(tag, tid, rwtype, uptype, error);
}

/**
 * Sends nothing when tag is null. A non-zero uptype is used as given; 0 is resolved from the item
 * before the record is posted on a new thread.
 */
private static void sendUserData (final TagItem tag, final String tid, final int rwtype, final int uptype, final int error) {
	 if (tag != null) {
		 int type = uptype;
	    // ユーザデータ送信
	    if (type == 0) {
	        // 読み取り項目
	        switch (tag.getType()) {
	        // The switch on getType runs first, and the typeStr checks below override it. A
	        // typeStr of "image/jpeg" yields IMAGE even when getType matched an HTTP abbreviation.
	        case IcTagUtil.ABBREVIATION_TYPE_HTTP_WWW:
	        case IcTagUtil.ABBREVIATION_TYPE_HTTPS_WWW:
	        case IcTagUtil.ABBREVIATION_TYPE_HTTP:
	        case IcTagUtil.ABBREVIATION_TYPE_HTTPS:
	            type = Const.SEND_USER_DATA_DATA_TYPE_URL;
	            break;
	        case IcTagUtil.ABBREVIATION_TYPE_TEL:
	            type = Const.SEND_USER_DATA_DATA_TYPE_TEL;
	            break;
	        case IcTagUtil.ABBREVIATION_TYPE_EMAIL:
	            type = Const.SEND_USER_DATA_DATA_TYPE_EMAIL;
	            break;
	        }
	        
	        if ("text/x-vcard".equalsIgnoreCase(tag.getTypeStr())) {
	        	type = Const.SEND_USER_DATA_DATA_TYPE_VCARD;
	        } else if ("application/x-toruca".equalsIgnoreCase(tag.getTypeStr())) {
	        	type = Const.SEND_USER_DATA_DATA_TYPE_TORUCA;
	        } else if ("image/gif".equalsIgnoreCase(tag.getTypeStr())
	                || "image/jpeg".equalsIgnoreCase(tag.getTypeStr())) {
	            type = Const.SEND_USER_DATA_DATA_TYPE_IMAGE;
	        } else if ("audio/midi".equalsIgnoreCase(tag.getTypeStr())
	                || "application/x-mld".equalsIgnoreCase(tag.getTypeStr())) {
	            type = Const.SEND_USER_DATA_DATA_TYPE_MUSIC;
	        } else if (tag.getTypeStr() != null && tag.getTypeStr().startsWith("phoneto:")) {
	            type = Const.SEND_USER_DATA_DATA_TYPE_TEL;
	        }
	        
	        if (type == 0) {
	            String content = null;
	            try {
	                content = new String(tag.getData(), "utf-8");
	            } catch (Exception e) {
	            }
	            
	            if (content == null) return;
	            
	            if (content.toLowerCase().startsWith("phoneto:")) {
	                type = Const.SEND_USER_DATA_DATA_TYPE_TEL;
	            } else if (content.indexOf("://") > 0) {
	                type = Const.SEND_USER_DATA_DATA_TYPE_CONTENTS;
	            } else {
	                type = Const.SEND_USER_DATA_DATA_TYPE_MEMO;
	            }
	        }
	    }
		// The anonymous class cannot take constructor arguments, so setData stores the values
		// before start(). The timestamp is taken when the thread runs.
		new Thread() {
			private String idm;
			private int rwType;
			private int dataType;
			private int resultCode;
			public Thread setData (final String idm, final int rwType, final int dataType, final int resultCode) {
				this.idm = idm;
				this.rwType = rwType;
				this.dataType = dataType;
				this.resultCode = resultCode;
				return this;
			}
			@Override
			public void run() {
				HttpUtil.sendUserData(mContext, System.currentTimeMillis(), idm, rwType, dataType, resultCode);
			}
		}.setData(tid, rwtype, type, error).start();
	 }
}

/**
 * Runs AndroidNfcTagManager.readTag for a tag taken from an intent, off the caller's thread.
 * Results come through the shared mListener.
 */
private static class MyReadTag extends Thread {
	private Tag mTag;
	private NfcTagManager mManager;
	
	public MyReadTag(final Tag tag) {
		mTag = tag;
		// The manager is captured when the thread is made, so a later rebuild of mNfcTagManager
		// does not change which manager this thread reads with or locks on.
		mManager = mNfcTagManager;
	}
	
	@Override
	public void run() {
	    if (Util.isDebug()) Log.v(TAG, "## run read tag." + mTag + ", " + Util.toHexString(mTag.getId()));
	    try {
	    	// The cast relies on readTag(Tag) starting this thread only for an Android NFC
	    	// manager, the one taken when the thread was made.
	    	synchronized (mManager) {
		    	AndroidNfcTagManager manager = (AndroidNfcTagManager) mManager;
				manager.readTag(mTag, mTagDetectors, mListener);
			}
		} catch (NfcTagException e) {
	    	Log.e(TAG, "Error:" + e, e);
		}
	}
}
}
