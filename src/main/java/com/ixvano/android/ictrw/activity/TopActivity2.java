/*
 * Entry screen that checks for NFC, mobile FeliCa or a back camera, enforces a terms agreement
 * bound to a client ID derived from the device serial, and routes to the barcode screen, the terms
 * screen or TopActivity. When another app launches it with a "Result" extra of Return or NewTask,
 * it runs an external read, write or push session. That session configures the process-wide
 * ExternalUtil singleton, starts MonitoringService, Beam or FeliCa push, and shows a countdown
 * dialog driven by a background thread that reads start time and timeout from the "settings"
 * preferences. The session ends in externalResult, called from the receiver, onActivityResult or
 * the dialog thread. externalResult sets the activity result, may launch a reply URI or intent,
 * and resets the shared state. The lifecycle order is onCreate, then onStart (agreement check and
 * externalTask), then onResume (dialog thread and foreground dispatch), then onPause (teardown).
 */
package com.ixvano.android.ictrw.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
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
import com.ixvano.android.ictrw.util.NfcUtil;
import com.ixvano.android.ictrw.util.TagReader;
import com.ixvano.android.ictrw.util.Util;

import java.io.Serializable;
import java.net.URLEncoder;

/**
 * The static helpers expose the shared ExternalUtil session to other classes; instance fields hold
 * per-instance UI, thread and binding state.
 */
