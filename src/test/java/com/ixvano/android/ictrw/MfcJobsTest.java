/*
 * Drives the MFC phone's FeliCa flows end to end under Robolectric. Each test sets up an agreed
 * MFC phone, sets the Felica chip state or settings flags, and starts TopActivity, DialogActivity
 * or MonitoringService through their controllers. It then checks the intents, toasts, stored
 * settings and history rows that follow. Polling and pushing run off the main thread, so results
 * are awaited with await rather than checked at once. Every test that starts MonitoringService
 * ends it through stop, which sends ACTION_STOP_TAG, waits for the isThread field to clear and
 * then destroys the service. IDM, pushSend, startService and stop are static so MfcRulesTest can
 * reuse them.
 */
package com.ixvano.android.ictrw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.view.View;
import android.widget.TextView;

import com.felicanetworks.mfc.Felica;
import com.felicanetworks.mfc.PushIntentSegment;
import com.ixvano.android.ictrw.activity.BarcodeActivity;
import com.ixvano.android.ictrw.activity.DialogActivity;
import com.ixvano.android.ictrw.activity.MakeActivity;
import com.ixvano.android.ictrw.activity.MakeTextActivity;
import com.ixvano.android.ictrw.activity.TopActivity;
import com.ixvano.android.ictrw.item.TagItem;
import com.ixvano.android.ictrw.service.MonitoringService;
import com.ixvano.android.ictrw.util.DBUtil;
import com.ixvano.android.ictrw.util.IcTagUtil;
import com.ixvano.android.ictrw.util.TagReader;
import com.sony.nfc.MfcNfcTagManager;
import com.sony.nfc.NfcTagManager;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The MFC phone's jobs 15-17 (FeliCa push, background reading, chip checks), each from its real
 * start on an agreed MFC phone. MonitoringService polls on its own thread: each test ends it.
 */
public class MfcJobsTest extends AppTest {

    /**
     * Identifier of every tag held to the reader through MfcNfcTagManager in these tests;
     * MfcRulesTest imports it so both classes hold the same tag.
     */
    static final byte[] IDM = {1, 2, 3, 4, 5, 6, 7, 8};

    /** Job 17: a chip not set up: FelicaUtil's dialog, "yes" opens Mobile FeliCa settings, its result 1 is stored. */
    @Test
    public void chipNotInitialisedOpensMobileFelicaSettings() {
        mfcPhone();
        agree();
        // Set before TopActivity is built, because the chip check runs during setup and its dialog
        // is what press answers next.
        Felica.setInitialized(false);
        ActivityController<TopActivity> top = Robolectric.buildActivity(TopActivity.class, launcher()).setup();
        idle();
        // Answering yes is what starts Mobile FeliCa settings for a result; the request code 2000
        // and the class name are asserted next.
        press(R.string.msg_yes);
        IntentForResult settings = shadowOf(top.get()).getNextStartedActivityForResult();
        assertEquals(2000, settings.requestCode);
        assertEquals("com.felicanetworks.mfs.MobileFeliCaSettings", settings.intent.getComponent().getClassName());
        // Feeding result code 1 back through receiveResult makes TopActivity store
        // initialized_felica as true; MfcRulesTest shows that RESULT_CANCELED instead ends the
        // screen.
        shadowOf(top.get()).receiveResult(settings.intent, 1, null);
        assertTrue(settings().getBoolean("initialized_felica", false));
        // Runs the lifecycle to its end so no live TopActivity is left for the next test.
        top.pause().stop().destroy();
    }

    /** Job 17: a locked chip: the locked toast and the barcode screen. */
    @Test
    public void lockedChipShowsToastAndBarcodeScreen() {
        mfcPhone();
        agree();
        // With the chip locked, setup is expected to toast the locked message and start
        // BarcodeActivity instead of showing a dialog.
        Felica.setLocked(true);
        ActivityController<TopActivity> top = Robolectric.buildActivity(TopActivity.class, launcher()).setup();
        idle();
        assertEquals(app.getString(R.string.msg_osaifu_keitai_locked), ShadowToast.getTextOfLatestToast());
        assertEquals(BarcodeActivity.class.getName(), nextStarted().getComponent().getClassName());
        top.pause().stop().destroy();
    }

