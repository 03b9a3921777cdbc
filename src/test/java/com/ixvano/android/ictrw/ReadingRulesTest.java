/*
 * Checks how IcTagUtil.read turns the bytes of a whole NDEF message into a TagItem, and the rules
 * DBUtil keeps for the read history. Each layout test builds a record with Android's NdefRecord
 * factories and wraps it in a one-record message with message(). It then compares the type string,
 * type code, data and title that come back. The history tests save rows through
 * ReadingJobsTest.save, edit the database directly where the order must be fixed, and read the
 * list back newest first.
 */
package com.ixvano.android.ictrw;

import static com.ixvano.android.ictrw.ReadingJobsTest.save;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.ixvano.android.ictrw.activity.MakeTextActivity;
import com.ixvano.android.ictrw.item.TagItem;
import com.ixvano.android.ictrw.util.DBUtil;
import com.ixvano.android.ictrw.util.IcTagUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The rules the reading jobs rest on: IcTagUtil's reading of the NDEF layouts a tag holds (the
 * bytes of the whole NDEF message, as the tag library hands them on and as ExternalActivity falls
 * back to), and the read history's limit and duplicate rule in DBUtil.
 */
public class ReadingRulesTest extends AppTest {

    /**
     * 300 characters push a record's payload past 255 bytes, so NDEF has to use its long record
     * form rather than the short one; the "long" cases depend on this length.
     */
    private static final String LONG = repeat('x', 300);

    /** URI records (Layout4), short and long, with each abbreviation the tags use. */
    @Test
    public void uriRecordsAreReadAsTheirUri() {
        // createUri folds a known prefix into one code byte; the expected type is that prefix's
        // code in the NFC Forum URI record, and the data is only the rest of the URI.
        assertRead("http://www.", 1, "example.com", null, NdefRecord.createUri("http://www.example.com"));
        assertRead("https://www.", 2, "example.com", null, NdefRecord.createUri("https://www.example.com"));
        assertRead("http://", 3, "example.com/a", null, NdefRecord.createUri("http://example.com/a"));
        assertRead("https://", 4, "example.com/" + LONG, null, NdefRecord.createUri("https://example.com/" + LONG));
        assertRead("tel:", 5, "0312345678", null, NdefRecord.createUri("tel:0312345678"));
        assertRead("mailto:", 6, "ann@example.com", null, NdefRecord.createUri("mailto:ann@example.com"));
        // A scheme with no abbreviation gives an empty type string and type 0, and the whole URI
        // stays in the data.
        assertRead("", 0, "geo:35.6,139.7", null, NdefRecord.createUri("geo:35.6,139.7"));
    }

    /** Smart Posters (Layout1): title first or after the URI, and the long form. */
    @Test
    public void smartPostersAreReadWithTheirTitle() {
        // The title comes back whichever side of the URI the text record sits, so the reader must
        // not assume a record order inside the poster.
        assertRead("http://", 3, "example.com/a", "Example",
                poster(NdefRecord.createTextRecord("ja", "Example"), NdefRecord.createUri("http://example.com/a")));
        assertRead("tel:", 5, "0312345678", "Ann",
                poster(NdefRecord.createUri("tel:0312345678"), NdefRecord.createTextRecord("ja", "Ann")));
        // A poster with no text record gives a null title, not an empty one.
        assertRead("https://www.", 2, "example.com/" + LONG, null,
                poster(NdefRecord.createUri("https://www.example.com/" + LONG)));
    }

    /** Text records (Layout3), short and long. */
    @Test
    public void textRecordsAreReadAsPlainText() {
        // Only the text comes back; the language code ("ja" or "en") is not part of the data, and
        // every text record gets type 0.
        assertRead("text/plain", 0, "hello tag", null, NdefRecord.createTextRecord("ja", "hello tag"));
        assertRead("text/plain", 0, LONG, null, NdefRecord.createTextRecord("en", LONG));
    }

    /** MIME records (Layout2), short and long, keep their type and bytes. */
    @Test
    public void mimeRecordsKeepTheirTypeAndData() {
        byte[] vcard = "BEGIN:VCARD\r\nFN:Ann\r\nEND:VCARD\r\n".getBytes(StandardCharsets.US_ASCII);
        // MIME layouts keep the raw payload bytes, so these are compared as arrays rather than
        // decoded as text.
        assertRead("text/x-vcard", IcTagUtil.LAYOUT2_TYPE_VCARD, vcard, NdefRecord.createMime("text/x-vcard", vcard));
        byte[] image = new byte[400];
        Arrays.fill(image, (byte) 0x47);
        assertRead("image/gif", IcTagUtil.LAYOUT2_TYPE_GIF, image, NdefRecord.createMime("image/gif", image));
        byte[] toruca = "ToruCa\r\nVersion: 2.0\r\n".getBytes(StandardCharsets.US_ASCII);
        assertRead("application/x-toruca", IcTagUtil.LAYOUT2_TYPE_TORUCA, toruca, NdefRecord.createMime("application/x-toruca", toruca));
    }

