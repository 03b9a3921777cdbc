/*
 * Handles the boot-completed broadcast. It first calls MonitoringService.stopMonitoring. Then,
 * only when TagReader.isMfc is true, it reads the settings preferences and either starts
 * MonitoringService with an explicit action (always-polling on) or updates the status bar
 * (always-polling off and terms accepted).
 */
package com.ixvano.android.ictrw.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixvano.android.ictrw.util.Const;
import com.ixvano.android.ictrw.util.TagReader;
import com.ixvano.android.ictrw.util.Util;

/**
 * Boot時の処理
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    private static final String TAG = BootCompletedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "## onReceive. action=" + intent.getAction());
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            SharedPreferences sp = context.getSharedPreferences(Const.SP_NAME_SETTINGS, Context.MODE_PRIVATE);
            // Runs on every boot broadcast and before the device check, so it runs even when isMfc
            // is false.
            MonitoringService.stopMonitoring();
            if (TagReader.isMfc(context)) {
                if (sp.getBoolean(Const.SP_KEY_ALWAYS_POLLING, false)) {
                    Intent i = new Intent(context, MonitoringService.class);
                    i.setAction("com.ixvano.android.ictrw.service.ACTION_READ_TAG");
                    context.startService(i);
                } else {
                    if (sp.getBoolean(Const.SP_KEY_TERMS_AND_CONDITIONS, false)) {
                        // The notification flag defaults to true when never saved, so an agreed
                        // user who never changed it gets the update with it on.
                        Util.updateStatusBar(context, sp.getBoolean(Const.SP_KEY_SHOW_NOTIFICATION, true), false, "");
                    }
                }
            }
        }
    }

}
