/*
 * Base for create-mode screens that write a prepared TagItem to a tag and report the outcome.
 * startWriteService arms a write in one of two ways: on NFC it stores the item in the static
 * externalTagItem and enables foreground dispatch, and on Mfc it sends the item to
 * MonitoringService with ACTION_WRITE_TAG. It then registers a receiver for VIEW_MAKE_ACTION and
 * starts a ten-second watchdog thread. The result broadcast, the watchdog timeout or onPause ends
 * the attempt by clearing isWriting, which the watchdog polls. Each outcome is saved through
 * DBUtil.setMakeHistory using the subclass's getMakeItem, and resetView lets the subclass restore
 * its screen.
 */
package com.ixvano.android.ictrw.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Toast;

import com.ixvano.android.ictrw.R;
import com.ixvano.android.ictrw.item.MakeItem;
import com.ixvano.android.ictrw.item.TagItem;
import com.ixvano.android.ictrw.service.MonitoringService;
import com.ixvano.android.ictrw.util.DBUtil;
import com.ixvano.android.ictrw.util.IcTagUtil;
import com.ixvano.android.ictrw.util.MenuUtil;
import com.ixvano.android.ictrw.util.TagReader;
import com.ixvano.android.ictrw.util.Util;

import java.io.Serializable;

/**
 * Extends base for create mode.

 */
abstract class MakeBaseActivity extends BaseActivity {

    /**
     * Intent action to return from NFC service.

     */
    public static final String VIEW_MAKE_ACTION = "com.ixvano.android.ictrw.ViewMakeAction.VIEW";

    private static final String TAG = MakeBaseActivity.class.getSimpleName();

    /**
     * Write timeout in milliseconds. The watchdog sleeps in 100 ms steps, so it checks isWriting
     * up to 100 times before giving up.
     */
    private static final int WRITE_INTERVAL_TIME = 10 * 1000;

    /**
     * Static so getWriteTagItem can hand it out while an NFC write is pending. Set only on the NFC
     * path, and cleared after success, failure, timeout and in onDestroy.
     */
    protected static TagItem externalTagItem;

    /**
     * Static, so it is shared by all subclasses: true from onResume to onPause of whichever make
     * screen is in front. onDestroy skips its cleanup while it is true.
     */
    private static boolean isActive = false;

    private TagItem tagItem;

    private View animView;

    private AnimationSet animSet;

    /**
     * volatile because the watchdog thread reads it while the UI thread, the receiver and onPause
     * clear it.
     */
    private volatile boolean isWriting;

    /**
     * One receiver per activity, registered anew by each startWriteService call.
     */
    private final MakeTextReceiver makeTextReceiver = new MakeTextReceiver();

    /**
     * Returns the TagItem for writing.

     * @return TagItem to write
     */
    public static TagItem getWriteTagItem() {
        return externalTagItem;
    }

    /**
     * Clear TagItem.

     */
    public static void clearWriteTagItem() {
        externalTagItem = null;
    }

    /**
     * animationSet and animView must not be null for a successful write, because the receiver adds
     * a scale animation to the set and starts it on the view. Subclasses also need getMakeItem to
     * return non-null for history saving.
     */
    protected void startWriteService(final TagItem tagItem, final View animView, final AnimationSet animationSet) {
        this.tagItem = tagItem;
        this.animView = animView;
        this.animSet = animationSet;

        Toast.makeText(getApplicationContext(), R.string.msg_before_write_felica, Toast.LENGTH_SHORT).show();
        isWriting = true;

        if (TagReader.isNfc(getApplicationContext())) {

            if (Util.isDebug()) {
                Log.d(getClass().getSimpleName(), "## NFC tag writing.");
            }

            final SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
            final SharedPreferences.Editor edit = sp.edit();

            // Stores the polling start time and copies polling_time into polling_time2, using
            // Integer.MAX_VALUE when polling_time is unset. Both keys are removed again when the
            // write ends or times out.
            edit.putLong("polling_start_time", System.currentTimeMillis());
            edit.putInt("polling_time2", sp.getInt("polling_time", Integer.MAX_VALUE));
            edit.commit();

            // Published before dispatch is enabled, so the item is available through
            // getWriteTagItem as soon as a tag can arrive.
            externalTagItem = tagItem;

            Util.enableForegroundDispatch(this, true);

        } else if (TagReader.isMfc(this)) {

            Intent intent = new Intent(getApplicationContext(), MonitoringService.class);
            intent.setAction("com.ixvano.android.ictrw.service.ACTION_WRITE_TAG");
            intent.putExtra("tag_item", tagItem);

            // When the service already runs, the old binding is dropped and the write intent is
            // sent once. After a 100 ms pause, the code below binds and sends the same intent
            // again.
            if (MonitoringService.isMonitoring()) {

                try {
                    // unbindService throws when nothing is bound, and the empty catch turns that
                    // case into a no-op. The same pattern is used everywhere this call appears.
                    unbindService(serviceConnection);
                } catch (final Exception e) {}

                startService(intent);

                try {
                    Thread.sleep(100);
                } catch(final Exception e) {}
            }

            // Start Monitoring Service
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            startService(intent);
        }

        // From API 33 a runtime receiver must declare whether it is exported. Not exported means
        // broadcasts from other apps don't reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(makeTextReceiver, new IntentFilter(VIEW_MAKE_ACTION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(makeTextReceiver, new IntentFilter(VIEW_MAKE_ACTION));
        }

