/*
 * Shows a completion screen and then returns to MakeActivity, either when the finish button is
 * tapped or on its own after a 2000 ms delay, whichever comes first. The button listener and a
 * background thread share the isMovedPage flag. Each of them claims the flag with compareAndSet,
 * so only the first one starts the navigation. onDestroy sets the flag to cancel a pending
 * automatic move. While resumed, the screen starts polling through Util and enables foreground
 * dispatch, and it stops both on pause.
 */
package com.ixvano.android.ictrw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.ixvano.android.ictrw.R;
import com.ixvano.android.ictrw.util.Util;

import java.util.concurrent.atomic.AtomicBoolean;

public class MakeFinishActivity extends BaseActivity {
    private static final String TAG = MakeFinishActivity.class.getSimpleName();

    /** インターバル時間. */
    private static final int DEFAULT_MOVE_PAGE_INTERVAL_TIME = 2000;
    /** 画面遷移済みか否か. */
    private final AtomicBoolean isMovedPage = new AtomicBoolean(false);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.make_finish);
        setTitle(R.string.title_make_finish);

        Button btnFinish = (Button)findViewById(R.id.make_finish_button_finish);
        btnFinish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // compareAndSet succeeds only for the first caller, so a tap after the timer has
                // fired, or after onDestroy, does nothing.
                if (isMovedPage.compareAndSet(false, true)) {
                    Intent intent = new Intent(MakeFinishActivity.this, MakeActivity.class);
                    // CLEAR_TOP brings back an existing MakeActivity in the task and closes the
                    // activities above it, instead of stacking a new copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        });

        // メイン画面に自動遷移を行う
        new Thread() {
            @Override
            public void run() {
                try {
                    // An interrupt ends the sleep early and is ignored, so the move is then
                    // attempted at once.
                    sleep(DEFAULT_MOVE_PAGE_INTERVAL_TIME);
                } catch (Exception e) {
                }
                // The flag is claimed on the worker thread before posting, so a tap or onDestroy
                // during the sleep cancels the move; only startActivity and finish run on the UI
                // thread.
                if (isMovedPage.compareAndSet(false, true)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(MakeFinishActivity.this, MakeActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    public void onResume() {
        if (Util.isDebug()) {
            Log.v(TAG, "## onResume.");
        }
        super.onResume();

        // RW機能のプーリング
        Util.pollingForFromHome();

        // ForegroundDispatchの開始
        Util.enableForegroundDispatch(this, false, true);
    }

    @Override
    public void onPause() {
        if (Util.isDebug()) {
            Log.v(TAG, "## onPause.");
        }
        super.onPause();
        // RW機能のプーリング停止
        Util.pollingForToHome(getApplicationContext());

        // ForegroundDispatchの停止
        Util.disableForegroundDispatch(this, false);
    }

    @Override
    protected void onDestroy() {
        // 自動遷移を取り消す
        isMovedPage.set(true);
        super.onDestroy();
    }
}
