/*
 * Gives each Robolectric test a freshly reset app, along with helpers that set up the phone and
 * drive the screens. Before every test it restores every static field of the app's classes and
 * clears the tag library's tags. After every test it pauses whatever is still resumed and joins
 * the app's leftover threads. Subclasses pick a phone kind with nfcPhone or mfcPhone, accept the
 * terms with agree, open screens with start or launch, and step through dialogs and threads with
 * press, choose, idle and await. The helpers read the newest dialog and the next started intent,
 * so they follow the order in which the app shows them.
 */
package com.ixvano.android.ictrw;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.nfc.NfcAdapter;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.felicanetworks.mfc.Felica;
import com.sony.nfc.NfcTagManager;
import com.ixvano.android.ictrw.activity.ConfigActivity;
import com.ixvano.android.ictrw.activity.TopActivity;
import com.ixvano.android.ictrw.util.Util;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the tests: a fresh phone for each test. The app keeps much of its state in static fields
 * (TagReader, FelicaUtil, BaseActivity, the stand-ins...), which outlive a test in Robolectric's
 * sandbox, so they are put back to the values they had when their classes were first loaded, and
 * the tag library stand-in forgets its tags.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** Static fields of the app and the stand-ins as first loaded, per sandbox. */
    private static Map<Field, Object> initialStatics;

    /**
     * The application of the current test, set anew by resetStatics.
     */
    protected Application app;

    @Before
    public void resetStatics() throws Exception {
        if (initialStatics == null) {
            initialStatics = new HashMap<>();
            // Util.class sits five package folders deep (com/ixvano/android/ictrw/util), so five
            // steps up from its folder reach the root of the compiled classes.
            File root = new File(Util.class.getResource("Util.class").toURI()).getParentFile();
            for (int i = 0; i < 5; i++) root = root.getParentFile();
            // Class.forName in collect initializes each class, so the stored values are the ones
            // its static initializers set.
            collect(root, "");
        }
        for (Map.Entry<Field, Object> e : initialStatics.entrySet()) {
            // Put back before every test, the first one included, which has just captured them.
            e.getKey().set(null, e.getValue());
        }
        NfcTagManager.clearTags();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Pauses the activities a test leaves resumed, as leaving them does on a phone, and waits a little
     * for the app's own threads (TopActivity's polling loop, AndroidBeamActivity's timeout,
     * MakeFinishActivity's move to the make menu) to end with the test instead of acting on the next
     * one's state.
     */
    @After
    public void pauseActivities() throws InterruptedException {
        ActivityThread thread = (ActivityThread) RuntimeEnvironment.getActivityThread();
        Map<IBinder, Object> records = ReflectionHelpers.getField(thread, "mActivities");
        // Copied to a list, so pausing does not change the map being walked.
        for (Object record : new ArrayList<>(records.values())) {
            Activity activity = ReflectionHelpers.getField(record, "activity");
            if (activity.isResumed()) {
                thread.getInstrumentation().callActivityOnPause(activity);
            }
        }
        // One 3 s deadline covers all threads together, not 3 s each.
        long end = System.currentTimeMillis() + 3000;
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
                // A thread counts as the app's when any frame of its stack is in a com.ixvano.
                // class; the test thread itself is skipped.
                if (e.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.ixvano.")) {
                    // Math.max keeps the wait at 1 ms or more, since join(0) would wait without
                    // end once the deadline has passed.
                    e.getKey().join(Math.max(1, end - System.currentTimeMillis()));
                    // Only one join per thread, however many app frames its stack holds.
                    break;
                }
            }
        }
    }

    private static void collect(File dir, String pkg) throws Exception {
        for (File f : dir.listFiles()) {
            String name = f.getName();
            if (f.isDirectory()) {
                collect(f, pkg + name + ".");
            } else if (name.endsWith(".class") && !name.equals("R.class") && !name.startsWith("R$")) {
                // Strips ".class", so "Util$1.class" gives the class name Util$1 inside the
                // package built from the folders.
                for (Field field : Class.forName(pkg + name.substring(0, name.length() - 6)).getDeclaredFields()) {
                    int m = field.getModifiers();
                    // Final fields cannot be set back by reflection, and synthetic ones are
                    // skipped.
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        initialStatics.put(field, field.get(null));
                    }
                }
            }
        }
    }

    /** An NFC phone: the NFC feature and an enabled adapter. */
    protected void nfcPhone() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Both the package feature and the adapter are set, so either check the app makes sees
        // NFC.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    /** An MFC phone: no Android NFC, the Mobile FeliCa settings app, and the chip's service bound as the host binds services. */
    protected void mfcPhone() {
        // NFC is turned off, so the app takes the MFC path.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.felicanetworks.mfs";
        shadowOf(app.getPackageManager()).installPackage(info);
        // The service is built by Robolectric, and its binder is what bindService then delivers
        // for a Felica intent, so FelicaServiceConnection gets onServiceConnected as it would on a
        // phone.
        Felica felica = Robolectric.setupService(Felica.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, Felica.class),
                new ComponentName(app, Felica.class), felica.onBind(null));
    }

    /** What agreeing on the terms screen stores, so that a start goes past it. */
    protected void agree() {
        // The values come from Util for this app, with the serial number passed through
        // Util.crypt; ConfigActivity then writes its default settings.
        settings().edit().putBoolean("terms_and_conditions", true)
                .putString("serial_number", Util.crypt(Util.getSerialNumber(app)))
                .putString("version_info", Util.getVersionName(app)).commit();
        ConfigActivity.setDefaultSettings(app);
    }

    protected SharedPreferences settings() {
        return app.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** The next activity the app started, or null. */
    protected Intent nextStarted() {
        // Each call takes one intent off the queue, so a second call gives the next one.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Runs what is posted to the main thread. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the app's own threads: runs what is posted to the main thread, between short sleeps,
     * until the condition holds, then once more. Fails after 30 s (the app's timeouts, up to 10 s,
     * run in real time on a machine that may be loaded).
     */
    protected static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        // idle runs before each check, so work that the app's threads posted is seen, and the 20
        // ms sleeps keep the loop from spinning.
        for (idle(); !done.getAsBoolean(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /**
     * Presses the latest dialog's button with this text, wherever the app put it (R.bool.isIcs swaps
     * the sides), and runs its handler.
     */
    protected static void press(int text) {
        String label = RuntimeEnvironment.getApplication().getString(text);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            // contentEquals compares the text whatever CharSequence the button holds; the buttons
            // are tried positive, then negative, then neutral.
            if (button != null && label.contentEquals(button.getText())) {
                button.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** Taps the app at this position in the read dialog's chooser (PushSend heads it for URLs, tel and mail). */
    protected static void choose(int position) {
        ListView list = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.select_dialog_list);
        // getView builds a fresh row, so the click reaches only a listener that the adapter put on
        // the row's text view.
        list.getAdapter().getView(position, null, list).findViewById(R.id.dialog_adapter_text).performClick();
        idle();
    }

    /** An app whose activity takes intents of this filter (and scheme). */
    protected static void handles(String pkg, IntentFilter filter, String scheme) throws Exception {
        // Implicit intents find an activity only when its filter has CATEGORY_DEFAULT, so that
        // category is always added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        // The activity is named after the package, e.g. pkg "a.b" gives a.b.Main.
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(component);
        shadowOf(pm).addIntentFilterForActivity(component, filter);
    }

    /** The intent the phone's launcher starts the top screen with. */
    protected Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, TopActivity.class);
    }

    /** Starts the activity the intent names, through its whole start. */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start and resume and makes the activity visible, so it is in front
        // when returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Starts the app as the phone's launcher does: resolves the MAIN/LAUNCHER activity from the
     * manifest, starts it and follows the app's own screens. Returns the screen in front.
     */
    @SuppressWarnings("unchecked")
    protected Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first match is taken, so the manifest is expected to declare a single launcher
        // activity.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(app, launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity front = null;
        for (Intent next = main; next != null; next = nextStarted()) {
            // Follows only explicit intents into this app; an implicit intent or another app's
            // screen ends the walk, taken off the queue but not started.
            if (next.getComponent() == null || !app.getPackageName().equals(next.getComponent().getPackageName())) {
                break;
            }
            try {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                Activity activity = Robolectric.buildActivity(type, next).setup().get();
                // A screen that finishes itself while starting gives way to the next one, but the
                // first is kept if every screen finishes; e.g. a screen that starts another and
                // finishes leaves that other one in front.
                if (!activity.isFinishing() || front == null) {
                    front = activity;
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Runs what the last screen posted before it is returned.
        idle();
        return front;
    }
}