    /** A Bluetooth pairing record gives the device's address and name. */
    @Test
    public void bluetoothRecordGivesAddressAndName() {
        byte[] oob = {0x11, 0x00, 0x66, 0x55, 0x44, 0x33, 0x22, 0x11, 0x04, 0x09, 'P', 'a', 'd', 0x03, 0x0d, 0x04, 0x24};
        // Only the type is checked here; the address and name are taken from the item afterwards
        // by readBluetoothData.
        TagItem item = IcTagUtil.read(message(NdefRecord.createMime("application/vnd.bluetooth.ep.oob", oob)));
        assertEquals(IcTagUtil.LAYOUT2_TYPE_BLUETOOTH, item.getType());
        assertArrayEquals(new String[] {"112233445566", "Pad"}, IcTagUtil.readBluetoothData(item));
    }

    /** Bytes that hold no known layout, or too few bytes, read as nothing. */
    @Test
    public void unknownOrCutBytesReadAsNothing() {
        // Three bytes hold no record that the reader knows, so read gives null instead of
        // throwing.
        assertNull(IcTagUtil.read(new byte[] {0x10, 0x01, 0x02}));
        byte[] text = message(NdefRecord.createTextRecord("ja", "hello tag"));
        // Cutting the text message to 8 bytes leaves a header that promises more payload than is
        // there, and that must read as null.
        assertNull(IcTagUtil.read(Arrays.copyOf(text, 8)));
        byte[] poster = message(poster(NdefRecord.createUri("http://example.com/" + LONG)));
        // The long-form poster loses its last 10 bytes, so its nested URI record runs past the end
        // of the array.
        assertNull(IcTagUtil.read(Arrays.copyOf(poster, poster.length - 10)));
    }

    /** The history keeps its limit: at the limit, a new read drops the oldest row. */
    @Test
    public void historyDropsTheOldestRowAtItsLimit() {
        // Thirty saves fill the history to the size the test later expects it to stay at.
        for (int i = 1; i <= 30; i++) {
            save("http://example.com/" + i);
        }
        // the rows were read a minute apart
        SQLiteDatabase db = app.openOrCreateDatabase("ictrw_db", 0, null);
        // Each row gets a create_date that rises by one minute per id, so row 1 is the oldest and
        // row 30 the newest by date as well as by id.
        db.execSQL("update t_tag_history set create_date = strftime('%Y-%m-%d %H:%M:%S', '2024-01-01', id || ' minutes')");
        db.close();
        save("http://example.com/31");
        List<TagItem> history = DBUtil.getTagHistoryList(app);
        // After the 31st save the count is still 30, the new row is first and "/1" is gone, so the
        // last row is "/2".
        assertEquals(30, history.size());
        assertEquals("example.com/31", text(history.get(0)));
        assertEquals("example.com/2", text(history.get(29)));
    }

    /** A read equal to the newest row (same type, data and title, any tag) is not saved again; others are. */
    @Test
    public void historySkipsOnlyARepeatOfTheNewestRow() {
        assertTrue(save("http://example.com/a"));
        // The data and title are the same but the tag ID differs; the tag ID is not part of the
        // repeat rule.
        TagItem again = MakeTextActivity.makeTextTagItem("http://example.com/a");
        again.setTagId("0807060504030201");
        // setTagHistory gives true even when it skips the row as a repeat, so the row count is
        // what proves the skip.
        assertTrue(DBUtil.setTagHistory(app, again));
        assertEquals(1, DBUtil.getTagHistoryList(app).size());
        save("https://example.com/a");
        save("http://example.com/b");
        // "/a" matches an older row but not the newest ("/b"), so it is saved; that gives 4 rows,
        // newest first: /a, /b, https /a, /a.
        save("http://example.com/a");
        List<TagItem> history = DBUtil.getTagHistoryList(app);
        assertEquals(4, history.size());
        assertEquals("https://", history.get(2).getTypeStr());
    }

    // ---- helpers

    private static String repeat(char c, int n) {
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    /**
     * A Smart Poster is a well-known record whose payload is a whole nested NDEF message, here
     * with an empty ID.
     */
    private static NdefRecord poster(NdefRecord... records) {
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER, new byte[0],
                new NdefMessage(records).toByteArray());
    }

    private static byte[] message(NdefRecord record) {
        return new NdefMessage(record).toByteArray();
    }

    /**
     * Data is compared as UTF-8 text, so this overload serves only the URI and text layouts; MIME
     * data uses the byte[] one.
     */
    private static void assertRead(String typeStr, int type, String data, String title, NdefRecord record) {
        TagItem item = IcTagUtil.read(message(record));
        assertEquals(typeStr, item.getTypeStr());
        assertEquals(type, item.getType());
        assertEquals(data, text(item));
        assertEquals(title, item.getTitle());
    }

    private static void assertRead(String typeStr, int type, byte[] data, NdefRecord record) {
        TagItem item = IcTagUtil.read(message(record));
        assertEquals(typeStr, item.getTypeStr());
        assertEquals(type, item.getType());
        assertArrayEquals(data, item.getData());
    }

    private static String text(TagItem item) {
        return new String(item.getData(), StandardCharsets.UTF_8);
    }
}
