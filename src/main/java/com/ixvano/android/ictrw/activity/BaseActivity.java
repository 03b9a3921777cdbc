/*
 * Common base for the app's screens: sets up the title bar or action bar before content is set,
 * sends setTitle into a custom title view when one exists, and applies an entry animation theme
 * from an intent extra. Static flags are shared by every subclass. isTerminated makes any screen
 * that restarts or resumes reset its state and close. isHome is set when a user-initiated leave is
 * followed by onStop, and it makes the next resumed screen check the FeliCa lock. Static helpers
 * read device NFC capabilities and classify the launching intent.
 */
package com.ixvano.android.ictrw.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import com.ixvano.android.ictrw.R;
import com.ixvano.android.ictrw.service.MonitoringService;
import com.ixvano.android.ictrw.util.FelicaUtil;
import com.ixvano.android.ictrw.util.TagReader;
import com.ixvano.android.ictrw.util.Util;

import java.util.Random;

/**
 * Activityベースクラス.<br>
 * 複数のActivity間でオーバーライドして共有したい機能をこのクラスにまとめる.
 * 
 */
public class BaseActivity extends Activity
{
	/**
	 * Activity再開時に自動でfinishするためのフラグ.
	 */
	protected static boolean isTerminated = false;
	/**
	 * Starts at a random value from getInitFinishTime, is reset by initialize and is replaced by
	 * setFinishTime.
	 */
	protected static long finishTime = getInitFinishTime();

	/**
	 * Activity再開時に自動でfinishするためのフラグをセット.
	 */
	public static void setTerminated() {
		isTerminated = true;
	}

	/**
	 * Activity再開時に自動でfinishするためのフラグをクリア.
	 */
	public static void clearTerminated() {
		isTerminated = false;
	}

	/**
	 * Activity再開時に自動でfinishするためのフラグを取得.
	 */
	public static boolean isTerminated() {
		return isTerminated;
	}

	private static long getInitFinishTime()
	{
		// Takes the absolute value of a random int, negates it, then subtracts one: a draw of 5
		// gives -6, and a draw of 0 gives -1.
		long millis = (long)Math.abs(new Random().nextInt());
		millis *= -1;
		millis += -1;

		return millis;
	}

	public static void setFinishTime(long millis)
	{
		finishTime = millis;
	}

	/**
	 * isHomeChecked marks a user-initiated leave seen by onUserLeaveHint; onStop turns it into
	 * isHome, which the next onResume consumes.
	 */
	private static boolean isHomeChecked = false, isHome = false;

	/**
	 * ライフサイクルのログ出力フラグ.
	 */
	private boolean isCycleCheck = false;

