/*
 * Drives the NFC phone's reading flows under Robolectric: first start through terms and tutorial,
 * the top screen's tabs, flicks and warning dialogs, reading NDEF and FeliCa tags, and the history
 * list. NFC intents are built by hand around a tag from Tag.createMockTag and handed to
 * ExternalActivity. read then waits for the DialogActivity intent the read leads to and starts it,
 * after which choose picks a chooser entry and the next started intent is checked. FeliCa tags
 * come from FakeTags, with their data first put into NfcTagManager under TAG_ID. save writes
 * history rows through DBUtil, so the list tests need no read beforehand.
 */
package com.ixvano.android.ictrw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvano.android.ictrw.activity.BarcodeActivity;
import com.ixvano.android.ictrw.activity.DialogActivity;
import com.ixvano.android.ictrw.activity.ExternalActivity;
import com.ixvano.android.ictrw.activity.MakeActivity;
import com.ixvano.android.ictrw.activity.MakeTextActivity;
import com.ixvano.android.ictrw.activity.ReadListActivity;
import com.ixvano.android.ictrw.activity.TermsAndConditionsActivity;
import com.ixvano.android.ictrw.activity.TopActivity;
import com.ixvano.android.ictrw.activity.TutorialActivity;
import com.ixvano.android.ictrw.item.TagItem;
import com.ixvano.android.ictrw.util.DBUtil;
import com.ixvano.android.ictrw.util.TagReader;
import com.ixvano.android.ictrw.util.Util;
import com.sony.nfc.NfcTagManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Jobs 1-5 on an NFC phone: first start and agreement, the top screen, reading an NDEF tag,
 * reading a FeliCa tag through the tag library, and the read history.
 */
public class ReadingJobsTest extends AppTest {

    /**
     * Identifier of every tag in these tests; the history stores it as the hex text
     * 0102030405060708.
     */
    private static final byte[] TAG_ID = {1, 2, 3, 4, 5, 6, 7, 8};

