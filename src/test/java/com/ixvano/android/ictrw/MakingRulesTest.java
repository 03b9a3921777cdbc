/*
 * Checks the rules under the making screens, partly through the UI helpers of MakingJobsTest and
 * partly by calling NfcUtil, IcTagUtil and DBUtil directly. FakeTag again stands in for the tag,
 * and its blocks map lets a FeliCa write be read back byte by byte. Each limit is tested with
 * input just past it, and the tests give the byte counts. The make history is checked by redating
 * its SQLite rows directly.
 */
package com.ixvano.android.ictrw;

import static com.ixvano.android.ictrw.MakingJobsTest.ID;
import static com.ixvano.android.ictrw.MakingJobsTest.edit;
import static com.ixvano.android.ictrw.MakingJobsTest.enter;
import static com.ixvano.android.ictrw.MakingJobsTest.hold;
import static com.ixvano.android.ictrw.MakingJobsTest.made;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvano.android.ictrw.FakeTags.FakeTag;
import com.ixvano.android.ictrw.activity.MakeActivity;
import com.ixvano.android.ictrw.activity.MakeTextActivity;
import com.ixvano.android.ictrw.activity.MakeTorucaActivity;
import com.ixvano.android.ictrw.item.MakeItem;
import com.ixvano.android.ictrw.item.TagItem;
import com.ixvano.android.ictrw.util.DBUtil;
import com.ixvano.android.ictrw.util.IcTagUtil;
import com.ixvano.android.ictrw.util.NfcUtil;
import com.sony.nfc.NfcTagManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Rules the making jobs rest on: input checks and limits, write modes and failures, the make history. */
public class MakingRulesTest extends AppTest {

    @Before
    public void phone() {
        nfcPhone();
        agree();
    }

    /** A FeliCa Lite tag gets NDEF turned on, the Type 3 attribute block and the message after it. */
    @Test
    public void feliCaLiteTagGetsTheAttributeBlockAndTheMessage() throws Exception {
        FakeTag tag = FakeTags.feliCaTag(ID);
        // writeNfcTag is called with no screen involved, using the discovery intent a touch would
        // bring, and must report success.
        assertTrue(NfcUtil.writeNfcTag(app, tag.discovered(), MakeTextActivity.makeTextTagItem("http://example.com")));

        // The fake seeds block 0x88 with byte 3 set to zero, so this bit can only have been set by
        // the app's write of that block.
        assertEquals(1, tag.blocks.get(0x88)[3] & 0x01);
        // Block 0 holds the attribute information, and the NDEF message follows it from block 1
        // on.
        byte[] attr = tag.blocks.get(0);
        assertEquals(0x10, attr[0]);
        assertEquals(0, attr[9]);
        assertEquals(1, attr[10]);
        // The checksum in bytes 14 and 15, read big-endian, must equal the plain sum of bytes 0 to
        // 13 taken as unsigned values.
        int sum = 0;
        for (int i = 0; i < 14; i++) sum += attr[i] & 0xFF;
        assertEquals(sum, (attr[14] & 0xFF) << 8 | attr[15] & 0xFF);
        // Bytes 11 to 13 hold the message length, big-endian: a length of 40 reads blocks 1 to 3,
        // since (40 + 15) / 16 = 3, and then drops the last 8 bytes.
        int length = (attr[11] & 0xFF) << 16 | (attr[12] & 0xFF) << 8 | attr[13] & 0xFF;
        ByteArrayOutputStream ndef = new ByteArrayOutputStream();
        for (int block = 1; block <= (length + 15) / 16; block++) ndef.write(tag.blocks.get(block));
        // Parsing fails unless the blocks hold exactly one valid message, and a block never
        // written is null and makes write throw.
        NdefMessage message = new NdefMessage(Arrays.copyOf(ndef.toByteArray(), length));
        assertEquals("http://example.com", message.getRecords()[0].toUri().toString());
    }

