/*
 * Drives the paths by which another app uses this one. A call to TopActivity or TopActivity2 names
 * the job and how to answer, a tag touch is played through ExternalActivity, and the test reads
 * the answer left on the calling activity. Reads use urlTag, which carries a URL record as the
 * NDEF filter would deliver it. Writes use dispatched, which rebuilds the intent from the
 * foreground dispatch that TopActivity armed, so a write works only after the call has started.
 * touch builds ExternalActivity and runs pending work, so the answer reaches the caller before the
 * assertions. Shares end either in AndroidBeamActivity with its Beam callbacks or in a push
 * through Felica.
 */
package com.ixvano.android.ictrw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.Tag;
import android.os.Bundle;
import android.provider.Settings;

import com.felicanetworks.mfc.Felica;
import com.felicanetworks.mfc.PushIntentSegment;
import com.ixvano.android.ictrw.FakeTags.FakeTag;
import com.ixvano.android.ictrw.activity.AndroidBeamActivity;
import com.ixvano.android.ictrw.activity.ExternalActivity;
import com.ixvano.android.ictrw.activity.TopActivity;
import com.ixvano.android.ictrw.activity.TopActivity2;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Jobs 13 and 14: calls from other apps (TopActivity / TopActivity2 with Result) and sharing to a
 * tag or phone (ACTION_SEND). A tag at the reader comes to ExternalActivity as an NFC intent: for a
 * write through the app's foreground dispatch, for a read through the manifest's NFC filters.
 */
public class ExternalJobsTest extends AppTest {

    /**
     * The URL is both stored on the read tag and expected back as NfcData, typed text/plain.
     */
    private static final String URL = "http://example.com/r";

    /** Job 13, read: the tag's URL goes back to the calling app. */
    @Test
    public void readReturnsTheTagToTheCallingApp() {
        nfcPhone();
        agree();
        // Timeout is 10 here and 1 in the timeout test, where the call ends before any tag
        // arrives.
        TopActivity top = start(TopActivity.class, call("Result", "Return").putExtra("Timeout", 10));
        // The tag is touched only after the start, while TopActivity waits for it.
        touch(urlTag(app));
        assertRead(top);
    }

    /** Job 13, write: NfcData text goes to the next tag, and the call is answered. */
    @Test
    public void writeSendsTheTextToTheNextTag() {
        nfcPhone();
        agree();
        TopActivity top = start(TopActivity.class, call("Result", "Return").putExtra("Timeout", 10)
                .putExtra("NfcData", "hello").putExtra("Type", "text/plain"));
        // The written field of this tag records the message that ExternalActivity writes to it.
        FakeTag tag = FakeTags.ndefTag(new byte[] {5, 6, 7, 8}, 137);
        // dispatched fails unless TopActivity has armed foreground dispatch for the write.
        touch(dispatched(tag));
        NdefRecord record = tag.written.getRecords()[0];
        // Text given with Type text/plain is written as an NFC Forum Text record.
        assertTrue(Arrays.equals(NdefRecord.RTD_TEXT, record.getType()));
        byte[] payload = record.getPayload();
        // In a Text record, the low six bits of the status byte give the language code length, so
        // the text begins at 1 plus that length; with a two-letter code it starts at index 3.
        int text = 1 + (payload[0] & 0x3f);
        assertEquals("hello", new String(payload, text, payload.length - text, StandardCharsets.UTF_8));
        assertEquals(Activity.RESULT_OK, shadowOf(top).getResultCode());
        // A success carries a ResultCode extra of 0 with RESULT_OK, while errors carry 1001 and up
        // with RESULT_CANCELED.
        assertEquals(0, shadowOf(top).getResultIntent().getIntExtra("ResultCode", -1));
    }

    /** Job 13, NewTask: the SendUri is started with the data in its query. */
    @Test
    public void newTaskStartsTheSendUriWithTheData() {
        nfcPhone();
        agree();
        // NewTask answers by starting a new activity instead of setting a result, so the test
        // reads the next started intent.
        start(TopActivity.class, call("Result", "NewTask").putExtra("SendUri", "caller://done"));
        touch(urlTag(app));
        Intent sent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        // Both values are URL-encoded in the query, NfcData first and then Type, so each colon
        // becomes %3A and each slash becomes %2F.
        assertEquals("caller://done?NfcData=http%3A%2F%2Fexample.com%2Fr&Type=text%2Fplain", sent.getDataString());
    }

