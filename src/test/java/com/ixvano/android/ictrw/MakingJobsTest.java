/*
 * Drives the making screens under Robolectric as a user would, on a phone set up through AppTest
 * before each test. A test enters data in MakeTextActivity or MakeTorucaActivity, confirms it and
 * holds a FakeTag. Holding fires the app's foreground dispatch with the tag's discovery intent,
 * builds the ExternalActivity it starts and idles the main looper so the write can finish. Results
 * are then checked on the fake tag, the tag library's stored data, the make history in the
 * database and the latest toast or dialog. The static helpers at the end are shared with
 * MakingRulesTest.
 */
package com.ixvano.android.ictrw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvano.android.ictrw.FakeTags.FakeTag;
import com.ixvano.android.ictrw.activity.ExternalActivity;
import com.ixvano.android.ictrw.activity.MakeActivity;
import com.ixvano.android.ictrw.activity.MakeFinishActivity;
import com.ixvano.android.ictrw.activity.MakeListActivity;
import com.ixvano.android.ictrw.activity.MakeTextActivity;
import com.ixvano.android.ictrw.activity.MakeTorucaActivity;
import com.ixvano.android.ictrw.item.MakeItem;
import com.ixvano.android.ictrw.util.DBUtil;
import com.ixvano.android.ictrw.util.IcTagUtil;
import com.sony.nfc.NfcTagManager;

import java.nio.charset.Charset;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6-9 on an NFC phone: the make menu, text-kind and ToruCa writes, the make history. */
public class MakingJobsTest extends AppTest {

    /**
     * Eight bytes: FakeTag.transceive compares this against bytes 2 to 9 of each FeliCa command,
     * and the tag library's data is looked up by it.
     */
    static final byte[] ID = {1, 2, 3, 4, 5, 6, 7, 8};

    @Before
    public void phone() {
        nfcPhone();
        agree();
    }

    /** Job 6: a tap inside each of the six areas opens its screen. */
    @Test
    public void makeMenuAreasOpenTheirScreens() {
        // Index i pairs an area with the screen it must open and with the make_type it must pass,
        // so the third area opens MakeTorucaActivity with make_type 2.
        MakeActivity make = start(MakeActivity.class, new Intent());
        View layout = make.findViewById(R.id.make_layout);
        int[] menus = {R.id.make_layout_menu1, R.id.make_layout_menu2, R.id.make_layout_menu3,
                R.id.make_layout_menu4, R.id.make_layout_menu5, R.id.make_layout_menu6};
        Class<?>[] screens = {MakeListActivity.class, MakeTextActivity.class, MakeTorucaActivity.class,
                MakeTextActivity.class, MakeTextActivity.class, MakeTextActivity.class};
        for (int i = 0; i < menus.length; i++) {
            View menu = make.findViewById(menus[i]);
            // The centre of the area in its parent's coordinates, so the tap dispatched to the
            // layout lands inside that area.
            float x = (menu.getLeft() + menu.getRight()) / 2f, y = (menu.getTop() + menu.getBottom()) / 2f;
            long now = SystemClock.uptimeMillis();
            // A down and an up at the same point 50 ms apart make a tap, not a long press or a
            // move.
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            Intent next = nextStarted();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(i, next.getIntExtra("make_type", 0));
        }
    }