    /** Job 1: agree -> every tutorial page -> back on the top screen with the agreement and defaults stored. */
    @Test
    public void agreeingWalksTheTutorialAndStoresTheAgreement() {
        nfcPhone();
        TopActivity top = top();
        // Without an agreement, the top screen's first act is to start the terms screen for a
        // result.
        IntentForResult terms = shadowOf(top).getNextStartedActivityForResult();
        Activity screen = Robolectric.buildActivity(TermsAndConditionsActivity.class, terms.intent).setup().get();
        List<Activity> screens = new ArrayList<>();
        List<IntentForResult> requests = new ArrayList<>();
        screens.add(top);
        requests.add(terms);
        // terms_button2 accepts; terms_button1, used in the next test, declines.
        screen.findViewById(R.id.terms_button2).performClick();
        // Follows each tutorial page that the current screen starts for a result, until a page
        // starts none; that last page is the one left in screen.
        for (IntentForResult page; (page = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
            screens.add(screen);
            requests.add(page);
            assertEquals(TutorialActivity.class.getName(), page.intent.getComponent().getClassName());
            // Each page is built from the exact intent the previous screen started, so extras
            // passed along the chain are kept.
            screen = Robolectric.buildActivity(TutorialActivity.class, page.intent).setup().get();
            screen.findViewById(R.id.tutorial_button2).performClick();
        }
        assertEquals(5, screens.size()); // top, terms and the pages 1-3 that lead to page 4
        assertEquals(app.getString(R.string.msg_tutorial_nfc4_title),
                ((TextView) screen.findViewById(R.id.tutorial_text_title)).getText().toString());
        // Results are fed back from the last screen to the first, as the back stack would unwind.
        // Each screen must already be finishing, and its result code and intent go to the screen
        // below it with the request code that screen used. Example: page 4's result goes to page 3
        // with the request code of page 3's start.
        for (int i = screens.size() - 1; 0 <= i; i--) {
            assertTrue(screen.isFinishing());
            shadowOf(screens.get(i)).callOnActivityResult(requests.get(i).requestCode,
                    shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            screen = screens.get(i);
        }
        // After the whole chain returns, the top screen must stay open.
        assertFalse(top.isFinishing());
        assertTrue(settings().getBoolean("terms_and_conditions", false));
        // The serial number is stored in its Util.crypt form, not as read.
        assertEquals(Util.crypt(Util.getSerialNumber(app)), settings().getString("serial_number", null));
        assertEquals(Util.getVersionName(app), settings().getString("version_info", null));
        assertTrue(settings().getBoolean("tutorial_nfc4", false));
        // Agreeing also turns on always_polling and show_notification by default.
        assertTrue(settings().getBoolean("always_polling", false));
        assertTrue(settings().getBoolean("show_notification", false));
    }

    /** Job 1: declining the terms ends the app. */
    @Test
    public void decliningTheTermsEndsTheApp() {
        nfcPhone();
        TopActivity top = top();
        IntentForResult terms = shadowOf(top).getNextStartedActivityForResult();
        Activity screen = Robolectric.buildActivity(TermsAndConditionsActivity.class, terms.intent).setup().get();
        screen.findViewById(R.id.terms_button1).performClick();
        assertTrue(screen.isFinishing());
        // Declining's result, handed back to the top screen, ends it with no agreement stored.
        shadowOf(top).callOnActivityResult(terms.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertTrue(top.isFinishing());
        assertFalse(settings().getBoolean("terms_and_conditions", false));
    }

    /** Job 2: the agreed start shows the top screen; its tab bar and flicks open the other screens. */
    @Test
    public void topScreenOffersTabsAndFlicks() {
        nfcPhone();
        agree();
        TopActivity top = top();
        // With the agreement stored, the top screen must not redirect anywhere at start.
        assertNull(nextStarted());
        assertEquals(app.getString(R.string.title_top), top.getTitle().toString());
        TextView remaining = top.findViewById(R.id.top_text_polling);
        // The polling text is filled in later, so it is awaited; with no reading running it shows
        // the no-time-left message.
        await(() -> remaining.getText().length() > 0);
        assertEquals(app.getString(R.string.msg_remaining_time_none), remaining.getText().toString());
        // Tab images 4, 3 and 1 open the history list, the make screen and the barcode screen.
        top.findViewById(R.id.menu_image4).performClick();
        assertStarted(ReadListActivity.class, nextStarted());
        top.findViewById(R.id.menu_image3).performClick();
        assertStarted(MakeActivity.class, nextStarted());
        top.findViewById(R.id.menu_image1).performClick();
        assertStarted(BarcodeActivity.class, nextStarted());
        // A leftward flick, x from 300 to 100, opens MakeActivity; the rightward flick below opens
        // BarcodeActivity.
        flick(top.findViewById(R.id.top_layout), 300, 100);
        assertStarted(MakeActivity.class, nextStarted());
        flick(top.findViewById(R.id.top_layout), 100, 300);
        assertStarted(BarcodeActivity.class, nextStarted());
    }

    /**
     * Job 2: NFC off and airplane mode each show their dialog, whose settings button opens the
     * settings; a phone with neither NFC, FeliCa nor a camera is told so and the app closes.
     */
    @Test
    public void topScreenWarnsOfNfcOffAirplaneModeAndUnsupportedHardware() {
        nfcPhone();
        agree();
        // NFC is off, so the top screen must show the NFC-disabled dialog, whose settings button
        // opens the NFC settings.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        top();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.title_disable_nfc), shadowOf(dialog).getTitle().toString());
        press(R.string.msg_setting);
        assertEquals("android.settings.NFC_SETTINGS", nextStarted().getAction());

        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // NFC back on but airplane mode set; the settings button now opens the general settings.
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        top();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.title_airplane_mode), shadowOf(dialog).getTitle().toString());
        press(R.string.msg_setting);
        assertEquals(Settings.ACTION_SETTINGS, nextStarted().getAction());

        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        // With airplane mode cleared and FEATURE_NFC removed, the unsupported-hardware dialog is
        // expected, and closing it ends the top screen.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        TopActivity top = top();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_non_supported_hardware), shadowOf(dialog).getMessage().toString());
        press(R.string.msg_close);
        assertTrue(top.isFinishing());
    }

    /** Job 3: a Smart Poster is saved in the history and opens its URL in the browser chosen behind PushSend. */
    @Test
    public void smartPosterIsSavedAndOpensItsUrl() throws Exception {
        readyPhone();
        handles("com.example.browser", new IntentFilter(Intent.ACTION_VIEW), "http");
        // A Smart Poster's payload is a nested NDEF message, here a title text record and a URI
        // record.
        NdefMessage inner = new NdefMessage(NdefRecord.createTextRecord("en", "Example"),
                NdefRecord.createUri("http://example.com/a"));
        read(ndefIntent(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER,
                new byte[0], inner.toByteArray())));
        // Index 1 is the browser behind PushSend at the chooser's head.
        choose(1);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/a", view.getDataString());
        List<TagItem> history = DBUtil.getTagHistoryList(app);
        assertEquals(1, history.size());
        // The saved title comes from the poster's text record and the tag id from TAG_ID.
        assertEquals("Example", history.get(0).getTitle());
        assertEquals("0102030405060708", history.get(0).getTagId());
    }