public class TopActivity2 extends Activity {
	private static final String TAG = TopActivity2.class.getSimpleName();
	public static final int CLIENT_ID_LENGTH = 16;
	/** 外部起動Intent */
	public static final String VIEW_EXTERNAL_ACTION = "com.ixvano.android.ictrw.ViewExternalAction.VIEW";
	/** サービス終了判定情報 */
	private static boolean isActive = false;
	/**
	 * One shared instance, so the static externalResult, the receiver and other activities all
	 * read and reset the same session flag, timeout and write tag.
	 */
	private static ExternalUtil external = ExternalUtil.getInstance();
	/**
	 * Public static switch: the dialog thread posts its per-tick UI work only while this is true,
	 * but keeps looping either way.
	 */
	public static boolean isTopPolling = true;
	private long pollingRequestTime;
	/**
	 * Recreated on every onResume; shown and updated by the dialog thread and dismissed by the
	 * thread or the receiver.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Volatile because the UI thread writes it and the dialog thread reads it. Clearing it stops
	 * the loop and also blocks a second timeout report, since the timeout branches require it to
	 * be true.
	 */
	private volatile boolean doThread;
	/**
	 * The loop runs only while this still points at itself, so a thread left from an earlier
	 * onResume exits once a newer one is assigned.
	 */
	private volatile Thread pollingThread;
	/**
	 * Bound in externalTask for FeliCa external reads; unbound in externalTask, onPause (external
	 * sessions only) and onDestroy.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
					IBinder service) {
			// The binder returned by MonitoringService is cast to MonitoringBinder to reach the
			// running service instance.
			monitoringService = ((MonitoringService.MonitoringBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			monitoringService = null;
		}
	};
	/**
	 * Non-null only between the connect and disconnect callbacks.
	 */
	private MonitoringService monitoringService;
	private SharedPreferences sp;
	/**
	 * Set in onResume from the conflict check against felica_stop_application_array; cleared in
	 * onPause.
	 */
	private ActivityManager.RunningTaskInfo conflictInfo = null;
	/**
	 * Registered in externalTask only for external read sessions, for VIEW_EXTERNAL_ACTION
	 * broadcasts; unregistered in onDestroy.
	 */
	private final ExternalReceiver externalReceiver = new ExternalReceiver();
	/**
	 * True once the stored agreement matches this device's client ID. It gates externalTask and
	 * checkNfcSetting, and its negation is passed to enableForegroundDispatch.
	 */
	private boolean isTermsAndConditions;
	/**
	 * 外部デバイスの制御中を表すステータス。
	 */
	public static boolean IsExternal() {
		// Reads the shared flag, so it stays true across activities until endExternal,
		// externalResult or an init call resets it.
		return external.isExternal();
	}
	/**
	 * 外部デバイスの制御中を終了するためのメソッド。
	 */
	public static void endExternal() {
		// Changes only the external flag through setExternal; the timeout and write tag are not
		// touched by this method.
		external.setExternal(false);
	}
	/**
	 * 外部デバイス時のタイムアウト時間を取得するメソッド。
	 */
	public static int getExternalTimeout() {
		// Returns the timeout set in externalTask, taken from the caller's "Timeout" extra or the
		// default.
		return external.getExternalTimeout();
	}
	/**
	 * 外部デバイス時の書き込みタグを取得するメソッド。
	 * 外部デバイス時に書き込まれるデータ値になります。
	 */
	public static TagItem getWriteTagItem() {
		// onResume asks for write-mode foreground dispatch only when this is non-null during an
		// external session.
		return external.getExternalTagItem();
	}
	/**
	 * 外部デバイス時の書き込みタグをクリアするメソッド。
	 * 外部デバイス時の連続読み込みを無効にします。
	 */
	public static void clearWriteTagItem() {
		// Sets the stored item to null; onResume then no longer requests write mode for the
		// session.
		external.setExternalTagItem(null);
	}
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Performs the hardware check and the version tracking once per creation; the
		// unsupported-hardware dialog is left to onStart.
		super.onCreate(savedInstanceState);
        // ハードウェアチェック
        if(TagReader.isNfcHardware(getApplicationContext())
        		|| TagReader.isMfc(this)
        		|| BarcodeActivity.hasBackCamera()){
            // ハードあり
            try {
            	// The default timeout comes from a string resource; a value that fails to parse is
            	// swallowed and the existing default stays.
            	ExternalUtil.DEFAULT_EXTERNAL_POLLING_TIMEOUT = Integer.parseInt(getString(R.string.default_external_polling_timeout));
            } catch (Exception e) {
            }
    		// On first run the current version is stored. On a version change only
    		// terms_and_conditions is removed, which forces a new agreement; version_info is
    		// rewritten after agreeing in onActivityResult.
    		sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
    		SharedPreferences.Editor ed = sp.edit();
    		String version  = sp.getString("version_info", null);
    		if(version == null){
    			// 最初のバージョン
    			ed.putString("version_info", Util.getVersionName(getApplicationContext()));
    		} else if(!version.equalsIgnoreCase(Util.getVersionName(getApplicationContext()))){
    			// バージョンアップ
    			// 認証解除
    			ed.remove("terms_and_conditions");
    		}
    		// commit() writes synchronously, so the onStart check already sees the removed
    		// agreement.
    		ed.commit();
    		if (Util.isDebug()) {
    			Log.d(TAG, "## is NFC=" + TagReader.isNfcHardware(getApplicationContext()));
    		}
    		if (Util.isDebug()) {
    			Log.d(TAG, "## is MFC=" + TagReader.isMfc(this));
    		}
    		String clientId;
    		// The client ID is the crypted serial; matching it against the stored serial_number
    		// ties the agreement to this device.
    		clientId = Util.crypt(Util.getSerialNumber(getApplicationContext()));
			// && binds tighter than ||, so the last clause reads (no NFC and no FeliCa) or barcode
			// external launch. Example: an agreed camera-only phone goes to BarcodeActivity.
			if(sp.getBoolean("terms_and_conditions", false)
     				&& !Util.isEmpty(clientId)
        			&& clientId.equals(sp.getString("serial_number", ""))
        			&& (!TagReader.isNfcHardware(getApplicationContext()) && !TagReader.isMfc(this) || BaseActivity.isExternalBarcode(getIntent()))){
        		// NFC、FeliCa非対応端末またはバーコード外部起動の場合はバーコード画面を起動する
    			if (Util.isDebug()) {
            		Log.d(TAG, "## FeliCa非対応端末");
    			}
				// Share and external cooperation launches cannot be served by the barcode screen,
				// so only an error toast is shown; both branches then finish.
				if(BaseActivity.isShare(getIntent()) || BaseActivity.isExternalCooperation(getIntent())){
	        		// Shareなど不許可な機能起動に対してはエラーを表示して終了する
					Toast.makeText(this, getString(R.string.msg_failed_function), Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(getApplicationContext(), BarcodeActivity.class);
					// CLEAR_TOP reuses an existing BarcodeActivity; the IsBarcode extra is
					// forwarded only when set.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					if(getIntent().getBooleanExtra("IsBarcode", false)){
						intent.putExtra("IsBarcode", true);
					}
					startActivity(intent);
				}
				finish();
        	} else {
        		Util.isDebug(getApplicationContext());
        	}
        	// その他のエラーはonStart時に確認
        }
		// ハードウェアが無い場合は、onStart時に表示
	}
	@Override
	public void onStart() {
		if(Util.isDebug()){
			Log.d(getClass().getSimpleName(), "## onStart.");
		}
		super.onStart();
		// Marks the activity live for onDestroy, which releases the receiver and binding only when
		// this is false.
		isActive = true;
		sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
		// Resets both dialog-shown flags so each start may show the app-select and conflict
		// dialogs again.
		Util.setShownAppSelectDialog(false);
		Util.setShownConflictDialog(false);
		// ハードウェアチェック
        if(!TagReader.isNfcHardware(getApplicationContext())
        		&& !TagReader.isMfc(this)
        		&& !BarcodeActivity.hasBackCamera()){
	        // FeliCaスマートフォンじゃない or NFCが無い
	        new AlertDialog.Builder(this)
	            .setIcon(android.R.drawable.ic_dialog_info)
	        	.setMessage(R.string.msg_non_supported_hardware)
	            // 閉じるボタンを追加
	            .setPositiveButton(R.string.msg_close,
	            		new DialogInterface.OnClickListener() {
	            	// Close ends the activity.
	            	public void onClick(DialogInterface dialog, int whichButton) {
	                    // アプリを終了(Activityを終了)
	    				finish();
	            	}
	            })
	            // キャンセルリスナを追加
	            .setOnCancelListener(new DialogInterface.OnCancelListener() {
	            	// Back or an outside tap cancels the dialog and also ends the activity.
	            	public void onCancel(DialogInterface dialog) {
	    				// アプリを終了(Activityを終了)
	    				finish();
	            	}
	            })
	       	// ダイアログを表示
	    	.show();
        } else {
    		// Repeats the barcode routing of onCreate with the same precedence, so a restart that
    		// passes the check also leaves for BarcodeActivity.
    		String clientId;
    		clientId = Util.crypt(Util.getSerialNumber(getApplicationContext()));
    		if(sp.getBoolean("terms_and_conditions", false)
     				&& !Util.isEmpty(clientId)
        			&& clientId.equals(sp.getString("serial_number", ""))
        			&& (!TagReader.isNfcHardware(getApplicationContext())
        					&& !TagReader.isMfc(this) || BaseActivity.isExternalBarcode(getIntent()))){
        		// NFC、FeliCa非対応端末またはバーコード外部起動の場合はバーコード画面を起動する
    			if (Util.isDebug()) {
            		Log.d(TAG, "## FeliCa非対応端末");
    			}
				if(BaseActivity.isShare(getIntent()) || BaseActivity.isExternalCooperation(getIntent())){
	        		// Shareなど不許可な機能起動に対してはエラーを表示して終了する
					Toast.makeText(this, getString(R.string.msg_failed_function), Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(getApplicationContext(), BarcodeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					if(getIntent().getBooleanExtra("IsBarcode", false)){
						intent.putExtra("IsBarcode", true);
					}
					startActivity(intent);
				}
				finish();
        	} else {
                // Airplane mode blocks only devices with NFC or FeliCa hardware; a camera-only
                // device without agreement passes on to the ID check.
                if ((Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1
        				&& (TagReader.isNfcHardware(getApplicationContext()) || TagReader.isMfc(this)))) {
                	// 機内モードで、NFC使用時
                    Toast.makeText(this, getString(R.string.msg_failed_airplane_mode), Toast.LENGTH_LONG).show();
                    // アプリ終了
                    finish();
                } else if(Util.isEmpty(clientId)){
					// IDが取得できなければエラー
    				Toast.makeText(this, R.string.msg_failed_sim, Toast.LENGTH_LONG).show();
					// アプリを終了
					finish();
                } else {
    		    	// When the service is paused in the conflict-return state, the stored
    		    	// polling_stop_time is removed.
    		    	if(MonitoringService.isPauseState(MonitoringService.PAUSE_STATE_CONFLICT_RETURN)){
    		    		// 停止中の場合は停止時刻を解除する
    		    		SharedPreferences sp  = getSharedPreferences("settings", Context.MODE_PRIVATE);
    	     	    	SharedPreferences.Editor edit = sp.edit();
    	     	    	edit.remove("polling_stop_time");
    	     	    	edit.commit();
    		    	}
            		// The agreement counts only when stored for the current client ID; otherwise
            		// TopActivity takes over.
            		if(sp.getBoolean("terms_and_conditions", false)
            				&& clientId.equals(sp.getString("serial_number", ""))){
            			isTermsAndConditions = true;
							//Intentの種類を判定する
		        			// 外部連携起動、共有機能起動を判定して画面表示を行う
		        			ExternalUtil.parseParam(getIntent());
		        			// parseParam runs on every agreed start first. A share launch on a
		        			// FeliCa device that is not initialized ends here.
		        			if(isTermsAndConditions && BaseActivity.isShare(getIntent())){
			        			if(TagReader.isMfc(getApplicationContext())
				                		&& !sp.getBoolean("initialized_felica", false)){
				                	// FeliCaの初期化をしていない場合
				                	Toast.makeText(getApplicationContext(), R.string.msg_felica_not_initialized_force, Toast.LENGTH_LONG).show();
				                	finish();
				                	return;
			        			}
			        			// A share that returns false ends the activity unless a Result
			        			// extra asks for an external session.
			        			if(!ExternalUtil.share(this) && getIntent().getStringExtra("Result") == null){
			        				finish();
			        				return;
			        			}
		        			}
		        			if(Util.isDebug()){
		        				Log.d(TAG, "## External Result Type=" + getIntent().getStringExtra("Result"));
		        			}
		        			if(Util.isDebug()){
		        				Log.d(TAG, "## nfc data=" + getIntent().getStringExtra("t"));
		        			}
		        			// Extra "t" carries compact tag data. On FeliCa devices it is decoded
		        			// and saved to history, ViewReadAction is broadcast only when the save
		        			// returns true, and the activity finishes without showing anything.
		        			String pushData = getIntent().getStringExtra("t");
		        			if(isTermsAndConditions && TagReader.isMfc(getApplicationContext()) && !TextUtils.isEmpty(pushData)){
		        				TagItem item = IcTagUtil.decodeCompactData(pushData);
		        				if(DBUtil.setTagHistory(getApplicationContext(), item)){
		        					Intent intent = new Intent("com.ixvano.android.ictrw.ViewReadAction.VIEW");
		        					intent.putExtra("tag_item", item);
		        					// 読取通知
		        					sendBroadcast(intent);
		        				}
		        				finish();
		        			} else {
		        				// externalTask sets up any external session before the NFC-setting
		        				// dialog and the maintenance check.
		        				externalTask();
		        				if(!isTermsAndConditions){
		        					// 未同意
				    		    	Intent intent = new Intent(getApplicationContext(), TermsAndConditionsActivity.class);
				    		    	intent.putExtra("agree_mode", true);
				    		    	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				    		    	// The reply is handled under REQUEST_CODE_TERMS_AND_CONDITIONS
				    		    	// in onActivityResult.
				    		    	startActivityForResult(intent, Const.REQUEST_CODE_TERMS_AND_CONDITIONS);
		        				} else {
			            			checkNfcSetting();
			            			checkMaintenance();
		        				}
		        			}
            		} else {
            			// With no agreement for this client ID, control passes to TopActivity with
            			// CLEAR_TOP and this activity finishes.
            			isTermsAndConditions = false;
				    	Intent intent = new Intent();
				    	intent.setClass(getApplicationContext(), TopActivity.class);
			    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    	startActivity(intent);
				    	finish();
            		}
            	}
            }
        }
	}
	/**
	 * Either ends the activity over a FeliCa conflict, or starts the countdown thread and
	 * foreground dispatch for this resume.
	 */
	@Override
	public void onResume() {
		if(Util.isDebug()){
			Log.v(TAG, "## onResume.");
		}
		super.onResume();
		isActive = true;
		// The shown flag is read before the check so a conflict dialog already shown by
		// externalTask does not also produce this toast.
		boolean isShown = Util.isShownConflictDialog();
        // A non-null result is treated as a conflicting app. On FeliCa devices this ends the
        // activity with a toast naming that app.
        conflictInfo = Util.checkConflictAppInfo(getApplicationContext(), (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE), getResources().getStringArray(R.array.felica_stop_application_array));
        if(TagReader.isMfc(getApplicationContext()) && conflictInfo != null && !isShown){
        	String conflictName = "";
        	try{
	        	// Label lookup failures leave the name empty, so the toast still shows.
	        	conflictName = (String) getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(conflictInfo.topActivity.getPackageName(), 0));
	        } catch (Exception e){
	        }
        	Toast.makeText(getApplicationContext(), getString(R.string.msg_felica_conflict_read, conflictName), Toast.LENGTH_LONG).show();
			// アプリを終了(Activityを終了)
			finish();
        } else {
			// Must be true before the thread starts, or its loop exits on the first check.
			doThread = true;
    		SharedPreferences sp = getSharedPreferences("settings",	Context.MODE_PRIVATE);
			//プログレスダイアログを生成
			progressDialog = new ProgressDialog(this);
			// The first text shows the full session timeout; later ticks replace it with the
			// remaining seconds.
			progressDialog.setMessage(getString(R.string.msg_touch) + Const.LS + getString(R.string.msg_remaining_time, external.getExternalTimeout()));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog ends the activity, which in turn stops the thread in
			// onPause.
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// アプリを終了(Activityを終了)
					finish();
				}
			});
			// Created on the UI thread so Util.postDialog can post text updates back to it.
			final Handler handler = new Handler();
			Thread dialogThread = new Thread(){
				@Override
				public void run() {
					try {
						 // Waits 100 ms before the first tick, then ticks every 200 ms.
						 Thread.sleep(100L);
					} catch (Exception e) {
					}
					// Each tick hands all dialog work to the UI thread, because dialogs must not
					// be touched from this thread.
					while(doThread && pollingThread == this){
						if(isTopPolling){
							runOnUiThread(new Runnable() {
								public void run() {
									// With no monitoring and no NFC reader there is nothing to
									// count down, so the dialog is hidden.
									if(!MonitoringService.isMonitoring()
				    						&& !TagReader.isNfc(getApplicationContext())){
										if(!isFinishing() && progressDialog != null
												&& progressDialog.isShowing()){
					        				progressDialog.dismiss();
										}
				    					if(external.isExternal() && doThread
				    							&& TagReader.isNfc(getApplicationContext())){
				    						doThread = false;
				    						externalResult(TopActivity2.this, Const.EXTERNAL_RESULT_CODE_TIMEOUT, null);
				    					}
									} else {
										// During an external session the countdown uses the
										// external timeout; otherwise it uses polling_time2, which
										// externalTask writes for NFC sessions.
										int pollingTime;
				    					if(IsExternal()){
				    						pollingTime = external.getExternalTimeout();
				    					} else {
				    						pollingTime = sp.getInt("polling_time2", 0);
				    					}
				    					long pollingStartTime = sp.getLong("polling_start_time", 0L);
				    					// Remaining seconds equal the timeout minus the whole
				    					// seconds elapsed. Example: 30 s timeout with 12.9 s
				    					// elapsed gives 30 - 12 = 18, because the division
				    					// truncates.
				    					long remainingTime = pollingTime - (System.currentTimeMillis() - pollingStartTime) / 1000L;
				    					// Outside an external session the countdown runs only when
				    					// polling_time holds a value other than the
				    					// Integer.MAX_VALUE default.
				    					if(external.isExternal() ||
				    							sp.getInt("polling_time", Integer.MAX_VALUE) != Integer.MAX_VALUE){
				    						// The dialog is shown only while timeout, start time
				    						// and remaining time are all positive. Example: a
				    						// start time of 0, meaning none stored, hides it.
				    						if(0 < pollingTime && 0L < pollingStartTime && 0L < remainingTime){
												if(!isFinishing() && progressDialog != null
														&& !progressDialog.isShowing()){
								        			progressDialog.show();
												}
								        		Util.postDialog(handler, progressDialog, getString(R.string.msg_touch) + Const.LS + getString(R.string.msg_remaining_time, remainingTime));
					    					} else {
												if(!isFinishing() && progressDialog != null
														&& progressDialog.isShowing()){
					    							progressDialog.dismiss();
												}
				    							if(external.isExternal() && doThread
				    									&& TagReader.isNfc(getApplicationContext())){
				    								// Clearing doThread before reporting ends the loop,
				    								// so the timeout is reported only once.
				    								doThread = false;
				    								externalResult(TopActivity2.this, Const.EXTERNAL_RESULT_CODE_TIMEOUT, null);
				    							}
					    					}
				    					}
									}
									// Charging during an external session ends it with result code
									// 1001, and the loop is stopped first.
									if(MonitoringService.isBatteryCharging() && external.isExternal()){
										// 充電の場合はエラー
										if(!isFinishing() && progressDialog != null
												&& progressDialog.isShowing()){
					    					progressDialog.dismiss();
										}
										Toast.makeText(getApplicationContext(), R.string.msg_battery_charging, Toast.LENGTH_LONG).show();
										doThread = false;
										externalResult(TopActivity2.this, 1001, null);
									}
								}
							});
						}
						try {
							 Thread.sleep(200L);
						} catch (Exception e) {
						}
					}
				}
			};
			// Assigned before start so the loop condition pollingThread == this already holds on
			// the first tick.
			pollingThread = dialogThread;
			dialogThread.start();

			// 起動時のPollingを行う
			Util.pollingForFromHome();
			// Write mode is requested only when an external session carries a tag item; the last
			// argument is true when no agreement is held.
			Util.enableForegroundDispatch(this, external.isExternal() && external.getExternalTagItem() != null, !isTermsAndConditions);
		}
	}
	/**
	 * 同意している場合はNFC設定を確認する
	 */
	private void checkNfcSetting(){
        // NfcUtil returns null when there is no NFC setting dialog to show, and then nothing is
        // shown.
        if(isTermsAndConditions){
        	// 同意している場合だけチェックを行う
            AlertDialog.Builder nfcDialog = NfcUtil.getNfcSettingDialog(this, true, true);
            if(nfcDialog != null){
            	nfcDialog.show();
            }
        }
	}
	/**
	 * メンテナンスチェックを行う
	 */
	private void checkMaintenance() {
		long lDate = sp.getLong("maintenance_date", 0L);
		// The first call stores the current time and skips the dialog. Later calls contact the
		// server only after 30 days, 1000L*60*60*24*30 = 2,592,000,000 ms. That number exceeds the
		// int maximum of 2,147,483,647, so the long literals are needed.
		if(lDate == 0L) {
			// 初回のみメンテナンスダイアログを表示しない
			SharedPreferences.Editor edit = sp.edit();
			edit.putLong("maintenance_date", System.currentTimeMillis());
			edit.commit();
		} else if(1000L * 60L * 60L * 24L * 30L < System.currentTimeMillis() - lDate){
			// 30日が経過
			if(HttpUtil.isMaintenance(getApplicationContext(), Util.getVersionName(getApplicationContext()))){
				// メンテナンスダイアログを出す。
				Util.setNegativeButton(getApplicationContext(), Util.setPositiveButton(getApplicationContext(), new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(R.string.title_maintenance)
						.setMessage(R.string.msg_maintenance)
						.setCancelable(false), R.string.msg_ok, new DialogInterface.OnClickListener() {
							// OK opens the store page for this package, finishes, and resets
							// maintenance_date so the next check waits another 30 days.
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_market_details) + getPackageName()));
								startActivity(intent);
								finish();
								SharedPreferences.Editor edit = sp.edit();
								edit.putLong("maintenance_date", System.currentTimeMillis());
								edit.commit();
							}
						}), R.string.msg_cancel, new DialogInterface.OnClickListener() {
							// Cancel does nothing and leaves the stored date, so any later start
							// past 30 days contacts the server again.
							public void onClick(DialogInterface dialog, int which) {
								// キャンセルの場合は反応しない
							}
						}
				).show();
			}
		}
	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(Util.isDebug()){
			Log.d(TAG, "## onActivityResult. requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);
		}
    	// The agreement reply: accepting stores the device binding, and declining cancels and
    	// finishes.
    	if(requestCode == Const.REQUEST_CODE_TERMS_AND_CONDITIONS){
    		// 「同意」画面からの返答
    		if (resultCode == RESULT_OK) {
    			// 「同意」を押した
				String clientId = Util.crypt(Util.getSerialNumber(getApplicationContext()));
    			// Without a client ID the agreement cannot be bound to the device, so the app
    			// ends.
    			if (clientId == null) {
    				// IDが取得できなければエラー
    				Toast.makeText(this, R.string.msg_failed_sim, Toast.LENGTH_LONG).show();
    				// アプリを終了
    				finish();
    			} else {
    				if (Util.isDebug()) {
    					Log.d(TAG, "## clientId=" + clientId);
    				}
    				// ショートカット作成
    				if(data.getBooleanExtra("make_shortcut", false)){
    					try{
    						if(Util.isDebug()){
    							Log.d(TAG, "## make shortcut");
    						}
    	    	            // Builds a launcher shortcut back to this class and sends it as an
    	    	            // INSTALL_SHORTCUT broadcast, then records make_shortcut. Any failure
    	    	            // is logged and the agreement continues.
    	    	            Intent shortIntent = new Intent(Intent.ACTION_MAIN);
    	    	            shortIntent.setClassName(this, this.getClass().getName());
    	    	            shortIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    	    	            Intent intent = new Intent();
    	    	            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortIntent);
    	    	            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
    	    	            Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.icd_app_ic);
    	    	            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
    	    	            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
    	    	            sendBroadcast(intent);
    	                	SharedPreferences sp  = getSharedPreferences("settings", Context.MODE_PRIVATE);
    	     	    		SharedPreferences.Editor edit = sp.edit();
    	     	    		edit.putBoolean("make_shortcut", true);
    	     	    		edit.commit();
    	    	        } catch (Exception e) {
    						Log.e(TAG, "## " + e.getMessage(), e);
    	    	        }
    				}
    				// 設定値を一括更新
    				Util.updateSettings(getApplicationContext());
	    			// Stores serial_number, the agreement and the current version together;
	    			// writing version_info here completes the reset started in onCreate.
	    			isTermsAndConditions = true;
	    			SharedPreferences.Editor edit = sp.edit();
	    			edit.putString("serial_number", clientId);
	    			edit.putBoolean("terms_and_conditions", true);
	    			edit.putString("version_info", Util.getVersionName(getApplicationContext()));
	    			ConfigActivity.setDefaultSettings(getApplicationContext());
	    			edit.commit();
		            // Devices with NFC or FeliCa stay on this screen unless launched for barcodes;
		            // everything else moves to BarcodeActivity.
		            if((TagReader.isNfcHardware(getApplicationContext())
		            		|| TagReader.isMfc(this))
		            		&& !getIntent().getBooleanExtra("IsBarcode", false)){
	        			externalTask();
	        			checkNfcSetting();
	        			checkMaintenance();
		            } else {
						Intent intent = new Intent(getApplicationContext(), BarcodeActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						if(getIntent().getBooleanExtra("IsBarcode", false)){
							intent.putExtra("IsBarcode", true);
						}
						startActivity(intent);
						finish();
		            }
    			}
    		} else {
    			// 「同意しない」を押した
    			isTermsAndConditions = false;
    			// アプリを終了
       			setResult(RESULT_CANCELED);
    			// Declining leaves terms_and_conditions unset, so the next start asks again.
    			finish();
    		}
    	} else if(requestCode == Const.REQUEST_CODE_MOBILE_FELICA_SETTINGS) {
	    	// Either OK code records initialized_felica and runs the checks. Cancel or any code at
	    	// or above the error constant finishes, and other codes leave the screen as it is.
	    	if(resultCode == Const.RESULT_CODE_MOBILE_FELICA_SETTINGS_OK
	    			|| resultCode == Const.RESULT_CODE_MOBILE_FELICA_SETTINGS_OK2){
	        	// FeliCa初期化済みとして登録
    	    	SharedPreferences sp  = getSharedPreferences("settings", Context.MODE_PRIVATE);
	     		SharedPreferences.Editor edit = sp.edit();
	    		edit.putBoolean("initialized_felica", true);
	    		edit.commit();
    			checkNfcSetting();
    			checkMaintenance();
			} else if (resultCode == RESULT_CANCELED
					|| Const.RESULT_CODE_MOBILE_FELICA_SETTINGS_ERROR <= resultCode){
				// キャンセル、エラーの場合は終了
				finish();
			}
    	} else if(requestCode == 2) {
    		// Request code 2 keeps the activity only when the result is RESULT_OK.
    		if(resultCode != RESULT_OK){
    			finish();
    		}
    	} else if(requestCode == Const.REQUEST_CODE_EXTERNAL) {
    		// This is the reply from AndroidBeamActivity started in externalTask. RESULT_OK maps
    		// to the external OK code with any returned tag_item, and every other result is
    		// reported as a timeout.
    		TagItem item = null;
    		if(data != null){
    			item = (TagItem) data.getParcelableExtra("tag_item");
    		}
    		externalResult(this, resultCode == RESULT_OK ? Const.EXTERNAL_RESULT_CODE_OK : Const.EXTERNAL_RESULT_CODE_TIMEOUT, item);
    	}
    }
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(Util.isDebug()){
			Log.v(TAG, "## dispatchKeyEvent. KeyEvent=" + event);
		}
        // Back presses are only logged; the event always reaches super, so normal back handling
        // stays.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        	if (event.getAction() == KeyEvent.ACTION_DOWN) {
    			if(Util.isDebug()){
    				Log.d(getClass().getName(), "## pushed back key.");
    			}
        	}
        }
        return super.dispatchKeyEvent(event);
	}
	@Override
	public void onPause() {
		if(Util.isDebug()){
			Log.v(TAG, "## onPause.");
		}
		// Clearing doThread stops the dialog thread at its next check, which is at most 200 ms
		// away.
		super.onPause();
		isActive = false;
		doThread = false;
		conflictInfo = null;
		// A FeliCa push still running is cancelled when the screen leaves the foreground.
		if(TagReader.isMfc(this)
                && FelicaUtil.getInstance().isPush()){
			// Push送信中の場合はPush送信を停止
			FelicaUtil.getInstance().cancelPush();
		}
    	// 連続読取のお試しボタンの場合でFeliCa選択ダイアログを出していた場合はリスナを無効にしない。
    	// FeliCa端末の場合
		if(TagReader.isMfc(this)
                && !Util.isShownAppSelectDialog()){
			// 外部起動時でバックグランドになった場合
    		boolean isExt = external.isExternal();
			// isExt is captured above because this init resets the session.
			external.init();
			// 起動中ならばサービスを停止する。
			if(MonitoringService.isMonitoring() && (!sp.getBoolean("always_polling", false) || isExt)){
				// 停止処理
				MonitoringService.stopMonitoring();
				// 200ms待機
				try {
					 Thread.sleep(200L);
				} catch (Exception e) {
				}
			}
			// 有効な場合はモニタリングサービスを起動する
			if(sp.getBoolean("always_polling", false)
            		&& !MonitoringService.isMonitoring()){
				Intent intent  = new Intent(getApplicationContext(), MonitoringService.class);
				intent.setAction("com.ixvano.android.ictrw.service.ACTION_READ_TAG");
				startService(intent);
			}
    	}
		if(external.isExternal()){
			try {
				// Unbinding a connection that is not bound throws; that is ignored here.
				unbindService(serviceConnection);
			} catch (Exception e) {
				// DO NOTHING
			}
		}
		Util.disableForegroundDispatch(this, true);
	}
	@Override
	public void onDestroy() {
		if(Util.isDebug()){
			Log.d(TAG, "## onDestroy");
		}
		super.onDestroy();
        // Releases the receiver and binding only after onPause cleared isActive; each call may
        // find nothing registered, so its exception is ignored.
        if(!isActive){
	        // BroadcastReceiverの解除
        	try {
				unregisterReceiver(externalReceiver);
			} catch (Exception e) {
				// DO NOTHING
			}
        	try {
				unbindService(serviceConnection);
			} catch (Exception e) {
				// DO NOTHING
			}
			// Resets the shared session so no later activity sees a stale external state.
			external.init();
		}
	}
	/**
	 * 外部デバイス制御処理
	 */
	private void externalTask(){
		// Starts every call as a non-external session with the default timeout; only a Result of
		// Return or NewTask turns external mode on.
		external.setExternal(false);
		external.setExternalTimeout(ExternalUtil.DEFAULT_EXTERNAL_POLLING_TIMEOUT);
		// Runs only after agreement and with NFC, or with FeliCa that has been initialized.
		if(isTermsAndConditions
    			&& (TagReader.isNfc(getApplicationContext())
    					|| (TagReader.isMfc(getApplicationContext())
    		        		&& sp.getBoolean("initialized_felica", false)))){
	        // Return or NewTask starts an external session with the caller's Timeout extra; any
	        // other launch only removes next_top_display.
	        if("Return".equalsIgnoreCase(getIntent().getStringExtra("Result"))
	        		|| "NewTask".equalsIgnoreCase(getIntent().getStringExtra("Result"))){
				// NFC読取指定の場合
				external.setExternal(true);
				external.setExternalTimeout(getIntent().getIntExtra("Timeout", ExternalUtil.DEFAULT_EXTERNAL_POLLING_TIMEOUT));
				external.setExternalTagItem(null);
				// While the conflict dialog is shown, its flag makes externalResult do nothing. OK
				// cancels the dialog, and the cancel listener finishes and clears the flag.
				final ActivityManager.RunningTaskInfo conflictInfo = Util.checkConflictAppInfo(getApplicationContext(), (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE), getResources().getStringArray(R.array.felica_stop_application_array));
				if(conflictInfo != null && !Util.isShownConflictDialog()){
					// 表示していない場合のみ表示
					Util.setShownConflictDialog(true);
		        	String conflictName = "";
		        	try{
			        	conflictName = (String) getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(conflictInfo.topActivity.getPackageName(), 0));
			        } catch (Exception e){
			        }
					new AlertDialog.Builder(this)
			        .setIcon(android.R.drawable.ic_dialog_info)
			        .setTitle(R.string.title_felica_error)
			        .setMessage(getString(getIntent().getExtras().containsKey("NfcData") ? R.string.msg_felica_conflict_write : R.string.msg_felica_conflict_read, conflictName))
			        .setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	dialog.cancel();
		                }
		            })
			        // キャンセルリスナを追加
			        .setOnCancelListener(new DialogInterface.OnCancelListener() {
			        	public void onCancel(DialogInterface dialog) {
			        		// アプリを終了(Activityを終了)
			        		finish();
			        		// Cleared after finish() so later externalResult calls may run again.
			        		Util.setShownConflictDialog(false);
			        	}
			        })
					.show();
				} else if(getIntent().getExtras().containsKey("PollingSetting")){
					// 連続読み取り設定
					if(TagReader.isMfc(getApplicationContext())){
						// Only FeliCa devices apply the PollingSetting. The service gets
						// ACTION_EXTERNAL_TAG only when the state must change: enabling while
						// stopped or disabling while running. The session then reports OK at once.
						boolean isAlwaysPolling = getIntent().getBooleanExtra("PollingSetting", false);
						SharedPreferences.Editor ed = sp.edit();
						ed.putBoolean("always_polling", isAlwaysPolling);
						ed.commit();
						Intent intent = new Intent(getApplicationContext(), MonitoringService.class);
						intent.setAction("com.ixvano.android.ictrw.service.ACTION_EXTERNAL_TAG");
						if(isAlwaysPolling){
							if(!MonitoringService.isMonitoring()){
			            		startService(intent);
							}
						} else {
							// 現在連続読み取り中の場合
							if(MonitoringService.isMonitoring()){
			            		startService(intent);
							}
						}
					}
					// 処理終了
					externalResult(this, Const.EXTERNAL_RESULT_CODE_OK, null);
				} else {
					// 外部参照のタグ情報
					TagItem item = ExternalUtil.createTagData(getIntent());
					if(getIntent().getBooleanExtra("IsPushSend", false)
							&& (item != null && item.getData() != null)){
						// Push needs NFC on API 14 or later, or FeliCa; otherwise an error toast
						// is shown and the activity ends.
						if((TagReader.isNfc(this) && Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT)
								|| TagReader.isMfc(this)){
							if(TagReader.isNfc(getApplicationContext())){
								Intent intent = new Intent(this, AndroidBeamActivity.class);
								intent.putExtra("tag_item", item);
								intent.putExtra("Timeout", external.getExternalTimeout());
				        		// The Beam screen replies under REQUEST_CODE_EXTERNAL, which
				        		// onActivityResult turns into externalResult.
				        		startActivityForResult(intent, Const.REQUEST_CODE_EXTERNAL);
							} else if(TagReader.isMfc(this)){
								// Felicaを送信
								FelicaUtil.getInstance().pushSend(this, item, new Handler(), external.getExternalTimeout());
							}
						} else {
							Toast.makeText(this, getString(R.string.msg_failed_function), Toast.LENGTH_SHORT).show();
							finish();
						}
					} else {
						// NFC sessions keep the tag to write and store polling_start_time and
						// polling_time2, which the dialog thread uses for its countdown.
						if(TagReader.isNfc(getApplicationContext())){
							if(item != null &&
									item.getData() != null){
								external.setExternalTagItem(item);
							}
			    			SharedPreferences sp  = getSharedPreferences("settings", Context.MODE_PRIVATE);
			         		SharedPreferences.Editor edit = sp.edit();
		      	    		edit.putLong("polling_start_time", System.currentTimeMillis());
		      	    		edit.putInt("polling_time2", external.getExternalTimeout());
		      	    		edit.commit();
						} else if(TagReader.isMfc(this)){
							// FeliCa sessions stop any running monitoring, unbind and wait 200 ms,
							// then start and bind the service in external mode with the optional
							// tag.
							Intent intent = new Intent(getApplicationContext(), MonitoringService.class);
							intent.setAction("com.ixvano.android.ictrw.service.ACTION_EXTERNAL_TAG");
				    		if (MonitoringService.isMonitoring()) {
					    		// 停止処理
					    		MonitoringService.stopMonitoring();
								try {
									unbindService(serviceConnection);
								} catch (Exception e) {
									// DO NOTHING
								}
				    			// 200ms待機
				    			try {
				    				Thread.sleep(200L);
				    			} catch (Exception e) {
				    				// DO NOTHING
				    			}
				    		}
							// The tag is passed to the service only when it has data, so a plain
							// read sends no tag_item.
							if(item != null &&
									item.getData() != null){
								intent.putExtra("tag_item", item);
							}
							startService(intent);
							// After this, the receiver registered next gets the service's result
							// broadcast.
							bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
						}
						// 外部連携処理を行う場合はレシーバ登録
						registerReceiver(externalReceiver, new IntentFilter(VIEW_EXTERNAL_ACTION));
					}
				}
	        } else {
				// 読取指定以外の場合
				// 設定リセット
				sp.edit().remove("next_top_display").commit();
			}
		}
	}
	/**
	 * Same as the four-argument form with no exception.
	 */
	public static void externalResult(Activity activity, int resultCode, TagItem item){
		externalResult(activity, resultCode, item, null);
	}
	/**
	 * 起動先が他アプリから起動可能なActivityかを判定する
	 */
	private static boolean isExportedActivity(Activity activity, Intent i){
		// An intent that resolves to no activity counts as allowed, and startActivity then throws
		// and reaches the toast. A non-exported target returns false, and callers throw to reach
		// the same toast.
		ActivityInfo info = i.resolveActivityInfo(activity.getPackageManager(), 0);
		return info == null || info.exported;
	}
	/**
	 * Ends the external session: puts the result into the launch intent, may send a reply,
	 * finishes, and resets shared state.
	 */
	public static void externalResult(Activity activity, int resultCode, TagItem item, Exception ex){
		if(Util.isDebug())Log.d(TAG, "## Intent=" + activity.getIntent());
		// Does nothing at all while the conflict dialog is shown, not even finish or reset.
		if(!Util.isShownConflictDialog()){
			Intent intent = activity.getIntent();
			// Error path: only timeout and error codes get a message; other codes such as 1001
			// start with an empty message. Exception text, and the id and type of a
			// FelicaException, are appended.
			if(resultCode != Const.EXTERNAL_RESULT_CODE_OK){
				intent.putExtra("ResultCode", resultCode);
				String errMsg = "";
				switch(resultCode){
				case Const.EXTERNAL_RESULT_CODE_TIMEOUT:
					errMsg = activity.getString(R.string.error_timeout);
					break;
				case Const.EXTERNAL_RESULT_CODE_ERROR:
					errMsg = activity.getString(R.string.error_other_error);
					break;
				}
				if(ex != null){
					errMsg += Const.LS + ex.getMessage();
					if(ex instanceof FelicaException){
						FelicaException fcEx = (FelicaException) ex;
						errMsg += Const.LS + "id=" + fcEx.getID();
						errMsg += Const.LS + "type=" + fcEx.getType();
					}
				}
			    // 送り返すURIがNULL以外ならば中止のURIへ送信する
			    if(intent.getStringExtra("SendUri") != null
			    		|| intent.getStringExtra("ErrorUri") != null){
			    	String uri = intent.getStringExtra("ErrorUri");
			    	if(uri == null){
			    		uri = intent.getStringExtra("SendUri");
			    	}
		    		String sep = "?";
			    	if(uri.indexOf("?") > 0){
				    	sep = "&";
			    	}
			    	uri += sep + "ResultCode" + "=" + resultCode;
		    		sep = "&";
		    		try {
						uri += sep + "ResultMessage" + "=" + URLEncoder.encode(errMsg, "utf-8");
					} catch (Exception e) {
					}
			        Intent i = new Intent();
			        i.setAction(Intent.ACTION_VIEW);
			        i.addCategory(Intent.CATEGORY_DEFAULT);
			        i.setData(Uri.parse(uri));
			        // Copies every extra of the launch intent to the reply so the caller sees its
			        // own parameters back.
			        i.putExtras(intent);
			        try {
			        	if(!isExportedActivity(activity, i)){
			        		throw new ActivityNotFoundException();
			        	}
			            activity.startActivity(i);
			        } catch (Exception e) {
			        	try {	//既にActivityがない場合は表示のみ
			        		Toast.makeText(activity, activity.getString(R.string.msg_no_start_intent), Toast.LENGTH_LONG).show();
			        	} catch (Exception e2) {
			        	}
			        }
			    }
				// The result is always RESULT_CANCELED with the message, whether or not a reply
				// URI was sent.
				intent.putExtra("ResultMessage", errMsg);
 				activity.setResult(RESULT_CANCELED, intent);
	        // 読取の場合
			} else if("Return".equalsIgnoreCase(intent.getStringExtra("Result"))
					|| "NewTask".equalsIgnoreCase(intent.getStringExtra("Result"))){
				// EXTRAデータを登録
	    		String nfcKey = "NfcData";
				// Success path: the type is text/plain when the tag has layout-1 text, otherwise
				// the item's type. The payload goes under NfcKey (default NfcData) as a parcel,
				// the text or the bytes, in that order of preference.
				String type = "";
				if(item != null){
					String text = IcTagUtil.createLayout1DataToString(item);
					if(text == null){
						type = item.getTypeStr();
					} else {
						type = "text/plain";
					}
	    			// nfcDataWriteの場合は無視
					if(!intent.getExtras().containsKey("NfcData")){
						intent.putExtra("Type", type);
					}
					if(intent.getExtras().containsKey("NfcKey")){
						nfcKey = intent.getStringExtra("NfcKey");
					}
					if(item.getDataParcel() != null){
						intent.putExtra(nfcKey,
								item.getDataParcel());
					} else if(text != null){
						intent.putExtra(nfcKey,
								text);
					} else {
						intent.putExtra(nfcKey,
								IcTagUtil.createLayout1DataToBytes(item));
					}
				}
				// NewTask指定の場合はIntentを新規実行
	    		if("NewTask".equalsIgnoreCase(intent.getStringExtra("Result"))){
					Intent i = new Intent();
			        if(intent.getStringExtra("SendUri") != null){
		        		String uri = intent.getStringExtra("SendUri");
			    		String sep = "?";
				    	if(uri.indexOf("?") > 0){
					    	sep = "&";
				    	}
				        if(item != null){
				        	if(IcTagUtil.createLayout1DataToString(item) != null){
				        		try {
									uri += sep + nfcKey + "=" + URLEncoder.encode(IcTagUtil.createLayout1DataToString(item), "utf-8");
								} catch (Exception e1) {
								}
				        	} else {
				        		uri += sep + nfcKey + "=" + Util.asHex(IcTagUtil.createLayout1DataToBytes(item));
				        	}
				    		sep = "&";
				    		try {
								uri += sep + "Type=" + URLEncoder.encode(type, "utf-8");
							} catch (Exception e) {
							}
				        }
				        i.setAction(Intent.ACTION_VIEW);
				        i.addCategory(Intent.CATEGORY_DEFAULT);
				        i.setData(Uri.parse(uri));
			        } else {
				        // 独自拡張Extraが有る場合はシステムへのIntent処理を行う
			        	if(intent.getExtras().containsKey("Action")){
			        		// Without SendUri the target is built from the caller's Action,
			        		// Category, Type, Package plus Class, and Data extras.
			        		i.setAction(intent.getStringExtra("Action"));
			        	}
				        if(intent.getExtras().containsKey("Category")){
			        		i.addCategory(intent.getStringExtra("Category"));
				        }
				        if(intent.getExtras().containsKey("Type")){
			        		i.setType(intent.getStringExtra("Type"));
				        }
				        if(intent.getExtras().containsKey("Package")
				        		&& intent.getExtras().containsKey("Class")){
			        		i.setClassName(intent.getStringExtra("Package")
			        			, intent.getStringExtra("Class"));
				        }
				        if(intent.getExtras().containsKey("Data")){
			        		i.setData(Uri.parse(intent.getStringExtra("Data")));
				        }
			        }
			        // Launch errors and non-exported targets fall back to a toast; the result is
			        // still set below.
			        i.putExtras(intent);
					try {
						if(!isExportedActivity(activity, i)){
							throw new ActivityNotFoundException();
						}
				        activity.startActivity(i);
					} catch (Exception e) {
				        try {	//既にActivityがない場合は表示のみ
				        	Toast.makeText(activity, activity.getString(R.string.msg_no_start_intent), Toast.LENGTH_LONG).show();
				        } catch (Exception e2) {
				        }
					}
	    		}
				// A Result other than Return or NewTask sets no result here, and the activity just
				// finishes.
				intent.putExtra("ResultCode", Const.EXTERNAL_RESULT_CODE_OK);
				activity.setResult(RESULT_OK, intent);
	    	}
			// After finishing, the session is reset, and on NFC devices the polling keys are
			// removed so the countdown does not see a session still running.
			activity.finish();
	    	// 初期化
			external.init();
	    	// 外部・連続読取の場合はポーリング中と判定させないためにクリア
			if(TagReader.isNfc(activity.getApplicationContext())){
    			SharedPreferences sp  = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
    	 		SharedPreferences.Editor edit = sp.edit();
      	    	edit.remove("polling_start_time");
      	    	edit.remove("polling_time2");
      	    	edit.commit();
			}
		}
	}
	/**
	 * Turns the service's result broadcast into externalResult. A tag_item means OK with the
	 * success sound, an Exception extra means error, and neither means timeout.
	 */
	private class ExternalReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(Util.isDebug()){
				Log.d(TAG, "## onReceive=" + intent);
			}
			// Stops the countdown and clears the external flag before reporting, so the dialog
			// thread cannot also report a timeout.
			if(!isFinishing() && progressDialog != null
					&& progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			doThread = false;
			external.setExternal(false);
			TagItem item = null;
			// parcelableからの読み取り
			Parcelable parcel = intent.getParcelableExtra("tag_item");
			// Extras of any other type are ignored, so a wrong type is treated as no tag.
			if(parcel != null && parcel instanceof TagItem){
				item = (TagItem) parcel;
			}
			if(item != null){
				Util.playSound(context, true);
				// 処理終了
				externalResult(TopActivity2.this, Const.EXTERNAL_RESULT_CODE_OK, item);
			} else{
				// 例外読み取り
				Exception ex = null;
				// The service may send an exception instead of a tag; only a Serializable extra
				// that is an Exception counts.
				Serializable exceptionExtra = intent.getSerializableExtra("exception");
				if(exceptionExtra != null && exceptionExtra instanceof Exception){
					ex = (Exception) exceptionExtra;
				}
				if(ex != null){
					Util.playSound(context, false);
					// 処理終了
					externalResult(TopActivity2.this, Const.EXTERNAL_RESULT_CODE_ERROR, null, ex);
				} else {
					// A broadcast with neither a tag nor an exception is reported as a timeout.
					externalResult(TopActivity2.this, Const.EXTERNAL_RESULT_CODE_TIMEOUT, null);
				}
			}
			// 外部・連続読取の場合はポーリング中と判定させないためにクリア
			if(TagReader.isNfc(getApplicationContext())){
    			SharedPreferences sp  = getSharedPreferences("settings", Context.MODE_PRIVATE);
    	 		SharedPreferences.Editor edit = sp.edit();
      	    	edit.remove("polling_start_time");
      	    	edit.remove("polling_time2");
      	    	edit.commit();
			}
		}
	}
}