	/**
	 * このメソッドは子クラスのonCreate時に呼び出して下さい.
	 * 
	 * @param savedInstanceState
	 */
	protected void onCreate(Bundle savedInstanceState, int contentView) {
		if(isCycleCheck) Log.d("Cycle", "##### onCreate.");
		
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView; older releases get a custom
		// title layout and newer ones an action bar.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
		else {
			requestWindowFeature(Window.FEATURE_ACTION_BAR);
		}
		setContentView(contentView);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// タイトルバーレイアウト割り当て
			// HONEYCOMB以上の場合、ActionBarを使用
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		}
		else {
	    	// The action bar home icon neither shows the up arrow nor acts as a button;
	    	// setHomeButtonEnabled exists only from Ice Cream Sandwich.
	    	getActionBar().setDisplayHomeAsUpEnabled(false);
	    	if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
	    		getActionBar().setHomeButtonEnabled(false);
	    	}
		}
	}

	/**
	 * タイトル文字列の変更<br>
	 * Build.VERION.SDK_INT < HONEYCOMB の場合のみ有効.
	 * @param title
	 */
	@Override
	public void setTitle(CharSequence title) {
		// カスタムタイトルを適用したレイアウトの表示 titlebar を作成するときは：
		//    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		// という手順をふむことで、レイアウト内のViewにもアクセスできるようになる.
		TextView tv = (TextView)findViewById(R.id.text_titlebar);
		// The text_titlebar view is found only when the custom title layout is in the window;
		// otherwise the title goes to the standard title or action bar.
		if (tv != null) {
			tv.setText(title);
		}
		else {
			super.setTitle(title);
		}
	}

	/**
	 * タイトル文字列の変更<br>
	 * Build.VERION.SDK_INT < HONEYCOMB の場合のみ有効.
	 * @param titleId
	 */
	@Override
	public void setTitle(int titleId) {
		// カスタムタイトルを適用したレイアウトの表示 titlebar を作成するときは：
		//    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		// という手順をふむことで、レイアウト内のViewにもアクセスできるようになる.
		TextView tv = (TextView)findViewById(R.id.text_titlebar);
		if (tv != null) {
			tv.setText(getString(titleId));
		}
		else {
			super.setTitle(titleId);
		}
	}

	/**
	 * 終了時刻とFeliCaロック解除チェック状態を初期化する.
	 */
	protected void initialize()
	{
		finishTime = getInitFinishTime();

		FelicaUtil fu = FelicaUtil.getInstance();

		// FeliCaロック解除チェックフラグをクリア.
		fu.resetCheckedFelica();
	}

	@Override
	protected void onRestart() {
		if(isCycleCheck) Log.d("Cycle", "##### onRestart.");
		
		super.onRestart();

        // Lets a terminated state close each screen in the back stack as it comes back.
        if ( isTerminated ) {
            // 終了フラグが立っていれば初期化して終了する.
            initialize();
            finish();
        }
	}

    @Override
    protected void onStart() {
    	if(isCycleCheck) Log.d("Cycle", "##### onStart.");
    	
        super.onStart();
    }

	@Override
	protected void onResume() {
		if(isCycleCheck) Log.d("Cycle", "##### onResume.");
		
		super.onResume();

		if ( isTerminated )
        {
            // 終了フラグが立っていれば初期化して終了する.
            initialize();
            finish();
        }
        else
        {
            // A resume clears any pending leave mark, so a later onStop without a new
            // onUserLeaveHint does not count as going home.
            isHomeChecked = false;

            // ホーム等から戻ってきた場合はFeliCaロックされていないか確認する.
            if ( isHome ) {
                // Runs once per return from home, because isHome is cleared right after.
                FelicaUtil.getInstance().checkFelicaLock(this, new Handler());

                isHome = false;
            }
        }

	}

	@Override
	protected void onUserLeaveHint() {
		if(isCycleCheck) Log.d("Cycle", "##### onUserLeaveHint.");

		super.onUserLeaveHint();
		
		isHomeChecked = true;
	}

	@Override
	protected void onPause() {
		if(isCycleCheck) Log.d("Cycle", "##### onPause.");
		
		super.onPause();
	}

	@Override
	protected void onStop() {
		if(isCycleCheck) Log.d("Cycle", "##### onStop.");
		
		super.onStop();

		// Only a stop preceded by onUserLeaveHint counts as leaving to home; any stop clears the
		// mark.
		if ( isHomeChecked ) {
            isHome = true;
        }
        isHomeChecked = false;
	}

	@Override
	protected void onDestroy() {
		if(isCycleCheck) Log.d("Cycle", "##### onDestroy.");
		
		super.onDestroy();

	}

	/**
	 * サブクラスのonCreate以降に呼び出して下さい.
	 */
	public void setAnimTheme()
	{
		// ※ 画面遷移アニメーションをつけるときは、遷移先のIntentにExtraとしてアニメーションスタイルを示す
		//    文字列を埋め込むようにしてください.
		String animStyle = getIntent().getStringExtra("anim_style");
		if (isDebug()) {
			Log.d(getClass().getSimpleName(), "## " + animStyle);
		}

		// Unknown style names apply no theme; either way the extra is removed, so a second call on
		// the same intent applies AnimationThemeNone.
		if (animStyle != null)
		{
			if ("style_left".equals(animStyle)) {
				//　右から左に動くアニメーション実行
				setTheme(R.style.AnimationThemeLeft);
			}
			else if ("style_right".equals(animStyle)) {
				//　左から右に動くアニメーション実行
				setTheme(R.style.AnimationThemeRight);
			}
			else if ("style_up".equals(animStyle)) {
				//　下から上に動くアニメーション実行
				setTheme(R.style.AnimationThemeUp);
			}
			else if ("style_down".equals(animStyle)) {
				// 上から下に動くアニメーション実行
				setTheme(R.style.AnimationThemeDown);
			}
			getIntent().removeExtra("anim_style");
		}
		else {
			// アニメーションなし
			setTheme(R.style.AnimationThemeNone);
		}
	}

	/**
	 * デバッグ状態を取得する。<br>
	 * @return デバッグ状態
	 */
	public boolean isDebug()
	{
		return Util.isDebug();
	}

	/**
	 * MonitoringServiceの監視動作が有効化されているかを確認する。<br>
	 * @return モニタリングされていればtrueを返す
	 */
	public boolean isMonitoring() {
		return MonitoringService.isMonitoring();
	}

	/**
	 * NFC機能を利用できる端末かを確認する(ソフト・ハード).<br>
	 * @return NFC機能を利用できる端末
	 */
	public boolean isNfc()
	{
		return TagReader.isNfcHardware(this.getApplicationContext());
	}

	/**
	 * MFC/FeliCa機能を利用できる端末かを確認する(ソフト・ハード).
     * @return MFC/FeliCa機能を利用できる端末
	 */
	public boolean isMfc()
	{
		return TagReader.isMfc(this);
	}

    public boolean isNfcMfc() {
        // True when either NFC hardware or MFC/FeliCa support is present.
        return isNfc() || isMfc();
    }

	/**
	 * NFC機能を利用できる端末かを確認する(ソフト・ハード).<br>
	 * @return NFC機能を利用できる端末
         */
	public boolean isEnableNfc()
	{
        return TagReader.isNfc(this.getApplicationContext());
	}

	/**
	 * ビーム機能を利用できる端末かを確認する(ソフト・ハード).<br>
	 * @return ビーム機能を利用できる端末
         */
	public boolean isEnableBeam() {
	    return TagReader.isNfcBeam(this.getApplicationContext());
        }

	/**
	 * 「barcode」からの起動かどうかを取得する。
	 * @param srcIntent
	 * @return　barcodeからの起動ならtrue
	 */
	public static boolean isExternalBarcode(Intent srcIntent)
	{
		// Reads the "IsBarcode" boolean extra, which is false when absent.
		return srcIntent.getBooleanExtra("IsBarcode", false);
	}

	/**
	 * 「外部連携」からの起動かどうか。<br>
	 * @param srcIntent
	 */
	public static boolean isExternalCooperation(Intent srcIntent)
	{
		// Any non-null "Result" string extra, even an empty one, marks the launch as coming from
		// external cooperation.
		return	(srcIntent.getStringExtra("Result") != null);
	}

	/**
	 * 他アプリから共有後に起動されたかどうからチェックする<br>
	 * @param intent
	 */
	public static boolean isShare(Intent intent)
	{
		boolean ret = false;

		// True only when the intent has extras and at least one of text, email addresses, phone
		// number or stream is present.
		if ((intent.getExtras() != null) && (
				(intent.getStringExtra(Intent.EXTRA_TEXT) != null) ||
				(intent.getStringArrayExtra(Intent.EXTRA_EMAIL) != null) ||
				(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER) != null) ||
				(intent.getParcelableExtra(Intent.EXTRA_STREAM)) != null) ) {
			ret = true;
		}

		return ret;
	}
    
}
