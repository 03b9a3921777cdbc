/*
 * Serves as the app's launcher screen and decides where the user goes. It checks the hardware
 * (NFC, the isMfc reader, a back camera), checks that the terms were agreed for the current
 * encrypted device serial, and then either forwards to BarcodeActivity, MakeActivity or
 * ReadListActivity or stays on this screen to poll for tags. onCreate handles re-consent after a
 * version change and reopening a remembered screen. onStart validates intents from other apps with
 * externalCheck and starts them with externalTask. onResume runs a background loop that asks
 * MonitoringService to read and shows the remaining polling time. Results go back to the caller
 * through the static externalResult. It finishes the activity and resets the shared ExternalUtil
 * singleton. The loop, the receiver and the UI share doThread, pollingThread, isTopPolling, that
 * singleton and the "settings" preferences.
 */
package com.ixvano.android.ictrw.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.felicanetworks.mfc.FelicaException;
import com.ixvano.android.ictrw.R;
import com.ixvano.android.ictrw.item.TagItem;
import com.ixvano.android.ictrw.service.MonitoringService;
import com.ixvano.android.ictrw.util.Const;
import com.ixvano.android.ictrw.util.DBUtil;
import com.ixvano.android.ictrw.util.ExternalUtil;
import com.ixvano.android.ictrw.util.FelicaUtil;
import com.ixvano.android.ictrw.util.HttpUtil;
import com.ixvano.android.ictrw.util.IcTagUtil;
import com.ixvano.android.ictrw.util.MenuUtil;
import com.ixvano.android.ictrw.util.NfcUtil;
import com.ixvano.android.ictrw.util.TagReader;
import com.ixvano.android.ictrw.util.Util;

import java.io.Serializable;
import java.net.URLEncoder;

/**
 * トップ画面の表示(Topアクティビティ) <br>
 */
public class TopActivity extends BaseActivity {
	/** 悟性識別子の長さ */
	public static final int CLIENT_ID_LENGTH = 16;

	private static final String TAG = TopActivity.class.getSimpleName();

	/** 外部結合処理用インスタンス */
	private static ExternalUtil external = ExternalUtil.getInstance();

	/** TOP画面表示フラグ */
	public static boolean isTopPolling = true;
	
	/** 利用規約に同意しているか */
	private boolean isTermsAndConditions;
	
	/** ポーリング監視サービス */
	private MonitoringService monitoringService;


	/** ダイアログ表示 */
	private Dialog airplaneModeDialog;

	/**
	 * Kept so checkNfcSetting can dismiss a dialog that is still showing before it shows a new
	 * one, which keeps NFC-setting dialogs from stacking up over repeated onStart calls.
	 */
	private Dialog nfcSettingsDialog;

	/** ポーリング監視スレッド実行フラグ */
	private volatile boolean doThread;
	/**
	 * Identity token for the polling loop. Each onResume stores its new thread here, and the loop
	 * runs only while it is still the stored thread. An older thread therefore exits even if a
	 * newer onResume has set doThread back to true.
	 */
	private volatile Thread pollingThread;
	/**
	 * Set by a left flick to MakeActivity so that the next onPause does not restart always-on
	 * polling. onPause clears it again once it has used it.
	 */
	private boolean notPolling;
	/**
	 * The "settings" preferences. They are assigned in onCreate and again in onStart, so onStart,
	 * checkMaintenance and externalCheck always find it set, even on paths where onCreate returned
	 * early.
	 */
	private SharedPreferences sp;
	/**
	 * Time of the last read request sent to MonitoringService. The polling loop waits more than
	 * 1000 ms after it before sending another request.
	 */
	private long pollingRequestTime;
	/**
	 * Set in onResume and by the polling loop, and cleared in onPause. It is non-null when
	 * Util.checkConflictAppInfo matched a running task against felica_stop_application_array.
	 * While it is set, a left flick shows a conflict toast instead of opening MakeActivity.
	 */
	private ActivityManager.RunningTaskInfo conflictInfo = null;
	/**
	 * Static, so it is shared by every instance. onStart and onResume set it and onPause clears
	 * it. onDestroy unregisters and unbinds only while it is false, so teardown is skipped if any
	 * instance has become active since the last onPause.
	 */
	private static boolean isActive;

	/**
	 * 外部結合かどうかを返します。
	 * 
	 * @return 外部結合の場合はtrue。以外、false
	 */
	public static boolean IsExternal() {
		return external.isExternal();
	}

	/**
	 * 外部結合を解放します。
	 */
	public static void endExternal() {
		external.setExternal(false);
	}

	/**
	 * 外部結合のタイムアウトの秒数を返します。
	 * 
	 * @return 外部結合のタイムアウトの秒数
	 */
	public static int getExternalTimeout() {
		return external.getExternalTimeout();
	}

	/**
	 * 外部結合の書込データを返します。
	 * 
	 * @return 書込データ
	 */
	public static TagItem getWriteTagItem() {
		return external.getExternalTagItem();
	}

	/**
	 * 外部結合の書込データをクリアします。
	 */
	public static void clearWriteTagItem() {
		external.setExternalTagItem(null);
	}

	/** 外部結合を受信するブロードキャストレシーバー */
	private final ExternalReceiver externalReceiver = new ExternalReceiver();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// onCreate routes the user before building the screen. Each forwarding branch calls finish
		// and returns, so the gesture listener is installed only when this screen is really shown.
		if (Util.isDebug())
			Log.d(TAG, "## onCreate. savedInstanceState=" + savedInstanceState);
		setAnimTheme();
		super.onCreate(savedInstanceState, R.layout.top);
		// finishTime and isTerminated are not declared here and come from the base class. An
		// intent whose "finish_time" equals finishTime is a relaunch meant to close the app. Any
		// other value clears isTerminated so the routing below may proceed.
		if (finishTime != getIntent().getLongExtra("finish_time", 0)) {
			isTerminated = false;
		}