        new Thread() {

            @Override
            public void run() {

                // num = 10000 / 100 = 100 sleeps of 100 ms. Returning as soon as isWriting is
                // false means a finished write ends this thread within about 100 ms.
                for (int i = 0, num = WRITE_INTERVAL_TIME / 100; i < num; i++) {
                    try {
                        Thread.sleep(100);
                    } catch (final Exception e) {}

                    if (!isWriting) {
                        return;
                    }
                }

                if (isWriting) {

                    // The timeout handling is posted to the UI thread because it shows a toast and
                    // calls resetView.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // On Mfc, a running service is switched back to reading, since the
                            // write is abandoned.
                            if (TagReader.isMfc(MakeBaseActivity.this)) {
                                if (MonitoringService.isMonitoring()) {
                                    Intent intent = new Intent(getApplicationContext(), MonitoringService.class);
                                    intent.setAction("com.ixvano.android.ictrw.service.ACTION_READ_TAG");
                                    startService(intent);
                                }
                            }
                            Toast.makeText(getApplicationContext(),
                               R.string.msg_timeout_write_felica, Toast.LENGTH_LONG).show();

                            MakeItem makeItem = getMakeItem();
                            // The failure text is put on the item only for the history record,
                            // then reset to null.
                            makeItem.setExpire(getString(R.string.msg_write_failed_string));
                            DBUtil.setMakeHistory(getApplicationContext(), makeItem);
                            makeItem.setExpire(null);
                            isWriting = false;
                            try {
                                unbindService(serviceConnection);
                            } catch (final Exception e) {}

                            externalTagItem = null;
                            resetView();

                            if (TagReader.isNfc(getApplicationContext())) {
                                final SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
                                final SharedPreferences.Editor edit = sp.edit();
                                edit.remove("polling_start_time");
                                edit.remove("polling_time2");
                                edit.commit();
                            }
                        }
                    });
                }
            }

        }.start();
    }

    private MonitoringService monitoringService;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className,
                                    final IBinder service) {
            monitoringService = ((MonitoringService.MonitoringBinder)service).getService();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            monitoringService = null;
        }
    };

    protected abstract MakeItem getMakeItem();

    protected abstract void resetView();

    /**
     * Handles the result broadcast. A TagItem in tag_item means success, and anything else means
     * failure, with an optional Exception in exception supplying the message.
     */
    private class MakeTextReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (Util.isDebug()) {
                Log.d(TAG, "## onReceive. intent=" + intent);
            }

            // Cleared first so the watchdog exits on its next check instead of also reporting a
            // timeout.
            isWriting = false;

            TagItem item = null;
            final Parcelable parcel = intent.getParcelableExtra("tag_item");

            if (parcel != null && parcel instanceof TagItem) {
                item = (TagItem) parcel;
            }

            if (item != null) {

                if (Util.isDebug()) {
                    Log.d(TAG, "## " + item);
                }

                Util.playSound(context, true);

                DBUtil.setMakeHistory(getApplicationContext(), getMakeItem());

                String text;
                // Toast text comes from the first available source: the tag's title if non-empty,
                // a fixed message for the application/x-toruca type, or the tag's layout data
                // decoded as UTF-8. A decode failure leaves the text empty.
                if (!TextUtils.isEmpty(item.getTitle())) {
                    text = item.getTitle();
                } else if ("application/x-toruca".equals(item.getTypeStr())) {
                    text = getString(R.string.msg_toruca);
                } else {
                    text = "";
                    try {
                        text = new String(IcTagUtil.createLayout1DataToBytes(item), "utf-8");
                    } catch (final Exception e) {}

                    // Strip the URI scheme from mail (6) and phone (5) tag types
                    if (6 == item.getType() && "mailto:".length() <= text.length()) {
                        // Type 6 drops the 7-character "mailto:" prefix and type 5 drops the
                        // 4-character "tel:" prefix. The length checks keep substring from
                        // throwing on text shorter than the prefix.
                        text = text.substring("mailto:".length());
                    } else if (5 == item.getType() && "tel:".length() <= text.length()) {
                        text = text.substring("tel:".length());
                    }

                }

                final String textToast = text;

                // Shrinks from full size to nothing on both axes, added to the caller's set. The
                // success toast and the MakeFinishActivity launch happen only when the animation
                // ends.
                ScaleAnimation scaleAnime = new ScaleAnimation(1f, 0f, 1f, 0f);
                animSet.addAnimation(scaleAnime);

                animSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),
                                   getString(R.string.msg_successful_write_felica, textToast),
                                   Toast.LENGTH_LONG)
                                   .show();

                                // Hidden after the shrink so the view doesn't reappear at full
                                // size.
                                animView.setVisibility(View.INVISIBLE);

                                Intent intent = new Intent(getApplicationContext(), MakeFinishActivity.class);
                                startActivity(intent);
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });

                animView.startAnimation(animSet);

            } else {
                Util.playSound(context, false);

                // Failure path: saved to history like a timeout, with the failure text set only
                // while saving.
                MakeItem makeItem = getMakeItem();
                makeItem.setExpire(getString(R.string.msg_write_failed_string));
                DBUtil.setMakeHistory(getApplicationContext(), makeItem);
                makeItem.setExpire(null);

                Exception ex = null;
                final Serializable exceptionExtra = intent.getSerializableExtra("exception");

                if (exceptionExtra != null && exceptionExtra instanceof Exception) {
                    ex = (Exception) exceptionExtra;
                }

                // Prefers the exception's own message. An absent, non-Exception or empty-message
                // extra falls back to the generic failure text.
                if (ex != null && !TextUtils.isEmpty(ex.getMessage())) {
                    Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(getApplicationContext(),
                       R.string.msg_failed_write_felica, Toast.LENGTH_LONG).show();
                }

                resetView();
            }

            // Cleanup shared by both outcomes: no pending item, no binding, and no NFC polling
            // keys.
            externalTagItem = null;

            try {
                unbindService(serviceConnection);
            } catch (final Exception e) {}

            if (TagReader.isNfc(getApplicationContext())) {
                final SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
                final SharedPreferences.Editor edit = sp.edit();
                edit.remove("polling_start_time");
                edit.remove("polling_time2");
                edit.commit();
            }
        }

    }

    @Override
    public void onResume() {
        if (Util.isDebug()) {
            Log.v(TAG, "## onResume.");
        }

        super.onResume();

        isActive = true;

        // On resume, a running service is put back into reading when Util reports a FeliCa
        // conflict. MakeActivity instead stops it in the same case.
        if (Util.checkConflictFelicaForMake(this)) {

            if (MonitoringService.isMonitoring()) {

                Intent intent = new Intent(getApplicationContext(), MonitoringService.class);
                intent.setAction("com.ixvano.android.ictrw.service.ACTION_READ_TAG");
                startService(intent);
            }

        }

        Util.pollingForFromHome();
        Util.enableForegroundDispatch(this, false, true);
    }

    @Override
    public void onPause() {
        if (Util.isDebug()) {
            Log.v(TAG, "## onPause.");
        }

        super.onPause();

        // Cleared here so that onDestroy on this screen, with no other make screen resumed, runs
        // its cleanup.
        isActive = false;

        try {
            unbindService(serviceConnection);
        } catch (Exception e) {}

        // A write still in progress on Mfc is abandoned. The service goes back to reading, and the
        // cleared flag below makes the watchdog exit without a timeout message.
        if (isWriting && TagReader.isMfc(this)) {

            if (MonitoringService.isMonitoring()) {

                Intent intent = new Intent(getApplicationContext(), MonitoringService.class);
                intent.setAction("com.ixvano.android.ictrw.service.ACTION_READ_TAG");
                startService(intent);
            }
        }

        isWriting = false;

        Util.pollingForToHome(getApplicationContext());

        Util.disableForegroundDispatch(this, true);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Skipped while another make screen is resumed, since externalTagItem is static and
        // shared. The unregister sits in a catch because no write may have registered the
        // receiver.
        if (!isActive) {

            try {
                unregisterReceiver(makeTextReceiver);
            } catch (Exception e) {}

            externalTagItem = null;
            isWriting = false;
        }

    }

    @Override
    public void onRestart() {

        super.onRestart();

        // Lets the subclass restore its views, such as animView, which the success path made
        // invisible before starting MakeFinishActivity.
        resetView();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // The pattern is set first so it is in place when createMenu runs.
        MenuUtil.setMenuPattern(MenuUtil.MenuPattern.DEFAULT);
        super.onCreateOptionsMenu(menu);
        MenuUtil.createMenu(this, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        super.onOptionsItemSelected(item);
        MenuUtil.selectedMenu(this, item);
        return super.onOptionsItemSelected(item);
    }

}