    /**
     * Job 16: polling with its notification and the top screen's reading text; a URL tag held to the
     * reader is saved and viewed in the browser chosen; a second start stops.
     */
    @Test
    public void backgroundReadingViewsTheUrlOfATag() throws Exception {
        mfcPhone();
        agree();
        // Marks the chip as already set up, so TopActivity skips the setup dialog and
        // MonitoringService is allowed to poll.
        settings().edit().putBoolean("initialized_felica", true).commit();
        // Registers a browser for http views, so the read dialog's chooser has an entry behind its
        // head for choose(1) to pick.
        handles("com.example.browser", new IntentFilter(Intent.ACTION_VIEW), "http");
        ActivityController<TopActivity> top = Robolectric.buildActivity(TopActivity.class, launcher()).setup();
        TextView polling = top.get().findViewById(R.id.top_text_polling);
        // Waits for the reading text to be hidden first, so the later VISIBLE check proves that
        // starting the service showed it and that it was not visible from the start.
        await(() -> polling.getVisibility() == View.INVISIBLE);
        ServiceController<MonitoringService> service = startService(MonitoringService.ACTION_READ_TAG);
        // Exactly one notification is expected once polling has started.
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        // The reading text is filled in from another thread, so it is awaited before its
        // visibility is checked.
        await(() -> polling.getText().length() > 0);
        assertEquals(View.VISIBLE, polling.getVisibility());
        // The top screen is destroyed before the tag is held, so the read that follows can only
        // come from the service.
        top.pause().stop().destroy();
        // The URI record is packed into raw NDEF bytes, the form the tag data takes when held to
        // the reader.
        byte[] ndef = new NdefMessage(NdefRecord.createUri("http://example.com/tag")).toByteArray();
        // holdTag is retried through await until it reports true, since the polling thread may not
        // yet be waiting for a tag.
        await(() -> MfcNfcTagManager.holdTag(IDM, ndef));
        // The history row is written on the polling thread, so its count is awaited rather than
        // asserted at once.
        await(() -> DBUtil.getTagHistoryList(app).size() == 1);
        Intent dialog = nextStarted();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        // Starting the DialogActivity that the read led to shows the chooser, which choose then
        // answers.
        start(DialogActivity.class, dialog);
        choose(1);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/tag", view.getDataString());
        // A second start command while the service is monitoring makes it stop itself rather than
        // start another poll.
        service.startCommand(0, 2);
        assertFalse(MonitoringService.isMonitoring());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Still needed after the self-stop, to wait until the polling thread has left before the
        // next test.
        stop(service);
    }

    /** Job 16 (job 7 on MFC): ACTION_WRITE_TAG with the made item bound writes it to the next tag held. */
    @Test
    public void backgroundWritingWritesTheMadeItem() {
        mfcPhone();
        agree();
        settings().edit().putBoolean("initialized_felica", true).commit();
        TagItem made = MakeTextActivity.makeTextTagItem("http://example.com/made");
        // The item travels as the tag_item extra of an ACTION_WRITE_TAG intent, the same extra
        // DialogActivity reads.
        Intent write = new Intent(app, MonitoringService.class).setAction(MonitoringService.ACTION_WRITE_TAG).putExtra("tag_item", made);
        // The service is bound as well as started, unlike the reading tests, which only start it.
        ServiceController<MonitoringService> service = Robolectric.buildService(MonitoringService.class, write).create().bind().startCommand(0, 1);
        // The held tag carries no NDEF data, so any data read back afterwards must have been
        // written by the service.
        await(() -> MfcNfcTagManager.holdTag(IDM, null));
        await(() -> NfcTagManager.getTagData(IDM) != null);
        // Reads the written bytes back through IcTagUtil and decodes them as layout 1 text, which
        // must give back the made URL.
        assertEquals("http://example.com/made", IcTagUtil.createLayout1DataToString(IcTagUtil.read(NfcTagManager.getTagData(IDM))));
        stop(service);
    }

