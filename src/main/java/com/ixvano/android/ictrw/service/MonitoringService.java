/*
 * Runs a background loop that keeps asking TagReader to detect a tag, and pauses it while a listed
 * application is in the foreground, during a configured inactive interval, while the screen is
 * off, or while the battery charges. onStart runs the start intent through a chain of checks and
 * then either turns monitoring off or starts the worker thread. The reasons for a pause are bit
 * flags in the static pauseState, which the worker thread, the broadcast receiver and static
 * callers all share. TagReader hands its results to mCompleteListener, which rebroadcasts them to
 * an in-package view action picked by the start intent's action. Status changes go through
 * changeStatus, changeImage and notifyStatusBar, which share mPollingFlag, and a stop ends in
 * stopSelf and onDestroy.
 */
package com.ixvano.android.ictrw.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.KeyguardManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.ixvano.android.ictrw.R;
import com.ixvano.android.ictrw.item.TagItem;
import com.ixvano.android.ictrw.util.DBUtil;
import com.ixvano.android.ictrw.util.ExternalUtil;
import com.ixvano.android.ictrw.util.FelicaUtil;
import com.ixvano.android.ictrw.util.OnCompleteListener;
import com.ixvano.android.ictrw.util.TagReader;
import com.ixvano.android.ictrw.util.Util;

import java.io.Serializable;

@SuppressWarnings("deprecation")
public class MonitoringService extends Service {
    public static final String TAG = MonitoringService.class.getSimpleName();

    /**
     * The three read actions share one path, except that the widget and notify variants show
     * toasts when charging or blocked and also persist "always_polling". STOP_TAG always requests
     * monitoring off. WRITE_TAG and EXTERNAL_TAG end monitoring after their first result.
     */
    public static final String ACTION_READ_TAG = "com.ixvano.android.ictrw.service.ACTION_READ_TAG";
    public static final String ACTION_READ_TAG_FOR_NOTIFY = "com.ixvano.android.ictrw.service.ACTION_READ_TAG_FOR_NOTIFY";
    public static final String ACTION_READ_TAG_FOR_WIDGET = "com.ixvano.android.ictrw.service.ACTION_READ_TAG_FOR_WIDGET";
    public static final String ACTION_WRITE_TAG = "com.ixvano.android.ictrw.service.ACTION_WRITE_TAG";
    public static final String ACTION_EXTERNAL_TAG = "com.ixvano.android.ictrw.service.ACTION_EXTERNAL_TAG";
    public static final String ACTION_STOP_TAG = "com.ixvano.android.ictrw.service.ACTION_STOP_TAG";

    /**
     * Each non-zero flag is a distinct power of two, so several pause reasons can be held in
     * pauseState together. NONE (0) means no reason is set. SHUTDOWN is assigned directly rather
     * than added, which wipes every other flag.
     */
    public static final int PAUSE_STATE_NONE = 0;
    public static final int PAUSE_STATE_CONFLICT = 1;
    public static final int PAUSE_STATE_INTERVAL = 2;
    public static final int PAUSE_STATE_CONFLICT_RETURN = 4;
    public static final int PAUSE_STATE_SLEEP = 8;
    public static final int PAUSE_STATE_INITIALIZE_FELICA = 16;
    public static final int PAUSE_STATE_BATTERY_CHARGE = 32;
    public static final int PAUSE_STATE_SHUTDOWN = 128;

    /**
     * Static and volatile because the worker thread, the receiver on the main thread and static
     * callers such as isPauseState all read it. Combined flag values such as 10 (INTERVAL plus
     * SLEEP) are normal.
     */
    private static volatile int pauseState;
    /**
     * Label of the blocking application last reported by the worker loop. Conflict toasts read it
     * through getConflictAppName, and the loop compares against it to tell when the blocker
     * changed or went away.
     */
    private static String conflictAppName;

    private Intent intent;
    private Handler handler;
    private ActivityManager mActivityMgr;
    /**
     * Set true by the receiver on screen off when "always_polling" is on. Cleared on user present,
     * or on screen on without the keyguard. While it is true the loop idles and onStart refuses to
     * turn monitoring on.
     */
    private volatile boolean isSleep;
    /**
     * A Boolean with three states: null until the first battery or USB-storage broadcast. The
     * null-to-true step marks the first charge seen and triggers the one charging toast in the
     * receiver.
     */
    private static Boolean isBatteryCharge;

    /**
     * Stops plain READ_TAG starts from repeating the charging toast. Only a discharging,
     * not-charging or USB-storage-disconnected event resets it.
     */
    private static boolean isBatteryChargeForShowMessage;
    private static boolean isWidgetOn;
    /**
     * Set by notifyStatusBar to whether the last posted status was a start or started state. The
     * loop uses it to repost the status only when it disagrees with pauseState.
     */
    private static boolean isNotifyOn;

    /**
     * Item passed to TagReader.startDetect. It comes from the bind or rebind intent's "tag_item"
     * extra and is cleared on unbind, on read or stop starts, and when the loop ends. While it is
     * non-null, screen off destroys the service instead of pausing it.
     */
    private TagItem mWriteTagItem;
    private OnCompleteListener mCompleteListener;

    /**
     * The shared on/off switch. onStart and the worker thread set it. stopMonitoring, the thread's
     * finally block and onDestroy clear it. The loop checks it once per step to exit.
     */
    private static volatile boolean isMonitoring = false;
    /**
     * True while the worker thread runs. A null redelivered intent is then rejected, and a valid
     * start only updates state and the indicator instead of starting a second thread.
     */
    private boolean isThread;
    /**
     * Makes onDestroy show the airplane-mode toast only once. onStart or a loop step that sees
     * airplane mode off sets it back to false.
     */
    private static boolean isAirplaneMode = false;

    /**
     * Loaded from a resource array in onCreate and handed to Util.checkConflictAppInfo on every
     * active loop step.
     */
    private static String[] FELICA_STOP_APPLICATIONS;

