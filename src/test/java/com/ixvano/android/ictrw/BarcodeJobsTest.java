/*
 * Checks the barcode reader from camera frame to saved history and app choices, and the
 * text-to-map parsing in Util.parseBarcode behind it. The frame test builds an NV21 preview image
 * that carries a QR code. It hands that image to the preview callback of a running
 * BarcodeActivity, then follows the started DialogActivity through to the contact intent. Handler
 * apps are registered with install before the scan, so the choice list has entries. Every test
 * here runs with one back-facing camera, registered by backCamera and removed by noCamera.
 */
package com.ixvano.android.ictrw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixvano.android.ictrw.activity.BarcodeActivity;
import com.ixvano.android.ictrw.activity.DialogActivity;
import com.ixvano.android.ictrw.item.TagItem;
import com.ixvano.android.ictrw.util.Const;
import com.ixvano.android.ictrw.util.DBUtil;
import com.ixvano.android.ictrw.util.Util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** Job 12 (barcode reader) and the barcode formats of Util.parseBarcode it rests on. */
public class BarcodeJobsTest extends AppTest {

    /**
     * Preview frame size in pixels; frame() lays out its planes and centres the code from these
     * two values.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    /** The phone's back camera. */
    @Before
    public void backCamera() {
        // Registers camera id 0 as facing back before each test, so BarcodeActivity and the
        // start-screen choice find a back camera.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    @After
    public void noCamera() {
        // Removes the camera list again, so the registration made in backCamera does not carry
        // into later tests.
        ShadowCamera.clearCameraInfo();
    }

    /** An NV21 preview frame showing the text as a QR code. */
    private static byte[] frame(String text) throws Exception {
        // The QR matrix is asked for at 300 by 300 pixels, and the centring offsets below assume
        // that size.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // NV21 holds a full-size luma plane followed by interleaved chroma at a quarter of the
        // samples each, so the frame is 640 x 480 x 3 / 2 = 460800 bytes.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        // The first 307200 bytes are luma, set to full brightness for a white page.
        Arrays.fill(frame, 0, WIDTH * HEIGHT, (byte) 0xFF);
        // All chroma bytes are set to 128, the neutral midpoint, so the frame has no colour.
        Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 128);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Each dark module is written as luma 0, shifted by (480 - 300) / 2 = 90 rows
                    // and (640 - 300) / 2 = 170 columns to centre the code; module (0, 0) lands at
                    // 90 * 640 + 170 = 57770.
                    frame[(y + (HEIGHT - 300) / 2) * WIDTH + x + (WIDTH - 300) / 2] = 0;
                }
            }
        }
        return frame;
    }

    /** An app that handles the intent. */
    private void install(Intent intent, String label) {
        // Each handler gets a package and class built from its label, for example app.Contacts and
        // app.Contacts.Main, which the contact test checks on the chosen intent.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "app." + label;
        info.activityInfo.name = "app." + label + ".Main";
        info.activityInfo.applicationInfo = app.getApplicationInfo();
        // The choice dialog shows this label, which is why the second list row reads Contacts.
        info.nonLocalizedLabel = label;
        // Binds the ResolveInfo to an intent equal to the one given, so only a matching query
        // finds this handler.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Job 12: a MECARD frame is saved in the read history and offered to the dialler and the contacts app. */
    @Test
    public void mecardFrameEndsInHistoryAndContactChoices() throws Exception {
        nfcPhone();
        agree();
        // Registered before the scan, so both handlers already exist when the choice list is
        // built.
        install(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0312345678")), "Dialer");
        install(new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI), "Contacts");
        String mecard = "MECARD:N:Yamada,Taro;TEL:0312345678;EMAIL:taro@example.com;;";
        BarcodeActivity barcode = start(BarcodeActivity.class, new Intent());
        // The camera is read from the activity's private field to reach the shadow that delivers
        // preview frames.
        Camera camera = ReflectionHelpers.getField(barcode, "camera");
        // Delivers one frame to the preview callback; the decoding, the saving and the next
        // activity start all follow from this call.
        shadowOf(camera).invokePreviewCallback(frame(mecard));

        List<TagItem> history = DBUtil.getTagHistoryList(app);
        // One scan gives exactly one history entry, stored with the barcode type and the raw text
        // as UTF-8 bytes.
        assertEquals(1, history.size());
        assertEquals("text/x-barcode", history.get(0).getTypeStr());
        assertEquals(mecard, new String(history.get(0).getData(), "UTF-8"));

        Intent dialog = nextStarted();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        // The extra marks the data for DialogActivity as coming from a scan rather than from a
        // tag.
        assertTrue(dialog.getBooleanExtra("from_barcode", false));
        start(DialogActivity.class, dialog);
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = choices.findViewById(R.id.select_dialog_list);
        // There is one row per installed handler: row 0 is the dialler and row 1 the contacts app.
        assertEquals(2, list.getAdapter().getCount());
        TextView contacts = list.getAdapter().getView(1, null, list).findViewById(R.id.dialog_adapter_text);
        assertEquals("Contacts", contacts.getText().toString());
        contacts.performClick();
        Intent contact = nextStarted();
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals("app.Contacts.Main", contact.getComponent().getClassName());
        // The two parts of the N field are joined with no separator to form the contact name.
        assertEquals("YamadaTaro", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("0312345678", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("taro@example.com", contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
    }

    /** Job 12: an agreed camera-only phone (no NFC, no chip) starts on the barcode screen. */
    @Test
    public void cameraOnlyPhoneStartsOnTheBarcodeScreen() {
        agree();
        Activity front = launch();
        assertTrue(front instanceof BarcodeActivity);
        assertFalse(front.isFinishing());
    }

    /** vCard: N splits into name1/name2, up to three TELs and EMAILs in order, with their TYPEs. */
    @Test
    public void vcardGivesNamesNumbersMailsAndTypes() {
        // The input holds HOME and WORK phones and a WORK mail, in vCard lines that end with CRLF.
        Map<String, String> map = Util.parseBarcode("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Yamada;Taro;;;\r\n"
                + "TEL;TYPE=HOME:0312345678\r\nTEL;TYPE=WORK:0398765432\r\nEMAIL;TYPE=WORK:taro@example.com\r\nEND:VCARD\r\n");
        assertEquals("card", map.get("type"));
        assertEquals("Yamada", map.get("name1"));
        assertEquals("Taro", map.get("name2"));
        assertEquals("0312345678", map.get("tel1"));
        // TYPE values come back as codes, as asserted: a HOME phone gives 1, a WORK phone 3 and a
        // WORK mail 2.
        assertEquals("1", map.get("tel1_type"));
        assertEquals("0398765432", map.get("tel2"));
        assertEquals("3", map.get("tel2_type"));
        assertEquals("taro@example.com", map.get("email1"));
        assertEquals("2", map.get("email1_type"));
    }

    /** MECARD after free text, a bare phone number (hyphenated only in its 12-13 character form): contact cards. */
    @Test
    public void cardCodes() {
        // Free text ahead of the MECARD ends up under text, and the card fields after it are still
        // found.
        Map<String, String> map = Util.parseBarcode("Scan me" + Const.LS
                + "MECARD:N:Yamada,Taro;SOUND:yamada,taro;TEL:0312345678;TEL:09012345678;ADR:Tokyo;;");
        assertEquals("card", map.get("type"));
        assertEquals("Scan me", map.get("text"));
        assertEquals("Taro", map.get("name2"));
        // SOUND gives the reading, and its first part becomes name1_kana.
        assertEquals("yamada", map.get("name1_kana"));
        assertEquals("0312345678", map.get("tel1"));
        assertEquals("09012345678", map.get("tel2"));
        assertEquals("Tokyo", map.get("address"));

        // The 12-character hyphenated 03-1234-5678 and the 10-character bare 0312345678 are both
        // taken as phone numbers. The 11-character 03-12345678 matches neither form and stays
        // plain text.
        assertEquals("03-1234-5678", Util.parseBarcode("03-1234-5678").get("tel1"));
        assertEquals("0312345678", Util.parseBarcode("0312345678").get("tel1"));
        assertEquals("03-12345678", Util.parseBarcode("03-12345678").get("text0"));
    }

    /** MATMSG and a plain address are mails; MEBKM (escaped colons) and a one-line URL (scheme lower-cased) are bookmarks. */
    @Test
    public void mailAndBookmarkCodes() {
        Map<String, String> map = Util.parseBarcode("MATMSG:TO:taro@example.com;SUB:Hello;BODY:See you;;");
        assertEquals("email", map.get("type"));
        assertEquals("taro@example.com", map.get("to"));
        assertEquals("Hello", map.get("subject"));
        assertEquals("See you", map.get("body"));
        map = Util.parseBarcode("taro@example.com");
        assertEquals("email", map.get("type"));
        assertEquals("taro@example.com", map.get("to"));

        // The backslash before each escaped colon is removed in the stored url.
        map = Util.parseBarcode("MEBKM:TITLE:Example;URL:http\\://example.com/a;;");
        assertEquals("bookmark", map.get("type"));
        assertEquals("Example", map.get("title"));
        assertEquals("http://example.com/a", map.get("url"));
        map = Util.parseBarcode("HTTPS://Example.com/A");
        assertEquals("bookmark", map.get("type"));
        // Only the scheme is lower-cased; the host and path keep their case.
        assertEquals("https://Example.com/A", map.get("url"));
    }

    /** Any other code is text, kept line by line, with the lines' URL schemes lower-cased. */
    @Test
    public void otherCodesAreTextLines() {
        Map<String, String> map = Util.parseBarcode("Hello" + Const.LS + "HTTP://example.com/A");
        assertEquals("Hello", map.get("text0"));
        assertEquals("http://example.com/A", map.get("text1"));
        // Plain text carries no type key, so callers must test for the key rather than rely on a
        // default.
        assertFalse(map.containsKey("type"));
    }
}
