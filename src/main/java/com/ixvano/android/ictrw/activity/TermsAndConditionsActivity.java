/*
 * Shows the terms screen in one of two modes chosen by the "agree_mode" extra, which defaults to
 * agreeing. In agree mode the second button either returns agreement at once, when the device's
 * first help string is missing, or opens TutorialActivity with request code 1 and passes its OK
 * result back to the caller. In reference mode that button simply returns OK. The isPushedButton
 * flag blocks repeated presses until onResume clears it. onCreate also reads the static flags
 * TutorialActivity keeps, so a rebuild can proceed without waiting for the user.
 */
package com.ixvano.android.ictrw.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.ixvano.android.ictrw.R;
import com.ixvano.android.ictrw.util.Const;
import com.ixvano.android.ictrw.util.TagReader;
import com.ixvano.android.ictrw.util.Util;

/**
 * 利用規約画面の制御共通クラス
 */
public class TermsAndConditionsActivity extends BaseActivity implements Const {

	private static final String TAG = TermsAndConditionsActivity.class.getSimpleName();

	/** 同意モード */
	private boolean isAgreeMode;

	/** ショートカットを作成する */
	private boolean isMakeShortcut = true;

	/** メニューボタン押下トースト */
	private Toast menuToast;

	/** 押下 */
	private boolean isPushedButton = false;

	/**
	 * 利用規約画面の初期化
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.terms_and_conditions);

		// タイトルを設定する。
		setTitle(R.string.title_terms_and_conditions);
		isTerminated = false;

		// インテントを取得する。
		isAgreeMode = getIntent().getBooleanExtra("agree_mode", true);

		// 参照モードの場合、戻るボタンを非表示にする。
		if (!isAgreeMode) {
			// Reference mode has nothing to cancel, so only the second button stays, relabelled as
			// OK.
			findViewById(R.id.terms_button1).setVisibility(View.GONE);
			Button btn = (Button) findViewById(R.id.terms_button2);
			btn.setText(getString(R.string.msg_ok));
		}

		// 戻るボタンのイベント処理を構築する。
		findViewById(R.id.terms_button1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// ボタンのイベント処理を構築する。
		findViewById(R.id.terms_button2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Further presses are ignored until onResume clears the flag, so a double tap
				// cannot finish twice or start two tutorials.
				if (!isPushedButton) {
					isPushedButton = true;
					int strId;
					String id;
					Intent intent = getIntent();

					// 同意モードの場合
					if (isAgreeMode) {

						// NFCハードウェアの場合
						if (TagReader.isNfcHardware(getApplicationContext())) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
								id = "tutorial_nfc";							// NFC端末用文字列ID
							} else {
								id = "tutorial_low_nfc";						// 14未満端末用特殊ID
							}
						} else if (TagReader.isMfc(getApplicationContext())) {
							id = "tutorial_felica";							// FeliCa端末用文字列ID
						} else {
							id = "tutorial_no_felica";						// FeliCa非サポート端末用文字列ID
						}
						// Example: on an NFC device at SDK 14 or later this looks up
						// msg_tutorial_nfc1, and getIdentifier returns 0 when no such string
						// exists.
						strId = getResources().getIdentifier("msg_" + id + "1", "string", getPackageName());

						// ヘルプ文章が存在しない場合
						if (strId == 0) {
							// Without help text the agreement is returned directly, with no
							// shortcut requested.
							intent.putExtra("is_agree", true);
							intent.putExtra("make_shortcut", false);
							setResult(RESULT_OK, intent);
							finish();

							// ヘルプ文章が存在する場合
						} else {
							intent.setClass(TermsAndConditionsActivity.this, TutorialActivity.class);
							intent.putExtra("page_count", 1);
							// getIntent() returns the same object just retargeted above, so the
							// tutorial receives page 1 plus the extras this screen was started
							// with.
							startActivityForResult(getIntent(), 1);
						}

						// 参照モード(利用規約表示)の場合
					} else {
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			}
		});

		// 言語変更後にヘルプ閲覧が完了している場合
		if (TutorialActivity.isLocaleChangedDone()) {
			// When TutorialActivity reports both a language change and a completed agreement, the
			// press is simulated so this screen proceeds on its own.
			findViewById(R.id.terms_button2).performClick();
		}

		// 無条件にリセットする。
		TutorialActivity.resetLocaleChangedDone();
	}

	/**
	 * ほかのActivityの戻り結果で呼び出されるメソッド
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case 1:

			// OKが押下された場合
			if (resultCode == RESULT_OK) {
				// Only an OK from the tutorial chain is forwarded, with its is_agree and
				// make_shortcut extras; a cancel leaves this screen open for another try.
				setResult(resultCode, data);
				finish();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 再開時の処理
	 */
	@Override
	public void onRestart() {
		super.onRestart();

		// 保存情報を取得する。
		SharedPreferences sp = getSharedPreferences("settings", Activity.MODE_PRIVATE);
		// Agreement counts only if the stored serial_number equals this device's encrypted serial
		// and that value is non-empty.
		String clientId = Util.crypt(Util.getSerialNumber(getApplicationContext()));

		// 既に同意済みの場合
		if (sp.getBoolean("terms_and_conditions", false)
			&& !Util.isEmpty(clientId)
			&& clientId.equals(sp.getString("serial_number", ""))) {
			// Closes without setting a result when agreement was recorded while this screen was
			// stopped.
			finish();
		}
	}

	/**
	 * 再開時の処理
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Re-arms the second button, including after a tutorial page returns with a cancel.
		isPushedButton = false;

		// ForegroundDispatchを有効にします。
		Util.enableForegroundDispatch(this, false, isAgreeMode);
	}

	/**
	 * 中断時の処理
	 */
	@Override
	public void onPause() {
		super.onPause();

		// ForegroundDispatchを無効にします。
		Util.disableForegroundDispatch(this, false);
	}

	/**
	 * キー処理を登録する。
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// 「MENU」キーの押下の場合
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (menuToast != null) {
					// Cancelling the previous toast keeps repeated MENU presses from queuing
					// several.
					menuToast.cancel();
				}

				// トーストを表示する。
				menuToast = Toast.makeText(
					getApplicationContext(), R.string.msg_disabled_menu, Toast.LENGTH_SHORT);
				menuToast.show();
			}
		}
		// The event is still passed on, so the toast only adds a notice.
		return super.dispatchKeyEvent(event);
	}
}
