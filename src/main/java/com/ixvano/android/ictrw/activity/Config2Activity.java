/*
 * Settings screen that lists help topics, each of which opens TutorialActivity at a page number.
 * The list always starts with the barcode entry. The IC tag and Bluetooth pairing entries need NFC
 * hardware or MFC support, touch-and-share needs NFC hardware on Ice Cream Sandwich or later or
 * MFC, and the caution entry needs MFC. Each item carries a type constant, and a tap uses its list
 * position for the page number. NFC foreground dispatch is on while the screen is resumed, and the
 * options menu is suppressed.
 */
package com.ixvano.android.ictrw.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.ixvano.android.ictrw.R;
import com.ixvano.android.ictrw.adapter.ConfigAdapter;
import com.ixvano.android.ictrw.item.ConfigItem;
import com.ixvano.android.ictrw.util.TagReader;
import com.ixvano.android.ictrw.util.Util;

import java.util.ArrayList;
import java.util.List;

public class Config2Activity extends BaseActivity {

    private static String TAG = Config2Activity.class.getSimpleName();

    private Toast menuToast;

    /**
     * Type constants stored in each ConfigItem and matched in the click handler; they are not list
     * positions, since entries are added conditionally.
     */
    public static final int BARCODE = 0;
    public static final int ICTAG = 1;
    public static final int TOUCH_AND_SHARE = 2;
    public static final int BLUETOOTH_PAIRING = 3;
    public static final int CAUTION = 4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.config);

        // 画面表示
        setTitle(R.string.title_setting);

        // 設定読み込み
        getSharedPreferences("settings", MODE_PRIVATE);

        // 設定リスト取得
        String[] array = getResources().getStringArray(R.array.config2_array);
        final List<ConfigItem>configList = new ArrayList<ConfigItem>();
        // Labels come from config2_array by type: indexes 0 to 4 match the constants, and index 4
        // is read only when MFC is supported.
        configList.add(new ConfigItem(BARCODE, array[0], "", null));

        if ( TagReader.isNfcHardware(getApplicationContext()) || TagReader.isMfc(this) ) {
            configList.add(new ConfigItem(ICTAG, array[1], "", null));
        }
        if ( (TagReader.isNfcHardware(getApplicationContext()) && (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT)) || TagReader.isMfc(this) ) {
            configList.add(new ConfigItem(TOUCH_AND_SHARE, array[2], "", null));
        }
        if ( TagReader.isNfcHardware(getApplicationContext()) || TagReader.isMfc(this) ) {
            configList.add(new ConfigItem(BLUETOOTH_PAIRING, array[3], "", null));
        }
        if (TagReader.isMfc(this)) {
            configList.add(new ConfigItem(CAUTION, array[4], "", null));
        }
        
        final ListView listView = (ListView)findViewById(R.id.config_list);
        listView.setAdapter(new ConfigAdapter(getApplicationContext(), R.layout.config_adapter, configList));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> listView, View view, int pos, long id) {
            	final int REQUEST_WEBVIEW = 0;

                Intent intent = new Intent();
                intent.setClass(Config2Activity.this, TutorialActivity.class);
                // Both "disable_next" and "page_count" are passed to TutorialActivity as extras.
                intent.putExtra("disable_next", true);

                int type = configList.get(pos).getType();
                switch (type) {
                case BARCODE:
                    // The page number is the list position plus one, not the type: with NFC
                    // hardware before Ice Cream Sandwich and no MFC, the list is barcode, IC tag,
                    // Bluetooth pairing, so tapping Bluetooth pairing at position 2 sends page 3.
                    // Every case does the same thing, so the switch only filters out unknown
                    // types.
                    intent.putExtra("page_count", pos + 1);
                    startActivityForResult(intent, REQUEST_WEBVIEW);
                	break;
                case ICTAG:
                    intent.putExtra("page_count", pos + 1);
                    startActivityForResult(intent, REQUEST_WEBVIEW);
                    break;
                case TOUCH_AND_SHARE:
                    intent.putExtra("page_count", pos + 1);
                    startActivityForResult(intent, REQUEST_WEBVIEW);
                    break;
                case BLUETOOTH_PAIRING:
                    intent.putExtra("page_count", pos + 1);
                    startActivityForResult(intent, REQUEST_WEBVIEW);
                    break;
                case CAUTION:
                    intent.putExtra("page_count", pos + 1);
                    startActivityForResult(intent, REQUEST_WEBVIEW);
                    break;
                default:
                	break;
                }
            }
        });
    }
    
    @Override
    public void onResume() {
        if(Util.isDebug()) Log.v(TAG, "## onResume.");
        super.onResume();
        
        ListView listView = (ListView)findViewById(R.id.config_list);
        // Redraws existing rows on return, e.g. after the tutorial finishes.
        if (listView.getAdapter() != null) {
            ((ArrayAdapter<ConfigItem>)listView.getAdapter()).notifyDataSetChanged();
        }

        // Paired with disableForegroundDispatch in onPause, so dispatch is held only while this
        // screen is in the foreground.
        Util.enableForegroundDispatch(this,false);
    }

    @Override
    public void onPause() {
        if(Util.isDebug()) Log.v(TAG, "## onPause.");
        super.onPause();

        Util.disableForegroundDispatch(this,false);
    }

   /**
    * Returning false keeps the options menu from appearing.
    */
   @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // メニュー（メインメニュー、システムのオプションメニュー）を表示させない

        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // メニュー（メインメニュー、システムのオプションメニュー）を表示させない.
        if ( event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN ) {
            if ( menuToast != null ) {
                // Cancelling the previous toast keeps repeated menu presses from queuing several
                // messages; the key event still reaches default handling.
                menuToast.cancel();
            }
            menuToast = Toast.makeText(getApplicationContext(), R.string.msg_disabled_menu, Toast.LENGTH_SHORT);
            menuToast.show();
        }
        return super.dispatchKeyEvent(event);
    }
    
}
