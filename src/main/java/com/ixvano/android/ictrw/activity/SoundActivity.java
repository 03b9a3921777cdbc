/*
 * Lets the user pick the sound played on actions. The list shows the names from one string array,
 * and the value array is read at the same position. A tap saves that value as the int
 * "action_sound" in the "settings" preferences and returns to ConfigActivity. A long press only
 * plays the sound. The options menu is suppressed, and the menu key shows a toast instead.
 */
package com.ixvano.android.ictrw.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.ixvano.android.ictrw.R;
import com.ixvano.android.ictrw.util.Util;

public class SoundActivity extends BaseActivity {
    private static final String TAG = SoundActivity.class.getSimpleName();

    // 効果音の定義
    public static final int SOUND_0 = 0;
    public static final int SOUND_1 = 1;
    public static final int SOUND_2 = 2;
    public static final int SOUND_3 = 3;
    public static final int SOUND_4 = 4;

    private Toast menuToast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.sound);

        setTitle(R.string.title_setting);

        ListView listView = findViewById(R.id.sound_list);
        listView.setAdapter(new ArrayAdapter<>(
                getApplicationContext(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.action_sound_name_array)));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                // The value array must line up with the name array and hold integer strings, since
                // the tapped position indexes both and the value goes through Integer.parseInt.
                // commit writes synchronously, so the choice is saved before ConfigActivity
                // starts.
                edit.putInt("action_sound", Integer.parseInt(
                        getResources().getStringArray(R.array.action_sound_value_array)[position]));
                edit.commit();

                finish();

                Intent intent = new Intent();
                // CLEAR_TOP brings back an existing ConfigActivity instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(SoundActivity.this,
                        ConfigActivity.class);
                startActivity(intent);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press previews the chosen sound without saving anything, and returning
                // true keeps a normal click from firing as well.
                Util.playSound(SoundActivity.this, Util.getSoundResourceId(Integer.parseInt(
                        getResources().getStringArray(R.array.action_sound_value_array)[position])));
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        Util.enableForegroundDispatch(this, false, true);
    }

    @Override
    public void onPause() {
        super.onPause();

        Util.disableForegroundDispatch(this, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means this screen shows no options menu.
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On menu key-down, a toast replaces any earlier one. The event is still passed on to
        // super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (menuToast != null) {
                menuToast.cancel();
            }
            menuToast = Toast.makeText(getApplicationContext(), R.string.msg_disabled_menu, Toast.LENGTH_SHORT);
            menuToast.show();
        }
        return super.dispatchKeyEvent(event);
    }
}
