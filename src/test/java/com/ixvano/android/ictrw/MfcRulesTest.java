/*
 * Checks the refusals and error paths under the MFC flows: polling refused on a chip that is not
 * ready, the top screen ending when the chip is left unset, failed pushes, blank tags read in the
 * background, boot with always polling off, the service destroyed while the screen sleeps, and
 * restarting a detection the tag library reports as already running. It reuses IDM, pushSend,
 * startService and stop from MfcJobsTest. The local assertRefused helper checks that a service
 * stopped itself without monitoring or polling, then destroys it.
 */
package com.ixvano.android.ictrw;

import static com.ixvano.android.ictrw.MfcJobsTest.IDM;
import static com.ixvano.android.ictrw.MfcJobsTest.pushSend;
import static com.ixvano.android.ictrw.MfcJobsTest.startService;
import static com.ixvano.android.ictrw.MfcJobsTest.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.felicanetworks.mfc.Felica;
import com.ixvano.android.ictrw.activity.DialogActivity;
import com.ixvano.android.ictrw.activity.TopActivity;
import com.ixvano.android.ictrw.service.MonitoringService;
import com.ixvano.android.ictrw.util.DBUtil;
import com.ixvano.android.ictrw.util.OnCompleteListener;
import com.ixvano.android.ictrw.util.TagReader;
import com.sony.nfc.MfcNfcTagManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The rules and error paths the MFC phone's jobs 15-17 rest on. */
public class MfcRulesTest extends AppTest {

    /** MonitoringService polls only on a chip that is set up and not locked. */
    @Test
    public void pollingIsRefusedWhileTheChipIsNotReady() {
        mfcPhone();
        agree();
        // No initialized_felica setting is stored yet, so the service is expected to toast the
        // forced-setup message and stop itself.
        ServiceController<MonitoringService> service = Robolectric.buildService(MonitoringService.class, readTag()).create().startCommand(0, 1);
        assertEquals(app.getString(R.string.msg_felica_not_initialized_force), ShadowToast.getTextOfLatestToast());
        assertRefused(service);

        // With the chip locked, running TopActivity's setup stores initialized_felica as true
        // (asserted below), so the second refusal can only come from the lock.
        Felica.setLocked(true);
        Robolectric.buildActivity(TopActivity.class, launcher()).setup().pause().stop().destroy();
        idle();
        assertTrue(settings().getBoolean("initialized_felica", false));
        // A fresh service on the locked chip must refuse in the same way.
        assertRefused(Robolectric.buildService(MonitoringService.class, readTag()).create().startCommand(0, 1));
    }

