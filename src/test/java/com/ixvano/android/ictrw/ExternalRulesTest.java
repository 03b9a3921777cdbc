/*
 * Checks the refusals and edge rules around calls from other apps and around shares. Most tests
 * only create TopActivity, because the hardware, chip, battery and airplane checks answer during
 * onCreate. assertResult then reads a cancelled result whose ResultCode and message prefix name
 * the failed check. Any answer whose target leads back into this app is refused with a toast
 * instead of a start. Reads are driven with urlTag and touch from ExternalJobsTest.
 */
package com.ixvano.android.ictrw;

import static com.ixvano.android.ictrw.ExternalJobsTest.touch;
import static com.ixvano.android.ictrw.ExternalJobsTest.urlTag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;

import com.ixvano.android.ictrw.activity.ExternalActivity;
import com.ixvano.android.ictrw.activity.TopActivity;
import com.ixvano.android.ictrw.service.MonitoringService;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules that calls from other apps (job 13) and sharing (job 14) rest on: the checks answered
 * with result codes 1002-1008, where the error result goes, what a NewTask result may start, and
 * what a share does where it cannot be sent.
 */
public class ExternalRulesTest extends AppTest {

    /** 1002: a read on a phone with neither NFC nor chip, a barcode call on one without a back camera. */
    @Test
    public void missingHardwareAnswers1002() {
        nfcPhone();
        agree();
        // No camera is registered in this class, so a barcode call on the NFC phone finds no back
        // camera and is answered 1002, with the same message as a missing chip.
        assertResult(1002, R.string.error_no_felica, create(call().putExtra("IsBarcode", true)));

        // NFC is then turned off and a back camera added, yet a read still answers 1002, because a
        // camera does not replace NFC or a chip.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        assertResult(1002, R.string.error_no_felica, create(call()));
    }

    /** 1006 while the chip is not set up, 1007 while the phone charges (as the monitoring service heard it). */
    @Test
    public void chipNotReadyAnswers1006And1007() {
        mfcPhone();
        agree();
        // initialized_felica is not set yet, so the chip counts as not set up.
        assertResult(1006, R.string.error_not_initialized_felica, create(call()));

        settings().edit().putBoolean("initialized_felica", true).commit();
        // The service must be running to hear the battery broadcast, and idle delivers that
        // broadcast before the next call is created.
        Robolectric.setupService(MonitoringService.class);
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        idle();
        assertResult(1007, R.string.error_battery_charging, create(call()));
    }

    /** An error result starts the ErrorUri with code and message, but never a URI of this app. */
    @Test
    public void errorsGoToTheErrorUriButNeverIntoThisApp() throws Exception {
        nfcPhone();
        agree();
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        create(call().putExtra("ErrorUri", "caller://error"));
        // The code and message go into the ErrorUri's query, with the message form-encoded as
        // UTF-8 by URLEncoder.
        assertEquals("caller://error?ResultCode=1005&ResultMessage=" + URLEncoder.encode(app.getString(R.string.error_airplane_mode), "utf-8"),
                nextStarted().getDataString());

        // An ErrorUri with this app's own ictrw scheme is not started, and a toast reports that
        // instead.
        create(call().putExtra("ErrorUri", "ictrw://error"));
        assertNull(nextStarted());
        assertEquals(app.getString(R.string.msg_no_start_intent), ShadowToast.getTextOfLatestToast());
    }

    /** NewTask without SendUri starts the intent that Action, Package and Class describe, with the data; never one into this app. */
    @Test
    public void newTaskStartsTheDescribedIntentButNeverThisApp() {
        nfcPhone();
        agree();
        // setup leaves the first call resumed and waiting when the tag is touched.
        ActivityController<TopActivity> first = Robolectric.buildActivity(TopActivity.class, call().putExtra("Result", "NewTask")
                .putExtra("Action", "caller.action.DONE").putExtra("Package", "com.caller").putExtra("Class", "com.caller.Done")).setup();
        touch(urlTag(app));
        Intent started = nextStarted();
        assertEquals("caller.action.DONE", started.getAction());
        // Package and Class become the started intent's component and Action its action, and the
        // tag's URL goes in as NfcData.
        assertEquals(new ComponentName("com.caller", "com.caller.Done"), started.getComponent());
        assertEquals("http://example.com/r", started.getStringExtra("NfcData"));
        // The first call's activity is closed before the second call starts.
        first.pause().stop().destroy();

        // Package and Class point into this app, so the answer must not be started.
        start(TopActivity.class, call().putExtra("Result", "NewTask").putExtra("Package", app.getPackageName())
                .putExtra("Class", TopActivity.class.getName()));
        touch(urlTag(app));
        assertNull(nextStarted());
        assertEquals(app.getString(R.string.msg_no_start_intent), ShadowToast.getTextOfLatestToast());
    }

    /** A tag that cannot be read ends the call with 2001 and the reason. */
    @Test
    public void failedReadAnswers2001WithTheReason() {
        nfcPhone();
        agree();
        TopActivity top = start(TopActivity.class, call());
        // The tag lists only the formatable technology, with empty extras, so it carries no NDEF
        // data to read.
        Tag blank = Tag.createMockTag(new byte[] {9, 9, 9, 9}, new int[] {7 /* NDEF_FORMATABLE */}, new Bundle[] {new Bundle()}, 0L);
        touch(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).setClass(app, ExternalActivity.class).putExtra(NfcAdapter.EXTRA_TAG, blank));
        assertResult(2001, R.string.error_other_error, top);
        // The message begins with the general error text and ends with the reason, here that the
        // tag is not formatted.
        assertTrue(shadowOf(top).getResultIntent().getStringExtra("ResultMessage").endsWith(app.getString(R.string.msg_ictag_unformated)));
    }

    /** A share on a phone with neither Beam (the host has none) nor chip says it cannot be done. */
    @Test
    public void shareWithNeitherBeamNorChipSaysSo() {
        nfcPhone();
        agree();
        TopActivity top = start(TopActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setClass(app, TopActivity.class).putExtra(Intent.EXTRA_TEXT, "hello"));
        // Without the Beam shadow, Beam reads as off, and the NFC phone has no chip, so the share
        // shows the failure toast, finishes and starts nothing.
        assertEquals(app.getString(R.string.msg_failed_function), ShadowToast.getTextOfLatestToast());
        assertTrue(top.isFinishing());
        assertNull(nextStarted());
    }

    /** Another app's call for a result: TopActivity with Result=Return. */
    private Intent call() {
        return new Intent().setClass(app, TopActivity.class).putExtra("Result", "Return");
    }

    /** Creates TopActivity for the call; one that finishes in onCreate goes no further on a phone. */
    private TopActivity create(Intent intent) {
        // Only onCreate runs, so a call refused there has its answer set and is checked without
        // being started, resumed or touched with a tag.
        return Robolectric.buildActivity(TopActivity.class, intent).create().get();
    }

    /**
     * The message is checked with startsWith because a reason can follow the fixed text, as in the
     * 2001 case.
     */
    private void assertResult(int code, int message, Activity top) {
        assertEquals(Activity.RESULT_CANCELED, shadowOf(top).getResultCode());
        Intent result = shadowOf(top).getResultIntent();
        assertEquals(code, result.getIntExtra("ResultCode", -1));
        assertTrue(result.getStringExtra("ResultMessage").startsWith(app.getString(message)));
    }
}
