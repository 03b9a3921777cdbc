/*
 * Wraps one shared FeliCa connection for the app. It connects to the FeliCa service, opens the
 * chip, checks whether the chip is initialized or locked, and pushes data built from a TagItem.
 * Callers give connectFelica a Runnable and an optional Handler, and the singleton stores that
 * pair. The pair runs at once when the service is already connected. Otherwise it runs later from
 * the FelicaEventListener callbacks or from a failed activateFelica, and it is cleared after one
 * run. Each continuation opens the chip, does its work, and then closes and disconnects in finally
 * blocks. Tag monitoring is stopped around these steps and started again afterwards.
 */
package com.ixvano.android.ictrw.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.felicanetworks.mfc.AppInfo;
import com.felicanetworks.mfc.Felica;
import com.felicanetworks.mfc.FelicaEventListener;
import com.felicanetworks.mfc.FelicaException;
import com.felicanetworks.mfc.PushIntentSegment;
import com.felicanetworks.mfc.PushSegment;
import com.felicanetworks.mfc.PushStartBrowserSegment;
import com.felicanetworks.mfc.PushStartMailerSegment;
import com.ixvano.android.ictrw.R;
import com.ixvano.android.ictrw.activity.BarcodeActivity;
import com.ixvano.android.ictrw.activity.MakeActivity;
import com.ixvano.android.ictrw.activity.ReadListActivity;
import com.ixvano.android.ictrw.activity.TopActivity;
import com.ixvano.android.ictrw.item.TagItem;
import com.ixvano.android.ictrw.service.MonitoringService;

/**
 * The one instance is also the listener passed to activateFelica, so its callbacks find the
 * Runnable and Handler stored by the last connectFelica call. The initialization and lock flags
 * are static, while the handle, the continuation and the push flag are instance fields. Because
 * there is only one instance, both kinds act as state shared by the whole process.
 */
public class FelicaUtil implements FelicaEventListener {
    /** DON'T CHANGE. Log tag */
    private static final String TAG = FelicaUtil.class.getSimpleName();

    /** DON'T CHANGE. Initialize required App packageName */
    public static final String INIT_FELICA_APP_PACKAGE_NAME = "com.felicanetworks.mfs";
    /** DON'T CHANGE. Initialize required App classname */
    public static final String INIT_FELICA_APP_CLASS_NAME = "com.felicanetworks.mfs.MobileFeliCaSettings";

    /** DON'T CHANGE. Permits passed to Felica#activateFelica() */
    private static final String[] FELICA_PERMITS = {
        "MIICVTCCAUwWBDAwMDEWAjAyFgYwMDAwMDAWDFNOMDAwMDAwMDM1NhYEMDAwMDAqGBMyMDExMTEwOTAwMDAwMCswOTAwGBMyMDk5MTIzMTIzNTk1OSswOTAwFghTVjAwMDA4NRYzaHR0cHM6Ly9tcy5mbm9wZi5qcC93cy9yZXZvY2F0aW9uP2s9MDImaT0xMDAwMDEmbj0xMIG4MBIWBDAwMDEECjAIFgYxMDAwMDEwdBYEMDAwMgRsMGoEAgAABAIABDBgMB4WBEZFRTEwFjAUFggwMDAwMDAwORYIMDAwMDAwMEIwHhYEMTJGQzAWMBQWCDAwMDAwMDA5FggwMDAwMDAwQjAeFgQ4OEI0MBYwFBYIMDAwMDAwMDkWCDAwMDAwMDBCMCwWBDAwMDQEJDAiBCCyYyEC6T+SEyuPkdNu31wOa32adhzl3TgO0qb6+EPqQAOCAQEAZE5LzRLeNxISuEwqCj8ZpC+73YtLS7nkWa9ttPoK/4/DGIHme7CE5PboZM7GQGJp++C9pY4wyo96RxiORmd/YbvUIei1QC6oaR5R2VB+2qQ9EHZajKH/tsItTg+TrQh7Lrq2yMh8h23alKl54Nl/d3WNEQ+KykjLXazbQeRCjJ1XCFuEVlUJNaE5pO0pI/TwFcAiXwRrejZN9GP4gj28aXtRQwF4BgKtcmiTg5/OVyYxuGvEz6AnrjGbace8He8zJFYyFxDpsbebaZznxUz5qWZAn/sMS5VujHPuIKs8EZAgUEX2uEn5TRWlavcP25CWW7GvYJkv3pE7KicjcHmDuw==",
        "MIICVTCCAUwWBDAwMDEWAjAyFgYwMDAwMDAWDFNOMDAwMDAwMDM1NxYEMDAwMDAqGBMyMDExMTEwOTAwMDAwMCswOTAwGBMyMDk5MTIzMTIzNTk1OSswOTAwFghTVjAwMDA4NRYzaHR0cHM6Ly9tcy5mbm9wZi5qcC93cy9yZXZvY2F0aW9uP2s9MDImaT0xMDAwMDImbj0xMIG4MBIWBDAwMDEECjAIFgYxMDAwMDIwdBYEMDAwMgRsMGoEAgAABAIABDBgMB4WBEZFRTEwFjAUFggwMDAwMDAwORYIMDAwMDAwMEIwHhYEMTJGQzAWMBQWCDAwMDAwMDA5FggwMDAwMDAwQjAeFgQ4OEI0MBYwFBYIMDAwMDAwMDkWCDAwMDAwMDBCMCwWBDAwMDQEJDAiBCCyYyEC6T+SEyuPkdNu31wOa32adhzl3TgO0qb6+EPqQAOCAQEAABqP6HGATkZ0g+8+Vu5Ts+PhETgQBeu+yvUHaaFyiluBvO9Ok/GDxKLmAgpoK2W28L6UjOVYeGwTotOrrCpbGipZUrtP3M3Hisag5g4NKK6BZC9kFXxTNSWvzoow6Ht1jRJaYjZ/7hg5sgHROu7RAh8bm17TPRIGkDMjd3sFMstHbJ2+TGCUWzcLRZbhoRsq1gX2uIGRejS3g8qwccpL4/JIgzEMA78/tJTW5dxbSp6JyydHWk6eQuTFYO4GQ0deSlaLa5gCr3GyZokb3pPzcSCCPS2AJv7P1oBqWzzpphSrqN3cXSHgtT4rY36gg2Q2Nq0Sqxwc+y+4Lp6fcNvEqQ==",
        "MIICVTCCAUwWBDAwMDEWAjAyFgYwMDAwMDAWDFNOMDAwMDAwMDM1OBYEMDAwMDAqGBMyMDExMTEwOTAwMDAwMCswOTAwGBMyMDk5MTIzMTIzNTk1OSswOTAwFghTVjAwMDA4NRYzaHR0cHM6Ly9tcy5mbm9wZi5qcC93cy9yZXZvY2F0aW9uP2s9MDImaT0xMDAwMDMmbj0xMIG4MBIWBDAwMDEECjAIFgYxMDAwMDMwdBYEMDAwMgRsMGoEAgAABAIABDBgMB4WBEZFRTEwFjAUFggwMDAwMDAwORYIMDAwMDAwMEIwHhYEMTJGQzAWMBQWCDAwMDAwMDA5FggwMDAwMDAwQjAeFgQ4OEI0MBYwFBYIMDAwMDAwMDkWCDAwMDAwMDBCMCwWBDAwMDQEJDAiBCCyYyEC6T+SEyuPkdNu31wOa32adhzl3TgO0qb6+EPqQAOCAQEAo/VftZAyrYz9JWgTymDTNNx5FDFdYc6evL0HbuOV0Eu/AOgXlI6eRCCBgPowHoUR6sEXgdqz3xZlnsbR4D5zx9JmOkW6qm2EYPGTzZ3w2tqXciCE0VLFduGw1JzqA3nuQRJe8C2cQVBIne6lq7TYkLiq3S3D6IJuybOjuctyOsYnw0zLHoyPsP20d3pOZVUqRHb14a1yx+xTvg6y96wn9LTiR+LeemvLmbt/56dx3ws4cW6JbwpW+FWL497OpFcb0Fe9AiG0CaJkwic1EgSvVv85F3YEb6J3FhmeL03IhBHzZyivrKDUfAFrX1T5M3Pw6PITw63WCv4oUTv8A8agAw==",
    };

