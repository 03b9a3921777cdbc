/*
 * Shows the back camera's preview and scans its frames one at a time for a barcode with ZXing.
 * openCamera asks for a single frame through a one-shot callback. onPreviewFrame decodes that
 * frame and either asks for the next one or, on a hit, stores the text as a history item and opens
 * DialogActivity. The camera and the surface arrive in either order, so startPreview runs from
 * both openCamera and surfaceCreated and starts only once both are there. onResume opens the
 * camera unless back was pressed, and onPause always releases it.
 */
package com.ixvano.android.ictrw.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.ixvano.android.ictrw.R;
import com.ixvano.android.ictrw.item.TagItem;
import com.ixvano.android.ictrw.util.DBUtil;
import com.ixvano.android.ictrw.util.MenuUtil;
import com.ixvano.android.ictrw.util.TagReader;
import com.ixvano.android.ictrw.util.Util;

import java.io.IOException;

/**
 * Displays the barcode reader.
 * Preview frames of the back camera are decoded; a decoded text is saved in the read history
 * and handed to DialogActivity.
 */
public class BarcodeActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = BarcodeActivity.class.getSimpleName();

    private Camera camera;

    private int previewWidth;

    private int previewHeight;

    /**
     * Set and cleared by the surface callbacks, so startPreview never binds the preview to a
     * surface that is not there yet.
     */
    private boolean hasSurface = false;

    /**
     * One reader serves every frame, and decode resets it after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    /**
     * Whether the phone has a back-facing camera.

     * @return true if it has one
     */
    public static boolean hasBackCamera() {
        // Checks each camera in turn and stops at the first back-facing one, so a phone with only
        // a front camera, or with none, gives false.
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return true;
            }
        }
        return false;
    }

    /**
     * Is called when the activity is activated.

     * @param savedInstanceState
     *            Parameter when the instance is initialized
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        setAnimTheme();

        super.onCreate(savedInstanceState, R.layout.barcode);

        setTitle(R.string.title_barcode);

        // && binds tighter than ||, so the menu is hidden when the phone has neither Android NFC
        // nor MFC, or whenever the caller passed IsBarcode=true; in every other case the common
        // menu is set up.
        if (!TagReader.isNfcHardware(getApplicationContext())
            && !TagReader.isMfc(this) || getIntent().getBooleanExtra("IsBarcode", false)) {
            findViewById(R.id.menu).setVisibility(View.GONE);
        } else {
            Util.setCommonMenu(this);
        }

        SurfaceView preview = (SurfaceView) findViewById(R.id.barcode_preview);
        preview.getHolder().addCallback(this);
        preview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        final SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
        // Records this screen under next_top_display in the settings preferences, and commit
        // writes it at once.
        sp.edit().putString("next_top_display", BarcodeActivity.class.getSimpleName()).commit();

    }

    /**
     * Opens the back camera; its frames come to onPreviewFrame.
     */
    private void openCamera() {
        // A second call while the camera is held does nothing, so onResume can run again without
        // reopening it.
        if (camera != null) {
            return;
        }
        // Camera.open throws RuntimeException when the camera is busy or missing; that leaves
        // camera null and ends in the toast below.
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.w(TAG, "## " + e.getMessage(), e);
        }
        if (camera == null) {
            Toast.makeText(getApplicationContext(), R.string.msg_failed_function, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the shown preview is turned 90 degrees in portrait; the frame bytes handed to
        // decode keep the camera's own width and height.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            camera.setDisplayOrientation(90);
        }
        // The preview size is read once here, and decode relies on it to lay out every frame's
        // bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        // Only the next frame is delivered, and onPreviewFrame arms the callback again after each
        // miss, so frames are decoded one at a time rather than queued.
        camera.setOneShotPreviewCallback(this);
        startPreview();
    }

    /**
     * Shows the preview once both the camera and the surface are there.
     */
    private void startPreview() {
        if (camera == null || !hasSurface) {
            return;
        }
        try {
            camera.setPreviewDisplay(((SurfaceView) findViewById(R.id.barcode_preview)).getHolder());
            camera.startPreview();
        } catch (IOException e) {
            Log.w(TAG, "## " + e.getMessage(), e);
        }
    }

    /**
     * Releases the camera.
     */
    public void closeCamera() {
        // Set to null after release, so a later openCamera opens a fresh camera and a late frame
        // callback sees null.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Decodes one preview frame (NV21: its first width x height bytes are the luminance).

     * @param data preview frame
     * @return the decoded text, or null when the frame holds no code
     */
    private String decode(final byte[] data) {
        // The crop starts at (0,0) and covers the whole frame, e.g. 640 x 480 luminance bytes, and
        // false leaves it unmirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
            data, previewWidth, previewHeight, 0, 0, previewWidth, previewHeight, false);
        try {
            // A ReaderException covers a frame with no code as well as a code that fails its
            // checks, and each one counts as a miss.
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // Runs on both paths, so state from one frame never carries into the next.
            reader.reset();
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, final Camera cam) {
        String text = decode(data);
        // A miss asks for one more frame, unless the camera was released in the meantime.
        if (text == null) {
            if (camera != null) {
                camera.setOneShotPreviewCallback(this);
            }
            return;
        }
        if (Util.isDebug()) {
            Log.d(TAG, "## barcode=" + text);
        }

        // The barcode is stored like a tag read: type text/x-barcode, its UTF-8 bytes as data, and
        // the text's hashCode as its id, so the same text always gets the same id, e.g. "A" gives
        // "65".
        TagItem item = new TagItem();
        item.setTypeStr("text/x-barcode");
        try {
            item.setData(text.getBytes("utf-8"));
        } catch (Exception e) {
        }
        item.setTagId(String.valueOf(text.hashCode()));
        DBUtil.setTagHistory(getApplicationContext(), item);

        // No new callback is armed on a hit, so scanning stops here; onPause releases the camera,
        // and returning to this screen reopens it in onResume.
        Intent intent = new Intent(BarcodeActivity.this, DialogActivity.class);
        intent.putExtra("tag_item", item);
        intent.putExtra("from_barcode", true);
        startActivity(intent);
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        hasSurface = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Marks the activity as ending on back, so an onResume that still follows does not open
        // the camera again.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            isTerminated = true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onResume() {
        if (Util.isDebug()) {
            Log.v(TAG, "## onResume.");
        }

        super.onResume();

        if (!isTerminated) {
            openCamera();
        }

        Util.enableForegroundDispatch(this, false, true);
    }

    @Override
    public void onPause() {
        if (Util.isDebug()) {
            Log.v(TAG, "## onPause.");
        }

        super.onPause();

        // Releasing the camera here frees it for other apps and lets the next onResume open it
        // anew.
        closeCamera();

        Util.disableForegroundDispatch(this, false);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // The pattern is a static field in MenuUtil, so it is set just before createMenu reads it.
        MenuUtil.setMenuPattern(MenuUtil.MenuPattern.DEFAULT);
        super.onCreateOptionsMenu(menu);
        MenuUtil.createMenu(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        super.onOptionsItemSelected(item);
        MenuUtil.selectedMenu(this, item);
        return super.onOptionsItemSelected(item);
    }

}