    /** Job 3: a tel record opens the dialer chosen behind PushSend. */
    @Test
    public void telRecordDials() throws Exception {
        readyPhone();
        // The only dialer is registered for tel, so choose(1) in the shared helper lands on it.
        handles("com.example.dialer", new IntentFilter(Intent.ACTION_DIAL), "tel");
        assertTelDialsBehindTheHead();
    }

    /** Job 3: an installed app of the launcher array moves to the chooser's head, and the apps ahead keep their intents. */
    @Test
    public void launcherAppMovedToTheHeadLeavesTheOthersTheirIntents() throws Exception {
        readyPhone();
        handles("com.example.dialer", new IntentFilter(Intent.ACTION_DIAL), "tel");
        IntentFilter sms = new IntentFilter(Intent.ACTION_VIEW);
        sms.addDataType("vnd.android-dir/mms-sms");
        // An app under the pushsend package handling the SMS view type is installed, so it is
        // moved to the chooser's head. The dialer behind it must still receive the dial intent.
        handles("com.ixvano.android.ictrw.pushsend", sms, null);
        assertTelDialsBehindTheHead();
    }

    /** Job 3: an item whose text can't be built ends the read dialog with the no-app message. */
    @Test
    public void itemWithoutDataEndsWithTheNoAppMessage() {
        readyPhone();
        // The item has a type and a tag id but no data, so no intent can be built from it.
        TagItem item = new TagItem();
        item.setType((byte) 1);
        item.setTagId("0102030405060708");
        DialogActivity dialog = start(DialogActivity.class, new Intent(app, DialogActivity.class).putExtra("tag_item", item));
        assertTrue(dialog.isFinishing());
        assertEquals(app.getString(R.string.msg_no_start_intent), ShadowToast.getTextOfLatestToast());
    }

