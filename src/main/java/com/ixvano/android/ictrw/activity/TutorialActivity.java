/*
 * Shows one help page per instance and chains pages by starting itself for result with request
 * code 1 and page_count one higher. It reuses the received intent, so extras accumulate along the
 * chain. Text, title and image come from resources named after a device-dependent id and the page
 * number. The last page returns is_agree and make_shortcut, and each waiting instance passes that
 * result upward and finishes. Pages already recorded in the "settings" preferences are skipped by
 * simulating the next press, and the static locale and flags outlive instances so
 * TermsAndConditionsActivity can query them.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvano.android.ictrw.R;
import com.ixvano.android.ictrw.util.Const;
import com.ixvano.android.ictrw.util.TagReader;
import com.ixvano.android.ictrw.util.Util;

import java.util.Locale;

/**
 * ヘルプ画面の制御共通クラス
 */
public class TutorialActivity extends BaseActivity implements Const {

	private static final String TAG = TutorialActivity.class.getSimpleName();

	/**
	 * Page number within the current id, starting at 1; it also forms the resource names and the
	 * preference key.
	 */
	private int index;

	/**
	 * Device-dependent prefix chosen in onCreate, such as tutorial_nfc.
	 */
	private String id;

	/** メニューボタン押下トースト */
	private Toast menuToast;

	/** モード(言語)保持 */
	private static Locale locale;

	/** ショートカットを作成する */
	private boolean isMakeShortcut = true;

	/** 言語変更フラグ(利用規約画面へ戻る) */
	private static boolean isLocaleChanged = false;

	/** ヘルプ閲覧完了フラグ(同意モード、最終ページ) */
	private static boolean isTutorialDone = false;

	/** 最終ページ */
	private boolean isLastPage = false;

	/** 押下 */
	private boolean isPushedButton = false;

	/**
	 * 言語変更フラグとヘルプ閲覧完了フラグの統合判定
	 * @return true:両フラグONの場合、false:それ以外の場合
	 */
	public static boolean isLocaleChangedDone() {
		// isTutorialDone is set in onActivityResult and isLocaleChanged in onCreate; both stay
		// true until resetLocaleChangedDone runs.
		return (isLocaleChanged && isTutorialDone);
	}

	/**
	 * フラグのリセット
	 * @return 常にfalse
	 */
	public static boolean resetLocaleChangedDone() {
		// TermsAndConditionsActivity calls this on every creation, so the flags cover only the
		// time since that screen was last built.
		isTutorialDone = false;
		isLocaleChanged = false;
		return false;
	}