    /** FeliCa Utility instance */
    private static final FelicaUtil instance = new FelicaUtil();
    /** Context */
    private Context context;
    /** Felica instance */
    private Felica felica = null;
    /** Dialog instance for FeliCa error */
    private Dialog initDialog = null;
    /** flag for FeliCa error : checking */
    private static boolean isCheckingInitializedFelica = false;
    /** flag for FeliCa error : checked */
    private static boolean isCheckedInitializedFelica = false;
    /** flag for FeliCa loked */
    private static boolean isLockedFelica = false;
    /** Handler instance */
    private Handler handler;
    /** Runnable instance */
    private Runnable runnable;

    /** Flag for PUSH processing */
    private boolean isPush = true;

    /**
     * Is checking FeliCa initialize
     * @return return is checking FeliCa initialize
     */
    public boolean isCheckingInitializedFelica() { return isCheckingInitializedFelica; }
    
    /**
     * Is checked FeliCa initialize
     * @return return is checked FeliCa initialize
     */
    public boolean isCheckedInitializedFelica() {
        // Set to true only after a check succeeded or found the chip locked. While it is true,
        // isInitializedFelica does nothing and checkFelicaLock is allowed to run.
        return isCheckedInitializedFelica;
    }
    
    /** Reset checked FeliCa flag */
    public void resetCheckedFelica() {
        // Clearing both flags lets the next isInitializedFelica call run a full check again. The
        // checking flag is not touched, so a check that is already running is not started a second
        // time.
        isLockedFelica = false;
        isCheckedInitializedFelica = false;
    }

    /**
     * Is lockd FeliCa
     * @return return is lockd FeliCa
     */
    public boolean isLockedFelica() { return isLockedFelica; }
    
    /** 
     * Set lockd FeliCa
     * @param lockedFelica is lockd
     */
    public void setLockedFelica(boolean lockedFelica) {
        // The isInitializedFelica continuation uses this setter, while checkFelicaLock writes the
        // static field directly.
        isLockedFelica = lockedFelica;
    }

    /**
     * Is PUSH
     * @return return is PUSH in progress
     */
    public boolean isPush() { return isPush; }
    
    /** Cancel PUSH */
    public void cancelPush() { isPush = false; }

    /**
     * Constructor
     */
    private FelicaUtil() {
    }

    /**
     * get instance
     * @return return FelicaUtil instance
     */
    public static FelicaUtil getInstance() {
        // The instance is created eagerly, so every caller shares the same flags, continuation and
        // FeliCa handle.
        return instance;
    }

    /**
     * Set Felica instance
     * @param felica Felica instance
     */
    public void setFelica(Felica felica) {
        // The handle comes from outside this class. checkFelica guards each operation against it
        // still being null, and in that case the operation returns false or does nothing.
        this.felica = felica;
    }

    /**
     * Set Context
     * @param context Context
     */
    public void setContext(final Context context) {
        // Holds the context most recently given to connectFelica, which calls this setter itself.
        this.context = context;
    }
    
    /** Initialize FeliCa Service */
    public void init() {
        // Delegates to the service connection singleton. pushSend calls this before connectFelica.
        FelicaServiceConnection.getInstance().init();
    }

    /**
     * Is connected FeliCa
     * @return return are already connected
     */
    public boolean isConnectedFelica() {
        // Only tells whether a handle has been set. disconnectFelica does not clear the handle.
        return this.felica != null;
    }

    /**
     * Connect FeliCa with RUN and HANDLER
     * @param context Context
     * @param runnable Runnable instance
     * @param handler Handler instance
     * @throws Exception can not get FeliCa
     */
    public void connectFelica(final Context context, final Runnable runnable, final Handler handler) throws Exception {
        // The pair is stored before connecting so that a later listener callback or a failed
        // activateFelica can run it. A stored pair that has not run yet is overwritten by this
        // call.
        this.runnable = runnable;
        this.handler = handler;
        connectFelica(context);
    }

    /**
     * Connect FeliCa
     * @param context Context
     * @throws Exception can not get FeliCa
     */
    public void connectFelica(final Context context) throws Exception {
        // Binds the service connection. If connect() reports an existing connection, the stored
        // continuation runs at once. Otherwise it stays stored for the listener callbacks.
        Log.d(this.getClass().getSimpleName(), "FeliCaUtil.connectFelica()");

        setContext(context);

        FelicaServiceConnection felicaConnection = FelicaServiceConnection.getInstance();
        // Records only that connect() returned without throwing, whatever boolean it returned. The
        // finally block reads it to tear down after a throw.
        boolean connected = false;
        try{
            felicaConnection.setContext(context);
            boolean result = felicaConnection.connect();
            connected = true;
            // A false result means the connection is still being set up. The continuation then
            // waits for finished, errorOccurred or an activation failure.
            if(result) {
                Log.d(FelicaUtil.class.getSimpleName(), "## Are already connected.");
                // With a handler the continuation runs later on that handler's thread; without one
                // it runs inline on the calling thread. Both fields are cleared afterwards so no
                // listener callback runs the same continuation again.
                if(runnable != null) {
                    // finish!
                    if (handler != null) { handler.post(runnable); }
                    else { runnable.run(); }
                    this.runnable = null;
                    this.handler = null;
                }
            }
        } catch(FelicaException e1){
            // Both catch blocks rethrow the same exception unchanged. Their only effect is that
            // the exception passes through the finally cleanup.
            throw e1;
        } catch(Exception e2){
            throw e2;
        } finally {
            // After connect() has thrown, disconnecting releases anything left half bound. A
            // failure of the disconnect itself is ignored, so the original exception still reaches
            // the caller.
            if(!connected) {
                try{
                    // for error
                    felicaConnection.disconnect();
                } catch (Exception e){
                }
            }
        }
    }

