package com.ixvano.android.ictrw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.IBinder;
import android.os.Looper;

import com.felicanetworks.mfc.Felica;
import com.sony.nfc.NfcTagManager;
import com.ixvano.android.ictrw.activity.ConfigActivity;
import com.ixvano.android.ictrw.util.Util;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

    protected Application app;

    @Before
    public void resetStatics() throws Exception {
        if (initialStatics == null) {
            initialStatics = new HashMap<>();
            File root = new File(Util.class.getResource("Util.class").toURI()).getParentFile();
            for (int i = 0; i < 5; i++) root = root.getParentFile();
            collect(root, "");
        }
        for (Map.Entry<Field, Object> e : initialStatics.entrySet()) {
            e.getKey().set(null, e.getValue());
        }
        NfcTagManager.clearTags();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Pauses the activities a test leaves resumed, as leaving them does on a phone, so that their own
     * threads (TopActivity's polling loop, AndroidBeamActivity's timeout) end with the test instead of
     * acting on the next one's state.
     */
    @After
    public void pauseActivities() {
        ActivityThread thread = (ActivityThread) RuntimeEnvironment.getActivityThread();
        Map<IBinder, Object> records = ReflectionHelpers.getField(thread, "mActivities");
        for (Object record : new ArrayList<>(records.values())) {
            Activity activity = ReflectionHelpers.getField(record, "activity");
            if (activity.isResumed()) {
                thread.getInstrumentation().callActivityOnPause(activity);
            }
        }
    }

    private static void collect(File dir, String pkg) throws Exception {
        for (File f : dir.listFiles()) {
            String name = f.getName();
            if (f.isDirectory()) {
                collect(f, pkg + name + ".");
            } else if (name.endsWith(".class") && !name.equals("R.class") && !name.startsWith("R$")) {
                for (Field field : Class.forName(pkg + name.substring(0, name.length() - 6)).getDeclaredFields()) {
                    int m = field.getModifiers();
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
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    /** An MFC phone: no Android NFC, the Mobile FeliCa settings app, and the chip's service bound as the host binds services. */
    protected void mfcPhone() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.felicanetworks.mfs";
        shadowOf(app.getPackageManager()).installPackage(info);
        Felica felica = Robolectric.setupService(Felica.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, Felica.class),
                new ComponentName(app, Felica.class), felica.onBind(null));
    }

    /** What agreeing on the terms screen stores, so that a start goes past it. */
    protected void agree() {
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
        return shadowOf(app).getNextStartedActivity();
    }

    /** Runs what is posted to the main thread. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity the intent names, through its whole start. */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
