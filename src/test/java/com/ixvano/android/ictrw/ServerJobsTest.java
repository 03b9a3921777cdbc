/*
 * Runs the maintenance check and the usage records against a local HTTP server on port 18080. The
 * server is told which versions need an update and writes every record it gets to a tab-separated
 * temp file. server() must be called before the app acts, because each call replaces both the
 * server and its file. Tests then poll the file for the IDm they expect. stopServer tears both
 * down after each test.
 */
package com.ixvano.android.ictrw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.ixvano.android.ictrw.activity.ExternalActivity;
import com.ixvano.android.ictrw.activity.TopActivity;
import com.sony.nfc.NfcTagManager;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.IctrwServer;

/** Jobs 18 (maintenance check) and 19 (usage records), against the server stand-in on loopback. */
public class ServerJobsTest extends AppTest {

    /**
     * One day in milliseconds; it is a long so that 31 * DAY does not overflow int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private HttpServer server;
    private Path records;

    /** Starts the server stand-in at the address url_server names, telling it the versions to update. */
    private void server(Collection<String> versions) throws Exception {
        // The old server is stopped first, so that a second call can bind the same port within one
        // test.
        if (server != null) {
            server.stop(0);
        }
        // Each server gets a fresh file, so records from an earlier server in the same test are
        // not counted.
        records = Files.createTempFile("records", ".tsv");
        server = IctrwServer.start(18080, records, versions);
    }

    /** The records the server got for the tag with this IDm (it counts every record sent to its port). */
    private List<String> recordsOf(String idm) {
        try {
            // The IDm is matched with tabs on both sides, so it matches a whole field, not part of
            // a longer value.
            return Files.readAllLines(records).stream().filter(line -> line.contains("\t" + idm + "\t")).collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Waits for a record of the tag with this IDm, checks that it is the only one and returns its fields. */
    private String[] onlyRecordOf(String idm) {
        // Records reach the server on another thread after the screen acts, so the test waits
        // until one appears before counting.
        await(() -> !recordsOf(idm).isEmpty());
        List<String> lines = recordsOf(idm);
        assertEquals(1, lines.size());
        return lines.get(0).split("\t");
    }

    @After
    public void stopServer() throws Exception {
        // Tests that never started a server leave it null, so there is nothing to stop or delete.
        if (server != null) {
            server.stop(0);
            Files.deleteIfExists(records);
        }
    }

    /** The maintenance dialog a top-screen start shows, or null. */
    private AlertDialog maintenanceDialogAtStart() {
        ActivityController<TopActivity> top = Robolectric.buildActivity(TopActivity.class, launcher()).setup();
        // Pausing and stopping the screen ends its start before the latest dialog is read.
        top.pause().stop();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog with the maintenance title counts, so another dialog shown at start gives
        // null.
        boolean maintenance = dialog != null && app.getString(R.string.title_maintenance).equals(String.valueOf(shadowOf(dialog).getTitle()));
        return maintenance ? dialog : null;
    }

    /**
     * Job 18: the first start stores its time; 31 days later the server is asked, and a version it
     * lists gets the update dialog to the store page.
     */
    @Test
    public void maintenanceDialogWhenTheServerListsThisVersion() throws Exception {
        nfcPhone();
        agree();
        server(Collections.singleton("1.6.0"));
        long before = System.currentTimeMillis();
        // The first start asks nothing and only stores maintenance_date, at a time no earlier than
        // before.
        assertNull(maintenanceDialogAtStart());
        assertTrue(settings().getLong("maintenance_date", 0L) >= before);
        // Moving the stored time back 31 days makes the next start ask the server; 1.6.0 does not
        // match this version, so no dialog appears.
        settings().edit().putLong("maintenance_date", System.currentTimeMillis() - 31 * DAY).commit();
        assertNull(maintenanceDialogAtStart());

        // 1.7.0 is the version that SettingsJobsTest sees on the version row, so this server lists
        // this build.
        server(Collections.singleton("1.7.0"));
        assertNotNull(maintenanceDialogAtStart());
        press(R.string.msg_ok);
        Intent store = nextStarted();
        // Other screens may have been started first, so intents are skipped until the ACTION_VIEW
        // that opens the store.
        while (store != null && !Intent.ACTION_VIEW.equals(store.getAction())) {
            store = nextStarted();
        }
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), store.getData());
    }

    /** Job 19: a FeliCa tag read through the tag library leaves one record at the server: IDm, read, URL, success. */
    @Test
    public void felicaReadLeavesOneRecord() throws Exception {
        nfcPhone();
        agree();
        server(Collections.<String>emptySet());
        byte[] idm = {0x01, 0x2e, 0x34, 0x56, 0x78, (byte) 0x9a, (byte) 0xbc, (byte) 0xde};
        // The tag library is given this message for the IDm, so the read through it finds a URL.
        NfcTagManager.putTag(idm, new NdefMessage(NdefRecord.createUri("http://example.com/")).toByteArray());
        start(ExternalActivity.class, FakeTags.feliCaTag(idm).discovered());

        String[] record = onlyRecordOf("012e3456789abcde");
        // Fields 2, 3 and 4 hold the read, the URL and the success code; fields 0 and 1 are not
        // checked.
        assertEquals("1", record[2]);
        assertEquals("101", record[3]);
        assertEquals("0", record[4]);
    }

    /** Job 19: a URL written to a FeliCa tag through the tag library leaves one record: IDm, write, success. */
    @Test
    public void felicaWriteLeavesOneRecord() throws Exception {
        nfcPhone();
        agree();
        server(Collections.<String>emptySet());
        MakingJobsTest.writeUrl(FakeTags.feliCaTag(MakingJobsTest.ID));

        String[] record = onlyRecordOf("0102030405060708");
        // 2 marks a write where 1 marked a read; field 3 is not checked for writes.
        assertEquals("2", record[2]);
        assertEquals("0", record[4]);
    }
}