    /** The URL left at its "http://www." prefix counts as empty: a toast, then two confirmations before the wait. */
    @Test
    public void emptyInputIsConfirmedBeforeTheWait() {
        ActivityController<MakeTextActivity> editor = edit(MakeActivity.URL, "http://www.", "");
        assertEquals(app.getString(R.string.msg_enter_something), ShadowToast.getTextOfLatestToast());
        // The toast and the first confirmation both come from the single press of write in edit.
        assertEquals(app.getString(R.string.msg_confirm_uninput), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        press(R.string.msg_ok);
        // A second confirmation must also be accepted before the app waits for a tag.
        assertEquals(app.getString(R.string.msg_confirm_rewriten), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        press(R.string.msg_ok);
        // Only after both confirmations is the foreground dispatch registered.
        assertNotNull(shadowOf(NfcAdapter.getDefaultAdapter(app)).getIntent());
        editor.pause(); // ends the wait, whose timer would outlive the test
    }

    /** The read-only mode picked in its dialog is confirmed as such and locks the tag after writing. */
    @Test
    public void readOnlyModeLocksTheTag() throws Exception {
        MakeTextActivity editor = edit(MakeActivity.URL, "http://example.com/x", "").get();
        // The press of write in edit opened the confirmation for the default mode, and cancelling
        // it leaves the editor free to change the mode.
        press(R.string.msg_cancel);
        editor.findViewById(R.id.make_text_image_writable).performClick();
        // Item 1 of the mode dialog is the read-only mode.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        editor.findViewById(R.id.make_text_button).performClick();
        // With read-only picked, the confirmation shows a message of its own.
        assertEquals(app.getString(R.string.msg_confirm_not_rewriten), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        press(R.string.msg_ok);
        FakeTag tag = FakeTags.ndefTag(ID, 137);
        hold(tag);

        assertNotNull(tag.written);
        // The message was written before the lock, since ndefWrite refuses once readOnly is set.
        assertTrue(tag.readOnly);
    }

    /** A message larger than the tag, on an Ndef tag or (ToruCa) a FeliCa tag, fails with the capacity toast and a failed row. */
    @Test
    public void messageTooLargeForTheTagFails() throws Exception {
        String capacity = app.getString(R.string.msg_capacity_over);
        String failed = app.getString(R.string.msg_write_failed_string);
        // 20 bytes of NDEF space are too few for this URL and title, so nothing is written.
        FakeTag small = FakeTags.ndefTag(ID, 20);
        edit(MakeActivity.URL, "http://example.com/x", "Example");
        press(R.string.msg_ok);
        hold(small);
        assertNull(small.written);
        assertEquals(capacity, ShadowToast.getTextOfLatestToast());
        // The failed attempt still adds a history row, marked with the failed string.
        assertEquals(failed, DBUtil.getMakeHistoryList(app).get(0).getExpire());

        // Clears earlier tag data, so the null check below shows that this write stored nothing.
        NfcTagManager.clearTags();
        MakeTorucaActivity toruca = start(MakeTorucaActivity.class, new Intent().putExtra("make_type", MakeActivity.TORUCA));
        // Fifteen kana are 30 Shift_JIS bytes and 40 Base64 characters, exactly the title limit,
        // so the title is kept whole and, together with the subtitle and body, the message is too
        // large for the FeliCa tag.
        enter(toruca, R.id.make_toruca_edit_title, "あいうえおかきくけこさしすせそ", true);
        enter(toruca, R.id.make_toruca_edit_subtitle, "たちつてと", true);
        enter(toruca, R.id.make_toruca_edit_body, "なにぬねのはひふへほ", true);
        toruca.findViewById(R.id.make_toruca_button).performClick();
        press(R.string.msg_ok);
        hold(FakeTags.feliCaTag(ID));
        // The FeliCa write runs through the tag library, so the test polls for the capacity toast.
        await(() -> capacity.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(NfcTagManager.getTagData(ID));
        assertEquals(failed, DBUtil.getMakeHistoryList(app).get(0).getExpire());
    }

    /** A URL item past the short form's 236 bytes is written in the normal form: one record that reads back. */
    @Test
    public void longUrlItemIsWrittenInTheNormalForm() throws Exception {
        // A 19-character prefix and a 230-character path make 249 bytes, past the short form's
        // 236.
        String url = "http://example.com/" + "a".repeat(230);
        TagItem item = MakeTextActivity.makeTextTagItem(url);
        item.setTitle("Example");
        byte[] data = IcTagUtil.write(item);
        // The normal form still fits everything in a single record.
        assertEquals(1, new NdefMessage(data).getRecords().length);
        assertEquals(url, IcTagUtil.createLayout1DataToString(IcTagUtil.read(data)));
    }

    /** Text fields are cut to their limit in UTF-8 bytes with a toast: the tel to 11, the title to 255. */
    @Test
    public void textFieldsAreCutToTheirByteLimits() {
        // Twelve digits are 12 bytes, so the field keeps the first eleven.
        MakeTextActivity editor = edit(MakeActivity.TEL, "031234567890", "").get();
        assertEquals("03123456789", ((EditText) editor.findViewById(R.id.make_text_edit)).getText().toString());
        assertEquals(app.getString(R.string.msg_error_max_length), ShadowToast.getTextOfLatestToast());

        // Clears the first toast so that the next check sees only the title's toast.
        ShadowToast.reset();
        EditText title = editor.findViewById(R.id.make_text_edit_title);
        // 86 characters of three UTF-8 bytes each come to 258 bytes, and cutting to 85 leaves 255.
        title.setText(new String(new char[86]).replace('\0', 'あ'));
        assertEquals(85, title.length());
        assertEquals(app.getString(R.string.msg_error_max_length), ShadowToast.getTextOfLatestToast());
    }

    /** ToruCa dialogs count the title in Base64 Shift_JIS bytes (40) and the URL in plain bytes (255). */
    @Test
    public void torucaDialogsCutToTheirByteLimits() {
        MakeTorucaActivity toruca = start(MakeTorucaActivity.class, new Intent().putExtra("make_type", MakeActivity.TORUCA));
        // Sixteen kana are 32 Shift_JIS bytes and 44 Base64 characters, over 40, while fifteen
        // give exactly 40, so one character is cut.
        EditText title = enter(toruca, R.id.make_toruca_edit_title, "あいうえおかきくけこさしすせそた", false);
        assertEquals("あいうえおかきくけこさしすせそ", title.getText().toString());
        assertEquals(app.getString(R.string.msg_error_max_length), ShadowToast.getTextOfLatestToast());
        // The dialog was left open so the input could be read, and it is closed with ok before the
        // next field.
        press(R.string.msg_ok);

        // 19 plus 240 characters make 259 bytes, and the field keeps the first 255.
        String url = "http://example.com/" + new String(new char[240]).replace('\0', 'a');
        enter(toruca, R.id.make_toruca_edit_url, url, true);
        assertEquals(url.substring(0, 255), ((TextView) toruca.findViewById(R.id.make_toruca_edit_url)).getText().toString());
    }

    /** The make history keeps the ten newest rows, and a repeat of the newest item adds none. */
    @Test
    public void makeHistoryKeepsTheTenNewestWithoutRepeats() {
        for (int i = 0; i < 10; i++) {
            // All rows are type 5 with distinct texts, so none counts as a repeat.
            DBUtil.setMakeHistory(app, made(5, "memo " + i, ""));
        }
        // The rows are stored a second apart or more on a phone; here they are dated apart by hand.
        SQLiteDatabase db = app.openOrCreateDatabase("ictrw_db", 0, null);
        // This assumes the ten rows got ids 1 to 10 in order, so memo 0 is dated :11 and memo 9
        // :20, which makes memo 0 the oldest.
        for (int i = 1; i <= 10; i++) {
            db.execSQL("update t_make_history set create_date=? where id=?", new Object[] {"2020-01-01 00:00:" + (10 + i), i});
        }
        db.close();

        // The eleventh row pushes out memo 0, and the second identical call matches the newest row
        // and adds nothing.
        DBUtil.setMakeHistory(app, made(5, "memo 10", ""));
        DBUtil.setMakeHistory(app, made(5, "memo 10", ""));
        List<MakeItem> rows = DBUtil.getMakeHistoryList(app);
        // Ten rows remain, newest first: memo 10, then memo 9 down to memo 1.
        assertEquals(10, rows.size());
        assertEquals("memo 10", rows.get(0).getText1());
        assertEquals("memo 1", rows.get(9).getText1());
    }

    /** A ToruCa reopened from the history is filled in; a category code no longer offered becomes the last one. */
    @Test
    public void torucaReopenedFromTheHistoryIsFilledIn() {
        String[] names = app.getResources().getStringArray(R.array.toruca_category_name_array);
        // Code 0003 maps to the third name, and 0099 matches no offered code, so it falls back to
        // the last name.
        String[][] cases = {{"0003", names[2]}, {"0099", names[names.length - 1]}};
        for (String[] c : cases) {
            MakeItem item = made(2, "Title " + c[0], "");
            item.setIcon(c[0]);
            DBUtil.setMakeHistory(app, item);
            // The newest row is the one just added, and its id is what the editor loads through
            // make_id.
            int id = DBUtil.getMakeHistoryList(app).get(0).getId();
            MakeTorucaActivity toruca = start(MakeTorucaActivity.class, new Intent().putExtra("make_id", id).putExtra("make_type", 2));
            assertEquals("Title " + c[0], ((TextView) toruca.findViewById(R.id.make_toruca_edit_title)).getText().toString());
            assertEquals(c[1], ((TextView) toruca.findViewById(R.id.make_toruca_edit_category)).getText().toString());
        }
    }
}
