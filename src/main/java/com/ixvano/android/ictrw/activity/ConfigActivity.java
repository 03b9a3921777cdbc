/*
 * Builds the settings list from a per-hardware array of item ids, saves the user's choices in the
 * "settings" preferences, and reacts to row taps by toggling flags, opening other screens or
 * confirming deletions. onCreate picks one id array and adds one ConfigItem per id in that order.
 * The click handler maps a row position back through that same array, so the two must stay in
 * step. Polling and notification changes also reach MonitoringService or the status bar when
 * TagReader.isMfc is true. Foreground dispatch is enabled in onResume and disabled in onPause.
 */
package com.ixvano.android.ictrw.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.ixvano.android.ictrw.R;
import com.ixvano.android.ictrw.adapter.ConfigAdapter;
import com.ixvano.android.ictrw.item.ConfigItem;
import com.ixvano.android.ictrw.service.MonitoringService;
import com.ixvano.android.ictrw.util.Const;
import com.ixvano.android.ictrw.util.TagReader;
import com.ixvano.android.ictrw.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 設定画面用Activityクラス。
 * 
 */
public class ConfigActivity extends BaseActivity {

	private static String TAG = ConfigActivity.class.getSimpleName();
	/**
	 * Item ids; each one also indexes R.array.config_array in onCreate, so that array's entries
	 * must follow this order from 0 to 7.
	 */
	public static final int ALWAYS_POLLING = 0;
	public static final int SHOW_NOTIFICATION = 1;
	public static final int ACTION_SOUND = 2;
	public static final int PREFERRED_APPS_DELETE = 3;
	public static final int GUIDS_DELETE = 4;
	public static final int FEATURE_DESCRIPTION = 5;
	public static final int TERMS_AND_CONDITIONS = 6;
	public static final int VERSION_INFO = 7;
	public static final int DEFAULT_POLLING_TIME = Integer.MAX_VALUE;
	/**
	 * Used both when "action_sound" is unset and as the fallback name for stored values above 4;
	 * it is a non-final static, so assigning it elsewhere changes both uses.
	 */
	public static int DEFAULT_ACTION_SOUND = 1;

	/**
	 * Id lists for the three hardware cases; a row's position is an index into whichever list
	 * onCreate chose, so reordering a list reorders its rows and their click handling together.
	 * Only the MFC list offers ALWAYS_POLLING and SHOW_NOTIFICATION, and the list for neither NFC
	 * nor MFC also drops GUIDS_DELETE.
	 */
	private int[] confArrayMfc = { ALWAYS_POLLING, SHOW_NOTIFICATION,
			ACTION_SOUND, PREFERRED_APPS_DELETE, GUIDS_DELETE,
			FEATURE_DESCRIPTION, TERMS_AND_CONDITIONS, VERSION_INFO };
	private int[] confArrayNfc = { ACTION_SOUND, PREFERRED_APPS_DELETE,
			GUIDS_DELETE, FEATURE_DESCRIPTION, TERMS_AND_CONDITIONS,
			VERSION_INFO };
	private int[] confArrayNon = { ACTION_SOUND, PREFERRED_APPS_DELETE,
			FEATURE_DESCRIPTION, TERMS_AND_CONDITIONS, VERSION_INFO };
	private static int POLLING_WEIGHT_TIME_VALUE_SLOW = 0;
	private static int POLLING_WEIGHT_TIME_VALUE_FAST = 1;

