/*
 * Opens the settings and app-info screens through the top screen's options menu and drives their
 * lists and buttons. fromTopMenu clears the intents that the top screen's own start queued, then
 * picks a menu item by its title, and hands back the intent that the item started. Rows are
 * rebuilt from the list adapter each time, so their text and icons show the current stored
 * settings.
 */
package com.ixvano.android.ictrw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvano.android.ictrw.activity.AppInfoActivity;
import com.ixvano.android.ictrw.activity.ConfigActivity;
import com.ixvano.android.ictrw.activity.SoundActivity;
import com.ixvano.android.ictrw.activity.TopActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 10 (settings) and 11 (app info), opened from the top screen's options menu. */
public class SettingsJobsTest extends AppTest {

    /** Starts the agreed top screen of an NFC phone and picks the options menu item with the given title. */
    private Intent fromTopMenu(int title) {
        nfcPhone();
        agree();
        ActivityController<TopActivity> controller = Robolectric.buildActivity(TopActivity.class, launcher()).setup();
        TopActivity top = controller.get();
        // The drain leaves the queue empty, so the nextStarted after the menu pick gives the
        // menu's intent and not one from the start.
        while (nextStarted() != null) {
            // what the start itself opened
        }
        Menu menu = new RoboMenu(top);
        top.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by their displayed title, so a menu without that title starts
            // nothing and the method gives null.
            if (app.getString(title).equals(menu.getItem(i).getTitle().toString())) {
                top.onOptionsItemSelected(menu.getItem(i));
            }
        }
        // the screen it opened comes to the front (and stops the top screen's polling thread)
        controller.pause().stop();
        return nextStarted();
    }

    /** A row of the settings list as its adapter shows it. */
    private static View row(Activity config, int position) {
        ListView list = config.findViewById(R.id.config_list);
        // A null convertView makes the adapter build a fresh row, so it reflects the settings at
        // call time.
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowTitle(Activity config, int position) {
        return ((TextView) row(config, position).findViewById(R.id.config_adapter_text1)).getText().toString();
    }

    /** Job 10: Settings shows the NFC phone's rows; the action-sound row leads to SoundActivity, whose choice is stored. */
    @Test
    public void settingsStoreTheActionSound() {
        Intent settings = fromTopMenu(R.string.title_setting);
        assertEquals(ConfigActivity.class.getName(), settings.getComponent().getClassName());
        ConfigActivity config = start(ConfigActivity.class, settings);
        String[] rows = app.getResources().getStringArray(R.array.config_array);
        ListView list = config.findViewById(R.id.config_list);
        // An NFC phone gets 6 rows: the action sound first and the version last.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals(rows[ConfigActivity.ACTION_SOUND], rowTitle(config, 0));
        assertEquals("Version 1.7.0", rowTitle(config, 5));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent sound = nextStarted();
        assertEquals(SoundActivity.class.getName(), sound.getComponent().getClassName());
        SoundActivity choice = start(SoundActivity.class, sound);
        ListView sounds = choice.findViewById(R.id.sound_list);
        // Picking position 3 stores 3 under action_sound, then the chooser finishes and starts
        // ConfigActivity again.
        sounds.performItemClick(sounds.getChildAt(3), 3, 3);
        assertEquals(3, settings().getInt("action_sound", -1));
        assertTrue(choice.isFinishing());
        assertEquals(ConfigActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** On an MFC phone the notification row shows on while show_notification is unset; a tap turns it off. */
    @Test
    public void notificationRowShowsOnWhenUnset() {
        mfcPhone();
        // An empty intent is enough; the MFC phone's list puts the notification row at position 1.
        ConfigActivity config = start(ConfigActivity.class, new Intent());
        assertEquals(app.getResources().getStringArray(R.array.config_array)[ConfigActivity.SHOW_NOTIFICATION], rowTitle(config, 1));
        ImageView icon = row(config, 1).findViewById(R.id.config_adapter_icon);
        // With show_notification never written, the row still shows the "on" icon.
        assertEquals(R.drawable.btn_check_on, shadowOf(icon.getDrawable()).getCreatedFromResId());

        ListView list = config.findViewById(R.id.config_list);
        list.performItemClick(row(config, 1), 1, 1);
        // The click is handled on the main looper, so it is idled before the row is rebuilt and
        // checked for the "off" icon.
        idle();
        icon = row(config, 1).findViewById(R.id.config_adapter_icon);
        assertEquals(R.drawable.btn_check_off, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /** Job 11: App info shows the version name and the licence dialog, and closes. */
    @Test
    public void appInfoShowsVersionAndLicence() {
        Intent info = fromTopMenu(R.string.title_app_info);
        AppInfoActivity appInfo = start(AppInfoActivity.class, info);
        assertEquals("1.7.0", ((TextView) appInfo.findViewById(R.id.app_info_text)).getText().toString());
        // The button ID's spelling is as in the layout.
        appInfo.findViewById(R.id.open_source_lisense_button).performClick();
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.title_open_source_license), shadowOf(licence).getTitle().toString());
        // The other button only finishes the screen.
        appInfo.findViewById(R.id.app_info_button).performClick();
        assertTrue(appInfo.isFinishing());
    }
}