    /**
     * START and STOP are requests. When mPollingFlag already holds STARTED, the status methods
     * ignore a START request.
     */
    public static final int POLLING_START = 1;
    public static final int POLLING_STOP = 2;
    public static final int POLLING_STARTED = 3;

    private int mPollingFlag = 0;

    private SharedPreferences sharedPreferences;

    private AppWidgetManager appWidgetManager;

    /**
     * Defaults used when the matching string resource fails to parse in onCreate. TIME_UNIT is the
     * loop step in milliseconds. Both interval times must be non-zero for interval pausing to run.
     * APPS_BLOCK_RETURN_TIME is how many milliseconds after the last sighting of a blocking app
     * polling waits before it resumes.
     */
    private static int TIME_UNIT = 100;
    private static int POLLING_INTERVAL_ACTIVE_TIME = 0;
    private static int POLLING_INTERVAL_INACTIVE_TIME = 0;
    private static boolean ENABLE_CONFLICT_NOTIFICATION = true;
    private static boolean ENABLE_INTERVAL_NOTIFICATION = false;
    private static long APPS_BLOCK_RETURN_TIME = 10000l;

    /**
     * A charge state that is still null (no broadcast seen yet) counts as not charging.
     */
    public static boolean isBatteryCharging() {
        boolean result = false;
        if (isBatteryCharge != null && isBatteryCharge) {
            result = true;
        }
        return result;
    }

    public static boolean isMonitoring() {
        return isMonitoring;
    }

    public static void stopMonitoring() {
        isMonitoring = false;
    }

    /**
     * NONE needs an exact test, because pauseState & 0 is always 0 and a masked test would always
     * pass. For flags, every bit of state must be set. With pauseState 10, isPauseState(8) is
     * true, isPauseState(4) is false and isPauseState(0) is false.
     */
    public static boolean isPauseState(int state) {
        if (state == PAUSE_STATE_NONE) {
            return pauseState == state;
        }
        else {
            return (pauseState & state) == state;
        }
    }

    /**
     * Adding only when the flag is absent makes += act as a bitwise OR. Without the check, adding
     * INTERVAL (2) twice to a pauseState of 2 would give 4, which reads as CONFLICT_RETURN. The
     * check and the add run under the class lock together.
     */
    protected static synchronized void addPauseState(int state) {
        if (!isPauseState(state)) {
            pauseState += state;
        }
    }

    /**
     * Subtracts only a flag that is present, so clearing an absent flag cannot borrow from other
     * bits or drive pauseState negative.
     */
    protected static synchronized void removePauseState(int state) {
        if (isPauseState(state)) {
            pauseState -= state;
        }
    }

    public static String getConflictAppName() {
        return conflictAppName;
    }

    @Override
    public void onCreate() {
        if (Util.isDebug(getApplicationContext())) Log.v(TAG, "## onCreate");
        super.onCreate();
        handler = new Handler();
        appWidgetManager = AppWidgetManager.getInstance(this);
        sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        FELICA_STOP_APPLICATIONS = getResources().getStringArray(R.array.felica_stop_application_array);
        // Each resource gets its own try block, so one unparsable value keeps its default without
        // stopping the others from loading.
        try {
            POLLING_INTERVAL_ACTIVE_TIME = Integer.parseInt(getString(R.string.polling_interval_active_time));
        }
        catch (Exception e) {
        }
        try {
            POLLING_INTERVAL_INACTIVE_TIME = Integer.parseInt(getString(R.string.polling_interval_inactive_time));
        }
        catch (Exception e) {
        }
        try {
            ENABLE_CONFLICT_NOTIFICATION = Boolean.parseBoolean(getString(R.string.enable_conflict_notification));
        }
        catch (Exception e) {
        }
        try {
            ENABLE_INTERVAL_NOTIFICATION = Boolean.parseBoolean(getString(R.string.enable_intervel_notification));
        }
        catch (Exception e) {
        }
        try {
            APPS_BLOCK_RETURN_TIME = Long.parseLong(getString(R.string.apps_block_return_time));
        }
        catch (Exception e) {
        }
        try {
            TIME_UNIT = Integer.parseInt(getString(R.string.polling_time_unit));
        }
        catch (Exception e) {
        }

        // TagReader calls this with the detection result, and the loop calls it with (false, null)
        // when a write or external run times out. It reads the intent field at call time, so the
        // action is the one from the latest onStart. Success sends the item and its optional
        // parcel; failure sends a null item plus any exception.
        mCompleteListener = new OnCompleteListener() {
            @Override
            public void onComplete(boolean isSuccess, Object data) {
                if (Util.isDebug()) Log.d(TAG, "## isSuccess=" + isSuccess + ", Action=" + intent.getAction());
                if (isSuccess) {
                    if (data instanceof TagItem) {
                        TagItem item = (TagItem) data;
                        if (ACTION_READ_TAG.equals(intent.getAction()) ||
                                ACTION_READ_TAG_FOR_WIDGET.equals(intent.getAction()) ||
                                ACTION_READ_TAG_FOR_NOTIFY.equals(intent.getAction())) {
                            // Only reads are stored in history; write and external results are
                            // only rebroadcast.
                            DBUtil.setTagHistory(getApplicationContext(), item);
                            Util.setShownAppSelectDialog(true);

                            Intent viewIntent = new Intent("com.ixvano.android.ictrw.ViewReadAction.VIEW");
                            // Setting the package limits delivery to receivers inside this
                            // application.
                            viewIntent.setPackage(getPackageName());
                            viewIntent.putExtra("tag_item", item);
                            if (item.getDataParcel() != null) {
                                viewIntent.putExtra("tag_item_parcel", item.getDataParcel());
                            }
                            sendBroadcast(viewIntent);
                        }
                        else if (ACTION_WRITE_TAG.equals(intent.getAction())) {
                            Intent viewIntent = new Intent("com.ixvano.android.ictrw.ViewMakeAction.VIEW");
                            viewIntent.setPackage(getPackageName());
                            viewIntent.putExtra("tag_item", item);
                            if (item.getDataParcel() != null) {
                                viewIntent.putExtra("tag_item_parcel", item.getDataParcel());
                            }
                            sendBroadcast(viewIntent);
                        }
                        else if (ACTION_EXTERNAL_TAG.equals(intent.getAction())) {
                            Intent viewIntent = new Intent("com.ixvano.android.ictrw.ViewExternalAction.VIEW");
                            viewIntent.setPackage(getPackageName());
                            viewIntent.putExtra("tag_item", item);
                            if (item.getDataParcel() != null) {
                                viewIntent.putExtra("tag_item_parcel", item.getDataParcel());
                            }
                            sendBroadcast(viewIntent);
                        }
                    }
                }
                else {
                    if (Util.isDebug()) Log.e(TAG, "## " + data);
                    if (ACTION_READ_TAG.equals(intent.getAction()) ||
                            ACTION_READ_TAG_FOR_WIDGET.equals(intent.getAction()) ||
                            ACTION_READ_TAG_FOR_NOTIFY.equals(intent.getAction())) {
                        Intent viewIntent = new Intent("com.ixvano.android.ictrw.ViewReadAction.VIEW");
                        viewIntent.setPackage(getPackageName());
                        // The cast picks the Parcelable overload of putExtra; a bare null would
                        // match several overloads and not compile.
                        viewIntent.putExtra("tag_item", (Parcelable) null);
                        if (data instanceof Exception) {
                            viewIntent.putExtra("exception", (Serializable) data);
                        }
                        sendBroadcast(viewIntent);
                    }
                    else if (ACTION_WRITE_TAG.equals(intent.getAction())) {
                        Intent viewIntent = new Intent("com.ixvano.android.ictrw.ViewMakeAction.VIEW");
                        viewIntent.setPackage(getPackageName());
                        viewIntent.putExtra("tag_item", (Parcelable) null);
                        if (data instanceof Exception) {
                            viewIntent.putExtra("exception", (Serializable) data);
                        }
                        sendBroadcast(viewIntent);
                    }
                    else if (ACTION_EXTERNAL_TAG.equals(intent.getAction())) {
                        Intent viewIntent = new Intent("com.ixvano.android.ictrw.ViewExternalAction.VIEW");
                        viewIntent.setPackage(getPackageName());
                        viewIntent.putExtra("tag_item", (Parcelable) null);
                        if (data instanceof Exception) {
                            viewIntent.putExtra("exception", (Serializable) data);
                        }
                        sendBroadcast(viewIntent);
                    }
                }

                SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);

                // Write and external requests are one-shot. After any result, monitoring is
                // switched off and changeStatus(false) ends the service through destroy.
                if (isMonitoring() &&
                        (ACTION_WRITE_TAG.equals(intent.getAction()) ||
                            ACTION_EXTERNAL_TAG.equals(intent.getAction()))) {
                    stopMonitoring();
                    changeStatus(false);
                }
            }
        };