	/**
	 * オンクリエイトメソッド。
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.config);

		setTitle(R.string.title_setting);

		final SharedPreferences sp = getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		int actionSoundVal = sp.getInt("action_sound", DEFAULT_ACTION_SOUND);
		// Row 0 holds display names and row 1 the matching values, the shape that
		// Util.getNameByValue is given.
		final String[][] actionSoundArray = {
				getResources().getStringArray(R.array.action_sound_name_array),
				getResources()
						.getStringArray(R.array.action_sound_value_array) };
		String actionSound;
		// Stored values above 4 are shown under the name of DEFAULT_ACTION_SOUND instead of being
		// looked up.
		if (actionSoundVal <= 4) {
			// For example, a stored 3 is looked up as the string "3", while a stored 9 takes the
			// else branch and shows the name for the default value 1.
			actionSound = Util.getNameByValue(actionSoundArray,String.valueOf(actionSoundVal));
		} else  {
			actionSound = Util.getNameByValue(actionSoundArray,String.valueOf(DEFAULT_ACTION_SOUND));
		}

		String[] listArray = getResources().getStringArray(R.array.config_array);

		List<ConfigItem> config_array = new ArrayList<ConfigItem>();
		final int[] confArray;
		// NFC hardware is checked first, so a device for which both checks succeed gets the NFC
		// list.
		if (TagReader.isNfcHardware(getApplicationContext())) {
			confArray = confArrayNfc;
		} else if (TagReader.isMfc(this)) {
			confArray = confArrayMfc;
		} else {
			confArray = confArrayNon;
		}
		// Every id in the three lists has a case that adds exactly one item, which keeps each list
		// position equal to its index in confArray.
		for (int i : confArray) {
			switch (i) {
			case ALWAYS_POLLING:
				config_array.add(new ConfigItem(ALWAYS_POLLING,
						listArray[ALWAYS_POLLING],
						getString(R.string.msg_always_polling_sub_message),
						ConfigItem.IconPattern.CHECK));
				break;

			case SHOW_NOTIFICATION:
				config_array
						.add(new ConfigItem(SHOW_NOTIFICATION,
								listArray[SHOW_NOTIFICATION],
								getString(R.string.msg_show_notification_sub_message),
								ConfigItem.IconPattern.CHECK));
				break;

			case ACTION_SOUND:
				config_array.add(new ConfigItem(ACTION_SOUND,
						listArray[ACTION_SOUND], actionSound, null));
				break;

			case PREFERRED_APPS_DELETE:
				config_array.add(new ConfigItem(PREFERRED_APPS_DELETE,
						listArray[PREFERRED_APPS_DELETE],
						getString(R.string.msg_preferred_apps_delete_sub_message),
						null));
				break;

			case GUIDS_DELETE:
				config_array.add(new ConfigItem(GUIDS_DELETE,
						listArray[GUIDS_DELETE],
						getString(R.string.msg_guids_delete_sub_message), null));
				break;

			case FEATURE_DESCRIPTION:
				config_array.add(new ConfigItem(FEATURE_DESCRIPTION,
						listArray[FEATURE_DESCRIPTION], "", null));
				break;

			case TERMS_AND_CONDITIONS:
				config_array.add(new ConfigItem(TERMS_AND_CONDITIONS,
						listArray[TERMS_AND_CONDITIONS], "", null));
				break;

			case VERSION_INFO:
				// The config_array entry for VERSION_INFO is a format string that receives the
				// app's version name.
				config_array.add(new ConfigItem(VERSION_INFO, String.format(
						listArray[VERSION_INFO],
						Util.getVersionName(getApplicationContext())),
						getString(R.string.msg_copyright), null));
				break;

			default:
				break;
			}
		}

		ConfigAdapter adapter = new ConfigAdapter(getApplicationContext(),
				R.layout.config_adapter, config_array);
		ListView listView = (ListView) findViewById(R.id.config_list);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Any dialog still showing is dismissed before a new one opens for ALWAYS_POLLING,
			// PREFERRED_APPS_DELETE or GUIDS_DELETE; only the first two store their new dialog
			// here.
			private Dialog dialog = null;

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				final ListView listView = (ListView) parent;
				// Maps the tapped position back to an item id; VERSION_INFO has no case and falls
				// to default, so tapping it does nothing.
				int type = confArray[position];

				switch (type) {
				case ALWAYS_POLLING:
					// Turning polling off applies at once, while turning it on needs confirmation
					// in a dialog; an absent key reads as false here, although setDefaultSettings
					// writes true.
					if (sp.getBoolean("always_polling", false)) {
						SharedPreferences.Editor edit = sp.edit();
						edit.putBoolean("always_polling", false);
						// With MFC and a running MonitoringService, the service is sent
						// ACTION_READ_TAG once false is staged in the editor but before the commit
						// below.
						if (TagReader.isMfc(ConfigActivity.this)
								&& MonitoringService.isMonitoring()) {
							Intent intent = new Intent(getApplicationContext(),
									MonitoringService.class);
							intent.setAction("com.ixvano.android.ictrw.service.ACTION_READ_TAG");
							startService(intent);
						}
						edit.commit();
						((ArrayAdapter) listView.getAdapter())
								.notifyDataSetChanged();
					} else {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						dialog = new AlertDialog.Builder(ConfigActivity.this)
								.setIcon(android.R.drawable.ic_dialog_info)
								.setTitle(
										getString(R.string.msg_always_polling_dialog_title))
								.setMessage(
										R.string.msg_always_polling_dialog_message)
								.setPositiveButton(R.string.msg_ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												SharedPreferences.Editor edit = sp
														.edit();
												edit.putBoolean(
														"always_polling",
														true);
												// Starts MonitoringService only when it is not
												// already monitoring, the mirror of the switch-off
												// branch.
												if (TagReader
														.isMfc(ConfigActivity.this)
														&& !MonitoringService
																.isMonitoring()) {
													Intent intent = new Intent(
															getApplicationContext(),
															MonitoringService.class);
													intent.setAction("com.ixvano.android.ictrw.service.ACTION_READ_TAG");
													startService(intent);
												}
												edit.commit();
												((ArrayAdapter) listView
														.getAdapter())
														.notifyDataSetChanged();
											}
										}).show();
					}
					break;
				case SHOW_NOTIFICATION:
					SharedPreferences.Editor edit = sp.edit();
					// The default of true matches setDefaultSettings; each tap flips the stored
					// flag, and on MFC devices the status bar is updated to match the new value.
					if (sp.getBoolean("show_notification", true)) {
						edit.putBoolean("show_notification", false);
						if (TagReader.isMfc(ConfigActivity.this)) {
							Util.updateStatusBar(getApplicationContext(),
									false, null, "");
						}
					} else {
						edit.putBoolean("show_notification", true);
						if (TagReader.isMfc(ConfigActivity.this)) {
							Util.updateStatusBar(getApplicationContext(), true,
									null, "");
						}
					}
					edit.commit();
					((ArrayAdapter) listView.getAdapter())
							.notifyDataSetChanged();
					break;
				case ACTION_SOUND:
					Intent soundIntent = new Intent();
					soundIntent.setClass(ConfigActivity.this, SoundActivity.class);
					startActivity(soundIntent);
					break;
				case PREFERRED_APPS_DELETE:
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					// Each Util call receives the builder built so far and its result is passed
					// on, so OK and Cancel are attached before show() creates the dialog stored in
					// the field.
					dialog = Util.setNegativeButton(getApplicationContext(),
							Util.setPositiveButton(
									getApplicationContext(),
									new AlertDialog.Builder(ConfigActivity.this)
											.setIcon(
													android.R.drawable.ic_dialog_info)
											.setTitle(
													R.string.title_preferred_apps_delete)
											.setMessage(
													R.string.msg_preferred_apps_delete),
									R.string.msg_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

											// Clears every entry in the separate "preferred_apps"
											// preferences, not the "settings" file.
											final SharedPreferences sp = getSharedPreferences(
													"preferred_apps",
													Context.MODE_PRIVATE);
											SharedPreferences.Editor edit = sp
													.edit();
											edit.clear();
											edit.commit();
											Toast.makeText(
													getApplicationContext(),
													R.string.msg_finished_preferred_apps_delete,
													Toast.LENGTH_SHORT).show();
										}
									}), R.string.msg_cancel, null).show();
					break;
				case GUIDS_DELETE:
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					Util.setNegativeButton(getApplicationContext(),
							Util.setPositiveButton(
									getApplicationContext(),
									new AlertDialog.Builder(ConfigActivity.this)
											.setIcon(
													android.R.drawable.ic_dialog_info)
											.setTitle(
													R.string.title_guids_delete)
											.setMessage(
													R.string.msg_guids_delete),
									R.string.msg_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

											// Removes only these three keys, so other "settings"
											// values such as the polling and sound choices stay.
											final SharedPreferences sp = getSharedPreferences(
													"settings",
													Context.MODE_PRIVATE);
											SharedPreferences.Editor edit = sp
													.edit();
											edit.remove("hide_msg_writable");
											edit.remove("hide_msg_not_writable");
											edit.remove("not_check_old_android_version");
											edit.commit();
											Toast.makeText(
													getApplicationContext(),
													R.string.msg_finished_guids_delete,
													Toast.LENGTH_SHORT).show();
										}
									}), R.string.msg_cancel, null).show();
					break;
				case FEATURE_DESCRIPTION:
					Intent descriptionIntent = new Intent(getApplicationContext(),
							Config2Activity.class);
					startActivity(descriptionIntent);
					break;
				case TERMS_AND_CONDITIONS:
					Intent intent = new Intent(getApplicationContext(),
							TermsAndConditionsActivity.class);
					intent.putExtra("agree_mode", false);
					startActivityForResult(intent, Const.REQUEST_CODE_TERMS_AND_CONDITIONS);
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Default設定関数。
	 * 
	 * @param context
	 *            コンテキスト
	 */
	public static void setDefaultSettings(Context context) {
		// Writes true for always_polling and show_notification only where the key is absent, so
		// repeated calls keep choices the user has already made.
		final SharedPreferences sp = context.getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		if (!sp.contains("always_polling")) {
			edit.putBoolean("always_polling", true);
		}
		if (!sp.contains("show_notification")) {
			edit.putBoolean("show_notification", true);
		}
		edit.commit();
	}

