/*
 * Handles an incoming intent by checking a client id that Util.crypt derives from
 * Util.getSerialNumber and the stored terms agreement, then reading the tag through TagReader and
 * routing the result. onCreate and onNewIntent share one path. The completion listener sends the
 * result to the flow that is waiting: the external flow in TopActivity, a pending write item, or a
 * new DialogActivity. Whatever the outcome, it then clears the polling keys and pending write
 * items and finishes.
 */
package com.ixvano.android.ictrw.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.ixvano.android.ictrw.R;
import com.ixvano.android.ictrw.item.TagItem;
import com.ixvano.android.ictrw.util.DBUtil;
import com.ixvano.android.ictrw.util.OnCompleteListener;
import com.ixvano.android.ictrw.util.TagReader;
import com.ixvano.android.ictrw.util.Util;

import java.io.Serializable;

/**
 * 外部Activityクラス。
 * 
 */
public class ExternalActivity extends Activity {

	private static final String TAG = ExternalActivity.class.getSimpleName();
	/**
	 * Write item held across intents in a static field; filled from MakeBaseActivity or
	 * TopActivity when null, and reset to null by the completion listener.
	 */
	private static TagItem mWriteTagItem;

	/**
	 * オンクリエイトメソッド。
	 * 
	 * @param savedInstanceState
	 *            保存されたデータ
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Util.isDebug()) {
			Log.v(TAG, "## onCreate.");
		}
		super.onCreate(savedInstanceState);
		// Sends the launch intent through the same handling as later intents.
		onNewIntent(getIntent());
	}

	/**
	 * 新しいIntentを受け取った時に呼び出されるメソッド。
	 * 
	 * @param intent
	 */
	@Override
	public void onNewIntent(final Intent intent) {

		if (Util.isDebug()) {
			Log.v(TAG, "## onNewIntent." + intent);
		}
		// The "fake" extra is only logged.
		String fake = intent.getStringExtra("fake");
		if (fake != null) {
			if (Util.isDebug()) {
				Log.d(TAG, "## fake=" + intent.getStringExtra("fake"));
			}
		}
		setIntent(intent);
		String clientId = Util.crypt(Util.getSerialNumber(getApplicationContext()));
		// An empty client id ends the activity with a toast before any tag is read.
		if (Util.isEmpty(clientId)) {
			if (Util.isDebug()) {
				Log.d(TAG, "## no sim.");
			}
			Toast.makeText(getApplicationContext(), R.string.msg_failed_sim,
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			final SharedPreferences sp = getSharedPreferences("settings",
					Context.MODE_PRIVATE);
			String versionInfo = sp.getString("version_info", null);
			// When the stored version differs from the running one, the terms flag is removed, so
			// the check below fails and TopActivity opens; a missing version_info leaves the flag
			// alone.
			if (versionInfo != null
					&& !versionInfo.equalsIgnoreCase(Util
							.getVersionName(getApplicationContext()))) {
				SharedPreferences.Editor edi = sp.edit();
				edi.remove("terms_and_conditions");
				edi.commit();
			}
			boolean isTermsAndConditions = sp.getBoolean(
					"terms_and_conditions", false);
			// Needs both the terms flag and a match between the client id and the stored
			// serial_number; an absent serial_number reads as empty, which the non-empty id here
			// can never equal.
			if (isTermsAndConditions
					&& clientId.equals(
							sp.getString("serial_number", ""))) {
				OnCompleteListener onCompleteListener = new OnCompleteListener() {

					@Override
					public void onComplete(boolean result, Object data) {
						if (Util.isDebug()) {
							Log.d(TAG, "## " + result + ", " + data);
						}
						// On success only TagItem data is routed; any other data goes straight to
						// the cleanup below.
						if (result) {
							if (data instanceof TagItem) {
								TagItem tagItem = (TagItem) data;
								if (TopActivity.IsExternal()) {
									if (Util.isDebug()) {
										Log.d(TAG,
												"## External sendBroadcast: com.ixvano.android.ictrw.ViewExternalAction.VIEW");
									}
									TopActivity.endExternal();
									Intent intent = new Intent(
											"com.ixvano.android.ictrw.ViewExternalAction.VIEW");
									intent.putExtra("tag_item", tagItem);
									if (tagItem.getDataParcel()!=null) {
										intent.putExtra("tag_item_parcel",
												tagItem.getDataParcel());
									}
									sendBroadcast(intent);
								} else if (mWriteTagItem != null) {
									if (Util.isDebug()) {
										Log.d(TAG,
												"## Write. sendBroadcast: com.ixvano.android.ictrw.ViewMakeAction.VIEW");
									}
									Intent intent = new Intent(
											"com.ixvano.android.ictrw.ViewMakeAction.VIEW");
									intent.putExtra("tag_item", mWriteTagItem);
									if (tagItem.getDataParcel()!=null) {
										intent.putExtra("tag_item_parcel",
												tagItem.getDataParcel());
									}
									sendBroadcast(intent);
								} else {
									if (Util.isDebug()) {
										Log.d(TAG, "## Launcher");
									}
									DBUtil.setTagHistory(
											getApplicationContext(),
											(TagItem) data);
									Intent intent = new Intent(
											ExternalActivity.this,
											DialogActivity.class);
									intent.putExtra("tag_item", tagItem);
									if (tagItem.getDataParcel()!=null) {
										intent.putExtra("tag_item_parcel",
												tagItem.getDataParcel());
									}
									startActivity(intent);
								}
							}
						} else {
							// Tag読込失敗時
							if (TopActivity.IsExternal()) {
								// Failures use the same three routes as success but send a null
								// tag_item, adding the exception when data is one; the last route
								// broadcasts ViewReadAction instead of opening DialogActivity.
								TopActivity.endExternal();
								Intent intent = new Intent(
										"com.ixvano.android.ictrw.ViewExternalAction.VIEW");
								intent.putExtra("tag_item", (Parcelable) null);
								if (data instanceof Exception) {
									intent.putExtra("exception",
											(Serializable) data);
								}
								sendBroadcast(intent);
							} else if (mWriteTagItem != null) {
								if (Util.isDebug()) {
									Log.d(TAG,
											"## Write. sendBroadcast: com.ixvano.android.ictrw.ViewMakeAction.VIEW");
								}
								Intent intent = new Intent(
										"com.ixvano.android.ictrw.ViewMakeAction.VIEW");
								intent.putExtra("tag_item", (Parcelable) null);
								if (data instanceof Exception) {
									intent.putExtra("exception",
											(Serializable) data);
								}
								sendBroadcast(intent);
							} else {
								Intent intent = new Intent(
										"com.ixvano.android.ictrw.ViewReadAction.VIEW");
								intent.putExtra("tag_item", (Parcelable) null);
								if (data instanceof Exception) {
									intent.putExtra("exception",
											(Serializable) data);
								}
								sendBroadcast(intent);
							}
						}

						// Runs for every outcome: removes the polling time keys and clears the
						// pending write item here and in both source activities, so the next read
						// starts without one.
						final SharedPreferences sp = getSharedPreferences(
								"settings", Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = sp.edit();
						edit.remove("polling_start_time");
						edit.remove("polling_time2");
						edit.commit();
						mWriteTagItem = null;
						MakeBaseActivity.clearWriteTagItem();
						TopActivity.clearWriteTagItem();
						finish();
					}
				};
				// MakeBaseActivity is asked first, and TopActivity only if it has none.
				if (mWriteTagItem == null) {
					mWriteTagItem = MakeBaseActivity.getWriteTagItem();
				}
				if (mWriteTagItem == null) {
					mWriteTagItem = TopActivity.getWriteTagItem();
				}
				TagReader.readTag(this, intent, onCompleteListener,
						mWriteTagItem);
				// The activity finishes as soon as readTag returns; the listener also calls finish
				// when it runs.
				finish();
			} else {
				if (Util.isDebug()) {
					Log.d(TAG, "## not terms and conditions.");
				}
				Intent i = new Intent();
				i.setClass(this, TopActivity.class);
				startActivity(i);
				finish();
			}
		}
	}
}
