/*
 * Shows the app's version name, a button that opens an open source license dialog and a button
 * that closes the screen, keeps NFC foreground dispatch enabled while resumed, and suppresses the
 * options menu.
 */
package com.ixvano.android.ictrw.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvano.android.ictrw.R;
import com.ixvano.android.ictrw.util.Util;

/**
 * アプリケーション情報画面.
 */
public class AppInfoActivity extends BaseActivity {
	@SuppressWarnings("unused")
	private static final String TAG = AppInfoActivity.class.getSimpleName();

    /**
     * Last "menu disabled" toast, kept so a new menu key press can cancel it before showing
     * another.
     */
    private Toast menuToast;

	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.layout.app_info);

        setTitle(R.string.title_app_info);

		TextView tv = (TextView)findViewById(R.id.app_info_text);
		tv.setText(Util.getVersionName(getApplicationContext()));

		Button licenseButton = (Button)findViewById(R.id.open_source_lisense_button);
		licenseButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				// ライセンスダイアログ表示
				new AlertDialog.Builder(AppInfoActivity.this)
		        .setIcon(android.R.drawable.ic_dialog_info)
		        .setTitle(R.string.title_open_source_license)
		        .setMessage(R.string.msg_open_source_license)
		        .setPositiveButton(R.string.msg_ok, null)
		        .show();
			}
		});

		Button infoButton = (Button)findViewById(R.id.app_info_button);
		infoButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// 画面を閉じる.
				finish();				
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

        // Enabled in onResume and disabled in onPause, so dispatch is held only while this screen
        // is in the foreground.
        Util.enableForegroundDispatch(this, false, true);
	}

	@Override
	public void onPause() {
		super.onPause();

        Util.disableForegroundDispatch(this, false);
	}

    /**
     * Returning false keeps the options menu from being shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // メニュー（メインメニュー、システムのオプションメニュー）を表示させない

        return false;
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
    {
        // メニュー（メインメニュー、システムのオプションメニュー）を表示させない.
        if ( event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN ) {
            if ( menuToast != null ) {
                // Cancelling the previous toast keeps repeated menu presses from queuing several
                // messages.
                menuToast.cancel();
            }
            menuToast = Toast.makeText(getApplicationContext(), R.string.msg_disabled_menu, Toast.LENGTH_SHORT);
            menuToast.show();
        }
        // The key event still goes through default handling; the menu itself is blocked by
        // onCreateOptionsMenu.
        return super.dispatchKeyEvent(event);
    }

}