	/**
	 * ヘルプ画面の初期化
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// When the default locale differs from the one an earlier instance remembered, this
		// instance stores the new locale, raises isLocaleChanged and closes without building a
		// page; a null locale, as on the first page ever shown, counts as unchanged.
		super.onCreate(savedInstanceState, R.layout.tutorial);

		// 言語が変更されている場合
		if ((locale != null) && !locale.equals(Locale.getDefault())) {

			// モードに言語を設定する。
			locale = Locale.getDefault();

			// 言語変更フラグを設定する。
			isLocaleChanged = true;

			// 画面を終了する。
			finish();

		      // 言語が変更されていない場合
		} else {

			// モードに言語を設定する。
			locale = Locale.getDefault();

			// インデックスを取得する。
			index = getIntent().getIntExtra("page_count", 1);

			// NFCハードウェアの場合
			if (TagReader.isNfcHardware(getApplicationContext())) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					id = "tutorial_nfc";							// NFC端末用文字列ID
				} else {
					id = "tutorial_low_nfc";						// 14未満端末用特殊ID
				}
			} else if (TagReader.isMfc(getApplicationContext())) {
				id = "tutorial_felica";								// FeliCa端末用文字列ID
			} else {
				id = "tutorial_no_felica";							// FeliCa非サポート端末用文字列ID
			}

			// 最終ページの場合
			if (isLastPage(id, index)) {
				// The last page offers the shortcut checkbox, ticked by default through
				// isMakeShortcut, and relabels the second button.
				isLastPage = true;
				findViewById(R.id.tutorial_layout_check).setVisibility(View.VISIBLE);
				((Button) findViewById(R.id.tutorial_button2)).setText(getString(R.string.msg_start_using));

				// チェックマークの場合
				OnClickListener listener = new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Image and text share this listener, which flips isMakeShortcut and swaps
						// the check image to match.
						ImageView img = (ImageView) findViewById(R.id.tutorial_image_check);

						// チェックが入っている場合
						if (isMakeShortcut) {
							img.setImageResource(R.drawable.btn_check_off);
							isMakeShortcut = false;
						} else {
							img.setImageResource(R.drawable.btn_check_on);
							isMakeShortcut = true;
						}
					}
				};

				// チェックマークのイベント処理を構築する。
				findViewById(R.id.tutorial_image_check).setOnClickListener(listener);
				findViewById(R.id.tutorial_text_check).setOnClickListener(listener);
			}

			// タイトルを設定する。
			setTitle(getString(
					getResources().getIdentifier("title_" + id, "string", getPackageName())));

			// 説明でコンテンツを表示する。
			TextView tvTitle = (TextView) findViewById(R.id.tutorial_text_title);
			// Each page needs the strings msg_<id><index>_title and msg_<id><index>; for
			// tutorial_felica on page 2 these are msg_tutorial_felica2_title and
			// msg_tutorial_felica2, and getString fails if either is absent.
			tvTitle.setText(getString(getResources().getIdentifier(
					"msg_" + id + index + "_title", "string", getPackageName())));
			Util.setFixedTextSize(getApplicationContext(), tvTitle);
			TextView tvContent = (TextView) findViewById(R.id.tutorial_text);
			tvContent.setText(getString(getResources().getIdentifier("msg_" + id + index, "string", getPackageName())));
			Util.setFixedTextSize(getApplicationContext(), tvContent);

			// 説明端末の画像を設定する。
			ImageView ivContent = (ImageView) findViewById(R.id.tutorial_image);
			ivContent.setBackgroundResource(getResources().getIdentifier("img_" + id + index, "drawable", getPackageName()));

			// キャンセルのイベント処理を構築する。
			findViewById(R.id.tutorial_button1).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Cancel shares the flag with the second button, so only one of them acts per
					// resume.
					if (!isPushedButton) {
						isPushedButton = true;
						setResult(RESULT_CANCELED);
						finish();
					}
				}
			});

			// ボタンのイベント処理を構築する。
			findViewById(R.id.tutorial_button2).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!isPushedButton) {
						isPushedButton = true;

						// インテントを作成する。
						Intent intent = getIntent();
						// Marks this page as passed in the shared intent, for example
						// tutorial_nfc2 set to true, so the intent finally returned carries an
						// entry for each page in the chain.
						intent.putExtra(id + index, true);

						// 最終ページの場合
						if (isLastPage) {
							intent.putExtra("is_agree", true);
							intent.putExtra("make_shortcut", isMakeShortcut);
							setResult(RESULT_OK, intent);
							finish();
						} else {
							// The next page gets this same intent object, retargeted, with
							// page_count raised by one.
							intent.setClass(TutorialActivity.this, TutorialActivity.class);
							intent.putExtra("page_count", index + 1);
							startActivityForResult(intent, 1);
						}
					}
				}
			});

			// 次へボタンを無効にする場合
			if (getIntent().getBooleanExtra("disable_next", false)) {
				// With disable_next the page stands alone, with no next button, no checkbox and no
				// shortcut; isLastPage also returns false in this case.
				findViewById(R.id.tutorial_button2).setVisibility(View.INVISIBLE);
				findViewById(R.id.tutorial_layout_check).setVisibility(View.INVISIBLE);
				isMakeShortcut = false;
			} else {
				SharedPreferences sp = getSharedPreferences("settings", Activity.MODE_PRIVATE);

				// 既に閲覧済みのページの場合
				if (sp.contains(id + index)) {
					// On a seen last page the shortcut is turned off before the simulated press,
					// so the automatic agreement requests none.
					if (isLastPage) {
						isMakeShortcut = false;
					}
					// This press runs during onCreate while isPushedButton is still false; it
					// either returns the agreement or opens the next page, so seen pages pass
					// without waiting for the user.
					findViewById(R.id.tutorial_button2).performClick();
				}
			}
		}
	}

	/**
	 * 最終ページ判定
	 * @param id 文字列ID
	 * @param index ページ番号
	 * @return true:最終ページの場合、false:それ以外の場合
	 */
	private boolean isLastPage(String id, int index) {
		// A page counts as last when no next-page string exists, or when the next page exists, is
		// marked true in preferences and is itself last. Example: with pages 1 to 3 and keys
		// tutorial_nfc2 and tutorial_nfc3 true, page 1 recurses to page 3, finds no
		// msg_tutorial_nfc4 and returns true.
		boolean isState = false;

		// 次へボタンが無効の場合は最終ページとしない
		if (!getIntent().getBooleanExtra("disable_next", false)) {

			// 次ページが存在しない場合
			if (getResources().getIdentifier(
					"msg_" + id + (index + 1), "string", getPackageName()) == 0) {
				isState = true;

				// 次ページが存在する場合
			} else {
				SharedPreferences sp = getSharedPreferences(
						"settings", Activity.MODE_PRIVATE);

				// 次ページが閲覧済みの場合
				if (sp.getBoolean(id + (index + 1), false)) {
					isState = isLastPage(id, index + 1);
				}
			}
		}
		return isState;
	}

	/**
	 * ほかのActivityの戻り値で呼び出されるメソッド
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// An OK from the child page makes this page finish with the same data, so the result
		// unwinds through every waiting page; a cancel leaves this page showing.
		switch (requestCode) {
		case 1:

			// OKが押下された場合
			if (resultCode == RESULT_OK) {
				// 同意された場合
				if (data.getBooleanExtra("is_agree", false)) {
					// Recording agreement here lets isLocaleChangedDone report a finished help.
					isTutorialDone = true;
				}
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
		// Same agreement test as TermsAndConditionsActivity: the stored flag is set and the stored
		// serial_number equals the non-empty encrypted device serial.
		String clientId = Util.crypt(Util.getSerialNumber(getApplicationContext()));

		// すでに同意済みの場合
		if (sp.getBoolean("terms_and_conditions", false)
			&& !Util.isEmpty(clientId)
			&& clientId.equals(sp.getString("serial_number", ""))) {
			finish();
		} else {

			// 既に閲覧済みのページの場合
			if (sp.contains(id + index)) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}

	/**
	 * 再開時の処理
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Re-arms both buttons after a child page returns.
		isPushedButton = false;

		// ForegroundDispatchを有効にします。
		Util.enableForegroundDispatch(this, false, true);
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

		// 「MENU」キーのイベントの場合
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Cancelling the previous toast keeps repeated MENU presses from queuing several.
				if (menuToast != null) {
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