    /** Job 16: BOOT_COMPLETED with always polling on starts background reading again. */
    @Test
    public void bootRestartsAlwaysPolling() {
        mfcPhone();
        agree();
        // Both flags are set: the chip is set up and always_polling is on; MfcRulesTest covers the
        // boot with always_polling off.
        settings().edit().putBoolean("initialized_felica", true).putBoolean("always_polling", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // The boot receiver is expected to have asked for MonitoringService with ACTION_READ_TAG;
        // the test then runs that same intent itself through a ServiceController.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MonitoringService.ACTION_READ_TAG, started.getAction());
        ServiceController<MonitoringService> service = Robolectric.buildService(MonitoringService.class, started).create().startCommand(0, 1);
        await(() -> TagReader.isPolling());
        stop(service);
    }

    /** Job 15: a read URL given to PushSend in the read dialog's chooser is pushed through the chip; "sent" is shown. */
    @Test
    public void urlChosenForPushSendIsPushedThroughTheChip() throws Exception {
        mfcPhone();
        agree();
        // pushSend opens the read dialog for the URL and taps the chooser's head, which is
        // PushSend.
        ActivityController<DialogActivity> dialog = pushSend("http://example.com/push");
        // The push finishes off the main thread, so the sent toast is awaited.
        await(() -> app.getString(R.string.msg_push_sent).equals(ShadowToast.getTextOfLatestToast()));
        // Felica keeps the last segment pushed; its intent must be a VIEW of the same URL.
        Intent pushed = ((PushIntentSegment) Felica.getLastPushSegment()).getIntent();
        assertEquals(Intent.ACTION_VIEW, pushed.getAction());
        assertEquals("http://example.com/push", pushed.getDataString());
        // The dialog ends itself after the push, so its finishing is awaited before it is torn
        // down.
        await(() -> dialog.get().isFinishing());
        dialog.pause().stop().destroy();
    }

    /** Job 15, the receiving phone: TopActivity with extra t saves the pushed item and shows it. */
    @Test
    public void pushedCompactDataIsSavedAndShown() {
        mfcPhone();
        agree();
        settings().edit().putBoolean("initialized_felica", true).commit();
        TagItem item = new TagItem();
        item.setTypeStr("text/x-barcode");
        item.setData("hello".getBytes());
        // Extra t carries the item in the compact form that IcTagUtil.encodeCompactData produces,
        // as a pushing phone would send it.
        Intent received = new Intent(app, TopActivity.class).putExtra("t", IcTagUtil.encodeCompactData(item));
        ActivityController<TopActivity> top = Robolectric.buildActivity(TopActivity.class, received).setup();
        idle();
        // Row 0 can only be the pushed item, since the history was empty before this start.
        assertEquals("hello", new String(DBUtil.getTagHistoryList(app).get(0).getData()));
        Intent dialog = nextStarted();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        // The dialog started for the item gets it back as the tag_item extra with its type intact.
        assertEquals("text/x-barcode", ((TagItem) dialog.getParcelableExtra("tag_item")).getTypeStr());
        top.pause().stop().destroy();
    }

    /**
     * Job 17: with the Osaifu-Keitai app in front, the make menu shows the conflict dialog naming it.
     */
    @Test
    public void appHoldingTheChipShowsTheConflictDialog() {
        mfcPhone();
        agree();
        // Installs a package under the Osaifu-Keitai app's package name with a plain label, which
        // the conflict message is expected to quote.
        PackageInfo osaifu = new PackageInfo();
        osaifu.packageName = "com.felicanetworks.mfm.main";
        osaifu.applicationInfo = new ApplicationInfo();
        osaifu.applicationInfo.packageName = osaifu.packageName;
        osaifu.applicationInfo.nonLocalizedLabel = "Osaifu-Keitai";
        shadowOf(app.getPackageManager()).installPackage(osaifu);
        RunningTaskInfo task = new RunningTaskInfo();
        task.topActivity = new ComponentName(osaifu.packageName, osaifu.packageName + ".Main");
        // Makes that app the top activity of the only running task, which is the condition
        // MakeActivity checks for the conflict.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        start(MakeActivity.class, new Intent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is the conflict string filled with the installed app's label.
        assertEquals(app.getString(R.string.msg_felica_conflict_write, "Osaifu-Keitai"), shadowOf(dialog).getMessage().toString());
    }

    /**
     * The read dialog for a URL item, as after a read, on a phone with a browser: PushSend heads its
     * chooser and is tapped.
     */
    static ActivityController<DialogActivity> pushSend(String url) throws Exception {
        // A browser must handle the URL so the chooser has entries, with PushSend expected at
        // index 0.
        handles("com.example.browser", new IntentFilter(Intent.ACTION_VIEW), "http");
        Intent read = new Intent(RuntimeEnvironment.getApplication(), DialogActivity.class).putExtra("tag_item", MakeTextActivity.makeTextTagItem(url));
        ActivityController<DialogActivity> dialog = Robolectric.buildActivity(DialogActivity.class, read).setup();
        // Index 0 is the chooser's head, PushSend; the caller awaits the push result.
        choose(0);
        return dialog;
    }

    /** Starts MonitoringService with the action as the app does and waits until it polls. */
    static ServiceController<MonitoringService> startService(String action) {
        // Uses the same explicit intent and action the app sends, so the service takes the same
        // path as in use.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MonitoringService.class).setAction(action);
        ServiceController<MonitoringService> service = Robolectric.buildService(MonitoringService.class, intent).create().startCommand(0, 1);
        // Returns only once TagReader reports polling, so callers can hold tags right away.
        await(() -> TagReader.isPolling());
        return service;
    }

    /** Stops the service with ACTION_STOP_TAG, waits for its polling thread to end, then destroys it. */
    static void stop(ServiceController<MonitoringService> service) {
        // The stop action goes in as another start command on the same service instance.
        service.withIntent(new Intent(MonitoringService.ACTION_STOP_TAG)).startCommand(0, 9);
        // isThread is read by reflection; destroying before it clears would leave the polling
        // thread running into the next test.
        await(() -> !(Boolean) ReflectionHelpers.getField(service.get(), "isThread"));
        service.destroy();
        // Lets work posted by onDestroy run before the test ends.
        idle();
    }
}