    /**
     * Job 7: a URL and title confirmed, then an Ndef tag touched: the tag gets the Smart Poster,
     * the make history the item, a success toast, and the finish screen leads back to the menu.
     */
    @Test
    public void urlIsWrittenOnAnNdefTag() throws Exception {
        // 137 bytes of NDEF space hold this URL and title; messageTooLargeForTheTagFails uses 20
        // to force the capacity error.
        FakeTag tag = FakeTags.ndefTag(ID, 137);
        writeUrl(tag);

        // toUri on the first record of a Smart Poster returns the URI inside it, so this checks
        // the URL the app put there.
        assertEquals("http://example.com/x", tag.written.getRecords()[0].toUri().toString());
        // Index 0 is the newest history row, the one this write added.
        MakeItem made = DBUtil.getMakeHistoryList(app).get(0);
        assertEquals("http://example.com/x", made.getText1());
        assertEquals("Example", made.getText2());
        // The success toast carries the title and is the same message on an Ndef tag as on a
        // FeliCa tag.
        assertEquals(app.getString(R.string.msg_successful_write_felica, "Example"), ShadowToast.getTextOfLatestToast());
        // The write opened the finish screen, and starting it from the recorded intent lets its
        // button be clicked.
        MakeFinishActivity done = start(MakeFinishActivity.class, nextStarted());
        done.findViewById(R.id.make_finish_button_finish).performClick();
        assertEquals(MakeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Job 7 on a FeliCa tag: the tag library writes it, and reading the tag back gives the URL. */
    @Test
    public void urlIsWrittenOnAFeliCaTagThroughTheTagLibrary() throws Exception {
        // Clears tag data left by earlier tests, so only this write can satisfy the wait below.
        NfcTagManager.clearTags();
        writeUrl(FakeTags.feliCaTag(ID));
        // The FeliCa write goes through the tag library and is not done when hold returns, so the
        // test polls until the library holds data for ID and the success toast is shown.
        await(() -> NfcTagManager.getTagData(ID) != null
                && app.getString(R.string.msg_successful_write_felica, "Example").equals(ShadowToast.getTextOfLatestToast()));

        // Decoding the stored bytes with IcTagUtil.read proves the library holds the URL the app
        // meant to write, not just some data.
        assertEquals("http://example.com/x", IcTagUtil.read(NfcTagManager.getTagData(ID)).toMakeItem().getText1());
        assertEquals("Example", DBUtil.getMakeHistoryList(app).get(0).getText2());
    }

    /** Job 7: back on the editor from the finish screen, the editor the write hid shows again. */
    @Test
    public void editorShowsAgainWhenComingBackAfterAWrite() throws Exception {
        // writeUrl returns the editor's controller so that its lifecycle can be driven after the
        // write.
        ActivityController<MakeTextActivity> editor = writeUrl(FakeTags.ndefTag(ID, 137));
        View layout = editor.get().findViewById(R.id.make_text_layout_editor);
        // The editor area was hidden by the write, and the steps below must show it again.
        assertEquals(View.INVISIBLE, layout.getVisibility());

        // Pause, stop, restart and resume is the sequence an activity goes through when the user
        // comes back to it from another screen.
        editor.pause().stop().restart().resume();
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertTrue(editor.get().findViewById(R.id.make_text_button).isEnabled());
    }

    /** Job 7's input errors: a tel with a hyphen, a mail without "@" and each malformed kind give their toasts and wait for no tag. */
    @Test
    public void badInputIsRefused() {
        // Each case holds a kind, the text and the id of the expected message: the first two have
        // messages of their own, the last three the general format messages.
        Object[][] cases = {{MakeActivity.TEL, "03-1234", R.string.msg_error_format_tel_hyphen},
                {MakeActivity.EMAIL, "someone.example.com", R.string.msg_error_format_mail_at},
                {MakeActivity.URL, "example.com", R.string.msg_error_format_url_general},
                {MakeActivity.TEL, "03x1234", R.string.msg_error_format_tel_general},
                {MakeActivity.EMAIL, "some one@example.com", R.string.msg_error_format_mail_general}};
        for (Object[] c : cases) {
            // The title is left empty, so only the text can cause the refusal.
            edit((int) c[0], (String) c[1], "");
            assertEquals(app.getString((int) c[2]), ShadowToast.getTextOfLatestToast());
            // With no confirmation dialog and no foreground dispatch intent, the app never started
            // waiting for a tag.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            assertNull(shadowOf(NfcAdapter.getDefaultAdapter(app)).getIntent());
        }
    }

    /** Job 7's timeout: no tag within the wait gives the timeout toast, a failed history row and the editor back. */
    @Test
    public void noTagInTimeGivesAFailedHistoryRow() throws Exception {
        // A valid tel number without a title is confirmed, and then no tag is ever held.
        ActivityController<MakeTextActivity> editor = edit(MakeActivity.TEL, "0312345678", "");
        press(R.string.msg_ok);

        // Polls until the timeout toast appears; how long that takes depends on the app's own
        // timer.
        await(() -> app.getString(R.string.msg_timeout_write_felica).equals(ShadowToast.getTextOfLatestToast()));
        MakeItem failed = DBUtil.getMakeHistoryList(app).get(0);
        assertEquals("0312345678", failed.getText1());
        // The failed string is stored in the expire field, and the history list shows it in front
        // of the row's text.
        assertEquals(app.getString(R.string.msg_write_failed_string), failed.getExpire());
        assertTrue(editor.get().findViewById(R.id.make_text_button).isEnabled());
    }

    /**
     * Job 8: a ToruCa without a title stops with its toast; filled in, with a category, previewed
     * in both designs, it is written as application/x-toruca with Base64 Shift_JIS Data1-3.
     */
    @Test
    public void torucaIsWrittenWithItsFields() throws Exception {
        // make_type is set the way the make menu's third area sets it.
        MakeTorucaActivity editor = start(MakeTorucaActivity.class, new Intent().putExtra("make_type", MakeActivity.TORUCA));
        enter(editor, R.id.make_toruca_edit_subtitle, "サブ", true);
        enter(editor, R.id.make_toruca_edit_body, "本文です", true);
        enter(editor, R.id.make_toruca_edit_url, "http://example.com/t", true);
        // The title is still empty, so the write stops at the enter-something toast and no
        // dispatch is registered.
        editor.findViewById(R.id.make_toruca_button).performClick();
        assertEquals(app.getString(R.string.msg_enter_something), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(NfcAdapter.getDefaultAdapter(app)).getIntent());

        enter(editor, R.id.make_toruca_edit_title, "トルカ", true);
        // Opens the category dialog; its third row shows as Leisure and is written as code 0003.
        editor.findViewById(R.id.make_toruca_image_category).performClick();
        ListView categories = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        categories.getAdapter().getView(2, null, categories).findViewById(R.id.category_adapter_text).performClick();
        press(R.string.msg_ok);
        assertEquals("Leisure", ((TextView) editor.findViewById(R.id.make_toruca_edit_category)).getText().toString());

        // The preview opens on the first design, which shows the title and the category.
        editor.findViewById(R.id.make_toruca_button_preview).performClick();
        View preview = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("トルカ", ((TextView) preview.findViewById(R.id.tt03_data1_text)).getText().toString());
        assertEquals("Leisure", ((TextView) preview.findViewById(R.id.tt03_category_text)).getText().toString());
        // The preview button switches to the second design, where the body becomes visible.
        preview.findViewById(R.id.make_toruca_preview_button).performClick();
        assertEquals(View.VISIBLE, preview.findViewById(R.id.make_toruca_layout_toruca).getVisibility());
        assertEquals("本文です", ((TextView) preview.findViewById(R.id.make_toruca_text_body)).getText().toString());
        press(R.string.msg_close);

        // With every field set, write is pressed and confirmed before the tag is held.
        editor.findViewById(R.id.make_toruca_button).performClick();
        press(R.string.msg_ok);
        // 500 bytes of NDEF space leave room for the ToruCa payload.
        FakeTag tag = FakeTags.ndefTag(ID, 500);
        hold(tag);

        NdefRecord record = tag.written.getRecords()[0];
        assertEquals("application/x-toruca", record.toMimeType());
        // The payload is decoded as Shift_JIS, the charset its lines are checked in.
        String toruca = new String(record.getPayload(), "Shift_JIS");
        // Lines end in CRLF: Data1 is the title, Data2 the body and Data3 the subtitle, each as
        // Base64 of its Shift_JIS bytes, and Cat is the category code.
        assertTrue(toruca, toruca.contains("URL: http://example.com/t\r\nData1: " + sjis64("トルカ")
                + "\r\nData2: " + sjis64("本文です") + "\r\nData3: " + sjis64("サブ") + "\r\nCat: 0003\r\n"));
        // Type 2 is the make_type the ToruCa editor was opened with.
        assertEquals(2, DBUtil.getMakeHistoryList(app).get(0).getType());
    }

    /**
     * Job 9: the make history lists the rows, a failed one marked; tap reopens the editor, long
     * press shares, delete and delete all take two taps.
     */
    @Test
    public void makeHistoryListsReopensSharesAndDeletes() {
        String failed = app.getString(R.string.msg_write_failed_string);
        // Two rows are added in order, a URL page and then a tel whose write failed.
        DBUtil.setMakeHistory(app, made(1, "http://example.com/a", "Page A"));
        MakeItem tel = made(3, "0312345678", "");
        tel.setExpire(failed);
        DBUtil.setMakeHistory(app, tel);
        MakeListActivity list = start(MakeListActivity.class, new Intent());
        ListView rows = list.findViewById(R.id.history_list_list);
        // The list shows the newest row first, and a failed row's text starts with the failed
        // string.
        assertEquals(failed + "0312345678", text(row(rows, 0)));
        assertEquals("Page A", text(row(rows, 1)));

        // A tap on a row's text reopens its editor with that row's text and title filled in.
        row(rows, 1).findViewById(R.id.history_adapter_text2).performClick();
        MakeTextActivity reopened = start(MakeTextActivity.class, nextStarted());
        assertEquals("http://example.com/a", ((EditText) reopened.findViewById(R.id.make_text_edit)).getText().toString());
        assertEquals("Page A", ((EditText) reopened.findViewById(R.id.make_text_edit_title)).getText().toString());

        // A long press opens a menu whose first item shares the row.
        row(rows, 0).findViewById(R.id.history_adapter_text2).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The started intent is a chooser, and the ACTION_SEND it wraps sits in its EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("0312345678", share.getStringExtra(Intent.EXTRA_TEXT));

        Button delete = row(rows, 0).findViewById(R.id.history_adapter_button);
        // The first tap only arms the delete; the second removes the row.
        delete.performClick();
        delete.performClick();
        // The toast names the deleted row by the same failed-prefixed text the list showed.
        assertEquals(app.getString(R.string.msg_deleted, failed + "0312345678"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, DBUtil.getMakeHistoryList(app).size());

        Button deleteAll = list.findViewById(R.id.history_list_button);
        // Delete all also needs a second tap, after which the history is empty and the button is
        // disabled.
        deleteAll.performClick();
        assertEquals(1, DBUtil.getMakeHistoryList(app).size());
        deleteAll.performClick();
        assertTrue(DBUtil.getMakeHistoryList(app).isEmpty());
        assertFalse(deleteAll.isEnabled());
    }

    /** Opens the URL editor as the make menu does, enters a URL and title, confirms, and touches the tag. */
    static ActivityController<MakeTextActivity> writeUrl(FakeTag tag) throws Exception {
        // These are the text and title the URL tests check against the tag and the history.
        ActivityController<MakeTextActivity> editor = edit(MakeActivity.URL, "http://example.com/x", "Example");
        press(R.string.msg_ok);
        hold(tag);
        return editor;
    }

    /** Opens the editor for this kind as the make menu does, enters the text and title, and presses write. */
    static ActivityController<MakeTextActivity> edit(int type, String text, String title) {
        // setup runs the activity through create, start and resume, so its views exist before text
        // is entered.
        ActivityController<MakeTextActivity> editor = Robolectric.buildActivity(MakeTextActivity.class,
                new Intent().putExtra("make_type", type)).setup();
        ((EditText) editor.get().findViewById(R.id.make_text_edit)).setText(text);
        ((EditText) editor.get().findViewById(R.id.make_text_edit_title)).setText(title);
        // Only the write button is pressed here, and the caller handles what follows, a refusal
        // toast or a confirmation dialog.
        editor.get().findViewById(R.id.make_text_button).performClick();
        return editor;
    }

    /** Touches the tag to the phone: the foreground dispatch the app asked for starts ExternalActivity. */
    static void hold(FakeTag tag) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This is the PendingIntent the app gave to foreground dispatch; it is null when the app
        // is not waiting for a tag.
        PendingIntent dispatch = shadowOf(NfcAdapter.getDefaultAdapter(app)).getIntent();
        // Sends the tag's discovery intent through that PendingIntent, as the phone would on a
        // touch.
        dispatch.send(app, 0, tag.discovered());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ExternalActivity.class.getName(), started.getComponent().getClassName());
        // ExternalActivity is built from the started intent and taken through setup.
        Robolectric.buildActivity(ExternalActivity.class, started).setup();
        // Idling the main looper for a second runs the work posted in that time, so toasts and
        // started screens are in place when the caller checks them.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Taps a ToruCa field and types the text into its input dialog; ok false leaves it open. */
    static EditText enter(Activity editor, int field, String text, boolean ok) {
        editor.findViewById(field).performClick();
        // The dialog's view holds a group whose first child is the input, and the cast depends on
        // that layout.
        ViewGroup form = (ViewGroup) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
        EditText input = (EditText) form.getChildAt(0);
        input.setText(text);
        // With ok false the dialog stays open, so a test can check what the input kept before
        // pressing ok itself.
        if (ok) {
            press(R.string.msg_ok);
        }
        return input;
    }

    private static String sjis64(String s) {
        // Builds the expected form of a ToruCa Data field: three kana are 6 Shift_JIS bytes, which
        // become 8 Base64 characters.
        return Base64.getEncoder().encodeToString(s.getBytes(Charset.forName("Shift_JIS")));
    }

    /** A make history item of this kind and texts, mode 1, the rest empty. */
    static MakeItem made(int type, String text1, String text2) {
        // Every text field gets a value, an empty string when the caller passes none.
        MakeItem item = new MakeItem();
        item.setType(type);
        item.setText1(text1);
        item.setText2(text2);
        item.setText3("");
        item.setUrl("");
        item.setMode(1);
        item.setExpire("");
        return item;
    }

    private static View row(ListView rows, int position) {
        // getChildAt counts the visible children, so a position matches a row only while the list
        // is scrolled to its top.
        return rows.getChildAt(position);
    }

    private static String text(View row) {
        // Reads the row's second text, the one that carries the failed prefix when the row's write
        // failed.
        return ((TextView) row.findViewById(R.id.history_adapter_text2)).getText().toString();
    }
}