	/**
	 * オプションメニュー生成時に呼ばれるメソッド。
	 * 
	 * @param menu
	 *            メニュー
	 *            
	 * @return boolean メニュー生成結果　常にfalse
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown; dispatchKeyEvent answers the menu key
		// with a toast instead.
		return false;
	}

	private Toast menuToast;

	/**
	 * キーが入力された際に呼ばれるメソッド。
	 * @param event イベント
	 * @return boolean 親クラスのイベント処理結果
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (Util.isDebug()) {
			Log.d(TAG, "## dispatchKeyEvent. KeyEvent=" + event);
		}
		// On key-down, Back sets RESULT_OK and finishes; the event is still passed on to super
		// below, and so is the menu key.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				setResult(RESULT_OK);
				finish();
			}
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Cancelling the previous toast first keeps repeated menu presses from queueing
				// several toasts.
				if (this.menuToast != null) {
					this.menuToast.cancel();
				}
				this.menuToast = Toast.makeText(getApplicationContext(),
						R.string.msg_disabled_menu, Toast.LENGTH_SHORT);
				this.menuToast.show();
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Activityの回復時に呼ばれるメソッド。
	 */
	@Override
	public void onResume() {
		if (Util.isDebug()) {
			Log.v(TAG, "## onResume.");
		}
		super.onResume();

		ListView listView = (ListView) findViewById(R.id.config_list);
		// Redraws the rows each time the screen returns to the foreground; the null check skips
		// this when no adapter is set.
		if (listView.getAdapter() != null) {
			((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
		}
		// Paired with disableForegroundDispatch in onPause, which passes the same false argument.
		Util.enableForegroundDispatch(this, false);
	}

	/**
	 * Activityの休止時に呼ばれるメソッド。
	 */
	@Override
	public void onPause() {
		if (Util.isDebug()) {
			Log.v(TAG, "## onPause.");
		}
		super.onPause();
		Util.disableForegroundDispatch(this, false);
	}

}