		if (Util.isDebug()) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			Log.d(TAG, "## MODEL=" + Build.MODEL);
			Log.d(TAG, "## density=" + metrics.density);
			Log.d(TAG, "## densityDpi=" + metrics.densityDpi);
			Log.d(TAG, "## scaledDensity=" + metrics.scaledDensity);
			Log.d(TAG, "## widthPixels=" + metrics.widthPixels);
			Log.d(TAG, "## heightPixels=" + metrics.heightPixels);
			Log.d(TAG, "## xdpi=" + metrics.xdpi);
			Log.d(TAG, "## ydpi=" + metrics.ydpi);
		}

		// With no NFC hardware, no isMfc reader and no back camera, there is nothing to set up.
		// onStart then shows the unsupported-hardware dialog and finishes.
		if (!TagReader.isNfcHardware(getApplicationContext())
				&& !TagReader.isMfc(this) && !BarcodeActivity.hasBackCamera())
			return;

		// A resource value that is not an integer is ignored by the empty catch, so the previous
		// static default timeout stays in use.
		try {
			ExternalUtil.DEFAULT_EXTERNAL_POLLING_TIMEOUT = Integer
					.parseInt(getString(R.string.default_external_polling_timeout));
		} catch (Exception e) {

		}

		// Re-consent on upgrade. On first run the current version name is stored. If the stored
		// name differs (compared ignoring case), the agreement flag is removed, so onStart sends
		// the user to the terms screen again. For example, stored "1.0" against current "1.1"
		// forces agreement again. The stored version is only rewritten after agreement, in
		// onActivityResult.
		sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		//Version変更時に再同意を取得（既存ユーザ対応）
		String version = sp.getString("version_info", null);
		if (version == null)
		{
			ed.putString("version_info", Util.getVersionName(getApplicationContext()));
		} else if (!version.equalsIgnoreCase(Util.getVersionName(getApplicationContext())))
		{
			ed.remove("terms_and_conditions");
		}
		ed.commit();

		if (Util.isDebug())
			Log.d(TAG,
					"## is NFC="
							+ TagReader.isNfcHardware(getApplicationContext()));
		if (Util.isDebug())
			Log.d(TAG, "## is MFC=" + TagReader.isMfc(this));

		// The encrypted serial acts as the client id. An agreement counts only when it equals the
		// "serial_number" saved at agreement time, so a different device id means agreeing again.
		String clientId = Util.crypt(Util
				.getSerialNumber(getApplicationContext()));

		// A false result means externalCheck has already reported an error code through
		// externalResult, which finished the activity, so nothing more may run here.
		if (!externalCheck())
			return;

		// Because && binds tighter than ||, the last clause reads as (no NFC hardware and no isMfc
		// reader) or an external barcode request. Only agreed users on a matching device take this
		// route straight to the barcode screen.
		if (sp.getBoolean("terms_and_conditions", false)
				&& !Util.isEmpty(clientId)
				&& clientId.equals(sp.getString("serial_number", ""))
				&& (!TagReader.isNfcHardware(getApplicationContext())
						&& !TagReader.isMfc(this) || isExternalBarcode(getIntent())) ) {
			// FeliCa・NFC非搭載端末、または外部からのバーコード起動の場合はバーコード画面へ
			if (Util.isDebug())
				Log.d(TAG, "## FeliCa非対応端末");

			// Nothing is forwarded on a closing relaunch. Share and cooperation intents cannot be
			// served by the barcode screen, so they only get the failure toast.
			if (finishTime != getIntent().getLongExtra("finish_time", 0)) {
				if (!isShare(getIntent()) && !isExternalCooperation(getIntent()))
				{
					Intent intent = new Intent(getApplicationContext(),
							BarcodeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					if (getIntent().getBooleanExtra("IsBarcode", false)) {
						intent.putExtra("IsBarcode", true);
					}
					startActivity(intent);
				} else
				{
					Toast.makeText(this, getString(R.string.msg_failed_function), Toast.LENGTH_SHORT).show();
				}
			}
			finish();
			return;
		}
		// "next_top_display" holds the simple class name of a screen to reopen, compared ignoring
		// case. It is used only for ordinary launches: agreed user, matching id, not terminated,
		// not a closing relaunch and no "Result" extra.
		String nextTopDisplay = sp.getString("next_top_display", null);
		if (sp.getBoolean("terms_and_conditions", false)
				&& !Util.isEmpty(clientId)
				&& clientId.equals(sp.getString("serial_number", ""))
				&& !isTerminated
				&& finishTime != getIntent().getLongExtra("finish_time", 0)
				&& getIntent().getStringExtra("Result") == null
				&& nextTopDisplay != null) {
			if (BarcodeActivity.class.getSimpleName().equalsIgnoreCase(
					nextTopDisplay)) {
				Intent intent = new Intent(getApplicationContext(),
						BarcodeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return;
			} else if (MakeActivity.class.getSimpleName().equalsIgnoreCase(
					nextTopDisplay)) {
				// MakeActivity is reopened only with no conflicting app, an NFC or isMfc reader,
				// and airplane mode off. Otherwise no branch returns and the top screen is shown
				// instead.
				ActivityManager.RunningTaskInfo conflictInfo = Util.checkConflictAppInfo(
						getApplicationContext(),
						(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE),
						getResources().getStringArray(
								R.array.felica_stop_application_array));
				if (conflictInfo == null
						&& (TagReader.isNfc(getApplicationContext()) || TagReader
								.isMfc(this))
						&& Settings.System.getInt(getContentResolver(),
								Settings.System.AIRPLANE_MODE_ON, 0) != 1) {
					Intent intent = new Intent(getApplicationContext(),
							MakeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
					return;
				}
			} else if (ReadListActivity.class.getSimpleName()
					.equalsIgnoreCase(nextTopDisplay)) {
				Intent intent = new Intent(getApplicationContext(),
						ReadListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return;
			}
		}

		setTitle(R.string.title_top);
		Util.isDebug(getApplicationContext());
		// A launch from another app carries a "Result" extra. The menu bar is then hidden so the
		// user cannot leave that request.
		if (getIntent().getStringExtra("Result") == null) {
			Util.setCommonMenu(this);
		} else {
			findViewById(R.id.menu).setVisibility(View.GONE);
		}

		// 左フリックで書込画面へ遷移
		// 右フリックでバーコードリーダー画面へ遷移
		View.OnTouchListener listener = new View.OnTouchListener() {
			// Minimum movement, in touch coordinates, before a gesture counts as a flick. For
			// example, a press at x=300 released at x=250 gives 250 + 20 < 300, which is a left
			// flick. Releasing at x=290 is ignored.
			private static final int PLAY = 20;
			private float lastTouchX;
			private float lastTouchY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// During an external request, every touch is consumed with no navigation, so the
				// user cannot leave the pending request by gesture.
				if (external.isExternal())
					return true;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastTouchX = event.getX();
					lastTouchY = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					float diffX = Math.abs(lastTouchX - event.getX());
					float diffY = Math.abs(lastTouchY - event.getY());
					// The gesture is horizontal when the horizontal distance is at least the
					// vertical one. A tie such as 40 by 40 also counts as horizontal.
					if (diffY <= diffX) {
						// 左フリックの場合
						if (event.getX() + PLAY < lastTouchX) {
							if (Util.isDebug())
								Log.d(getClass().getName(), "## Left Flick.");
							// On an isMfc device whose reader has not been marked initialized,
							// flicks do nothing. "initialized_felica" is only set after the
							// settings screen returns OK in onActivityResult.
							if (TagReader.isMfc(TopActivity.this) && !sp.getBoolean("initialized_felica",
										false)) {
								break;
							} else if (!TagReader
									.isNfcHardware(getApplicationContext())
									&& !TagReader.isMfc(TopActivity.this)) {
								Toast.makeText(getApplicationContext(), R.string.msg_failed_function, Toast.LENGTH_SHORT).show();
								break;
							} else
							if (conflictInfo != null) {
								String applicationName = "";
								try {
									applicationName = (String) getPackageManager().getApplicationLabel(
											getPackageManager().getApplicationInfo(conflictInfo.topActivity.getPackageName(), 0));
								} catch (Exception e) {
								}
								Toast.makeText(getApplicationContext(),
										getString(R.string.msg_felica_conflict_write, applicationName), Toast.LENGTH_LONG)
										.show();
							}  else {
								// The polling loop is stopped and notPolling is set before
								// MakeActivity opens. The onPause that follows then neither starts
								// reads nor restarts always-on polling while the write screen is
								// in use.
								doThread = false;
								notPolling = true;
								clearTerminated();
								Intent intent = new Intent();
								intent.setClass(getApplicationContext(), MakeActivity.class);
								intent.putExtra("anim_style", "style_right");
								startActivity(intent);
							}
						} else if (lastTouchX + PLAY < event.getX()) {
							if (Util.isDebug())
								Log.d(getClass().getName(), "## Right Flick.");
							if (TagReader.isMfc(TopActivity.this) && !sp.getBoolean("initialized_felica",
										false)) {
								break;
							}
							clearTerminated();
							Intent intent = new Intent();
							intent.setClass(getApplicationContext(), BarcodeActivity.class);
							intent.putExtra("anim_style", "style_left");
							startActivity(intent);
						}
					} else {
						// Up and down flicks trigger no action (down is only logged). The listener
						// still returns true, so every touch on the layout is consumed.
						if (event.getY() + PLAY < lastTouchY) {
							if (Util.isDebug())
								Log.d(getClass().getName(), "## Up Flick.");
							break;
						}
						if (lastTouchY + PLAY < event.getY()) {
							if (Util.isDebug())
								Log.d(getClass().getName(), "## Down Flick.");
						}
					}
					break;
				}
				return true;
			}
		};

		LinearLayout topLayout = (LinearLayout) findViewById(R.id.top_layout);
		topLayout.setOnTouchListener(listener);
	}

	@Override
	public void onStart() {
		if (Util.isDebug())
			Log.d(getClass().getSimpleName(), "## onStart.");
		super.onStart();
		isActive = true;
		// Same closing-relaunch check as onCreate. Here the activity finishes and calls
		// initialize, and none of the hardware, agreement or external handling below runs.
		if (finishTime == getIntent().getLongExtra("finish_time", 0)) {
			isTerminated = true;
			finish();
			initialize();
			return;
		}
		sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
		// Clearing both shown-dialog flags lets the app-select and conflict dialogs appear again
		// for this start, even if an earlier start left them set.
		Util.setShownAppSelectDialog(false);
		Util.setShownConflictDialog(false);

		if (!TagReader.isNfcHardware(getApplicationContext())
				&& !TagReader.isMfc(this) && !BarcodeActivity.hasBackCamera()) {
			// FeliCa・NFC・カメラ非搭載
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(R.string.msg_non_supported_hardware)
					.setPositiveButton(R.string.msg_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					}).show();
			return;

		}

		String clientId = Util.crypt(Util
				.getSerialNumber(getApplicationContext()));
		// Same routing as in onCreate, repeated because onStart also runs when the activity
		// restarts without a new onCreate. Here share and cooperation intents finish the activity
		// after the toast.
		if (sp.getBoolean("terms_and_conditions", false)
				&& !Util.isEmpty(clientId)
				&& clientId.equals(sp.getString("serial_number", ""))
				&& (!TagReader.isNfcHardware(getApplicationContext())
						&& !TagReader.isMfc(this) || isExternalBarcode(getIntent()))) {
			// FeliCa・NFC非搭載端末、または外部からのバーコード起動の場合はバーコード画面へ
			if (Util.isDebug())
				Log.d(TAG, "## FeliCa非対応端末");
			if (isShare(getIntent()) || isExternalCooperation(getIntent()))
			{
				Toast.makeText(this, getString(R.string.msg_failed_function), Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			Intent intent = new Intent(getApplicationContext(),
					BarcodeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (getIntent().getBooleanExtra("IsBarcode", false)) {
				intent.putExtra("IsBarcode", true);
			}
			startActivity(intent);
			finish();
			return;
		} else if (Settings.System.getInt(getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) == 1
				&& (TagReader.isNfcHardware(getApplicationContext()) || TagReader
						.isMfc(this))) {
			// 機内モード中
			if (airplaneModeDialog != null && airplaneModeDialog.isShowing())
				airplaneModeDialog.dismiss();
			airplaneModeDialog = Util.showAirplaneModeDialog(this);
			return;
		} else if (Util.isEmpty(clientId)) {
			Toast.makeText(this, R.string.msg_failed_sim, Toast.LENGTH_LONG).show();
			finish();
			return;
		}


		// After the monitoring service paused for a conflict and returned, "polling_stop_time" is
		// removed from the stored settings.
		if (MonitoringService.isPauseState(MonitoringService.PAUSE_STATE_CONFLICT_RETURN)) {
			SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			edit.remove("polling_stop_time");
			edit.commit();
		}
		// The initialization check is skipped for external requests (Return, NewTask or IsBarcode)
		// because externalCheck already handled those. It also needs the user to have agreed.
		if (!isExternalByIntent() && this.sp.getBoolean("terms_and_conditions", false))
		{
			FelicaUtil.getInstance().isInitializedFelica(this, new Handler(), true);
		}
		// The agreement holds only when the flag is set and the stored serial matches this device.
		// The field decides whether onResume polls, whether externalTask acts and whether the
		// terms screen opens below.
		if (sp.getBoolean("terms_and_conditions", false) && clientId.equals(sp.getString("serial_number", "")))
			isTermsAndConditions = true;
		else
			isTermsAndConditions = false;

		ExternalUtil.parseParam(getIntent());
		if (isTermsAndConditions && isShare(getIntent())) {
			ExternalUtil.share(this);
		}

		if (Util.isDebug())
			Log.d(TAG,
					"## External Result Type=" + getIntent().getStringExtra("Result"));
		if (Util.isDebug())
			Log.d(TAG, "## nfc data=" + getIntent().getStringExtra("t"));

		// A "t" extra carries a compact tag record. On an agreed isMfc device it is decoded and
		// saved to history. Only when the save reports true is a view broadcast sent. The activity
		// then finishes without showing anything.
		String pushData =  getIntent().getStringExtra("t");
		if (isTermsAndConditions && TagReader.isMfc(getApplicationContext()) && !TextUtils.isEmpty(pushData))
		{
			TagItem item = IcTagUtil.decodeCompactData(pushData);
			if (DBUtil.setTagHistory(getApplicationContext(), item)){
				Intent intent = new Intent("com.ixvano.android.ictrw.ViewReadAction.VIEW");
				intent.putExtra("tag_item", item);
				sendBroadcast(intent);
			}
			finish();
			return;
		}

		// externalTask checks isTermsAndConditions itself, so calling it before the terms screen
		// does nothing for users who have not agreed yet.
		externalTask();

		if (!isTermsAndConditions)
		{
			Intent intent = new Intent(getApplicationContext(),
					TermsAndConditionsActivity.class);
			intent.putExtra("agree_mode", true);
			// SINGLE_TOP avoids stacking a second terms screen. Its answer comes back in
			// onActivityResult under REQUEST_CODE_TERMS_AND_CONDITIONS.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// 利用規約同意画面
			startActivityForResult(intent, Const.REQUEST_CODE_TERMS_AND_CONDITIONS);
		} else
		{
			checkNfcSetting();
			checkMaintenance();
		}
	}

	public ActivityManager.RunningTaskInfo getConflictInfo() {
		return conflictInfo;
	}

	@Override
	public void onResume() {
		if (Util.isDebug())
			Log.v(TAG, "## onResume.");
		super.onResume();
		isActive = true;

		// Without agreement there is no conflict check and no polling loop. The
		// foreground-dispatch setup at the end of this method is skipped too.
		if (!isTermsAndConditions)
			return;

		boolean isShown = Util.isShownConflictDialog();
		conflictInfo = Util.checkConflictAppInfo(getApplicationContext(),
				(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE),
				getResources().getStringArray(R.array.felica_stop_application_array));
		// The conflict dialog appears at most once while the shared shown flag is set. Cancelling
		// it clears the flag so a later resume may show it again.
		if (TagReader.isMfc(getApplicationContext()) && conflictInfo != null && !isShown) {
			Util.setShownConflictDialog(true);
			String applicationName = "";
			try {
				applicationName = (String) getPackageManager().getApplicationLabel(
						getPackageManager().getApplicationInfo(conflictInfo.topActivity.getPackageName(), 0));
			} catch (Exception e) {
			}

			Util.setNegativeButton(
					getApplicationContext(),
					Util.setPositiveButton(getApplicationContext(),
							new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
									.setTitle(R.string.title_felica_error)
									.setMessage(getString(R.string.msg_felica_conflict_read, applicationName)),
							R.string.msg_move_barcode, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// The activity's own intent is reused with only the class
									// changed, so any external request extras carry over to
									// BarcodeActivity.
									Intent intent = getIntent();
									intent.setClass(getApplicationContext(), BarcodeActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								}
							}), R.string.msg_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Util.setShownConflictDialog(false);
						}
					}).show();
			isShown = true;
		}
		// Captured once per resume. The loop then still sends read requests when no dialog was
		// shown, or when the conflict has cleared since.
		final boolean isShownDialog = isShown;
		doThread = true;
		final SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
		// Polling loop, about every 200 ms. A read request is sent only when all of these hold:
		// isMfc reader, agreement, no external request, initialization checked, airplane mode off,
		// top polling enabled, MonitoringService not already monitoring, and more than 1000 ms
		// since the last request.
		Thread th = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
				while (doThread && pollingThread == this) {
					if (TagReader.isMfc(TopActivity.this) && isTermsAndConditions && !external.isExternal()
							&& FelicaUtil.getInstance().isCheckedInitializedFelica()
							&& !(Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1)
							&& isTopPolling
							&& !MonitoringService.isMonitoring()
							&& 1000 < (System.currentTimeMillis() - pollingRequestTime)) {
						conflictInfo = Util.checkConflictAppInfo(getApplicationContext(),
								(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE),
								getResources().getStringArray(R.array.felica_stop_application_array));
						if (!isShownDialog || conflictInfo == null) {
							Intent intent = new Intent(getApplicationContext(), MonitoringService.class);
							intent.setAction("com.ixvano.android.ictrw.service.ACTION_READ_TAG");
							startService(intent);
							try {
								Thread.sleep(100);
							} catch (Exception e) {
							}
							// The request time is stamped after the 100 ms pause, so the next
							// request comes at least 1.1 s after this one was sent.
							pollingRequestTime = System.currentTimeMillis();
						}
					}
					if (isTopPolling)
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								TextView tvPolling = (TextView) findViewById(R.id.top_text_polling);

								if (MonitoringService.isMonitoring() || TagReader.isNfc(getApplicationContext())) {
									int pollingTime;
									if (external.isExternal()) {
										pollingTime = external.getExternalTimeout();
									} else {
										// External requests count down from their own timeout.
										// Other polling uses "polling_time2". Both are in seconds
										// and started at "polling_start_time".
										pollingTime = sp.getInt("polling_time2", 0);
									}
									long pollingStartTime = sp.getLong("polling_start_time", 0L);

									// Elapsed milliseconds are divided by 1000 with integer
									// division. For example, a 30 s timeout started 12,700 ms ago
									// gives 30 - 12 = 18, which is shown as the remaining time.
									long remainingTime = pollingTime
											- ((System.currentTimeMillis() - pollingStartTime) / 1000);
									// A stored "polling_time" of Integer.MAX_VALUE (also the
									// default when the key is absent) shows the no-remaining-time
									// message instead of a countdown, but only outside external
									// requests.
									if (!external.isExternal()
											&& sp.getInt("polling_time", Integer.MAX_VALUE) == Integer.MAX_VALUE) {
										tvPolling.setText(getString(R.string.msg_remaining_time_none));
										tvPolling.setVisibility(View.VISIBLE);
									} else if (0 < pollingTime && 0 < pollingStartTime && 0 < remainingTime) {
										tvPolling.setText(
												getString(R.string.msg_remaining_time, String.valueOf(remainingTime)));
										tvPolling.setVisibility(View.VISIBLE);
									} else {
										tvPolling.setVisibility(View.INVISIBLE);
										// When an external NFC request runs out of time, doThread
										// is cleared before reporting so the timeout result is
										// sent only once.
										if (external.isExternal() && doThread && TagReader.isNfc(getApplicationContext())) {
											doThread = false;
											externalResult(TopActivity.this, Const.EXTERNAL_RESULT_CODE_TIMEOUT, null);
										}
									}
								} else {
									tvPolling.setVisibility(View.INVISIBLE);

									if (external.isExternal() && doThread
											&& TagReader.isNfc(getApplicationContext())) {
										doThread = false;
										externalResult(TopActivity.this, Const.EXTERNAL_RESULT_CODE_TIMEOUT, null);
									}
								}
								// Charging during an external request ends it with result code
								// 1001. doThread is cleared first so the loop does not report
								// again.
								if (MonitoringService.isBatteryCharging() && external.isExternal()) {
									tvPolling.setVisibility(View.INVISIBLE);
									Toast.makeText(getApplicationContext(), R.string.msg_battery_charging, Toast.LENGTH_LONG).show();
									doThread = false;
									externalResult(TopActivity.this, 1001, null);
								}
							}
						});
					try {
						Thread.sleep(200);
					} catch (Exception e) {
					}
				}
			}
		};
		// The field is assigned before start, so the loop's identity check passes from its first
		// pass.
		pollingThread = th;
		th.start();

		Util.pollingForFromHome();
		// The second argument is true only for an external request that carries data to write. The
		// third argument is true when the user has not agreed.
		Util.enableForegroundDispatch(this, external.isExternal() && external.getExternalTagItem() != null,
				!isTermsAndConditions);
	}

	private void checkNfcSetting()
	{
		if (isTermsAndConditions && !isTerminated())
		{
			// A dialog is shown only when NfcUtil returns a builder, and only for an agreed user
			// on a screen that is not closing.
			AlertDialog.Builder builder = NfcUtil.getNfcSettingDialog(this, false, false);
			if (builder != null)
			{
				if (nfcSettingsDialog != null && nfcSettingsDialog.isShowing())
					nfcSettingsDialog.dismiss();
				nfcSettingsDialog = builder.show();
			}
		}
	}

	private void checkMaintenance()
	{
		// A stored value of 0 means first run. The date is stamped then, and no server check
		// happens until 30 days later.
		long lDate = sp.getLong("maintenance_date", 0L);
		if (lDate == 0) {
			SharedPreferences.Editor edit = sp.edit();
			edit.putLong("maintenance_date", System.currentTimeMillis());
			edit.commit();
		} else if ((30L * 24 * 60 * 60 * 1000) < System.currentTimeMillis() - lDate) {
			if (HttpUtil.isMaintenance(getApplicationContext(), Util.getVersionName(getApplicationContext()))) {
				Util.setNegativeButton(getApplicationContext(),
						Util.setPositiveButton(getApplicationContext(),
								new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
										.setTitle(R.string.title_maintenance).setMessage(R.string.msg_maintenance)
										.setCancelable(false),
								R.string.msg_ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
												getString(R.string.url_market_details) + getPackageName()));
										startActivity(intent);
										finish();

										// The date is refreshed only on OK. Cancelling leaves the
										// old date, so the server is asked again on every later
										// start until the user accepts.
										SharedPreferences.Editor edit = sp.edit();
										edit.putLong("maintenance_date", System.currentTimeMillis());
										edit.commit();
									}
								}),
						R.string.msg_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {

							}
						}).show();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Util.isDebug())
			Log.d(TAG, "## onActivityResult. requestCode=" + requestCode
					+ ", resultCode=" + resultCode + ", data=" + data);
		if (requestCode == Const.REQUEST_CODE_TERMS_AND_CONDITIONS) { // 利用規約同意画面
			if (resultCode == RESULT_OK) {
				// clientId取得
				String clientId = Util
						.crypt(Util.getSerialNumber(getApplicationContext()));
				// Without a device id, agreement cannot be tied to a device, so the app stops
				// before anything is saved.
				if (clientId == null) {
					Toast.makeText(this, R.string.msg_failed_sim, Toast.LENGTH_LONG).show();
					finish();
					return;
				} else if (Util.isDebug())
					Log.d(TAG, "## clientId=" + clientId);

				// The launcher shortcut points back at this activity. Its request is broadcast to
				// the launcher's install-shortcut action, and "make_shortcut" is recorded. Any
				// failure is only logged.
				if (data.getBooleanExtra("make_shortcut", false)) {
					try {
						if (Util.isDebug())
							Log.d(TAG, "## make shortcut");
						Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
						shortcutIntent.setClassName(this, this.getClass()
								.getName());
						shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						Intent intent = new Intent();
						intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
								shortcutIntent);
						intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
								getString(R.string.app_name));
						Parcelable iconResource = Intent.ShortcutIconResource
								.fromContext(this, R.drawable.icd_app_ic);
						intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
								iconResource);
						intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
						sendBroadcast(intent);
						SharedPreferences sp = getSharedPreferences("settings",
								Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = sp.edit();
						edit.putBoolean("make_shortcut", true);
						edit.commit();
					} catch (Exception e) {
						Log.e(TAG, "## " + e.getMessage(), e);
					}
				}
				Util.updateSettings(getApplicationContext());

				isTermsAndConditions = true;
				
				// 各種設定を保存
				SharedPreferences.Editor edit = this.sp.edit();
				edit.putString("serial_number", clientId);
				edit.putBoolean("terms_and_conditions", true);
				edit.putString("version_info", Util.getVersionName(getApplicationContext()));

				ConfigActivity.setDefaultSettings(getApplicationContext());

				Bundle bundle = data.getExtras();
				// Every returned extra whose key starts with "tutorial_" is saved as true. All
				// these edits are committed together with the agreement.
				for (String key : bundle.keySet()) {
					if (key.startsWith("tutorial_")) {
						edit.putBoolean(key, true);
					}
				}

				edit.commit();

				// Devices with an NFC or isMfc reader that were not launched for a barcode stay
				// here and rerun externalCheck. Devices without one, and barcode requests, go to
				// the barcode screen.
				if (!(!TagReader.isNfcHardware(getApplicationContext()) && !TagReader
						.isMfc(this))
						&& !getIntent().getBooleanExtra("IsBarcode", false)) {
					if (externalCheck()) {
						checkNfcSetting();
						checkMaintenance();
					}
					return;
				}

				Intent intent = new Intent(getApplicationContext(),
						BarcodeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if (getIntent().getBooleanExtra("IsBarcode", false)) {
					intent.putExtra("IsBarcode", true);
				}
				startActivity(intent);
				finish();
			} else {
				// 同意ボタン選択以外の操作（戻るボタン選択など）はアプリ終了
				isTermsAndConditions = false;
				// Leaving the terms screen any way other than agreeing counts as declining. The
				// caller gets RESULT_CANCELED and the app closes.
				setResult(RESULT_CANCELED);
				isTerminated = true;
				finish();
			}
		} else if (requestCode == Const.REQUEST_CODE_MOBILE_FELICA_SETTINGS) // MFC初期化確認
		{
			if (resultCode == Const.RESULT_CODE_MOBILE_FELICA_SETTINGS_OK || resultCode == Const.RESULT_CODE_MOBILE_FELICA_SETTINGS_OK2) {
				SharedPreferences sp = getSharedPreferences("settings",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = sp.edit();
				edit.putBoolean("initialized_felica", true);
				edit.commit();
				checkNfcSetting();
				checkMaintenance();
			} else {
				// Cancellation, or any code at or above the error constant, closes the screen.
				// Other non-OK codes leave it open without marking the reader initialized.
				if (resultCode == Activity.RESULT_CANCELED || Const.RESULT_CODE_MOBILE_FELICA_SETTINGS_ERROR <= resultCode ) // キャンセルの場合は終了
				{
					finish();
					return;
				}
			}
		} else if (requestCode == 2) {
			// For request code 2, the screen closes unless the result was OK on a device with an
			// NFC or isMfc reader that was not launched for a barcode.
			if (resultCode != Activity.RESULT_OK
					|| (!TagReader.isNfcHardware(getApplicationContext()) && !TagReader
							.isMfc(this))
					|| getIntent().getBooleanExtra("IsBarcode", false)) {
				finish();
				return;
			}
		} else if (requestCode == Const.REQUEST_CODE_EXTERNAL) { // 外部結合の書込
			TagItem tagItem = null;
			if (data != null)
				tagItem = (TagItem) data.getParcelableExtra("tag_item");
			// The tag written by the external write screen is returned on OK. Any other result is
			// reported to the caller as a timeout.
			externalResult(this, resultCode == RESULT_OK ? Const.EXTERNAL_RESULT_CODE_OK : Const.EXTERNAL_RESULT_CODE_TIMEOUT, tagItem);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back on key-down marks the app terminated and finishes. The event still goes to the
		// superclass.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				isTerminated = true;
				finish();
				initialize();
			}
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onUserLeaveHint() {
		if (Util.isDebug())
			Log.v(TAG, "## onUserLeaveHint.");
		super.onUserLeaveHint();
	}

	@Override
	public void onPause() {
		if (Util.isDebug())
			Log.v(TAG, "## onPause.");
		super.onPause();
		isActive = false;
		// Stopping the loop here pairs with the restart in onResume, so at most one loop polls
		// while the screen is visible.
		doThread = false;
		conflictInfo = null;
		if (TagReader.isMfc(this))
		{
			if (FelicaUtil.getInstance().isPush())
				FelicaUtil.getInstance().cancelPush();
		}

		if (isTermsAndConditions && TagReader.isMfc(this)
				&& !Util.isShownAppSelectDialog()) {
			// The external flag is read before external.init, because the decision to stop polling
			// below must use the state from before the reset.
			boolean isExt = external.isExternal();
			external.init();

			// 常時ポーリングでない場合、または外部結合中だった場合はポーリング停止
			if (MonitoringService.isMonitoring() && (!sp.getBoolean("always_polling", false) || isExt)) {
				MonitoringService.stopMonitoring();
				try {
					Thread.sleep(200);
				} catch (Exception e) {
				}
			}

			// With always-on polling, monitoring is restarted for background reading unless a left
			// flick to MakeActivity set notPolling.
			if (!notPolling && sp.getBoolean("always_polling", false) && !MonitoringService.isMonitoring()) {
				Intent intent = new Intent(getApplicationContext(), MonitoringService.class);
				intent.setAction("com.ixvano.android.ictrw.service.ACTION_READ_TAG");
				startService(intent);
			}
			notPolling = false;
		}

		if (external.isExternal())
			try {
				// Unbinding a connection that is not bound throws on Android. The empty catch lets
				// onPause continue either way.
				unbindService(serviceConnection);
			} catch (Exception e) {
			}

		// フォアグラウンドディスパッチ解除
		Util.disableForegroundDispatch(this, true);

	}

	@Override
	public void onDestroy() {
		if (Util.isDebug())
			Log.d(TAG, "## onDestroy");
		super.onDestroy();
		// The receiver and service connection may never have been registered or bound. Each
		// teardown step therefore ignores its own failure.
		if (!isActive) {
			try {
				unregisterReceiver(externalReceiver);
			} catch (Exception e) {
			}
			try {
				unbindService(serviceConnection);
			} catch (Exception e) {
			}
			external.init();
		}
	}

	private boolean isExternalByIntent() {
		// External by intent means a "Result" of Return or NewTask (ignoring case), or an
		// IsBarcode request.
		return "Return".equalsIgnoreCase(getIntent().getStringExtra("Result"))
				|| "NewTask"
						.equalsIgnoreCase(getIntent().getStringExtra("Result"))
				|| getIntent().getBooleanExtra("IsBarcode", false);
	}

	private boolean externalCheck() {
		// Checks run only for external requests, in a fixed order. The first failure shows a
		// toast, reports its code through externalResult (which finishes the activity) and returns
		// false. Ordinary launches always return true.
		if (getIntent().getStringExtra("Result") != null || getIntent().getBooleanExtra("IsBarcode", false)) {
			// clientId取得
			String clientId = Util.crypt(Util
					.getSerialNumber(getApplicationContext()));
			if (!TagReader.isNfcHardware(getApplicationContext())
					&& !TagReader.isMfc(this) && !getIntent().getBooleanExtra("IsBarcode", false)) {
				// FeliCa・NFC非搭載の場合
				Toast.makeText(getApplicationContext(),
						R.string.msg_failed_felica, Toast.LENGTH_LONG).show();
				externalResult(this, Const.EXTERNAL_RESULT_CODE_NO_FELICA, null);
				return false;
			} else if (getIntent().getBooleanExtra("IsBarcode", false) && !BarcodeActivity.hasBackCamera()) {
				// カメラ非搭載の場合
				Toast.makeText(getApplicationContext(),
						R.string.msg_failed_felica, Toast.LENGTH_LONG).show();
				// A barcode request on a device without a back camera is reported with result code
				// 1002.
				externalResult(this, 1002, null);
				return false;
			} else if (Settings.System.getInt(getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0) == 1 && !getIntent().getBooleanExtra("IsBarcode", false)) {
				// 機内モード中
				Toast.makeText(getApplicationContext(),
						R.string.msg_failed_airplane_mode, Toast.LENGTH_LONG).show();
				externalResult(this, Const.EXTERNAL_RESULT_CODE_AIRPLANE_MODE, null);
				return false;
			} else if (Util.isEmpty(clientId)) {
				// 悟性識別子取得エラー
				Toast.makeText(getApplicationContext(), R.string.msg_failed_sim,
						Toast.LENGTH_LONG).show();
				externalResult(this, Const.EXTERNAL_RESULT_CODE_NO_SIM, null);
				return false;
			} else if (sp.getBoolean("terms_and_conditions", false)
						&& clientId.equals(sp.getString("serial_number", ""))) {

				// FeliCa初期化チェック
				if (!sp.getBoolean("initialized_felica", false) && TagReader.isMfc(this)&& !getIntent().getBooleanExtra("IsBarcode", false)) {
					Toast.makeText(getApplicationContext(), R.string.msg_felica_not_initialized_force, Toast.LENGTH_LONG)
							.show();
					externalResult(this, Const.EXTERNAL_RESULT_CODE_NOT_INITIALIZED_FELICA, null);
					return false;
				} else if (MonitoringService.isBatteryCharging() && TagReader.isMfc(this) && !getIntent().getBooleanExtra("IsBarcode", false)) {

					Toast.makeText(getApplicationContext(), R.string.msg_battery_charging, Toast.LENGTH_LONG).show();
					externalResult(this, Const.EXTERNAL_RESULT_CODE_BATTERY_CHARGING, null);
					return false;
				} else if (TagReader.isMfc(this) && !getIntent().getBooleanExtra("IsBarcode", false)) {
					ActivityManager.RunningTaskInfo conflictInfo = Util.checkConflictAppInfo(this,
							(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE),
							getResources().getStringArray(R.array.felica_stop_application_array));
					if (conflictInfo != null) {
						String applicationName = "";
						try {
							applicationName = (String) getPackageManager().getApplicationLabel(
									getPackageManager().getApplicationInfo(conflictInfo.topActivity.getPackageName(), 0));
						} catch (Exception e) {
						}
						Toast.makeText(getApplicationContext(),
								getString(R.string.msg_felica_conflict_read, applicationName), Toast.LENGTH_LONG)
								.show();

						externalResult(this, Const.EXTERNAL_RESULT_CODE_CONFLICT_FELICA, null);
						return false;
					}
				}
			} else if (TagReader.isMfc(this)) {
				ActivityManager.RunningTaskInfo conflictInfo = Util.checkConflictAppInfo(this,
						(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE),
						getResources().getStringArray(R.array.felica_stop_application_array));
				if (conflictInfo != null) {
					String applicationName = "";
					try {
						applicationName = (String) getPackageManager().getApplicationLabel(
								getPackageManager().getApplicationInfo(conflictInfo.topActivity.getPackageName(), 0));
					} catch (Exception e) {
					}
					Toast
					.makeText(getApplicationContext(), getString(R.string.msg_felica_conflict_read, applicationName),
							Toast.LENGTH_LONG).show();

					externalResult(this, Const.EXTERNAL_RESULT_CODE_CONFLICT_FELICA, null);
					return false;
				}
				FelicaUtil.getInstance().isInitializedFelica(getApplicationContext(), new Handler(), false);
			}

		}
		return true;
	}

	/**
	 * 外部結合を実行します。
	 */
	private void externalTask() {
		// The external flag and timeout are reset on every start. A stale request from an earlier
		// launch is then never handled as the current one.
		external.setExternal(false);
		external.setExternalTimeout(ExternalUtil.DEFAULT_EXTERNAL_POLLING_TIMEOUT);
		// Because && binds tighter than ||, this reads as NFC, or an isMfc reader that is marked
		// initialized, and it also requires agreement.
		if (isTermsAndConditions && (TagReader.isNfc(getApplicationContext()) || TagReader.isMfc(getApplicationContext())
				&& sp.getBoolean("initialized_felica", false))) {
			if ("Return".equalsIgnoreCase(getIntent().getStringExtra("Result"))
					|| "NewTask".equalsIgnoreCase(getIntent().getStringExtra("Result"))) {
				external.setExternal(true);
				external.setExternalTimeout(getIntent().getIntExtra("Timeout", ExternalUtil.DEFAULT_EXTERNAL_POLLING_TIMEOUT));
				external.setExternalTagItem(null);

				ActivityManager.RunningTaskInfo conflictInfo = Util.checkConflictAppInfo(getApplicationContext(),
						(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE),
						getResources().getStringArray(R.array.felica_stop_application_array));

				if (conflictInfo != null && !Util.isShownConflictDialog())
				{
					// 通信中アプリが存在する場合
					Util.setShownConflictDialog(true);
					String applicationName = "";
					try {
						applicationName = (String)getPackageManager().getApplicationLabel(
								getPackageManager().getApplicationInfo(conflictInfo.topActivity.getPackageName(), 0));
					} catch (Exception e) {
					}

					// getExtras is not null here because a "Result" extra was present. The message
					// names writing when the caller sent "NfcData", and reading otherwise. Closing
					// the dialog finishes the activity.
					AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
							.setTitle(R.string.title_felica_error).setMessage(
									getString(
											getIntent().getExtras().containsKey("NfcData")
													? R.string.msg_felica_conflict_write
													: R.string.msg_felica_conflict_read, applicationName))
							.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.cancel();
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									finish();
									Util.setShownConflictDialog(false);
								}
							});
					builder.show();
				} else if (getIntent().getExtras().containsKey("PollingSetting")) {
					if (TagReader.isMfc(getApplicationContext())) {
						// The caller's choice is saved as "always_polling". ACTION_EXTERNAL_TAG is
						// sent only when the choice differs from whether monitoring is running.
						// The request then returns OK at once.
						boolean isAlwaysPolling = getIntent().getBooleanExtra("PollingSetting", false);
						SharedPreferences.Editor edit = sp.edit();
						edit.putBoolean("always_polling", isAlwaysPolling);
						edit.commit();

						Intent intent = new Intent(getApplicationContext(), MonitoringService.class);
						intent.setAction("com.ixvano.android.ictrw.service.ACTION_EXTERNAL_TAG");
						if (isAlwaysPolling) {
							if (!MonitoringService.isMonitoring()) {
								startService(intent);
							}
						} else {
							if (MonitoringService.isMonitoring()) {
								startService(intent);
							}
						}
					}
					externalResult(this, Const.EXTERNAL_RESULT_CODE_OK, null);
				} else {

					TagItem tagItem = ExternalUtil.createTagData(getIntent());
					if (getIntent().getBooleanExtra("IsPushSend", false) && tagItem != null && tagItem.getData() != null) {
						// Push sending needs NFC on API level 14 (Ice Cream Sandwich) or newer, or
						// an isMfc reader. NFC goes through AndroidBeamActivity, whose answer
						// arrives under REQUEST_CODE_EXTERNAL. The isMfc reader sends through
						// FelicaUtil.
						if ((TagReader.isNfc(this) && Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT)
								|| TagReader.isMfc(this)) {
							if (TagReader.isNfc(getApplicationContext())) {
								Intent intent = new Intent(this, AndroidBeamActivity.class);
								intent.putExtra("tag_item", tagItem);
								intent.putExtra("Timeout", external.getExternalTimeout());
								startActivityForResult(intent, Const.REQUEST_CODE_EXTERNAL);
							} else if (TagReader.isMfc(this)) {

								FelicaUtil.getInstance().pushSend(this, tagItem, new Handler(),
										external.getExternalTimeout());
							}
						} else {
							Toast.makeText(this, getString(R.string.msg_failed_function), Toast.LENGTH_SHORT).show();
							finish();
						}
					} else {
						if (TagReader.isNfc(getApplicationContext())) {
							// The NFC path keeps any data to write in the singleton. It stores the
							// start time and timeout that onResume's loop uses for the countdown
							// and the timeout report.
							if (tagItem != null && tagItem.getData() != null)
								external.setExternalTagItem(tagItem);

							// タイムアウト計測用にポーリング開始時刻と時間を保存
							SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
							SharedPreferences.Editor edit = sp.edit();
							edit.putLong("polling_start_time", System.currentTimeMillis());
							edit.putInt("polling_time2", external.getExternalTimeout());
							edit.commit();
						} else if (TagReader.isMfc(this)) {
							Intent intent = new Intent(getApplicationContext(), MonitoringService.class);
							intent.setAction("com.ixvano.android.ictrw.service.ACTION_EXTERNAL_TAG");

							// A running monitor is stopped and unbound, followed by a 200 ms wait,
							// before the external read starts. Only the new request then drives
							// the reader.
							if (MonitoringService.isMonitoring()) {
								MonitoringService.stopMonitoring();
								try {
									unbindService(serviceConnection);
								} catch (Exception e) {
								}
								try {
									Thread.sleep(200);
								} catch (Exception e) {
								}
							}

							if (tagItem != null && tagItem.getData() != null)
								intent.putExtra("tag_item", tagItem);

							startService(intent);
							// The service is started and bound with the same intent, so
							// onServiceConnected can store it in monitoringService.
							bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
						}

						// The result of the external read or write arrives as a broadcast to this
						// receiver, which turns it into an external result.
						registerReceiver(externalReceiver, new IntentFilter("com.ixvano.android.ictrw.ViewExternalAction.VIEW"));
					}
				}
			} else if (!isTerminated && finishTime != getIntent().getLongExtra("finish_time", 0)) {
				// An ordinary start that is not closing clears "next_top_display", so the
				// remembered screen is reopened only once.
				sp.edit().remove("next_top_display").commit();
			}
		}
	}

	/**
	 * 外部結合の受信結果をレスポンスします。
	 * 
	 * @param activity アクティビティ
	 * @param resultCode 結果コード
	 * @param tagItem タグ読取結果
	 */
	public static void externalResult(Activity activity, int resultCode, TagItem tagItem) {
		externalResult(activity, resultCode, tagItem, null);
	}

	/**
	 * 外部結合の受信結果をレスポンスします。
	 * 
	 * @param activity アクティビティ
	 * @param resultCode 結果コード
	 * @param tagItem タグ読取結果
	 * @param e 例外
	 */
	public static void externalResult(Activity activity, int resultCode, TagItem tagItem, Exception e) {
		if (Util.isDebug())
			Log.d(TAG, "## Intent=" + activity.getIntent());
		// While the conflict dialog is showing, nothing is reported and the activity stays open.
		// The dialog's cancel handler finishes it.
		if (Util.isShownConflictDialog())
			return;
		Intent intent = activity.getIntent();

		// Any code other than OK is sent back as RESULT_CANCELED with ResultCode and a message.
		// Codes without a case, such as 1001 and 1002, get an empty message.
		if (resultCode != Const.EXTERNAL_RESULT_CODE_OK) {
			intent.putExtra("ResultCode", resultCode);
			String errorMessage = "";
			switch (resultCode) {
			case Const.EXTERNAL_RESULT_CODE_TIMEOUT:
				errorMessage = activity.getString(R.string.error_timeout);
				break;
			case Const.EXTERNAL_RESULT_CODE_NO_FELICA:
				errorMessage = activity.getString(R.string.error_no_felica);
				break;
			case Const.EXTERNAL_RESULT_CODE_NO_SIM:
				errorMessage = activity.getString(R.string.msg_failed_sim);
				break;
			case Const.EXTERNAL_RESULT_CODE_NOT_AGREED:
				errorMessage = activity.getString(R.string.error_not_agreed);
				break;
			case Const.EXTERNAL_RESULT_CODE_AIRPLANE_MODE:
				errorMessage = activity.getString(R.string.error_airplane_mode);
				break;
			case Const.EXTERNAL_RESULT_CODE_NOT_INITIALIZED_FELICA:
				errorMessage = activity.getString(R.string.error_not_initialized_felica);
				break;
			case Const.EXTERNAL_RESULT_CODE_BATTERY_CHARGING:
				errorMessage = activity.getString(R.string.error_battery_charging);
				break;
			case Const.EXTERNAL_RESULT_CODE_CONFLICT_FELICA:
				errorMessage = activity.getString(R.string.error_conflict_felica);
				break;
			case Const.EXTERNAL_RESULT_CODE_ERROR:
				errorMessage = activity.getString(R.string.error_other_error);
				break;
			default:
				break;
			}
			// Exception details are appended on new lines. For the reader library's
			// FelicaException, its id and type are added as well.
			if (e != null) {
				errorMessage += Const.LS + e.getMessage();
				if (e instanceof FelicaException) {
					FelicaException fe = (FelicaException) e;
					errorMessage += Const.LS + "id=" + fe.getID();
					errorMessage += Const.LS + "type=" + fe.getType();
				}
			}

			if (intent.getStringExtra("SendUri") != null || intent.getStringExtra("ErrorUri") != null) {
				String uri = intent.getStringExtra("ErrorUri");
				if (uri == null)
					uri = intent.getStringExtra("SendUri");
				String sep = "?";
				if (uri.indexOf(sep) > 0)
					sep = "&";
				uri += sep + "ResultCode" + "=" + resultCode;
				sep = "&";
				try {
					uri += sep + "ResultMessage" + "=" + URLEncoder.encode(errorMessage, "utf-8");
				} catch (Exception e1) {
				}

				Intent intentUri = new Intent();
				intentUri.setAction(Intent.ACTION_VIEW);
				intentUri.addCategory(Intent.CATEGORY_DEFAULT);
				intentUri.setData(Uri.parse(uri));
				intentUri.putExtras(intent);
				try {
					// A URI that Util.checkExternalBootUri rejects is handled like a failed start:
					// only the no-start toast is shown, and the result is still set below.
					if (!Util.checkExternalBootUri(activity.getApplicationContext(), uri))
						throw new Exception();
					activity.startActivity(intentUri);
				} catch (Exception e1) {
					try {
						Toast.makeText(activity, activity.getString(R.string.msg_no_start_intent),
								Toast.LENGTH_LONG).show();
					} catch (Exception e2) {
					}
				}
			}
			intent.putExtra("ResultMessage", errorMessage);
			activity.setResult(Activity.RESULT_CANCELED, intent);
		} else if ("Return".equalsIgnoreCase(intent.getStringExtra("Result"))
				|| "NewTask".equalsIgnoreCase(intent.getStringExtra("Result"))) {
			String nfcKey = "NfcData";
			String type = "";
			if (tagItem != null) {
				String text = IcTagUtil.createLayout1DataToString(tagItem);
				type = "text/plain";
				// The type is "text/plain" when the tag converts to text, and the tag's own type
				// otherwise. It is only added when the caller did not send "NfcData".
				if (text == null)
					type = tagItem.getTypeStr();

				if (!intent.getExtras().containsKey("NfcData"))
					intent.putExtra("Type", type);

				if (intent.getExtras().containsKey("NfcKey"))
					nfcKey = intent.getStringExtra("NfcKey");

				// The payload is placed in order of preference: parcelable data, then text, then
				// raw bytes. It goes under "NfcKey" if the caller named one, and "NfcData"
				// otherwise.
				if (tagItem.getDataParcel() != null)
					intent.putExtra(nfcKey, tagItem.getDataParcel());
				else if (text != null)
					intent.putExtra(nfcKey, text);
				else
					intent.putExtra(nfcKey, IcTagUtil.createLayout1DataToBytes(tagItem));
			}

			if ("NewTask".equalsIgnoreCase(intent.getStringExtra("Result"))) {
				Intent intentNew = new Intent();
				// With SendUri, the tag goes in the query: text is URL-encoded, other data is hex.
				// Without SendUri, the next intent is built from the caller's Action, Category,
				// Type, Package with Class, and Data extras.
				if (intent.getStringExtra("SendUri") != null) {
					String uri = intent.getStringExtra("SendUri");

					String sep = "?";
					if (uri.indexOf(sep) > 0)
						sep = "&";
					if (tagItem != null) {
						if (IcTagUtil.createLayout1DataToString(tagItem) != null)
							try {
								uri += (sep + nfcKey + "="
										+ URLEncoder.encode(IcTagUtil.createLayout1DataToString(tagItem), "utf-8"));
							} catch (Exception e1) {
							}
						else
							uri += (sep + nfcKey + "="
									+ Util.asHex(IcTagUtil.createLayout1DataToBytes(tagItem)));

						sep = "&";
						try {
							uri += (sep + "Type" + "=" + URLEncoder.encode(type, "utf-8"));
						} catch (Exception e1) {
						}
					}
					intentNew.setAction(Intent.ACTION_VIEW);
					intentNew.addCategory(Intent.CATEGORY_DEFAULT);
					intentNew.setData(Uri.parse(uri));
				} else {

					if (intent.getExtras().containsKey("Action"))
						intentNew.setAction(intent.getStringExtra("Action"));
					if (intent.getExtras().containsKey("Category"))
						intentNew.addCategory(intent.getStringExtra("Category"));
					if (intent.getExtras().containsKey("Type"))
						intentNew.setType(intent.getStringExtra("Type"));
					if (intent.getExtras().containsKey("Package") && intent.getExtras().containsKey("Class")) {
						intentNew.setClassName(intent.getStringExtra("Package"), intent.getStringExtra("Class"));
					}
					if (intent.getExtras().containsKey("Data"))
						intentNew.setData(Uri.parse(intent.getStringExtra("Data")));
				}
				// All of the request's extras, including the result payload, are copied to the
				// follow-up intent.
				intentNew.putExtras(intent);

				try {
					// The follow-up starts only if Util.checkExternalBootUri accepts its data and
					// Util.checkExternalBootPackage accepts the caller's "Package". Otherwise only
					// the no-start toast appears.
					if (!Util.checkExternalBootUri(activity.getApplicationContext(), intentNew.getDataString()))
						throw new Exception();
					if (!Util.checkExternalBootPackage(activity.getApplicationContext(),
							intent.getStringExtra("Package")))
						throw new Exception();
					activity.startActivity(intentNew);
				} catch (Exception e1) {
					try {
						Toast.makeText(activity, activity.getString(R.string.msg_no_start_intent),
								Toast.LENGTH_LONG).show();
					} catch (Exception e2) {
					}
				}
			}
			intent.putExtra("ResultCode", Const.EXTERNAL_RESULT_CODE_OK);
			activity.setResult(Activity.RESULT_OK, intent);
		}

		// Every path that gets this far finishes the activity and resets the shared singleton. On
		// NFC it also clears the countdown keys so the next start has no stale countdown.
		activity.finish();
		external.init();
		if (TagReader.isNfc(activity.getApplicationContext())) {
			SharedPreferences sp = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			edit.remove("polling_start_time");
			edit.remove("polling_time2");
			edit.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuUtil.setMenuPattern(MenuUtil.MenuPattern.DEFAULT);
		super.onCreateOptionsMenu(menu);
		// No menu is offered during an external request, matching the hidden menu bar and the
		// blocked gestures.
		if (!external.isExternal()) {
			MenuUtil.createMenu(this, menu);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		MenuUtil.selectedMenu(this, item);
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 外部結合の受信結果のブロードキャストレシーバーです。
	 * 
	 */
	private class ExternalReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Util.isDebug())
				Log.d(TAG, "## onReceive=" + intent);
			TextView textView = (TextView) findViewById(R.id.top_text_polling);
			textView.setVisibility(View.INVISIBLE);
			// The polling loop and the external flag are stopped before reporting, so onResume's
			// loop cannot report a second timeout for the same request.
			doThread = false;
			external.setExternal(false);

			TagItem tagItem = null;
			Parcelable parcel = intent.getParcelableExtra("tag_item");
			if (parcel != null && parcel instanceof TagItem)
				tagItem = (TagItem) parcel;

			if (tagItem != null) {
				Util.playSound(context, true);
				externalResult(TopActivity.this, Const.EXTERNAL_RESULT_CODE_OK, tagItem);
			} else {
				Exception e = null;
				Serializable exceptionExtra = intent.getSerializableExtra("exception");
				if (exceptionExtra != null && exceptionExtra instanceof Exception)
					e = (Exception) exceptionExtra;
				if (e != null) {
					Util.playSound(context, false);
					externalResult(TopActivity.this, Const.EXTERNAL_RESULT_CODE_ERROR, null, e);
				} else {
					externalResult(TopActivity.this, Const.EXTERNAL_RESULT_CODE_TIMEOUT, null);
				}
			}

			if (TagReader.isNfc(getApplicationContext())) {
				SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = sp.edit();
				edit.remove("polling_start_time");
				edit.remove("polling_time2");
				edit.commit();
			}
		}
	}

	/**
	 * Bound by externalTask on the isMfc path. The binding is released in onPause, in onDestroy,
	 * or before a new external read starts.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			monitoringService = ((MonitoringService.MonitoringBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			monitoringService = null;
		}
	};
}