    /** Job 3: text that several apps take shows the chooser; its "remember" box skips it next time. */
    @Test
    public void textRecordOffersTheChooserAndRemembersTheChoice() throws Exception {
        readyPhone();
        // Two apps take the text, a browser for https and a text/plain receiver, so the chooser
        // has to be shown.
        handles("com.example.browser", new IntentFilter(Intent.ACTION_VIEW), "https");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        handles("com.example.notes", send, null);
        Intent text = ndefIntent(NdefRecord.createTextRecord("en", "hello tag"));
        read(text);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(chooser.isShowing());
        View content = shadowOf(chooser).getView();
        ((CheckBox) content.findViewById(R.id.select_dialog_checkbox)).setChecked(true);
        choose(0);
        Intent search = nextStarted();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        // Plain text is turned into a search: the url_search_google string followed by the text
        // with its space encoded as +.
        assertEquals(app.getString(R.string.url_search_google) + "hello+tag", search.getDataString());
        assertEquals("com.example.browser", search.getComponent().getPackageName());
        assertFalse(chooser.isShowing());

        // The second read of the same text goes straight to the remembered browser and leaves no
        // chooser showing.
        read(text);
        assertEquals("com.example.browser", nextStarted().getComponent().getPackageName());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Job 3: a vCard is saved to external storage and offered as a file. */
    @Test
    public void vcardIsSavedAsAFileAndViewed() throws Exception {
        readyPhone();
        // External storage must be mounted for the vCard to be written out.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        byte[] vcard = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann\r\nEND:VCARD\r\n".getBytes(StandardCharsets.US_ASCII);
        read(ndefIntent(NdefRecord.createMime("text/x-vcard", vcard)));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/x-vcard", view.getType());
        // The viewed file is checked byte for byte against the vCard read from the tag.
        assertEquals("file", view.getData().getScheme());
        assertEquals(new String(vcard, StandardCharsets.US_ASCII),
                new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), StandardCharsets.US_ASCII));
    }

    /** Job 3: a tag with no NDEF data that is not FeliCa gets the non-NDEF toast. */
    @Test
    public void nonNdefTagGetsItsToast() {
        readyPhone();
        // A tag-discovered intent with an NfcA tag and no NDEF messages is neither NDEF nor
        // FeliCa.
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, mockTag());
        read(intent);
        assertEquals(app.getString(R.string.msg_ictag_non_ndef_format), ShadowToast.getTextOfLatestToast());
        assertTrue(DBUtil.getTagHistoryList(app).isEmpty());
    }

    /** Job 4: a FeliCa tag without NDEF messages is read through the tag library and opens its URL. */
    @Test
    public void felicaTagIsReadThroughTheTagLibrary() throws Exception {
        readyPhone();
        handles("com.example.browser", new IntentFilter(Intent.ACTION_VIEW), "http");
        NdefMessage inner = new NdefMessage(NdefRecord.createUri("http://example.com/f"));
        // The tag library will return this Smart Poster for TAG_ID when the FeliCa tag is read.
        NfcTagManager.putTag(TAG_ID, new NdefMessage(new NdefRecord(NdefRecord.TNF_WELL_KNOWN,
                NdefRecord.RTD_SMART_POSTER, new byte[0], inner.toByteArray())).toByteArray());
        read(FakeTags.feliCaTag(TAG_ID).discovered());
        choose(1);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/f", view.getDataString());
        assertEquals(1, DBUtil.getTagHistoryList(app).size());
    }

    /** Job 4: FeliCa reads whose tag library is reset as their threads start still read the tag. */
    @Test
    public void felicaReadsOutliveAResetOfTheTagLibrary() {
        readyPhone();
        // Five reads of the same tag each start their own thread, and the tag library is reset
        // right after each one is started.
        NfcTagManager.putTag(TAG_ID, new NdefMessage(NdefRecord.createUri("http://example.com/f")).toByteArray());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> read = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            TagReader.readTag(activity, FakeTags.feliCaTag(TAG_ID).tag, (ok, item) -> read.add(item), null);
            TagReader.resetNfcTagManager();
        }
        // All five callbacks must arrive, showing that no read was lost to a reset.
        await(() -> read.size() == 5);
    }

    /** Job 4: a blank FeliCa tag is reported unformatted. */
    @Test
    public void blankFelicaTagIsUnformatted() {
        readyPhone();
        // Putting null data under TAG_ID makes a blank FeliCa tag.
        NfcTagManager.putTag(TAG_ID, null);
        read(FakeTags.feliCaTag(TAG_ID).discovered());
        assertEquals(app.getString(R.string.msg_ictag_unformated), ShadowToast.getTextOfLatestToast());
        assertTrue(DBUtil.getTagHistoryList(app).isEmpty());
    }

    /** Job 5: the tab bar's list shows the history newest first; tapping a row opens it. */
    @Test
    public void readHistoryListsNewestFirstAndOpensARow() {
        readyPhone();
        save("http://example.com/old");
        // The tel row is saved last, so newest first puts it at row 0.
        save("tel:0312345678");
        TopActivity top = top();
        top.findViewById(R.id.menu_image4).performClick();
        ReadListActivity list = start(ReadListActivity.class, nextStarted());
        ListView rows = list.findViewById(R.id.history_list_list);
        // Titles drop the URI scheme for the tel row; the http row keeps its full URL as its
        // title.
        assertEquals("0312345678", title(rows, 0));
        assertEquals("http://example.com/old", title(rows, 1));
        // Tapping the title text of row 1 opens that row in DialogActivity.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.history_adapter_text2).performClick();
        Intent open = nextStarted();
        assertStarted(DialogActivity.class, open);
        TagItem item = open.getParcelableExtra("tag_item");
        // The stored data of an http item omits the scheme, so the data is example.com/old.
        assertEquals("example.com/old", new String(item.getData(), StandardCharsets.UTF_8));
    }

    /** Job 5: the row menu shares a row and deletes it; deleting all takes two taps. */
    @Test
    public void historyRowMenuSharesAndDeletesAndDeleteAllTakesTwoTaps() {
        readyPhone();
        save("http://example.com/a");
        save("mailto:ann@example.com");
        save("hello tag");
        ReadListActivity list = start(ReadListActivity.class, new Intent(app, ReadListActivity.class));
        ListView rows = list.findViewById(R.id.history_list_list);
        // Newest first makes row 1 the mailto row; its button opens the row menu.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.history_adapter_button).performClick();
        // Menu item 0 shares the row through a chooser wrapping a SEND with the address as both
        // text and recipient.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("ann@example.com", send.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[] {"ann@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));

        rows.getAdapter().getView(1, null, rows).findViewById(R.id.history_adapter_button).performClick();
        // Menu item 3 deletes the row and toasts its title.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(app.getString(R.string.msg_deleted, "ann@example.com"), ShadowToast.getTextOfLatestToast());
        // After the deletion the http row moves up to row 1.
        assertEquals("http://example.com/a", title(rows, 1));
        assertEquals(2, DBUtil.getTagHistoryList(app).size());

        TextView deleteAll = list.findViewById(R.id.history_list_button);
        deleteAll.performClick();
        // The first tap only arms the button, changing its text to the execute message and
        // deleting nothing.
        assertEquals(app.getString(R.string.msg_execute), deleteAll.getText().toString());
        assertEquals(2, DBUtil.getTagHistoryList(app).size());
        // The second tap deletes every row and disables the button, since the list is then empty.
        deleteAll.performClick();
        assertTrue(DBUtil.getTagHistoryList(app).isEmpty());
        assertFalse(deleteAll.isEnabled());
    }

    // ---- helpers

    private void readyPhone() {
        nfcPhone();
        agree();
    }

    private TopActivity top() {
        // Starts TopActivity as the launcher would.
        return start(TopActivity.class, launcher());
    }

    /** Reads a tel record, chooses the app behind the chooser's head and sees the dialer dial it. */
    private void assertTelDialsBehindTheHead() {
        // Reads a tel record as an NDEF intent and picks index 1, the entry behind the chooser's
        // head.
        read(ndefIntent(NdefRecord.createUri("tel:0312345678")));
        choose(1);
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0312345678", dial.getDataString());
        // The dial intent must be aimed at the registered dialer's package.
        assertEquals("com.example.dialer", dial.getComponent().getPackageName());
    }

    private static void assertStarted(Class<? extends Activity> type, Intent intent) {
        // A null intent means nothing was started.
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    private void flick(View view, float fromX, float toX) {
        // A down at fromX and an up at toX 10 ms later, both at y 100, make one horizontal flick.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    /** An NfcA tag, which the app takes neither for NDEF nor for FeliCa. */
    private Tag mockTag() {
        // Tag.createMockTag is called by reflection with TAG_ID, one technology, NFC_A, an empty
        // extras bundle and handle 0.
        return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, TAG_ID),
                ClassParameter.from(int[].class, new int[] {1 /* NFC_A */}),
                ClassParameter.from(Bundle[].class, new Bundle[] {new Bundle()}),
                ClassParameter.from(long.class, 0L));
    }

    private Intent ndefIntent(NdefRecord record) {
        // An NDEF-discovered intent carrying the tag and one message holding the given record.
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, mockTag())
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(record)});
    }

    /**
     * Hands the NFC intent to ExternalActivity, waits for the DialogActivity that the read leads to
     * (directly or through ActivityStarter) and starts it.
     */
    private DialogActivity read(Intent nfc) {
        // setClass retargets the NFC intent at ExternalActivity, as the platform's dispatch would.
        start(ExternalActivity.class, nfc.setClass(app, ExternalActivity.class));
        // The read may finish on another thread, so the started activity is awaited before it is
        // taken.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = nextStarted();
        assertStarted(DialogActivity.class, next);
        return start(DialogActivity.class, next);
    }

    /** Saves a read of the text from the tag 0102030405060708 in the history. */
    static boolean save(String text) {
        // Builds the item as MakeTextActivity would for the text, gives it TAG_ID's hex id, and
        // returns DBUtil's result for the save.
        TagItem item = MakeTextActivity.makeTextTagItem(text);
        item.setTagId("0102030405060708");
        return DBUtil.setTagHistory(RuntimeEnvironment.getApplication(), item);
    }

    private static String title(ListView rows, int position) {
        // Builds the row view from the adapter itself, so the title is read without laying out the
        // list.
        View row = rows.getAdapter().getView(position, null, rows);
        return ((TextView) row.findViewById(R.id.history_adapter_text2)).getText().toString();
    }
}
