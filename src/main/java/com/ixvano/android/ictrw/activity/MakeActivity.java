/*
 * Shows the create-mode menu screen and turns touches on it into navigation: a tap inside one of
 * six menu cells opens the matching editor, and a rightward flick or the menu1 button returns to
 * TopActivity. The "settings" preference next_top_display is set to this class name on create and
 * removed before going back to TopActivity. An earlier value equal to this screen can trigger a
 * FeliCa initialization check. While resumed, the screen either shows an airplane-mode dialog, or
 * stops a running MonitoringService's tag handling on conflict and enables its own polling and
 * foreground dispatch, which onPause undoes.
 */
package com.ixvano.android.ictrw.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.ixvano.android.ictrw.R;
import com.ixvano.android.ictrw.service.MonitoringService;
import com.ixvano.android.ictrw.util.FelicaUtil;
import com.ixvano.android.ictrw.util.MenuUtil;
import com.ixvano.android.ictrw.util.NfcUtil;
import com.ixvano.android.ictrw.util.TagReader;
import com.ixvano.android.ictrw.util.Util;

/**
 * Displays the top of Make.

 */
public class MakeActivity extends BaseActivity {

    /**
     * Values sent as the make_type extra. dispatchMenu sends URL, TORUCA, TEL, EMAIL and TEXT. The
     * list cell starts MakeListActivity with no make_type, so LIST is not put in any intent here.
     */
    public static final int LIST = 0;

    public static final int URL = 1;

    public static final int TORUCA = 2;

    public static final int TEL = 3;

    public static final int EMAIL = 4;

    public static final int TEXT = 5;

    private static final String TAG = MakeActivity.class.getSimpleName();

    /**
     * Kept so onResume can dismiss a dialog that is still showing before it creates a new one, so
     * repeated resumes in airplane mode don't stack dialogs.
     */
    private Dialog airplaneModeDialog;