    /** Mobile FeliCa settings left without setting up, or "no" then "quit", end the top screen. */
    @Test
    public void chipLeftNotSetUpEndsTheTopScreen() {
        mfcPhone();
        agree();
        Felica.setInitialized(false);
        ActivityController<TopActivity> top = Robolectric.buildActivity(TopActivity.class, launcher()).setup();
        idle();
        press(R.string.msg_yes);
        // Cancelling Mobile FeliCa settings must end TopActivity without storing the chip as set
        // up.
        shadowOf(top.get()).receiveResult(shadowOf(top.get()).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(top.get().isFinishing());
        // The default of true means this passes only if false is actually stored.
        assertFalse(settings().getBoolean("initialized_felica", true));
        top.pause().stop().destroy();

        // A second top screen, with the chip still not set up, covers the no path.
        top = Robolectric.buildActivity(TopActivity.class, launcher()).setup();
        idle();
        press(R.string.msg_no);
        // After no, quitting from the follow-up dialog ends the screen as well.
        press(R.string.msg_finish);
        assertTrue(top.get().isFinishing());
        top.pause().stop().destroy();
    }

    /** A push to a chip not set up shows the error toast; one no phone takes in time, the timeout toast and 1001. */
    @Test
    public void failedPushesShowTheirToasts() throws Exception {
        mfcPhone();
        agree();
        // The first push goes to a chip that is not set up, so it fails before anything is sent.
        Felica.setInitialized(false);
        ActivityController<DialogActivity> dialog = pushSend("http://example.com/push");
        await(() -> app.getString(R.string.msg_push_error).equals(ShadowToast.getTextOfLatestToast()));
        // No recorded segment means nothing reached the chip.
        assertNull(Felica.getLastPushSegment());
        await(() -> dialog.get().isFinishing());
        dialog.pause().stop().destroy();

        settings().edit().putBoolean("initialized_felica", true).commit();
        Felica.setInitialized(true);
        // The chip is now set up but no receiving phone is in range, so the next push can only
        // time out.
        Felica.setReceiverInRange(false);
        // An external caller's start of TopActivity that asks for a push and a result: Result,
        // IsPushSend, Type, NfcData and a Timeout of 1 drive it.
        Intent external = new Intent(app, TopActivity.class).putExtra("Result", "Return").putExtra("IsPushSend", true)
                .putExtra("Type", "text/plain").putExtra("NfcData", "http://example.com/push").putExtra("Timeout", 1);
        ActivityController<TopActivity> caller = Robolectric.buildActivity(TopActivity.class, external).setup();
        await(() -> caller.get().isFinishing());
        assertEquals(app.getString(R.string.msg_push_timeout_felica), ShadowToast.getTextOfLatestToast());
        // The result intent returned to the caller carries ResultCode 1001 for the timed-out push.
        assertEquals(1001, shadowOf(caller.get()).getResultIntent().getIntExtra("ResultCode", 0));
        caller.pause().stop().destroy();
    }

    /** A blank tag read in the background saves nothing and shows "unformatted". */
    @Test
    public void blankTagReadInTheBackgroundShowsUnformatted() {
        mfcPhone();
        agree();
        settings().edit().putBoolean("initialized_felica", true).commit();
        ServiceController<MonitoringService> service = startService(MonitoringService.ACTION_READ_TAG);
        // Holding the tag with null data stands for a blank tag.
        await(() -> MfcNfcTagManager.holdTag(IDM, null));
        Intent dialog = nextStarted();
        start(DialogActivity.class, dialog);
        assertEquals(app.getString(R.string.msg_ictag_unformated), ShadowToast.getTextOfLatestToast());
        // A blank tag must not be written to the history.
        assertTrue(DBUtil.getTagHistoryList(app).isEmpty());
        stop(service);
    }

    /** At boot with always polling off nothing polls; the indicator shows reading stopped. */
    @Test
    public void bootWithoutAlwaysPollingOnlyShowsTheStoppedIndicator() {
        mfcPhone();
        agree();
        // Only always_polling is set off; nothing about the chip is stored.
        settings().edit().putBoolean("always_polling", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // No service may have been started at boot.
        assertNull(shadowOf(app).getNextStartedService());
        Notification indicator = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The first notification is the indicator, and its text must be the stopped message.
        assertEquals(app.getString(R.string.msg_notification_message_stop), shadowOf(indicator).getContentText());
    }

    /** Always polling paused while the screen sleeps ends its thread when the service is destroyed. */
    @Test
    public void serviceDestroyedWhileTheScreenSleepsEndsItsPolling() {
        mfcPhone();
        agree();
        settings().edit().putBoolean("initialized_felica", true).putBoolean("always_polling", true).commit();
        ServiceController<MonitoringService> service = startService(MonitoringService.ACTION_READ_TAG);
        // With always_polling on, screen off pauses the polling while the service stays alive.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        service.destroy();
        // Destroying alone, without ACTION_STOP_TAG, must still make the polling thread end and
        // clear isThread.
        await(() -> !(Boolean) ReflectionHelpers.getField(service.get(), "isThread"));
    }

    /** Once the tag library answers that detection already runs, the next start while not polling restarts it. */
    @Test
    public void detectionAlreadyStartedIsRestartedNextTime() {
        mfcPhone();
        // A listener that ignores every result, since only the start's return value is checked.
        OnCompleteListener none = (ok, data) -> {};
        TagReader.detect(app, none);
        idle();
        // Started again while detection already runs, so the tag library answers that it has
        // already started.
        TagReader.startDetect(app, null, none, null);
        idle();
        TagReader.stopDetectAsync(app);
        idle();
        // After an async stop, the next start must succeed, since it restarts a detection the
        // library reported as running.
        assertTrue(TagReader.startDetect(app, null, none, null));
    }

    /**
     * The same explicit ACTION_READ_TAG intent the app uses to start background reading.
     */
    private Intent readTag() {
        return new Intent(app, MonitoringService.class).setAction(MonitoringService.ACTION_READ_TAG);
    }

    /**
     * Checks that the service stopped itself and left neither monitoring nor polling on, then
     * destroys it so no controller is left open.
     */
    private static void assertRefused(ServiceController<MonitoringService> service) {
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(MonitoringService.isMonitoring());
        assertFalse(TagReader.isPolling());
        service.destroy();
    }
}