        // The receiver is registered only on devices without NFC hardware, which is why onDestroy
        // wraps the unregister call in a try block.
        if (!TagReader.isNfcHardware(getApplicationContext())) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_SHUTDOWN);
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_UMS_CONNECTED);
            filter.addAction(Intent.ACTION_UMS_DISCONNECTED);
            registerReceiver(mReceiver, filter);
        }
    }

    @Override
    public void onStart(Intent startIntent, int startId) {
        if (Util.isDebug()) Log.v(TAG, "## onStart");
        try {
            // Kept in a field so the completion listener and the worker loop see the action of
            // this start.
            intent = startIntent;

            // A null intent with no worker running is treated as a plain read. With a worker
            // running it stays null and the next check rejects it.
            if (intent == null && !isThread) {
                intent = new Intent(ACTION_READ_TAG);
            }

            if (intent == null ||
                    !(ACTION_READ_TAG.equals(intent.getAction()) ||
                            ACTION_READ_TAG_FOR_WIDGET.equals(intent.getAction()) ||
                            ACTION_READ_TAG_FOR_NOTIFY.equals(intent.getAction()) ||
                            ACTION_WRITE_TAG.equals(intent.getAction()) ||
                            ACTION_EXTERNAL_TAG.equals(intent.getAction()) ||
                            ACTION_STOP_TAG.equals(intent.getAction()))) {
                if (Util.isDebug()) Log.d(TAG, "## failed request.");
                return;
            }

            // Read and stop requests drop any pending write item, so a later detection reads
            // instead of writing.
            if (ACTION_READ_TAG.equals(intent.getAction()) ||
                    ACTION_READ_TAG_FOR_WIDGET.equals(intent.getAction()) ||
                    ACTION_READ_TAG_FOR_NOTIFY.equals(intent.getAction()) ||
                    ACTION_STOP_TAG.equals(intent.getAction())) {
                mWriteTagItem = null;
            }

            // Together with the NFC check below, only devices where isMfc holds and isNfcHardware
            // does not get past this point.
            if (!TagReader.isNfcHardware(getApplicationContext()) && !TagReader.isMfc(getApplicationContext())) {
                if (Util.isDebug()) Log.d(TAG, "## disable mobile.");
                Toast.makeText(getApplicationContext(), R.string.msg_failed_felica, Toast.LENGTH_SHORT).show();
                destroy();
                return;
            }

            // Destroying here lets onDestroy show the airplane-mode toast.
            if (Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1) {
                if (Util.isDebug()) Log.d(TAG, "## air plane mode.");
                destroy();
                return;
            }

            // Cleared so that a later airplane-mode stop shows its toast again.
            isAirplaneMode = false;

            // The encrypted serial is the client id. An empty one stops the start, and below it
            // must match the stored "serial_number" before monitoring can turn on.
            String clientId = Util.crypt(Util.getSerialNumber(getApplicationContext()));
            if (Util.isEmpty(clientId)) {
                if (Util.isDebug()) Log.d(TAG, "## no sim.");
                Toast.makeText(getApplicationContext(), R.string.msg_failed_sim, Toast.LENGTH_SHORT).show();
                destroy();
                return;
            }

            if (TagReader.isNfcHardware(getApplicationContext())) {
                if (Util.isDebug()) Log.d(TAG, "## nfc.");
                Toast.makeText(getApplicationContext(), R.string.msg_failed_polling_request, Toast.LENGTH_SHORT).show();
                destroy();
                return;
            }

            // isMon is the requested state and acts as a toggle: a start while monitoring asks for
            // off, a start while idle asks for on, and STOP always asks for off. For example, a
            // widget tap while running gives isMon false, which leads to SHUTDOWN,
            // changeStatus(false) and destroy, and the worker loop exits at its next step.
            boolean isMon = false;
            if (!isMonitoring()) isMon = true;

            if (ACTION_STOP_TAG.equals(intent.getAction())) {
                isMon = false;
            }

            // The version name is stored on the first run only. After a version change,
            // "terms_and_conditions" is removed so the check below sends the user back to the top
            // view.
            String version = sharedPreferences.getString("version_info", null);
            if (version == null) {
                Editor ed = sharedPreferences.edit();
                ed.putString("version_info", Util.getVersionName(getApplicationContext()));
                ed.commit();
            }
            else if (!version.equalsIgnoreCase(Util.getVersionName(getApplicationContext()))) {
                Editor ed = sharedPreferences.edit();
                ed.remove("terms_and_conditions");
                ed.commit();
            }

            // Only a turn-on request needs accepted terms and a client id that matches the stored
            // serial; a turn-off request passes regardless.
            if (isMon && (!sharedPreferences.getBoolean("terms_and_conditions", false) ||
                    !clientId.equals(sharedPreferences.getString("serial_number", "")))) {
                if (Util.isDebug()) Log.d(TAG, "## not terms and conditions.");
                sendBroadcast(new Intent("com.ixvano.android.ictrw.ViewTopAction.VIEW"));
                destroy();
                return;
            }

            // A locked state ends the service for either request. An uninitialized state blocks
            // only turn-on requests.
            if (FelicaUtil.getInstance().isLockedFelica()) {
                destroy();
                return;
            }
            else if (isMon && !sharedPreferences.getBoolean("initialized_felica", false)) {
                if (!FelicaUtil.getInstance().isCheckingInitializedFelica() && !FelicaUtil.getInstance().isLockedFelica()) {
                    Toast.makeText(getApplicationContext(), R.string.msg_felica_not_initialized_force, Toast.LENGTH_LONG).show();
                }
                if (Util.isDebug()) Log.d(TAG, "## not initialize FeliCa.");
                destroy();
                return;
            }

            // While asleep, a turn-on request ends the service and a turn-off request returns with
            // nothing changed.
            if (isSleep) {
                if (Util.isDebug()) Log.d(TAG, "## Sleep.");
                if (isMon) {
                    destroy();
                }
                return;
            }
            else if (isBatteryCharge != null && isBatteryCharge) {
                if (Util.isDebug()) Log.d(TAG, "## isPauseState(PAUSE_STATE_NONE)=" + isPauseState(PAUSE_STATE_NONE) + ", pauseState=" + pauseState + ", isWidgetOn=" + isWidgetOn + ", isNotifyOn=" + isNotifyOn);
                if (Util.isDebug()) Log.d(TAG, "## isMon=" + isMon);
                if (Util.isDebug()) Log.d(TAG, "## intent.getAction()=" + intent.getAction());
                if (isMon) {
                    if (Util.isDebug()) Log.d(TAG, "## Battery charge.");

                    if (ACTION_READ_TAG_FOR_WIDGET.equals(intent.getAction()) || ACTION_READ_TAG_FOR_NOTIFY.equals(intent.getAction())) {
                        Toast.makeText(getApplicationContext(), R.string.msg_battery_charging, Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!isBatteryChargeForShowMessage) {
                            Toast.makeText(getApplicationContext(), R.string.msg_battery_charging, Toast.LENGTH_LONG).show();
                        }
                        isBatteryChargeForShowMessage = true;
                    }
                    destroy();
                }
                else if (ACTION_READ_TAG_FOR_WIDGET.equals(intent.getAction()) || ACTION_READ_TAG_FOR_NOTIFY.equals(intent.getAction())) {
                    Toast.makeText(getApplicationContext(), R.string.msg_battery_charging, Toast.LENGTH_LONG).show();
                }
                return;
            }
            else if ((ACTION_READ_TAG_FOR_WIDGET.equals(intent.getAction()) ||
                    ACTION_READ_TAG_FOR_NOTIFY.equals(intent.getAction())) &&
                    isPauseState(PAUSE_STATE_CONFLICT)) {
                if (Util.isDebug()) Log.d(TAG, "## conflict.");
                Toast.makeText(getApplicationContext(), getString(R.string.msg_felica_conflict_read, getConflictAppName()), Toast.LENGTH_LONG).show();
                return;
            }
            else if (!ACTION_READ_TAG_FOR_WIDGET.equals(intent.getAction()) &&
                    !ACTION_READ_TAG_FOR_NOTIFY.equals(intent.getAction())
                    ||
                    !isPauseState(PAUSE_STATE_CONFLICT_RETURN)
                    ) {
                // On turn-on, the start time is recorded and "polling_time" is copied into
                // "polling_time2". On turn-off, pauseState becomes SHUTDOWN.
                isMonitoring = isMon;
                Editor edit = sharedPreferences.edit();
                if (isMonitoring()) {
                    edit.putLong("polling_start_time", System.currentTimeMillis());
                    edit.putInt("polling_time2", sharedPreferences.getInt("polling_time", Integer.MAX_VALUE));
                }
                else {
                    pauseState = PAUSE_STATE_SHUTDOWN;
                }
                if (ACTION_READ_TAG_FOR_WIDGET.equals(intent.getAction()) ||
                        ACTION_READ_TAG_FOR_NOTIFY.equals(intent.getAction())) {
                    // Only widget and notify starts persist "always_polling", which the receiver
                    // reads on screen off to choose between pausing and destroying.
                    edit.putBoolean("always_polling", isMonitoring);
                }
                edit.commit();

                // changeStatus returns false only for a stop, after it has destroyed the service.
                // If a worker is already running, the status update is enough, since that loop
                // picks up isMonitoring itself.
                if (!changeStatus(isMonitoring()) || isThread) {
                    return;
                }
            }
            else {
                if (Util.isDebug()) Log.d(TAG, "## reset conflict waiting.");
                Editor edit = sharedPreferences.edit();
                edit.remove("polling_stop_time");
                edit.commit();
                return;
            }

            // A new worker starts with no pause reasons set.
            pauseState = PAUSE_STATE_NONE;

            // Runs roughly one step per TIME_UNIT milliseconds. isThread and isMonitoring are set
            // here and cleared in finally, whatever way the loop ends.
            new Thread() {
                public void run() {
                    isThread = true;
                    isMonitoring = true;
                    try {
                        mActivityMgr = null;
                        boolean isConflict = false;
                        boolean isInterval = false;
                        String conflictName = null;
                        // "polling_time" is in seconds, and Integer.MAX_VALUE means no limit. An
                        // external request uses ExternalUtil's timeout instead.
                        int time = sharedPreferences.getInt("polling_time", Integer.MAX_VALUE);
                        if (ExternalUtil.getInstance().isExternal()) {
                            time = ExternalUtil.getInstance().getExternalTimeout();
                        }
                        int activeTime = 0;
                        int inactiveTime = 0;
                        // With a time of 30 s and a unit of 100, stepsPerSecond is 10 and
                        // count is 300 steps. A unit that does not divide 1000 shortens the run:
                        // 300 gives 3 steps, or 0.9 s per nominal second. A unit above 1000 gives
                        // 0 steps, and a unit of 0 throws ArithmeticException here, which is
                        // caught below.
                        int stepsPerSecond = 1000 / TIME_UNIT;
                        int count;
                        if (time == Integer.MAX_VALUE) {
                            count = Integer.MAX_VALUE;
                        }
                        else {
                            count = time * stepsPerSecond;
                        }

                        // i counts elapsed steps. It is reset during sleep or charge pauses, so
                        // the timeout starts over after the pause.
                        for (int i = 0; i < count; i++) {
                            long startTime = System.currentTimeMillis();

                            if (!isSleep && (isBatteryCharge == null || !isBatteryCharge) && !FelicaUtil.getInstance().isCheckingInitializedFelica()) {
                                if (!FelicaUtil.getInstance().isCheckingInitializedFelica()) {
                                    removePauseState(PAUSE_STATE_INITIALIZE_FELICA);
                                }
                            }
                            else {
                                // Idle branch for sleep, charging or an initialization check:
                                // detection is stopped, the thread waits two units, and the start
                                // time is restamped. Setting i to 0 before continue makes the next
                                // step i = 1.
                                TagReader.stopDetect(getApplicationContext());
                                // A stop while paused for sleep or charging ends the loop here,
                                // since the receiver that ends the pause is gone once the service
                                // is destroyed.
                                if (!isMonitoring() && !FelicaUtil.getInstance().isCheckingInitializedFelica()) {
                                    pauseState = PAUSE_STATE_SHUTDOWN;
                                    changeStatus(false);
                                    return;
                                }

                                Thread.sleep(TIME_UNIT * 2);

                                i = 0;
                                Editor edit = sharedPreferences.edit();
                                edit.putLong("polling_start_time", System.currentTimeMillis());
                                edit.putInt("polling_time2", sharedPreferences.getInt("polling_time", Integer.MAX_VALUE));
                                edit.commit();

                                if (FelicaUtil.getInstance().isCheckingInitializedFelica()) {
                                    addPauseState(PAUSE_STATE_INITIALIZE_FELICA);
                                }
                                continue;
                            }
                            // Clearing "initialized_felica" in preferences ends the loop through
                            // the timeout cleanup below.
                            if (!sharedPreferences.getBoolean("initialized_felica", false)) {
                                break;
                            }

                            // Fetched lazily and reset to null at thread start, so each worker
                            // looks it up once.
                            if (mActivityMgr == null) {
                                mActivityMgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                            }
                            isConflict = false;
                            conflictName = null;
                            // A non-null result means a listed app was found. Its top activity's
                            // package label becomes the conflict name; a package that cannot be
                            // found throws into the catch below, which destroys the service.
                            // "polling_stop_time" is restamped on every step that sees the
                            // blocker, so the resume wait counts from the last sighting.
                            RunningTaskInfo taskInfo = Util.checkConflictAppInfo(getApplicationContext(), mActivityMgr, FELICA_STOP_APPLICATIONS);
                            if (taskInfo != null) {
                                isConflict = true;
                                addPauseState(PAUSE_STATE_CONFLICT);
                                conflictName = (String) getPackageManager().getApplicationLabel(
                                        getPackageManager().getApplicationInfo(
                                                taskInfo.topActivity.getPackageName(), 0));
                                if (Util.isDebug()) Log.d(TAG, "## Conflict App Running. PackageName=" + taskInfo.topActivity.getPackageName() + ", ClassName=" + taskInfo.topActivity.getClassName() + ", AppName=" + conflictName);

                                Editor edit = sharedPreferences.edit();
                                edit.putLong("polling_stop_time", System.currentTimeMillis());
                                edit.commit();
                            }

                            if (!isConflict) {
                                removePauseState(PAUSE_STATE_CONFLICT);
                            }

                            // With active 3000, inactive 1000 and a unit of 100: step 31 pushes
                            // activeTime to 3100 and starts the pause. Steps 31 to 40 pause as
                            // inactiveTime climbs to 1000. At step 41 inactiveTime reaches 1100,
                            // both counters reset, and that step polls again.
                            isInterval = false;
                            if (!isConflict && POLLING_INTERVAL_ACTIVE_TIME != 0 && POLLING_INTERVAL_INACTIVE_TIME != 0) {
                                activeTime += TIME_UNIT;
                                if (POLLING_INTERVAL_ACTIVE_TIME < activeTime) {
                                    isInterval = true;
                                    addPauseState(PAUSE_STATE_INTERVAL);
                                    inactiveTime += TIME_UNIT;
                                    if (POLLING_INTERVAL_INACTIVE_TIME < inactiveTime) {
                                        isInterval = false;
                                        removePauseState(PAUSE_STATE_INTERVAL);
                                        activeTime = inactiveTime = 0;
                                    }
                                }
                            }

                            boolean result = false;
                            boolean isPolling = false;
                            // Pause branch. When stopDetect returns true, or on the first step of
                            // a blocked run, the status is switched off if that kind of
                            // notification is enabled. The toast is posted through the handler
                            // created on the main thread in onCreate, not shown from this worker
                            // thread.
                            if (isConflict || isInterval) {
                                result = TagReader.stopDetect(getApplicationContext());
                                if (result || (isConflict && i == 0)) {
                                    if (isConflict && ENABLE_CONFLICT_NOTIFICATION || isInterval && ENABLE_INTERVAL_NOTIFICATION) {
                                        changeImage(isPolling);
                                        notifyStatusBar(isPolling);

                                        if (isConflict && ENABLE_CONFLICT_NOTIFICATION) {
                                            conflictAppName = conflictName;
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The "app_foreground" flag in the "application"
                                                    // preferences picks the toast that names the blocker
                                                    // or the background variant.
                                                    if (getSharedPreferences("application", Context.MODE_PRIVATE)
                                                            .getBoolean("app_foreground", false)) {
                                                        Toast.makeText(getApplicationContext(), getString(R.string.msg_felica_conflict_read, getConflictAppName()), Toast.LENGTH_LONG).show();
                                                    }
                                                    else {
                                                        Toast.makeText(getApplicationContext(), getString(R.string.msg_felica_conflict_read_background), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                                else {
                                    // When stopDetect returns false, the status is reposted only
                                    // when the blocker's name changes, or when a remembered
                                    // blocker is gone and the resume wait has passed.
                                    if (conflictName != null && !conflictName.equals(conflictAppName)) {
                                        conflictAppName = conflictName;
                                        if (ENABLE_CONFLICT_NOTIFICATION) {
                                            changeImage(isPolling);
                                            notifyStatusBar(isPolling);
                                        }
                                    }
                                    else if (conflictName == null && conflictAppName != null &&
                                            APPS_BLOCK_RETURN_TIME < System.currentTimeMillis() - sharedPreferences.getLong("polling_stop_time", 0)) {
                                        conflictAppName = conflictName;
                                        if (ENABLE_CONFLICT_NOTIFICATION) {
                                            changeImage(!isPolling);
                                            notifyStatusBar(!isPolling);
                                        }
                                    }
                                }
                            }
                            else if (APPS_BLOCK_RETURN_TIME < System.currentTimeMillis() - sharedPreferences.getLong("polling_stop_time", 0)) {
                                result = TagReader.startDetect(getApplicationContext(),
                                        pollingStartedListener, mCompleteListener, mWriteTagItem);
                                isPolling = true;

                                Editor edit = sharedPreferences.edit();
                                edit.remove("polling_stop_time");
                                edit.commit();

                                if (result) {
                                    if (isPauseState(PAUSE_STATE_CONFLICT_RETURN) && ENABLE_CONFLICT_NOTIFICATION || ENABLE_INTERVAL_NOTIFICATION) {
                                        changeImage(isPolling);
                                        notifyStatusBar(isPolling);

                                        if (isPauseState(PAUSE_STATE_CONFLICT_RETURN) && ENABLE_CONFLICT_NOTIFICATION) {
                                            conflictAppName = conflictName;
                                        }
                                    }
                                }
                                else {
                                    // When startDetect returns false but a remembered blocker has
                                    // disappeared, the name is cleared and the polling status is
                                    // shown again.
                                    if (conflictName == null && conflictAppName != null) {
                                        conflictAppName = conflictName;
                                        if (ENABLE_CONFLICT_NOTIFICATION) {
                                            changeImage(isPolling);
                                            notifyStatusBar(isPolling);
                                        }
                                    }
                                }
                                removePauseState(PAUSE_STATE_CONFLICT_RETURN);
                            }
                            else {
                                addPauseState(PAUSE_STATE_CONFLICT_RETURN);
                            }

                            // Brings the indicator in line with pauseState. An unpaused step
                            // requests the polling status, and a paused step requests the stopped
                            // status while an indicator reads on.
                            if (isPauseState(PAUSE_STATE_NONE) && (!isWidgetOn || !isNotifyOn)) {
                                if (Util.isDebug()) Log.d(TAG, "## isPauseState(PAUSE_STATE_NONE)=" + isPauseState(PAUSE_STATE_NONE) + ", pauseState=" + pauseState + ", isWidgetOn=" + isWidgetOn + ", isNotifyOn=" + isNotifyOn);
                                changeImage(true);
                                notifyStatusBar(true);
                            }
                            if (!isPauseState(PAUSE_STATE_NONE) && (isWidgetOn || isNotifyOn)) {
                                if (Util.isDebug()) Log.d(TAG, "## isPauseState(PAUSE_STATE_NONE)=" + isPauseState(PAUSE_STATE_NONE) + ", pauseState=" + pauseState + ", isWidgetOn=" + isWidgetOn + ", isNotifyOn=" + isNotifyOn);
                                changeImage(false);
                                notifyStatusBar(false);
                            }

                            // Airplane mode breaks out to the cleanup below. Otherwise the flag is
                            // cleared so a later airplane stop can toast again.
                            if (Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1) {
                                break;
                            }
                            else {
                                isAirplaneMode = false;
                            }

                            // A stop request from onStart, the receiver or onDestroy is seen here,
                            // at the end of the step in which it arrived.
                            if (!isMonitoring()) {
                                TagReader.stopDetect(getApplicationContext());
                                pauseState = PAUSE_STATE_SHUTDOWN;
                                changeStatus(false);
                                return;
                            }
                            else {
                                // keep the counter from overflowing when polling has no time limit
                                if (time == Integer.MAX_VALUE) {
                                    if (1073741823 < i) {
                                        i = 1;
                                    }
                                }

                                // interval processing
                                long t = System.currentTimeMillis() - startTime;
                                // If the step finished early, the thread sleeps out the rest of
                                // TIME_UNIT. A step that overran a limited run also skips the
                                // steps it used: with a unit of 100 and t of 250, i grows by 2 and
                                // the thread sleeps 50. A negative t (clock moved back) or t
                                // exactly equal to TIME_UNIT causes no sleep.
                                if (0 <= t && t < TIME_UNIT) {
                                    Thread.sleep(TIME_UNIT - t);
                                }
                                else if (TIME_UNIT < t && time != Integer.MAX_VALUE) {
                                    i += t / TIME_UNIT;
                                    Thread.sleep(TIME_UNIT - (t % TIME_UNIT));
                                }
                            }
                        }

                        // Reached on timeout, on a cleared initialization flag or on airplane
                        // mode. For write and external requests, the listener is told of the
                        // failure so their views get a null item.
                        TagReader.stopDetect(getApplicationContext());
                        pauseState = PAUSE_STATE_SHUTDOWN;
                        stopMonitoring();
                        mWriteTagItem = null;
                        changeStatus(false);
                        if (Util.isDebug()) Log.d(TAG, "## mCompleteListener=" + mCompleteListener + ", Action=" + intent.getAction());
                        if (mCompleteListener != null &&
                                (ACTION_WRITE_TAG.equals(intent.getAction()) ||
                                    ACTION_EXTERNAL_TAG.equals(intent.getAction()))) {
                            mCompleteListener.onComplete(false, null);
                        }
                    }
                    catch (Exception e) {
                        Log.e(TAG, "## " + e.getMessage(), e);
                        MonitoringService.this.destroy();
                    }
                    finally {
                        isThread = false;
                        isMonitoring = false;
                    }
                }
            }.start();
        }
        catch (Exception e) {
            Log.e(TAG, "## " + e.getMessage(), e);
            if (intent != null && !ACTION_STOP_TAG.equals(intent.getAction())) {
                Toast.makeText(getApplicationContext(), getString(R.string.msg_failed_polling_request), Toast.LENGTH_SHORT).show();
            }
            destroy();
            return;
        }
    }

    private Runnable pollingStartedListener = new Runnable() {
        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    };

    /**
     * インディケータ、ステータスバーを変更する
     */
    private boolean changeStatus(boolean isPolling) {
        boolean ret = true;
        if (isPolling) {
            ret = changeStatus(POLLING_START);
        }
        else {
            ret = changeStatus(POLLING_STOP);
        }

        return ret;
    }

    /**
     * Does nothing when the flag is already STARTED and START is requested. Otherwise it records
     * the flag and refreshes the indicator and notification, and STOP also calls destroy and
     * returns false.
     */
    private boolean changeStatus(int pollingFlag) {
        boolean ret = true;
        if (mPollingFlag != POLLING_STARTED || pollingFlag != POLLING_START) {
            mPollingFlag = pollingFlag;

            changeImage(pollingFlag);
            notifyStatusBar(pollingFlag);

            if (POLLING_STOP == pollingFlag) {
                ret = false;
                destroy();
            }
        }
        return ret;
    }

    private void changeImage(boolean isPolling) {
        if (isPolling) {
            changeImage(POLLING_START);
        }
        else {
            changeImage(POLLING_STOP);
        }
    }

    /**
     * Here it only records the flag in mPollingFlag, under the same guard as changeStatus.
     */
    private void changeImage(int pollingFlag) {
        if (Util.isDebug()) Log.d(TAG, "## changeImage. isPolling=" + pollingFlag);

        if (mPollingFlag != POLLING_STARTED || pollingFlag != POLLING_START) {
            mPollingFlag = pollingFlag;
        }
    }

    public void notifyStatusBar(boolean isPolling) {
        if (isPolling) {
            notifyStatusBar(POLLING_START);
        }
        else {
            notifyStatusBar(POLLING_STOP);
        }
    }

    /**
     * Picks the message for the flag, records whether the status now reads as on, and passes the
     * "show_notification" setting (default true) to Util.updateStatusBar.
     */
    public void notifyStatusBar(int pollingFlag) {
        if (Util.isDebug()) Log.d(TAG, "## notifyStatusBar. pollingFlag=" + pollingFlag);
        if (mPollingFlag != POLLING_STARTED || pollingFlag != POLLING_START) {
            mPollingFlag = pollingFlag;

            String message = "";
            if (pollingFlag == POLLING_START) {
                message = getString(R.string.msg_notification_entry_start);
                isNotifyOn = true;
            }
            else if (pollingFlag == POLLING_STOP) {
                message = getString(R.string.msg_notification_entry_stop);
                isNotifyOn = false;
            }
            else if (pollingFlag == POLLING_STARTED) {
                message = getString(R.string.msg_notification_entry_started);
                isNotifyOn = true;
            }

            Util.updateStatusBar(getApplicationContext(),
                    sharedPreferences.getBoolean("show_notification", true),
                    pollingFlag, message);
        }
    }

    /**
     * stopSelf asks the system to stop the service; onDestroy follows later on the main thread,
     * not inside this call.
     */
    public void destroy() {
        stopSelf();
    }

    /**
     * Sets SHUTDOWN and clears isMonitoring, so a running worker exits at its next step. Only
     * isMfc devices also stop and reset the reader here and post the stopped status. The polling
     * timestamps are removed so a later start sees no resume wait.
     */
    @Override
    public void onDestroy() {
        if (Util.isDebug()) Log.v(TAG, "## onDestroy");

        if (Util.isDebug()) Log.v(TAG, "## destroy");

        if (Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1
                && !isAirplaneMode) {
            Toast.makeText(getApplicationContext(), R.string.msg_failed_airplane_mode, Toast.LENGTH_SHORT).show();

            isAirplaneMode = true;
        }

        pauseState = PAUSE_STATE_SHUTDOWN;

        if (TagReader.isMfc(getApplicationContext())) {
            if (TagReader.isPolling()) {
                TagReader.stopDetect(getApplicationContext());
            }
            TagReader.resetNfcTagManager();

            stopMonitoring();
            changeImage(false);
            notifyStatusBar(false);
        }
        else {
            stopMonitoring();
        }
        SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
        Editor edit = sp.edit();
        edit.remove("polling_start_time");
        edit.remove("polling_time2");
        edit.remove("polling_stop_time");
        edit.commit();

        // The receiver is registered only on devices without NFC hardware; unregistering one that
        // was never registered throws IllegalArgumentException, which is ignored.
        try {
            unregisterReceiver(mReceiver);
        }
        catch (Exception e) {
        }
    }

    /**
     * Turns screen, shutdown, battery and USB-storage broadcasts into isSleep, isBatteryCharge and
     * pause flags. sleepFlag and batteryFlag become non-null only when an event changed one of
     * these states, and that gates the status refresh at the end.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Util.isDebug()) Log.v(TAG, "#### BroadcastReceiver received : " + action);
            Boolean sleepFlag = null;
            Boolean batteryFlag = null;

            boolean isFirstCharge = false;
            if (action.equals(Intent.ACTION_USER_PRESENT)) {
                isSleep = false;
                sleepFlag = isSleep;
                removePauseState(PAUSE_STATE_SLEEP);
            }
            else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // A screen turned on while the keyguard still shows keeps the sleep pause;
                // USER_PRESENT ends it once unlocked.
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                if (!keyguardManager.inKeyguardRestrictedInputMode()) {
                    isSleep = false;
                    sleepFlag = isSleep;
                    removePauseState(PAUSE_STATE_SLEEP);
                }
            }
            else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
                // On screen off, a pending write or a start without "always_polling" ends the
                // service; otherwise monitoring pauses for sleep.
                if (mWriteTagItem != null || !sp.getBoolean("always_polling", false)) {
                    destroy();
                }
                else {
                    isSleep = true;
                    sleepFlag = isSleep;
                    addPauseState(PAUSE_STATE_SLEEP);
                }
            }
            else if (action.equals(Intent.ACTION_SHUTDOWN)) {
                destroy();
            }
            else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                // Discharging or not-charging clears the charge state. Charging, full, or an AC or
                // USB plug sets it, provided status is not UNKNOWN. Any other combination leaves
                // the state and batteryFlag alone, so no refresh follows. Because
                // ACTION_BATTERY_CHANGED is sticky, registering in onCreate delivers the current
                // state at once, which is how a device already charging gets its first-charge
                // toast.
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                if (Util.isDebug()) Log.v(TAG, "#### ACTION_BATTERY_CHANGED plugged : " + plugged);
                if (Util.isDebug()) Log.v(TAG, "#### ACTION_BATTERY_CHANGED status : " + status);
                if (status == BatteryManager.BATTERY_STATUS_DISCHARGING || status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
                    isBatteryCharge = false;
                    batteryFlag = isBatteryCharge;
                    removePauseState(PAUSE_STATE_BATTERY_CHARGE);

                    isBatteryChargeForShowMessage = false;
                }
                else if (status != BatteryManager.BATTERY_STATUS_UNKNOWN &&
                        (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL ||
                        plugged == BatteryManager.BATTERY_PLUGGED_AC ||
                        plugged == BatteryManager.BATTERY_PLUGGED_USB)) {
                    if (isBatteryCharge == null) {
                        isFirstCharge = true;
                    }
                    isBatteryCharge = true;
                    batteryFlag = isBatteryCharge;
                    addPauseState(PAUSE_STATE_BATTERY_CHARGE);
                }
            }
            else if (action.equals(Intent.ACTION_UMS_CONNECTED)) {
                if (isBatteryCharge == null) {
                    isFirstCharge = true;
                }
                isBatteryCharge = true;
                batteryFlag = isBatteryCharge;
                addPauseState(PAUSE_STATE_BATTERY_CHARGE);
            }
            else if (action.equals(Intent.ACTION_UMS_DISCONNECTED)) {
                isBatteryCharge = false;
                batteryFlag = isBatteryCharge;
                removePauseState(PAUSE_STATE_BATTERY_CHARGE);

                isBatteryChargeForShowMessage = false;
            }

            // Sleeping or charging stops detection asynchronously and shows the stopped status.
            // With no pause flags at all, the polling status is shown.
            if (sleepFlag != null || batteryFlag != null) {
                if (Util.isDebug()) Log.v(TAG, "## pauseState=" + pauseState);
                if (isSleep || isBatteryCharge != null && isBatteryCharge) {
                    if (isFirstCharge) {
                        Toast.makeText(getApplicationContext(), R.string.msg_battery_charging, Toast.LENGTH_LONG).show();
                        isBatteryChargeForShowMessage = true;
                    }

                    TagReader.stopDetectAsync(getApplicationContext());
                    notifyStatusBar(false);
                    changeImage(false);
                }
                else if (isPauseState(PAUSE_STATE_NONE)) {
                    notifyStatusBar(true);
                    changeImage(true);
                }
            }
        }
    };

    /**
     * A bound client's "tag_item" extra becomes the item the next detection writes.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (Util.isDebug()) Log.v(TAG, "## onBind");
        mWriteTagItem = intent.getParcelableExtra("tag_item");
        if (Util.isDebug()) Log.v(TAG, "## write item=" + mWriteTagItem);
        return new MonitoringBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        if (Util.isDebug()) Log.v(TAG, "## onRebind");
        mWriteTagItem = intent.getParcelableExtra("tag_item");
        if (Util.isDebug()) Log.v(TAG, "## write item=" + mWriteTagItem);
    }

    /**
     * Returning true makes the system call onRebind on later binds, which reloads the write item
     * from the new intent.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (Util.isDebug()) Log.v(TAG, "## onUnbind");
        mWriteTagItem = null;
        return true;
    }

    /**
     * Lets a client in the same process reach the service instance directly through the binder.
     */
    public class MonitoringBinder extends Binder {
        public MonitoringService getService() {
            return MonitoringService.this;
        }
    }
}