    /**
     * Is called when the activity is activated.

     * @param savedInstanceState
     *            Parameter when the instance is initialized
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        setAnimTheme();

        super.onCreate(savedInstanceState, R.layout.make);

        setTitle(R.string.title_make);

        final SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);

        findViewById(R.id.make_image_menu1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                // Clears the remembered top screen, which onCreate sets to this class name, before
                // leaving for TopActivity. The right-flick path does the same.
                sp.edit().remove("next_top_display").commit();

                Intent intent = new Intent();
                intent.setClass(MakeActivity.this, TopActivity.class);
                // Same anim_style extra as the right-flick path, so both ways back start
                // TopActivity alike.
                intent.putExtra("anim_style", "style_left");
                startActivity(intent);

                finish();
            }
        });

        // Because && binds tighter than ||, the menu is hidden when the device has neither NFC
        // hardware nor Mfc support, or whenever the IsBarcode extra is true, whatever the
        // hardware.
        if (!TagReader.isNfcHardware(getApplicationContext())
            && !TagReader.isMfc(this) || getIntent().getBooleanExtra("IsBarcode", false)) {
            findViewById(R.id.menu).setVisibility(View.GONE);
        } else {
            Util.setCommonMenu(this);
        }

        // The cells have no click listeners of their own. This one listener on the whole layout
        // decides between flick and tap, and hands taps to dispatchMenu.
        findViewById(R.id.make_layout).setOnTouchListener(getFlickListener());

        // Read before the write below replaces it. The FeliCa check runs only on Mfc devices, only
        // when this screen was already the recorded top screen, and only if the check has not been
        // done yet.
        String nextTopDisplay = sp.getString("next_top_display", null);
        if (isMfc() && MakeActivity.class.getSimpleName().equalsIgnoreCase(nextTopDisplay) && !FelicaUtil.getInstance().isCheckedInitializedFelica()) {
            FelicaUtil.getInstance().isInitializedFelica(this, new Handler(), true);
        }

        // Records this screen so that the next onCreate finds it as the last top screen.
        sp.edit().putString("next_top_display", MakeActivity.class.getSimpleName()).commit();

    }

    /**
     * Dispatches the pushed location on the screen with a menu.

     * @param event Push on screen
     */
    private void dispatchMenu(final MotionEvent event) {
        // Compares the event's x and y with each cell's left/right/top/bottom in order, and the
        // first match wins. Bounds are strict, so a point exactly on an edge or outside all six
        // cells starts nothing. Example: a tap at x=50 with menu2 spanning 0 to 100 and containing
        // y opens MakeTextActivity with make_type URL (1).
        final View menu1 = findViewById(R.id.make_layout_menu1);
        final View menu2 = findViewById(R.id.make_layout_menu2);
        final View menu3 = findViewById(R.id.make_layout_menu3);
        final View menu4 = findViewById(R.id.make_layout_menu4);
        final View menu5 = findViewById(R.id.make_layout_menu5);
        final View menu6 = findViewById(R.id.make_layout_menu6);

        if (menu1.getLeft() < event.getX() && event.getX() < menu1.getRight()
            && menu1.getTop() < event.getY() && event.getY() < menu1.getBottom()) {

            clearTerminated();

            Intent intent = new Intent();
            // If the target activity is already in the task, the activities above it are cleared
            // instead of a second copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(getApplicationContext(), MakeListActivity.class);
            startActivity(intent);

        } else if (menu2.getLeft() < event.getX() && event.getX() < menu2.getRight()
            && menu2.getTop() < event.getY() && event.getY() < menu2.getBottom()) {

            clearTerminated();

            final Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("make_type", URL);
            intent.setClass(getApplicationContext(), MakeTextActivity.class);
            startActivity(intent);

        } else if (menu3.getLeft() < event.getX() && event.getX() < menu3.getRight()
            && menu3.getTop() < event.getY() && event.getY() < menu3.getBottom()) {

            clearTerminated();

            final Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("make_type", TORUCA);
            intent.setClass(getApplicationContext(), MakeTorucaActivity.class);
            startActivity(intent);

        } else if (menu4.getLeft() < event.getX() && event.getX() < menu4.getRight()
            && menu4.getTop() < event.getY() && event.getY() < menu4.getBottom()) {

            clearTerminated();

            final Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("make_type", TEL);
            intent.setClass(getApplicationContext(), MakeTextActivity.class);
            startActivity(intent);

        } else if (menu5.getLeft() < event.getX() && event.getX() < menu5.getRight()
            && menu5.getTop() < event.getY() && event.getY() < menu5.getBottom()) {

            clearTerminated();

            final Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("make_type", EMAIL);
            intent.setClass(getApplicationContext(), MakeTextActivity.class);
            startActivity(intent);

        } else if (menu6.getLeft() < event.getX() && event.getX() < menu6.getRight()
            && menu6.getTop() < event.getY() && event.getY() < menu6.getBottom()) {

            clearTerminated();

            final Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("make_type", TEXT);
            intent.setClass(getApplicationContext(), MakeTextActivity.class);
            startActivity(intent);

        }

    }