    /** Job 13 through an ictrw: VIEW URI whose query holds the parameters. */
    @Test
    public void readAskedByAnIctrwUri() {
        nfcPhone();
        agree();
        // The same parameters come from the URI query instead of from extras; setClass lets the
        // test start TopActivity directly.
        TopActivity top = start(TopActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("ictrw://read?Result=Return&Timeout=10")).setClass(app, TopActivity.class));
        touch(urlTag(app));
        assertRead(top);
    }

    /** Job 13 through an ictrw: URI, a binary write with NfcData first: its hex becomes the bytes written. */
    @Test
    public void binaryWriteAskedByAnIctrwUriWithNfcDataFirst() {
        nfcPhone();
        agree();
        TopActivity top = start(TopActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("ictrw://write?NfcData=47494638&Type=image%2Fgif&Result=Return")).setClass(app, TopActivity.class));
        FakeTag tag = FakeTags.ndefTag(new byte[] {5, 6, 7, 8}, 137);
        // The record type and payload checked below show that the hex was written as bytes, not as
        // text.
        touch(dispatched(tag));
        NdefRecord record = tag.written.getRecords()[0];
        assertEquals("image/gif", new String(record.getType(), StandardCharsets.US_ASCII));
        assertEquals("GIF8", new String(record.getPayload(), StandardCharsets.US_ASCII));
        assertEquals(Activity.RESULT_OK, shadowOf(top).getResultCode());
    }

    /** Job 13: no tag before the timeout -> 1001 and its message. */
    @Test
    public void noTagBeforeTheTimeoutCancels() {
        nfcPhone();
        agree();
        TopActivity top = start(TopActivity.class, call("Result", "Return").putExtra("Timeout", 1));
        // The timeout ends the call later, so the test waits for the activity to finish.
        await(() -> top.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(top).getResultCode());
        assertEquals(1001, shadowOf(top).getResultIntent().getIntExtra("ResultCode", -1));
        assertEquals(app.getString(R.string.error_timeout), shadowOf(top).getResultIntent().getStringExtra("ResultMessage"));
    }

    /** Job 13 in airplane mode -> 1005. */
    @Test
    public void airplaneModeAnswers1005() {
        nfcPhone();
        agree();
        // Airplane mode is switched on before the activity exists, because the check runs while
        // the activity is created.
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        // The activity is only created, since the answer is already set in onCreate.
        TopActivity top = Robolectric.buildActivity(TopActivity.class, call("Result", "Return")).create().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(top).getResultCode());
        assertEquals(1005, shadowOf(top).getResultIntent().getIntExtra("ResultCode", -1));
        assertEquals(app.getString(R.string.error_airplane_mode), shadowOf(top).getResultIntent().getStringExtra("ResultMessage"));
    }

    /** Job 13, PollingSetting on an MFC phone: always polling is stored and the call answered 0. */
    @Test
    public void pollingSettingOnAnMfcPhoneStoresAlwaysPolling() {
        mfcPhone();
        agree();
        // The chip is marked as set up so the 1006 check does not answer first, and always_polling
        // starts false so its change can be seen.
        settings().edit().putBoolean("initialized_felica", true).putBoolean("always_polling", false).commit();
        TopActivity top = start(TopActivity.class, call("Result", "Return").putExtra("PollingSetting", true));
        assertTrue(settings().getBoolean("always_polling", false));
        assertEquals(Activity.RESULT_OK, shadowOf(top).getResultCode());
        assertEquals(0, shadowOf(top).getResultIntent().getIntExtra("ResultCode", -1));
    }

    /** Job 13 through the head-less TopActivity2. */
    @Test
    public void topActivity2ReadsWithoutAScreen() {
        nfcPhone();
        agree();
        // setClass points the call at TopActivity2, while the extras stay those of a TopActivity
        // call.
        Intent intent = call("Result", "Return").putExtra("Timeout", 10).setClass(app, TopActivity2.class);
        TopActivity2 top = start(TopActivity2.class, intent);
        touch(urlTag(app));
        assertRead(top);
    }

    /** An NFC phone whose Android Beam is on (the host's android.jar no longer has Beam). */
    @Implements(NfcAdapter.class)
    public static class BeamNfcAdapter extends ShadowNfcAdapter {
        @Implementation
        protected boolean isNdefPushEnabled() {
            return true;
        }
    }

    /** Job 14 on an NFC phone: the shared text is beamed, and the calling app's result carries it. */
    @Test
    @Config(shadows = BeamNfcAdapter.class)
    public void shareOnAnNfcPhoneBeamsTheText() {
        nfcPhone();
        agree();
        TopActivity top = start(TopActivity.class, share("hello").putExtra("Result", "Return"));
        // The share starts AndroidBeamActivity, and the test then starts that activity itself from
        // the same intent.
        Intent toBeam = nextStarted();
        AndroidBeamActivity beam = start(AndroidBeamActivity.class, toBeam);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(beam);
        // NfcEvent has no public constructor, so one is built reflectively from the adapter and a
        // byte.
        NfcEvent event = ReflectionHelpers.callConstructor(NfcEvent.class,
                ClassParameter.from(NfcAdapter.class, adapter), ClassParameter.from(byte.class, (byte) 0x11));
        // Asks the message callback that AndroidBeamActivity registered for what it would push;
        // the payload ends with the text, after its header bytes.
        NdefMessage pushed = shadowOf(adapter).getNdefPushMessageCallback().createNdefMessage(event);
        assertTrue(new String(pushed.getRecords()[0].getPayload(), StandardCharsets.UTF_8).endsWith("hello"));
        // Reports the push as complete; idle then runs the posted work, which shows the sent toast
        // and sets RESULT_OK.
        shadowOf(adapter).getOnNdefPushCompleteCallback().onNdefPushComplete(event);
        idle();
        assertEquals(app.getString(R.string.msg_push_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(beam).getResultCode());
        // The test hands the Beam screen's result to TopActivity itself, and TopActivity passes
        // the text on to its own caller as NfcData.
        shadowOf(top).receiveResult(toBeam, shadowOf(beam).getResultCode(), shadowOf(beam).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(top).getResultCode());
        assertEquals("hello", shadowOf(top).getResultIntent().getStringExtra("NfcData"));
    }

    /** Job 14 on an MFC phone: the shared text is pushed through the chip. */
    @Test
    public void shareOnAnMfcPhonePushesThroughTheChip() {
        mfcPhone();
        agree();
        // initialized_felica lets the push go ahead instead of being answered with 1006.
        settings().edit().putBoolean("initialized_felica", true).commit();
        TopActivity top = start(TopActivity.class, share("hello"));
        // The push finishes TopActivity asynchronously, so the test waits for that before it reads
        // the pushed segment.
        await(() -> top.isFinishing());
        // Text is pushed as an intent segment whose EXTRA_TEXT holds the shared string.
        Intent pushed = ((PushIntentSegment) Felica.getLastPushSegment()).getIntent();
        assertEquals("hello", pushed.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Job 14 on an MFC phone: an address another app shares is pushed as a mail to it. */
    @Test
    public void sharedAddressIsPushedAsAMail() {
        mfcPhone();
        agree();
        settings().edit().putBoolean("initialized_felica", true).commit();
        // Only EXTRA_EMAIL is shared, with no EXTRA_TEXT, and the push that results is a mail to
        // that address.
        TopActivity top = start(TopActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setClass(app, TopActivity.class).putExtra(Intent.EXTRA_EMAIL, new String[] {"ann@example.com"}));
        await(() -> top.isFinishing());
        // The recipients are read reflectively from the segment's to field.
        String[] to = ReflectionHelpers.getField(Felica.getLastPushSegment(), "to");
        assertArrayEquals(new String[] {"ann@example.com"}, to);
    }

    /** What another app sends to start TopActivity with one extra. */
    private Intent call(String key, String value) {
        // Every call is aimed at TopActivity by class, and each test adds the rest of its extras
        // to it.
        return new Intent().setClass(app, TopActivity.class).putExtra(key, value);
    }

    /** Another app's ACTION_SEND of text to this app. */
    private Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").setClass(app, TopActivity.class)
                .putExtra(Intent.EXTRA_TEXT, text);
    }

    /**
     * Checks the whole success answer of a read: RESULT_OK, a ResultCode of 0, Type text/plain and
     * the tag's URL as NfcData.
     */
    private void assertRead(Activity top) {
        assertEquals(Activity.RESULT_OK, shadowOf(top).getResultCode());
        Intent result = shadowOf(top).getResultIntent();
        assertEquals(0, result.getIntExtra("ResultCode", -1));
        assertEquals("text/plain", result.getStringExtra("Type"));
        assertEquals(URL, result.getStringExtra("NfcData"));
    }

    /** An NFC intent for a tag holding the URL, as the manifest's NDEF filter takes it. */
    static Intent urlTag(Context app) {
        // The mock tag lists no technologies; the URL travels both as the intent's data and as a
        // URI record in EXTRA_NDEF_MESSAGES. The method is static so ExternalRulesTest can use it
        // too.
        Tag tag = Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[0], new Bundle[0], 0L);
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(URL)).setClass(app, ExternalActivity.class)
                .putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, tag.getId())
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(NdefRecord.createUri(URL))});
    }

    /** The NFC intent for the tag, to the activity the app's foreground dispatch names. */
    private Intent dispatched(FakeTag tag) {
        // The shadow adapter keeps the PendingIntent from the last foreground-dispatch request,
        // and it is null when nothing has armed a write.
        PendingIntent dispatch = shadowOf(NfcAdapter.getDefaultAdapter(app)).getIntent();
        assertNotNull("the app waits for no tag to write", dispatch);
        // Copies the saved intent, which names the target activity, and gives it the
        // TECH_DISCOVERED action and the tag extras.
        return new Intent(shadowOf(dispatch).getSavedIntent()).setAction(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag.tag).putExtra(NfcAdapter.EXTRA_ID, tag.tag.getId());
    }

    /** Holds the tag to the phone: ExternalActivity takes the intent and what it sends is delivered. */
    static void touch(Intent nfcIntent) {
        // setup runs create, start and resume, so ExternalActivity handles the intent fully; idle
        // then runs the work it posted and delivers its answer.
        Robolectric.buildActivity(ExternalActivity.class, nfcIntent).setup();
        idle();
    }
}

