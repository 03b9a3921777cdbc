/*
 * Builds and handles the options menu for any activity that calls it. createMenu adds items
 * according to the static pattern, and selectedMenu starts the screen for the chosen item id. The
 * pattern is a single static field for the whole app, so each activity sets it in
 * onCreateOptionsMenu right before calling createMenu.
 */
package com.ixvano.android.ictrw.util;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.ixvano.android.ictrw.R;
import com.ixvano.android.ictrw.activity.AppInfoActivity;
import com.ixvano.android.ictrw.activity.ConfigActivity;

/**
 * Options menu shared by the top, make and list screens.
 */
public class MenuUtil {

    /** Menu patterns */
    public enum MenuPattern {
        /** Settings and app info */
        DEFAULT
    }

    /** Menu item id : settings */
    private static final int MENU_ID_SETTING = Menu.FIRST;
    /** Menu item id : app info */
    private static final int MENU_ID_APP_INFO = Menu.FIRST + 1;

    /** Pattern that the next createMenu builds */
    private static MenuPattern menuPattern = MenuPattern.DEFAULT;

    /**
     * Set menu pattern
     * @param pattern menu pattern
     */
    public static void setMenuPattern(final MenuPattern pattern) {
        menuPattern = pattern;
    }

    /**
     * Create menu
     * @param activity Activity
     * @param menu Menu
     */
    public static void createMenu(final Activity activity, final Menu menu) {
        if (menuPattern == MenuPattern.DEFAULT) {
            menu.add(Menu.NONE, MENU_ID_SETTING, Menu.NONE, R.string.title_setting);
            menu.add(Menu.NONE, MENU_ID_APP_INFO, Menu.NONE, R.string.title_app_info);
        }
    }

    /**
     * Start the screen of the selected item
     * @param activity Activity
     * @param item selected MenuItem
     */
    public static void selectedMenu(final Activity activity, final MenuItem item) {
        switch (item.getItemId()) {
        case MENU_ID_SETTING:
            // ConfigActivity reports RESULT_OK on back, under REQUEST_CODE_SETTING.
            activity.startActivityForResult(new Intent(activity, ConfigActivity.class), Const.REQUEST_CODE_SETTING);
            break;
        case MENU_ID_APP_INFO:
            // Started without a result, unlike the settings screen.
            activity.startActivity(new Intent(activity, AppInfoActivity.class));
            break;
        default:
            break;
        }
    }
}