    /** Disconnect FeliCa */
    public void disconnectFelica() {
        // The chip is inactivated before the service is disconnected. Both steps swallow their
        // errors, so this method does not throw.
        if(Util.isDebug()) Log.d(this.getClass().getSimpleName(), "FeliCaUtil.disconnectFelica()");
        inactivateFelica();
        FelicaServiceConnection felicaConnection = FelicaServiceConnection.getInstance();
        try{
            felicaConnection.disconnect();
        } catch (Exception e){
        }
    }

    /**
     * Is FeliCa initialized
     * @param context Context
     * @param handler Handler instance
     * @param isShowDialog Is it a Dialog display
     */
    public void isInitializedFelica(final Context context, final Handler handler, final boolean isShowDialog) {
        // Runs only when no check is in progress and none has succeeded yet. A success or a lock
        // sets the checked flag, which turns later calls into no-ops until resetCheckedFelica.
        if(!isCheckingInitializedFelica && !isCheckedInitializedFelica) {
            // On devices where TagReader.isMfc returns false, this method does nothing.
            if(TagReader.isMfc(context)) {
                // The "settings" preferences hold the terms_and_conditions flag read below and the
                // initialized_felica result written by the continuation.
                final SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
                final ActivityManager manager = (ActivityManager)context.getSystemService(Activity.ACTIVITY_SERVICE);

                // If an app from the felica_stop_application_array list is running, the check does
                // not start, and the dialog below names that app instead.
                ActivityManager.RunningTaskInfo info = Util.checkConflictAppInfo(context, manager, context.getResources().getStringArray(R.array.felica_stop_application_array));
                if(info != null) {
                    // The shared flag in Util allows only one conflict dialog at a time. When
                    // isShowDialog is false, the conflict is ignored silently and no check is
                    // started.
                    if(!isShowDialog || Util.isShownConflictDialog()) {
                        // do nothing
                    } else {
                        Util.setShownConflictDialog(true);
                        String conflictName = "";
                        try{
                            // If looking up the label fails, the message is built with an empty
                            // name instead of stopping.
                            conflictName = (String)context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(info.topActivity.getPackageName(),0));
                        } catch( Exception e){
                        }
                        new AlertDialog.Builder(context)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.title_felica_error)
                        .setMessage(context.getString(R.string.msg_felica_conflict_initialize, conflictName))
                        .setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
                            // The OK button cancels the dialog, which runs the cancel listener
                            // below. So OK and back both finish an Activity context and clear the
                            // shown flag.
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if(context instanceof Activity) {
                                    ((Activity) context).finish();
                                }
                                Util.setShownConflictDialog(false);
                            }
                        }).show();
                    }
                } else {
                    // Repeats the outer guard right before the checking flag is set. That flag
                    // stays true until the continuation's finally block clears it, or until a
                    // connect failure clears it.
                    if(!isCheckingInitializedFelica && !isCheckedInitializedFelica) {
                        // Check!
                        isCheckingInitializedFelica = true;

                        // Remembers whether monitoring was running so the continuation can start
                        // it again. The service is stopped, given 200 ms, and tag detection is
                        // stopped before the chip is opened.
                        final boolean isPolling = MonitoringService.isMonitoring();
                        if(isPolling) {
                            // Polling止める
                            MonitoringService.stopMonitoring();
                            try{
                                Thread.sleep(200);
                            }catch(Exception e){}
                            TagReader.stopDetect(context);
                        }

                        // Finish & polling
                        final Runnable runnable = new Runnable() {
                            public void run() {
                                try{
                                    // checkInitializedFelica opens, closes and disconnects. Only
                                    // an exception thrown from it leads to the error branches
                                    // below; its boolean return is not read.
                                    getInstance().checkInitializedFelica();

                                    // 利用規約同意済み、または途中でポーリングを止めている場合はPolling再開
                                    if(isShowDialog && !MonitoringService.isMonitoring() && sp.getBoolean("terms_and_conditions", false) || isPolling) {
                                        // This branch is reached when this check stopped polling,
                                        // or when dialogs are enabled, monitoring is off and the
                                        // terms flag is true, because && binds tighter than || in
                                        // the condition. The ACTION_READ_TAG intent starts the
                                        // monitoring service again.
                                        final Intent intent = new Intent(context.getApplicationContext(), MonitoringService.class);
                                        intent.setAction("com.ixvano.android.ictrw.service.ACTION_READ_TAG");
                                        context.startService(intent);
                                        // ちょっと待つ
                                        try{
                                            Thread.sleep(100);
                                        }catch(Exception e){}
                                    }

                                    // 成功したら以降処理しない
                                    isCheckedInitializedFelica = true;
                                    // Stores the success so it can be read from the settings
                                    // preferences. commit writes synchronously before the
                                    // continuation returns.
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putBoolean("initialized_felica", true);
                                    editor.commit();
                                    return;

                                } catch(FelicaException fe) {
                                    // Show Dialog flag false
                                    if(!isShowDialog) return;

                                    // id 8 / type 55: Osaifu-Keitai is locked
                                    if(context!=null && fe.getID() == 8 && fe.getType() == 55) {
                                        // #lockd
                                        getInstance().setLockedFelica(true);

                                        // 成功扱い
                                        isCheckedInitializedFelica = true;
                                        // A locked chip is treated like a success. The checked
                                        // flag and the preference are both set, so no
                                        // initialization check runs again until
                                        // resetCheckedFelica.
                                        SharedPreferences.Editor editor = sp.edit();
                                        editor.putBoolean("initialized_felica", true);
                                        editor.commit();

                                        // Notify
                                        Toast.makeText(context, R.string.msg_osaifu_keitai_locked, Toast.LENGTH_SHORT).show();

                                        // 他画面起動の場合はBarcodeActivity起動
                                        if(context instanceof Activity) {
                                            final Activity activity = (Activity) context;
                                            // Any Activity other than BarcodeActivity is sent on
                                            // to BarcodeActivity. The anim_style extra is
                                            // style_left when coming from TopActivity or
                                            // MakeActivity, style_down from ReadListActivity, and
                                            // absent from any other Activity.
                                            if(!(context instanceof BarcodeActivity)) {
                                                final Intent intent = new Intent(activity.getApplicationContext(), BarcodeActivity.class);
                                                if(activity instanceof TopActivity || activity instanceof MakeActivity) {
                                                    intent.putExtra("anim_style", "style_left");
                                                } else if(activity instanceof ReadListActivity) {
                                                    intent.putExtra("anim_style", "style_down");
                                                }
                                                activity.startActivity(intent);
                                            }
                                        }
                                        // The lock path returns before the generic branches, and
                                        // the finally block still clears the checking flag.
                                        return;
                                    } else if(context!=null && (( fe.getID() == 8 && fe.getType() == 31) || (fe.getID() == 2 && fe.getType() == 5))) {
                                        // 未初期化: 失敗扱い
                                        SharedPreferences.Editor editor = sp.edit();
                                        // Stored as false, and the checked flag stays false, so
                                        // the next isInitializedFelica call checks again, for
                                        // example after the user comes back from the
                                        // initialization app.
                                        editor.putBoolean("initialized_felica", false);
                                        editor.commit();

                                        // ダイアログ消す
                                        try{
                                            // A dialog left over from an earlier failed check is
                                            // dismissed first, so only one not-initialized dialog
                                            // is on screen. Any failure while dismissing is
                                            // ignored.
                                            if(initDialog!=null && initDialog.isShowing()) {
                                                initDialog.dismiss();
                                            }
                                        }catch(Exception e){}

                                        // An Activity gets dialogs that can launch the
                                        // initialization app. Any other context gets a single
                                        // informational dialog with no action.
                                        if(context instanceof Activity) {
                                            // 起動させたい
                                            initDialog = Util.setNegativeButton(context, Util.setPositiveButton(context, new AlertDialog.Builder(context)
                                            .setTitle(R.string.title_felica_not_initialized)
                                            .setMessage(R.string.msg_felica_not_initialized), context.getString(R.string.msg_yes), new DialogInterface.OnClickListener(){
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // 初期化アプリを起動する。見つからない場合は通知して終了
                                                    final Intent intent = new Intent();
                                                    // The component is addressed by the fixed package
                                                    // and class constants. The result comes back to the
                                                    // Activity under
                                                    // Const.REQUEST_CODE_MOBILE_FELICA_SETTINGS.
                                                    intent.setComponent(new ComponentName(INIT_FELICA_APP_PACKAGE_NAME, INIT_FELICA_APP_CLASS_NAME));
                                                    try{
                                                        ((Activity) context).startActivityForResult(intent, Const.REQUEST_CODE_MOBILE_FELICA_SETTINGS);
                                                    } catch(Exception e) {
                                                    	// When the component cannot be started, a toast is
                                                    	// shown and the Activity finishes.
                                                    	Toast.makeText(context, R.string.msg_app_not_found_error, Toast.LENGTH_SHORT).show();
                                                    	if(context instanceof Activity) {
                                                            ((Activity) context).finish();
                                                        }
                                                    }
                                                    // Clearing the field means the next failed check
                                                    // does not try to dismiss a dialog that is already
                                                    // gone.
                                                    initDialog = null;
                                                }
                                            }), context.getString(R.string.msg_no), new DialogInterface.OnClickListener() {
                                                // Declining does not end the flow at once. A second
                                                // dialog offers the settings app again or finishing,
                                                // and cancelling that dialog also finishes the
                                                // Activity.
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // after setting or finish
                                                    Util.setNegativeButton(context, Util.setPositiveButton(context, new AlertDialog.Builder(context)
                                                    .setTitle(R.string.title_felica_not_initialized)
                                                    .setMessage(R.string.msg_felica_not_initialized2), context.getString(R.string.msg_setting), new DialogInterface.OnClickListener(){
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // 初期化アプリを起動する。見つからない場合は通知して終了
                                                            final Intent intent = new Intent();
                                                            intent.setComponent(new ComponentName(INIT_FELICA_APP_PACKAGE_NAME, INIT_FELICA_APP_CLASS_NAME));
                                                            try{
                                                                ((Activity) context).startActivityForResult(intent, Const.REQUEST_CODE_MOBILE_FELICA_SETTINGS);
                                                            } catch(Exception e) {
                                                            	Toast.makeText(context, R.string.msg_app_not_found_error, Toast.LENGTH_SHORT).show();
                                                            	if(context instanceof Activity) {
                                                                    ((Activity) context).finish();
                                                                }
                                                            }
                                                            initDialog = null;
                                                        }
                                                    }), context.getString(R.string.msg_finish), new DialogInterface.OnClickListener(){
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            if(context instanceof Activity) {
                                                                ((Activity) context).finish();
                                                            }
                                                            initDialog = null;
                                                        }
                                                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                        @Override
                                                        public void onCancel(DialogInterface dialog) {
                                                            if(context instanceof Activity) {
                                                                ((Activity) context).finish();
                                                            }
                                                            initDialog = null;
                                                        }
                                                    }).create().show();
                                                }
                                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                // Backing out of the first dialog finishes the
                                                // Activity but leaves initDialog set. The next
                                                // failed check dismisses it only if it is still
                                                // showing.
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    if(context instanceof Activity) {
                                                        ((Activity) context).finish();
                                                    }
                                                }
                                            }).create();
                                            // The dialog is kept in initDialog so a later failed
                                            // check can find it and dismiss it.
                                            initDialog.show();
                                        } else {
                                            new AlertDialog.Builder(context)
                                            .setTitle(R.string.title_felica_not_initialized)
                                            .setMessage(R.string.msg_felica_not_initialized_force)
                                            .setPositiveButton(context.getString(R.string.msg_ok), null).create().show();
                                        }
                                        return;
                                    } else {
                                        // Any other id and type pair is logged with both codes and
                                        // reported with a long toast. Neither flag changes, so a
                                        // later call tries again.
                                        Log.e(TAG, "## Unknown FeliCa error. msg="+fe.getMessage()+", id="+fe.getID()+", type="+fe.getType(), fe);
                                        Toast.makeText(context, R.string.msg_felica_not_initialized_force, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                } catch (SecurityException se2) {
                                    // Security and other exceptions end the check after logging.
                                    // The checked flag stays false.
                                    Log.w(TAG, "## "+se2.getMessage(), se2);
                                    return;
                                } catch (Exception e3) {
                                    Log.e(TAG, "## "+e3.getMessage(), e3);
                                    return;
                                } finally {
                                    // Runs on every exit of the continuation, including the early
                                    // returns, so another check can start later.
                                    isCheckingInitializedFelica = false;
                                }
                            }
                        };
                        try{
                            // The check continues only when the stored continuation fires. A
                            // connection error ends it here.
                            getInstance().connectFelica(context, runnable, handler);
                        } catch (Exception e4) {
                            // If connecting throws, the continuation is never stored for a
                            // callback, so the checking flag is cleared here instead.
                            isCheckingInitializedFelica = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * check FeliCa initialized
     * @return return non error
     * @throws Exception Exception
     */
    public boolean checkInitializedFelica() throws Exception {
        // Returns true whenever open() did not throw, which includes open() returning false
        // because no handle is set. The finally block closes and disconnects each time, so every
        // check leaves the service disconnected and the next operation must connect again.
        boolean result = false;

        try {
            open();
            result = true;
        } finally {
            close();
            disconnectFelica();
        }
        return result;
    }

    /**
     * Check FeliCa Lock
     * @param context Context
     * @param handler Handler
     */
    public void checkFelicaLock(final Context context, final Handler handler) {
        // Runs only after an initialization check has passed. It repeats the stop-monitoring,
        // connect and check sequence, but it does not touch the checking flag or the stored
        // preference.
        if(isCheckedInitializedFelica() && TagReader.isMfc(context)) {

            final ActivityManager manager = (ActivityManager)context.getSystemService(Activity.ACTIVITY_SERVICE);

            ActivityManager.RunningTaskInfo info = Util.checkConflictAppInfo(context, manager, context.getResources().getStringArray(R.array.felica_stop_application_array));
            if(info == null) {
                final boolean isPolling = MonitoringService.isMonitoring();
                // Monitoring is stopped, given 200 ms, and tag detection is stopped before the
                // chip is opened, the same as in isInitializedFelica.
                if(isPolling) {
                    MonitoringService.stopMonitoring();
                    try{
                        Thread.sleep(200);
                    }catch(Exception e){}
                    TagReader.stopDetect(context);
                }

                // Finish & polling
                final Runnable runnable = new Runnable() {
                    public void run() {
                        try{
                            // On success the lock flag is cleared. Monitoring is started again
                            // only when this call stopped it.
                            getInstance().checkInitializedFelica();

                            // 以降処理しない
                            isLockedFelica = false;

                            // 途中でポーリングを止めている場合は元に戻す
                            if(isPolling) {
                                // Polling再開
                                final Intent intent = new Intent(context, MonitoringService.class);
                                intent.setAction("com.ixvano.android.ictrw.service.ACTION_READ_TAG");
                                context.startService(intent);
                            }

                            return;

                        } catch(FelicaException fe) {
                            // id 8 / type 55: Osaifu-Keitai is locked
                            if(context!=null && fe.getID() == 8 && fe.getType() == 55) {
                                // #lockd
                                isLockedFelica = true;

                                // Notify
                                Toast.makeText(context, R.string.msg_osaifu_keitai_locked, Toast.LENGTH_SHORT).show();

                                // 他画面起動の場合はBarcodeActivity起動
                                if(context instanceof Activity) {
                                    // Same BarcodeActivity redirect and anim_style choice as in
                                    // isInitializedFelica. The lock flag is set, but the checked
                                    // flag and the preferences are left as they are.
                                    final Activity activity = (Activity) context;
                                    if(!(context instanceof BarcodeActivity)) {
                                        final Intent intent = new Intent(activity.getApplicationContext(), BarcodeActivity.class);
                                        if(activity instanceof TopActivity || activity instanceof MakeActivity) {
                                            intent.putExtra("anim_style", "style_left");
                                        } else if(activity instanceof ReadListActivity) {
                                            intent.putExtra("anim_style", "style_down");
                                        }
                                        activity.startActivity(intent);
                                    }
                                }
                                return;

                            } else {
                                // 他でエラーになった場合は処理終了のみ
                               return;
                            }
                        } catch (SecurityException se2) {
                            // Logged and dropped; the lock flag keeps its previous value.
                            Log.w(TAG, "## "+se2.getMessage(), se2);
                            return;
                        } catch (Exception e3) {
                            Log.e(TAG, "## "+e3.getMessage(), e3);
                            return;
                        }
                    }
                };
                try{
                    // Connection errors are swallowed, so the lock state stays as it was.
                    getInstance().connectFelica(context, runnable, handler);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Push send
     * @param context Context
     * @param tag TagItem instance
     * @param handler Handler
     * @param pushRemain push remain sec count
     * @return non error
     */
    public boolean pushSend(final Activity context, final TagItem tag, final Handler handler, final long pushRemain) {
        // Returns true when the push was scheduled, meaning init and connectFelica did not throw.
        // The push itself runs later on a worker thread and reports through toasts,
        // TopActivity.externalResult and finishing the Activity. For example, a connect that
        // succeeds gives true even if the push later times out.
        boolean result = false;

        // 充電中か
        if(MonitoringService.isBatteryCharging()) {
            // On a charging device the user gets a toast and the Activity finishes before any
            // FeliCa work starts.
            Toast.makeText(context, R.string.msg_battery_charging2, Toast.LENGTH_LONG).show();
            context.finish();
            return result;
        }

        // 競合アプリが起動中か
        final ActivityManager manager = (ActivityManager)context.getSystemService(Activity.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo info = Util.checkConflictAppInfo(context, manager, context.getResources().getStringArray(R.array.felica_stop_application_array));
        // A running app from the conflict list also ends the Activity, with that app's label in
        // the message.
        if(info != null) {
            String conflictName = "";
            try{
                conflictName = (String)context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(info.topActivity.getPackageName(),0));
            } catch( Exception e){
            }
            Toast.makeText(context, context.getString(R.string.msg_felica_conflict_read,conflictName), Toast.LENGTH_LONG).show();
            context.finish();
            return result;
        }

        // Cleared here and set back to true on both paths that end the push: the worker's finally
        // block and the connect-failure handler.
        TopActivity.isTopPolling = false;

        // monitoringをやめる
        final boolean isPollingStopped = Util.stopPolling(context);

        // The countdown dialog is cancelable. Dismissing it cancels the push through the dismiss
        // listener below.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.msg_push_remain_felica, pushRemain));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);

        // Countdown thread. Every 100 ms it works out the remaining whole seconds and passes the
        // new message, with the handler, to Util.postDialog. For pushRemain 30 and 12,500 ms
        // elapsed, remain is 30 - 12 = 18.
        final var timer = new Thread() {
            private boolean isRun = true;
            // Overrides Thread.destroy to clear the loop flag. The push worker calls it and then
            // waits up to 500 ms in join.
            public void destroy() { isRun = false; }
            public void run() {
                final long startTime = System.currentTimeMillis();
                while(isRun && System.currentTimeMillis() - startTime < pushRemain*1000) {
                    try{
                        final long remain = pushRemain - ((System.currentTimeMillis() - startTime)/1000);
                        Util.postDialog(handler, progressDialog, context.getString(R.string.msg_push_remain_felica, remain));
                        Thread.sleep(100);
                    }catch(Exception e) {}
                }
                // A countdown stopped early posts no final message. A countdown that runs out
                // leaves 0 on the dialog.
                if(isRun) {
                    Util.postDialog(handler, progressDialog, context.getString(R.string.msg_push_remain_felica, 0));
                }
            }
        };
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cancels only while a push is running. A dismissal after pushToSendIntent has
                // finished finds isPush false and does nothing.
                if(FelicaUtil.getInstance().isPush()) FelicaUtil.getInstance().cancelPush();
            }
        });

        // Push送信
        final Runnable runnable = new Runnable() {
            public void run() {
                // The push runs on its own thread because pushToSendIntent blocks in its retry
                // loop for up to pushRemain seconds. Results go back through the handler.
                Thread thread = new Thread() {
                    public void run() {
                        Boolean result = null;
                        try {
                            // The intent is built from the tag type. HTTP and HTTPS tags set data
                            // only. TEL sets ACTION_DIAL and data. EMAIL becomes ACTION_SEND, with
                            // the address after removing the first "mailto:" and the title as the
                            // subject. pushToSendIntent later chooses the segment from these
                            // fields.
                            Intent intent = new Intent();

                            // FeliCa Push用Intentを作成
                            if(tag.getType() == IcTagUtil.ABBREVIATION_TYPE_HTTP || tag.getType() == IcTagUtil.ABBREVIATION_TYPE_HTTPS) {
                                // URLの場合(DATA)
                                intent.setData(Uri.parse(IcTagUtil.createLayout1DataToString(tag)));
                                if(Util.isDebug()) Log.d(TAG, "## intent.getDataString()="+intent.getDataString());
                            } else if(tag.getType() == IcTagUtil.ABBREVIATION_TYPE_EMAIL) {
                                // Mailtoの場合(ACTION_SEND, TYPE, EXTRA_*, *)
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{IcTagUtil.createLayout1DataToString(tag).replaceFirst("mailto:", "")});
                                intent.putExtra(Intent.EXTRA_SUBJECT, tag.getTitle());
                                if(Util.isDebug()) Log.d(TAG, "## intent.getStringExtra(Intent.EXTRA_EMAIL)="+intent.getStringExtra(Intent.EXTRA_EMAIL));
                                if(Util.isDebug()) Log.d(TAG, "## intent.getStringExtra(Intent.EXTRA_SUBJECT)="+intent.getStringExtra(Intent.EXTRA_SUBJECT));
                            } else if(tag.getType() == IcTagUtil.ABBREVIATION_TYPE_TEL) {
                                // Telの場合(ACTION_DIAL, DATA)
                                intent.setAction(Intent.ACTION_DIAL);
                                intent.setData(Uri.parse(IcTagUtil.createLayout1DataToString(tag)));
                                if(Util.isDebug()) Log.d(TAG, "## intent.getDataString()="+intent.getDataString());
                            } else {
                                // For other types, the layout-1 string decides. An http or https
                                // prefix pushes it as a URL. A "://" further in pushes the URL
                                // picked by Util.selectUrl, or the plain text if none is found. A
                                // typeStr containing "/" hands compact data to TopActivity.
                                // Anything else is plain text, and a null string falls back to
                                // compact data.
                                String text = IcTagUtil.createLayout1DataToString(tag);
                                if(text != null) {
                                    if (text.startsWith("http://") || text.startsWith("https://")) {
                                        // URLの場合(DATA)
                                        intent.setData(Uri.parse(text));
                                        if(Util.isDebug()) Log.d(TAG, "## intent.getDataString()="+intent.getDataString());
                                    } else if (text.indexOf("://") > 0 && !"text/x-barcode".equals(tag.getTypeStr())) {
                                        // URLを含む場合(DATA)、無ければテキスト(ACTION_SEND)
                                        final String[] urls = Util.extractUrl(text);
                                        if(urls.length > 0) {
                                            intent.setData(Uri.parse(Util.selectUrl(urls)));
                                        } else {
                                            intent = new Intent(Intent.ACTION_SEND);
                                            intent.setType("text/plain");
                                            intent.putExtra(Intent.EXTRA_TEXT, text);
                                        }
                                        if(Util.isDebug()) Log.d(TAG, "## intent.getDataString()="+intent.getDataString());
                                    } else if(tag.getTypeStr().indexOf("/") >= 0){
                                        // TopActivityにcompact dataを渡す
                                        intent.setClassName(context.getPackageName(), context.getPackageName() + ".activity.TopActivity");
                                        // The "t" extra carries IcTagUtil.encodeCompactData(tag)
                                        // to this app's TopActivity, addressed by explicit class
                                        // name.
                                        intent.putExtra("t", IcTagUtil.encodeCompactData(tag));
                                        if(Util.isDebug()) Log.d(TAG, "## intent.getStringExtra(Const.EX_KEY_PUSH_DATA)="+intent.getStringExtra("t"));
                                    } else {
                                        // テキストの場合(ACTION_SEND, TYPE, EXTRA_TEXT)
                                        intent = new Intent(Intent.ACTION_SEND);
                                        intent.setType("text/plain");
                                        intent.putExtra(Intent.EXTRA_TEXT, text);
                                        if(Util.isDebug()) Log.d(TAG, "## intent.getDataString()="+intent.getDataString());
                                        if(Util.isDebug()) Log.d(TAG, "## intent.getStringExtra(Intent.EXTRA_TEXT)="+intent.getStringExtra(Intent.EXTRA_TEXT));
                                    }
                                }
                                else {
                                    // TopActivityにcompact dataを渡す
                                    intent.setClassName(context.getPackageName(), context.getPackageName() + ".activity.TopActivity");
                                    intent.putExtra("t", IcTagUtil.encodeCompactData(tag));
                                    if(Util.isDebug()) Log.d(TAG, "## intent.getStringExtra(Const.EX_KEY_PUSH_DATA)="+intent.getStringExtra("t"));
                                }
                            }
                            if(Util.isDebug()) Log.d(TAG, "## push start. intent="+intent);

                            // The 300 ms pause happens only when Util.stopPolling reported that it
                            // stopped polling. The countdown starts after this pause, just before
                            // the push.
                            if(isPollingStopped) {
                                // ちょっと待つ
                                try{
                                    Thread.sleep(300);
                                }catch(Exception e){}
                            }

                            // 残り時間の表示開始
                            timer.start();

                            // Push送信
                            result = getInstance().pushToSendIntent(intent, pushRemain*1000, 200);

                            // True means a push went through. False means time ran out or the push
                            // was cancelled. The timeout toast appears only while the dialog is
                            // still showing, so a cancel by the user ends quietly.
                            if(result) {
                                Util.postToast(handler, context, context.getString(R.string.msg_push_sent), Toast.LENGTH_SHORT);
                                Util.playVibrator(context);
                            }
                            else if(progressDialog!=null && progressDialog.isShowing()) {
                                Util.postToast(handler, context, context.getString(R.string.msg_push_timeout_felica), Toast.LENGTH_SHORT);
                            }
                        } catch (IllegalArgumentException e1) {
                            // An IllegalArgumentException gets the too-big-data message, while
                            // FeliCa errors and other errors get the generic push error. In all
                            // three cases result stays null.
                            Util.postToast(handler, context, context.getString(R.string.msg_push_error_bigdata), Toast.LENGTH_SHORT);
                        } catch (FelicaException e2) {
                            Util.postToast(handler, context, context.getString(R.string.msg_push_error), Toast.LENGTH_SHORT);
                            if(Util.isDebug()) Log.d(getClass().getSimpleName(), "FelicaException. id="+e2.getID()+", type="+e2.getType()+", msg="+e2.getMessage());
                        } catch (Exception e3) {
                            Util.postToast(handler, context, context.getString(R.string.msg_push_error), Toast.LENGTH_SHORT);
                        } finally {
                            // Cleanup order: stop and join the countdown so it posts no more
                            // updates, dismiss the dialog unless the Activity is finishing, start
                            // polling again if it was stopped, report to an external caller, then
                            // finish.
                            timer.destroy();
                            try{
                                timer.join(500);
                            } catch( Exception e) {
                            }
                            if(!context.isFinishing() && progressDialog!=null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if(isPollingStopped) {
                                // 動作再開
                                Util.startPolling(context);
                            }

                            // 2001: error, 0: sent, 1001: timeout
                            if(TopActivity.IsExternal()) {
                                // A null result (an exception) maps to the error code, true maps
                                // to OK, and false maps to the timeout code.
                                TopActivity.externalResult(context, null==result?Const.EXTERNAL_RESULT_CODE_ERROR
                                        :result?Const.EXTERNAL_RESULT_CODE_OK:Const.EXTERNAL_RESULT_CODE_TIMEOUT, tag);
                            }

                            context.finish();

                            // Set back to true only after the Activity has been told to finish.
                            TopActivity.isTopPolling = true;
                        }
                    }
                };
                thread.start();
            }
        };
        // The dialog is shown before binding. If the service is already connected, connectFelica
        // runs the continuation at once, on the handler when one is given.
        try {
            progressDialog.show();

            // Sercice初期化(ServiceBind)
            getInstance().init();

            // サービス接続開始(bind)
            getInstance().connectFelica(context, runnable, handler);
            result = true;

        } catch (Exception e4){
            // Connection failure repeats the worker's cleanup. The timer was never started, so
            // join returns at once, and an external caller gets the error code with no tag.
            Log.e(TAG, "## "+e4.getMessage(), e4);
            timer.destroy();
            try{
                timer.join(500);
            } catch( Exception e) {
            }

            if(!context.isFinishing() && progressDialog!=null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if(isPollingStopped) {
                // 動作再開
                Util.startPolling(context);
            }

            if(TopActivity.IsExternal()) {
                TopActivity.externalResult(context, Const.EXTERNAL_RESULT_CODE_ERROR, null);
            }

            context.finish();

            TopActivity.isTopPolling = true;
        }

        // False only on the charging and conflict exits and on a connection failure.
        return result;
    }

    // FelicaEventListener -------
    /**
     * FelicaEventListener#errorOccured()
     */
    @Override
    public void errorOccurred(int id, String msg, AppInfo otherAppInfo) {
        // Both listener callbacks run the pending continuation once, on the handler when one is
        // given, and then clear it. An error still runs the continuation, and its own open() call
        // decides the outcome.
        if(runnable != null) {
            // finish!
            if (handler != null) { handler.post(runnable); }
            else { runnable.run(); }
            runnable = null;
            handler = null;
        }
    }

    /**
     * FelicaEventListener#finished()
     */
    @Override
    public void finished() {
        // Same one-time dispatch as errorOccurred, so whichever callback comes first consumes the
        // continuation.
        if(runnable != null) {
            // finish!
            if (handler != null) { handler.post(runnable); }
            else { runnable.run(); }
            runnable = null;
            handler = null;
        }
    }
    // FelicaEventListener -------

    /**
     * activate FeliCa
     */
    public void activateFelica() {
        // Without a handle, activation is skipped and the stored continuation stays pending.
        try{
            checkFelica();
        } catch(IllegalArgumentException e1){
            if(Util.isDebug()) Log.d(getClass().getSimpleName(), "Felica activateFelica() failed." + e1.getMessage());
            return;
        }

        try{
            // 結果はFelicaEventListenerで受け取る
            felica.activateFelica(FELICA_PERMITS, this);
            // The permit strings are passed as they are. Getting here only means the request was
            // accepted; the outcome arrives in finished or errorOccurred.
            if(Util.isDebug()) Log.d(getClass().getSimpleName(), "Felica activateFelica() succeeded. waiting...");
        } catch(Exception e) {
            // If activation throws, the continuation runs at once so a waiting check or push does
            // not stay pending.
            if(runnable != null) {
                // finish!
                if (handler != null) { handler.post(runnable); }
                else { runnable.run(); }
                runnable = null;
                handler = null;
            }
        }
    }

    /** inactivate FeliCa */
    public void inactivateFelica() {

        // Errors are logged and swallowed, so disconnectFelica can always go on to disconnect the
        // service.
        try{
            checkFelica();
        } catch(IllegalArgumentException e1){
            if(Util.isDebug()) Log.d(getClass().getSimpleName(), "Felica inactivateFelica() failed" + e1.getMessage());
            return;
        }

        try{
            felica.inactivateFelica();
            if(Util.isDebug()) Log.d(getClass().getSimpleName(), "Felica inactivateFelica() succeeded!");
        }catch(FelicaException e1){
            Log.e(getClass().getSimpleName(), "Felica inactivateFelica() failed" + e1.getMessage(), e1);
        }catch(Exception e2){
            Log.e(getClass().getSimpleName(), "Felica inactivateFelica() failed" + e2.getMessage(), e2);
        }
    }

    /**
     * Open FeliCa
     * @return non error
     * @throws Exception Exception
     */
    public boolean open() throws Exception {
        // Returns false when no handle is set. Any failure while opening disconnects first and
        // then rethrows, so callers still see the FeliCa id and type.
        try{
            checkFelica();
        } catch(IllegalArgumentException e1){
            if(Util.isDebug()) Log.d(getClass().getSimpleName(), "Felica open() failed." + e1.getMessage());
            return false;
        }

        try{
            // Open
            felica.open();
            if(Util.isDebug()) Log.d(getClass().getSimpleName(), "Felica open() succeeded!");
            return true;
        }catch(FelicaException e1){
            try{
                // for error
                disconnectFelica();
            } catch (Exception e){
            }
            Log.e(getClass().getSimpleName(), "Felica open() failed. id="+e1.getID()+", type="+e1.getType()+", msg=" + e1.getMessage(), e1);
            // Rethrown after disconnecting. checkInitializedFelica's finally then calls close and
            // disconnectFelica again, and both tolerate the repeat.
            throw e1;
        }catch(Exception e2){
            try{
                // for error
                disconnectFelica();
            } catch (Exception e){
            }
            Log.e(getClass().getSimpleName(), "Felica open() unexpected failed." + e2.getMessage(), e2);
            throw e2;
        }
    }

    /**
     * Close FeliCa
     * @return non error
     */
    public boolean close() {
        // Does not throw. A missing handle or a failure returns false, and a failure also
        // disconnects.
        try{
            checkFelica();
        } catch(IllegalArgumentException e1){
            if(Util.isDebug()) Log.d(getClass().getSimpleName(), "Felica close() check failed." + e1.getMessage());
            return false;
        }

        boolean result = false;
        try{
            felica.close();
            if(Util.isDebug()) Log.d(getClass().getSimpleName(), "Felica close() succeeded!");
            result = true;
        }catch(FelicaException e1){
            try{
                // for error
                disconnectFelica();
            } catch (Exception e){
            }
            Log.e(getClass().getSimpleName(), "Felica close() failed. id="+e1.getID()+", type="+e1.getType()+", msg=" + e1.getMessage(), e1);
        }catch(Exception e2){
            try{
                // for error
                disconnectFelica();
            } catch (Exception e){
            }
            Log.e(getClass().getSimpleName(), "Felica close() unexpected failed." + e2.getMessage(), e2);
        }
        return result;
    }

    /** check FeliCa instance */
    private void checkFelica() throws IllegalArgumentException {
        // Each public operation calls this first and turns the exception into an early false or a
        // no-op.
        if (felica == null) {
            throw new IllegalArgumentException("Felica is not set");
        }
    }

    /**
     * push send intent
     * @param intent Intent
     * @param remain push remain msec count
     * @param interval push interval msec count
     * @return is success
     * @throws Exception push failed
     */
    public boolean pushToSendIntent(final Intent intent, final long remain, final long interval) throws Exception {

        // Without a handle this returns false at once, without opening or disconnecting.
        try{
            checkFelica();
        } catch(IllegalArgumentException e1){
            if(Util.isDebug()) Log.d(getClass().getSimpleName(), "Felica pushToSendIntent() check failed." + e1.getMessage());
            return false;
        }

        boolean result = false;
        try{
            // Set back to true at the start so an earlier cancel does not stop this push.
            // cancelPush clears it to end the loop.
            isPush = true;

            PushSegment pushSegment = null;
            // Segment choice: ACTION_VIEW gets the browser segment, ACTION_SEND without EXTRA_TEXT
            // gets the mailer segment, and ACTION_DIAL or plain text with EXTRA_TEXT gets an
            // intent segment. HTTP intents from pushSend have data but no action or type, so they
            // reach the last branch, get ACTION_VIEW, and are pushed as an intent segment.
            if(Intent.ACTION_VIEW.equals(intent.getAction())) {
                // Start Browser type
                pushSegment = new PushStartBrowserSegment(intent.getDataString(), null);
            } else if(Intent.ACTION_SEND.equals(intent.getAction()) && intent.getStringExtra(Intent.EXTRA_TEXT)==null) {
                // Start Mailer type
                pushSegment = new PushStartMailerSegment(intent.getStringArrayExtra(Intent.EXTRA_EMAIL), null, intent.getStringExtra(Intent.EXTRA_SUBJECT), null, null);
            } else if(Intent.ACTION_DIAL.equals(intent.getAction())) {
                // Intent type
                pushSegment = new PushIntentSegment(intent);
            } else if("text/plain".equals(intent.getType()) && intent.getStringExtra(Intent.EXTRA_TEXT)!=null) {
                // Intent type
                pushSegment = new PushIntentSegment(intent);
            } else {
                // Intent type
                if(intent.getDataString()!=null) {
                    // URLの場合は補うこと
                    intent.setAction(Intent.ACTION_VIEW);
                }
                // An intent with no data, such as the compact-data one addressed to TopActivity,
                // is pushed without an action.
                pushSegment = new PushIntentSegment(intent);
            }

            // Open
            open();

            // Push send loop
            long startTime = System.currentTimeMillis();
            // remain is in milliseconds, and the interval pause happens only after the retry
            // error. With remain 30000 and interval 200, attempts repeat about every 200 ms plus
            // the push call's own time, until one succeeds, 30 s pass, or cancelPush clears
            // isPush.
            while(isPush && System.currentTimeMillis() - startTime < remain) {
                try{
                    felica.push(pushSegment);
                    result = true;
                    if(Util.isDebug()) Log.d(getClass().getSimpleName(), "Felica#push() (send Intent) succeeded!");

                    // Returning from inside the loop still runs the finally block, so a successful
                    // push also closes and disconnects.
                    return result;
                }catch(FelicaException e1){
                    // id 3 / type 7: retry after interval
                    if( e1.getID() == 3 && e1.getType() == 7) {
                        if(Util.isDebug()) Log.d(getClass().getSimpleName(), "Felica#push() (send Intent) retray. id="+e1.getID()+", type="+e1.getType()+", msg=" + e1.getMessage());
                        try{
                            Thread.sleep(interval);
                        }catch (Exception e3){
                        }
                    } else {
                        // Any other FeliCa error leaves the loop and goes to the outer catch.
                        throw e1;
                    }
                }
            }
            // Reached on timeout or cancel. False makes pushSend report a timeout when its dialog
            // is still showing.
            return result;
        }catch(Exception e){
            // Disconnects before rethrowing. The finally block then closes and disconnects again.
            try{
                // for error
                disconnectFelica();
            } catch (Exception e4){
            }
            Log.e(getClass().getSimpleName(), "Felica pushToSendIntent() unexpected failed." + e.getMessage(), e);
            throw e;
        }finally{
            // Runs on every exit, so after each push the handle is closed, the service is
            // disconnected, and isPush is false.
            close();
            disconnectFelica();
            isPush = false;
        }
    }

    /**
     * get RFS state (エラーの場合はfalse)
     * @return RFS state
     */
    public boolean getRFSState() {
        // Returns false when no handle is set and on any error. An error also disconnects, so a
        // later operation needs a new connection.
        boolean result = false;

        try{
            checkFelica();
        } catch(IllegalArgumentException e1){
            if(Util.isDebug()) Log.d(getClass().getSimpleName(), "Felica getRFSState() check failed." + e1.getMessage());
            return false;
        }

        try{
            result = felica.getRFSState();
            if(Util.isDebug()) Log.d(getClass().getSimpleName(), "Felica#getRFSState() result:"+result);
        }catch(FelicaException e1){
            try{
                // for error
                disconnectFelica();
            } catch (Exception e){
            }
            Log.e(getClass().getSimpleName(), "Felica getRFSState() unexpected failed." + e1.getMessage(), e1);
            return false;
        }catch(Exception e2){
            try{
                // for error
                disconnectFelica();
            } catch (Exception e){
            }
            Log.e(getClass().getSimpleName(), "Felica getRFSState() unexpected failed." + e2.getMessage(), e2);
            return false;
        }
        return result;
    }

}