    /**
     * Returns the screen flick movement listener.

     * @return OnTouchListener
     */
    private View.OnTouchListener getFlickListener() {

        // Records the DOWN position and compares it with the UP or CANCEL position. The larger of
        // the horizontal and vertical moves picks the axis. A move of more than PLAY pixels along
        // that axis is a flick; anything smaller counts as a tap and goes to dispatchMenu.
        return new View.OnTouchListener() {

            private float lastTouchX;

            private float lastTouchY;

            // Action of the previous event, updated at the end of every onTouch, so that a CANCEL
            // can tell whether a MOVE came just before it.
            private int beforeAction;

            // Slack in pixels: a release within 20 of the down point on the chosen axis is a tap,
            // not a flick.
            private static final int PLAY = 20;

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {

                if (Util.isDebug()) {
                    Log.d(TAG, "## event.getAction()=" + event.getAction());
                }

                switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    if (Util.isDebug()) {
                        Log.d(TAG, "## DOWN. X=" + event.getX() + ", Y=" + event.getY());
                    }
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();

                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A CANCEL is handled only right after a MOVE, so a flick the system cancels
                    // midway still counts. A CANCEL never reaches dispatchMenu as a tap.
                    if (event.getAction() == MotionEvent.ACTION_CANCEL && beforeAction != MotionEvent.ACTION_MOVE) {
                        break;
                    }
                    if (Util.isDebug()) {
                        Log.d(TAG, "## UP. X=" + event.getX() + ", Y=" + event.getY());
                    }

                    // Example: down at (100, 200) and up at (60, 210) give xMove 40 and yMove 10,
                    // so the horizontal branch runs. Since 60 + 20 < 100, it is a left flick,
                    // which only logs.
                    final float xMove = Math.abs(lastTouchX - event.getX());
                    final float yMove = Math.abs(lastTouchY - event.getY());

                    if (xMove >= yMove) {
                        if ((event.getX() + PLAY) < lastTouchX) {

                            if (Util.isDebug()) {
                                Log.d(TAG, "## Left Flick.");
                            }

                        } else if ((lastTouchX + PLAY) < event.getX()) {

                            if (Util.isDebug()) {
                                Log.d(TAG, "## Right Flick.");
                            }

                            // Right flick: same preference removal and TopActivity launch as the
                            // menu1 button, plus clearTerminated.
                            final SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
                            sp.edit().remove("next_top_display").commit();

                            clearTerminated();

                            Intent intent = new Intent();
                            intent.setClass(getApplicationContext(), TopActivity.class);
                            intent.putExtra("anim_style", "style_left");
                            startActivity(intent);

                            finish();

                        } else {
                            // A cancelled gesture that moved less than PLAY is dropped rather than
                            // treated as a tap.
                            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                                break;
                            }
                            dispatchMenu(event);
                        }
                    } else {
                        // Vertical flicks only log. Only a near-still release on this axis opens a
                        // cell.
                        if ((event.getY() + PLAY) < lastTouchY) {

                            if (Util.isDebug()) {
                                Log.d(TAG, "## Up Flick.");
                            }

                        } else if ((lastTouchY + PLAY) < event.getY()) {

                            if (Util.isDebug()) {
                                Log.d(TAG, "## Down Flick.");
                            }

                        } else {
                            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                                break;
                            }
                            dispatchMenu(event);
                        }
                    }
                    break;
                default:
                    break;
                }

                beforeAction = event.getAction();
                // Always consumes the event, so the layout keeps receiving the rest of the
                // gesture. Returning false on DOWN would stop the UP from arriving here.
                return true;
            }
        };

    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Sets isTerminated on back-key down before the default handling runs, so the flag is
        // already set when back closes the activity.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            isTerminated = true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A null builder from NfcUtil means no dialog is shown.
        AlertDialog.Builder nfcSettingDialog = NfcUtil.getNfcSettingDialog(this, false, false);
        if (nfcSettingDialog != null) {
            nfcSettingDialog.show();
        }
    }

    @Override
    public void onResume() {
        if (Util.isDebug()) {
            Log.v(TAG, "## onResume.");
        }
        
        super.onResume();

        // Airplane mode on a device with NFC or Mfc takes the dialog path, and polling and
        // foreground dispatch are not enabled at all. Otherwise, a FeliCa conflict makes a running
        // MonitoringService receive ACTION_STOP_TAG before this screen enables its own dispatch.
        if (Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1
            && (TagReader.isNfcHardware(getApplicationContext()) || TagReader.isMfc(this))) {
            if (airplaneModeDialog != null && airplaneModeDialog.isShowing()) {
                airplaneModeDialog.dismiss();
            }
            airplaneModeDialog = Util.showAirplaneModeDialog(this);
        } else {

            if (Util.checkConflictFelicaForMake(this)) {

                if (MonitoringService.isMonitoring()) {
                    Intent intent = new Intent(getApplicationContext(), MonitoringService.class);
                    intent.setAction("com.ixvano.android.ictrw.service.ACTION_STOP_TAG");
                    startService(intent);
                }

            }

            Util.pollingForFromHome();
            Util.enableForegroundDispatch(this, false, true);
        }

    }

    @Override
    public void onPause() {
        if (Util.isDebug()) {
            Log.v(TAG, "## onPause.");
        }

        super.onPause();

        // Runs whichever branch onResume took, reversing the polling and dispatch set up there.
        Util.pollingForToHome(getApplicationContext());

        Util.disableForegroundDispatch(this, false);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // The pattern is set first so it is in place when createMenu runs.
        MenuUtil.setMenuPattern(MenuUtil.MenuPattern.DEFAULT);
        super.onCreateOptionsMenu(menu);
        MenuUtil.createMenu(this, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        super.onOptionsItemSelected(item);
        MenuUtil.selectedMenu(this, item);
        return super.onOptionsItemSelected(item);
    }

}
