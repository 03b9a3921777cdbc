/*
 * Shows the history of read tags as a list and lets the user act on each entry. Two lists are kept
 * side by side: tagList holds the TagItem records loaded from DBUtil, and historyList holds the
 * rows the HistoryAdapter draws, padded with null entries up to DBUtil.TAG_HISTORY_LIMIT. onCreate
 * wires three listeners into the adapter, then derives a display title for each record from its
 * MIME type string. The listeners reach a record by the row position the adapter reports. The back
 * key resets any row in delete state and the two-step delete-all button before the key may leave
 * the screen, and foreground dispatch is enabled in onResume and disabled in onPause.
 */
package com.ixvano.android.ictrw.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.ixvano.android.ictrw.R;
import com.ixvano.android.ictrw.adapter.HistoryAdapter;
import com.ixvano.android.ictrw.item.HistoryItem;
import com.ixvano.android.ictrw.item.MakeItem;
import com.ixvano.android.ictrw.item.TagItem;
import com.ixvano.android.ictrw.util.Const;
import com.ixvano.android.ictrw.util.DBUtil;
import com.ixvano.android.ictrw.util.FelicaUtil;
import com.ixvano.android.ictrw.util.IcTagUtil;
import com.ixvano.android.ictrw.util.MenuUtil;
import com.ixvano.android.ictrw.util.NfcUtil;
import com.ixvano.android.ictrw.util.OnCompleteListener;
import com.ixvano.android.ictrw.util.TagReader;
import com.ixvano.android.ictrw.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReadListActivity extends BaseActivity {
    private static final String TAG = ReadListActivity.class.getSimpleName();

    /**
     * Kept so that a later onResume can dismiss a dialog that is still showing before it opens a
     * new one.
     */
    private Dialog airplaneModeDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setAnimTheme();

        super.onCreate(savedInstanceState, R.layout.read_history_list);

        setTitle(R.string.title_read_list);

        // The common menu is hidden when the device has neither NFC hardware nor passes isMfc, or
        // when the activity was started with the IsBarcode extra set to true.
        if ((TagReader.isNfcHardware(getApplicationContext()) == false
                && TagReader.isMfc(this) == false)
                || getIntent().getBooleanExtra("IsBarcode", false) == true) {
            findViewById(R.id.menu).setVisibility(View.GONE);
        } else {
            Util.setCommonMenu(this);
        }

        // These ten null placeholders are thrown away by the clear further down, before the rows
        // are built from the database.
        final List<HistoryItem> historyList = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            historyList.add(null);
        }

        // The listeners read this list with the row position the adapter reports for historyList,
        // so the two lists are read by the same index.
        final List<TagItem> tagList = new ArrayList<>();

        // When result is true, object is the tapped row position as an Integer. The record at that
        // position is passed to DialogActivity under the key "tag_item".
        OnCompleteListener clickListener = new OnCompleteListener() {
            @Override
            public void onComplete(final boolean result, final Object object) {
                if (result == true) {
                    final TagItem item = tagList.get((Integer) object);

                    Util.setShownAppSelectDialog(true);

                    Intent intent = new Intent(ReadListActivity.this,
                            DialogActivity.class);

                    intent.putExtra("tag_item", item);
                    startActivity(intent);
                }
            }
        };

        // No long-click action, so null is handed to the adapter.
        OnCompleteListener longClickListener = null;

        // Handles the button on each row by building a menu of actions for that row's record. The
        // dialog field holds the last menu so that a second tap closes it before a new one opens.
        OnCompleteListener buttonListener = new OnCompleteListener() {
            private Dialog dialog;

            @Override
            public void onComplete(final boolean result, final Object object) {
                if (result == true) {
                    final int position = (Integer) object;
                    final TagItem item = tagList.get(position);

                    String text = null;
                    // For barcode records the raw data is decoded as UTF-8 and parsed. The first
                    // key found, in the order url, to, tel1, email1, gives the text. If none of
                    // these keys is present, the whole decoded string is kept.
                    if ("text/x-barcode".equals(item.getTypeStr()) == true) {
                        try {
                            text = new String(item.getData(), "utf-8");
                        } catch (Exception e) {}

                        Map<String, String> map = Util.parseBarcode(text);
                        if (map != null) {
                            if (map.containsKey("url")) {
                                text = map.get("url");
                            } else if (map.containsKey("to")) {
                                text = map.get("to");
                            } else if (map.containsKey("tel1")) {
                                text = map.get("tel1");
                            } else if (map.containsKey("email1")) {
                                text = map.get("email1");
                            }
                        }
                    } else {
                        // For other records the layout text has its "tel:" or "mailto:" prefix
                        // removed, so for example "tel:0123" becomes "0123".
                        text = IcTagUtil.createLayout1DataToString(item);
                        if (text != null) {
                            if (text.startsWith("tel:")) {
                                text = text.replaceFirst("tel:", "");
                            } else if (text.startsWith("mailto:")) {
                                text = text.replaceFirst("mailto:", "");
                            }
                        }
                    }
                    final String url = text;

                    // The menu depends on the text. A non-empty text gives share, copy, create tag
                    // and delete. An empty text gives create tag and delete for toruca records,
                    // and delete alone for any other type.
                    final String[] str_items;
                    if (TextUtils.isEmpty(url) == false) {
                        str_items = new String[]{
                          getString(R.string.msg_share),
                          getString(R.string.msg_copy),
                          getString(R.string.msg_create_tag),
                          getString(R.string.msg_delete),
                        };
                    } else {
                        if ("application/x-toruca".equals(item.getTypeStr()) == true) {
                            str_items = new String[]{
                                    getString(R.string.msg_create_tag),
                                    getString(R.string.msg_delete),
                            };
                        } else {
                            str_items = new String[]{
                                    getString(R.string.msg_delete),
                            };
                        }
                    }

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    dialog = new AlertDialog.Builder(ReadListActivity.this)
                            .setItems(str_items, new DialogInterface.OnClickListener() {
                        private Toast toast;
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 表示されていない項目の分だけ選択位置をずらす
                            final int pos = which + (TextUtils.isEmpty(url) == false ? 0
                                    : "application/x-toruca".equals(item.getTypeStr()) == true ? 2 : 3);
                            // pos maps the tapped index back onto the full four-item menu. For a
                            // toruca record with no text, index 0 becomes 2 (create tag) and index
                            // 1 becomes 3 (delete). In the delete-only menu, index 0 becomes 3.
                            switch (pos) {
                                case 0:  // 共有
                                {
                                    // The text goes out as text/plain, with the title as subject
                                    // when there is one. Email records also fill EXTRA_EMAIL and
                                    // tel records fill EXTRA_PHONE_NUMBER.
                                    Intent send = new Intent(Intent.ACTION_SEND);
                                    send.setType("text/plain");
                                    send.putExtra(Intent.EXTRA_TEXT, url);
                                    if (TextUtils.isEmpty(item.getTitle()) == false) {
                                        send.putExtra(Intent.EXTRA_SUBJECT, item.getTitle());
                                    }
                                    if (item.getType() == IcTagUtil.ABBREVIATION_TYPE_EMAIL) {
                                        send.putExtra(Intent.EXTRA_EMAIL, new String[]{url});
                                    } else if (item.getType() == IcTagUtil.ABBREVIATION_TYPE_TEL) {
                                        send.putExtra(Intent.EXTRA_PHONE_NUMBER, url);
                                    }
                                    // If no activity can take the chooser,
                                    // ActivityNotFoundException is caught and the tap does
                                    // nothing.
                                    try {
                                        startActivity(Intent.createChooser(
                                                send, getString(R.string.title_sharing_tools)));
                                    } catch (ActivityNotFoundException e) {
                                    }
                                    break;
                                }
                                case 1:  // クリップボードにコピー
                                {
                                    // From API 14 on, the android.content ClipboardManager is
                                    // used, and below that the android.text one. Both store the
                                    // plain text through setText.
                                    if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
                                        // api version 14
                                        ClipboardManager copy = (ClipboardManager)
                                                getSystemService(Context.CLIPBOARD_SERVICE);
                                        copy.setText(url);
                                    } else {
                                        android.text.ClipboardManager copy = (android.text.ClipboardManager)
                                                getSystemService(Context.CLIPBOARD_SERVICE);
                                        copy.setText(url);
                                    }
                                    break;
                                }
                                case 2:  // タグ作成モードに変更
                                {
                                    // A non-null builder means a dialog must be shown first. It is
                                    // shown and the tag screen is not opened.
                                    AlertDialog.Builder b = NfcUtil.getNfcSettingDialog(ReadListActivity.this, true, false);
                                    if (b != null) {
                                        b.show();
                                        return;
                                    }
                                    // On isMfc devices with a locked FeliCa, only a toast appears.
                                    // The previous toast is cancelled so that repeated taps do not
                                    // queue up messages.
                                    if (ReadListActivity.this.isMfc()
                                            && FelicaUtil.getInstance().isLockedFelica() == true) {
                                        if (toast != null) {
                                            toast.cancel();
                                        }
                                        toast = Toast.makeText(getApplicationContext(), R.string.msg_osaifu_keitai_locked,
                                                Toast.LENGTH_SHORT);
                                        toast.show();
                                        return;
                                    }

                                    SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
                                    // An uninitialized FeliCa only brings up a long warning toast.
                                    // Unlike the locked case above, the flow goes on to the tag
                                    // screen.
                                    if (ReadListActivity.this.isMfc()
                                            && sp.getBoolean("initialized_felica", false) == false
                                            && FelicaUtil.getInstance().isCheckingInitializedFelica() == false) {
                                        // 初期化が完了していない場合
                                        Toast.makeText(getApplicationContext(),
                                                R.string.msg_felica_not_initialized_force, Toast.LENGTH_LONG).show();
                                    }

                                    // The make type picks the screen. URL, TEL, EMAIL and TEXT go
                                    // to MakeTextActivity, and TORUCA goes to MakeTorucaActivity.
                                    // Both get "make_type", and every case gets "tag_id".
                                    MakeItem makeItem = item.toMakeItem();
                                    Intent intent = new Intent();
                                    intent.putExtra("tag_id", item.getId());
                                    switch (makeItem.getType()) {
                                    case Const.MAKE_TYPE_URL:
                                    case Const.MAKE_TYPE_TEL:
                                    case Const.MAKE_TYPE_EMAIL:
                                    case Const.MAKE_TYPE_TEXT:
                                        intent.putExtra("make_type", makeItem.getType());
                                        intent.setClass(ReadListActivity.this,
                                                MakeTextActivity.class);
                                        break;
                                    case Const.MAKE_TYPE_TORUCA:
                                        intent.putExtra("make_type", makeItem.getType());
                                        intent.setClass(ReadListActivity.this,
                                                MakeTorucaActivity.class);
                                        break;
                                    }
                                    // CLEAR_TOP finishes any activities above the target if the
                                    // target is already in the task.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    break;
                                }
                                case 3:  // ログを削除
                                {
                                    // The row is removed and the adapter refreshed before the
                                    // database delete. The tagList entry is removed, and the toast
                                    // shown, only when DBUtil reports success.
                                    HistoryItem hisItem = historyList.remove(position);

                                    ListView listView = findViewById(R.id.history_list_list);
                                    ((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
                                    if (DBUtil.removeTagHistory(getApplicationContext(), item.getId()) == true) {
                                        tagList.remove(position);
                                        Toast.makeText(getApplicationContext(),
                                                getString(R.string.msg_deleted, hisItem.getTitle()), Toast.LENGTH_SHORT).show();
                                    }

                                    // Delete-all is disabled once no records remain in tagList.
                                    if (tagList.size() == 0) {
                                        findViewById(R.id.history_list_button).setEnabled(false);
                                    }
                                    break;
                                }
                            }
                        }
                    }).show();
                }
            }
        };

        final ListView listView = findViewById(R.id.history_list_list);
        listView.setAdapter(new HistoryAdapter(getApplicationContext(),
                R.layout.history_adapter,
                historyList, buttonListener, clickListener, longClickListener));

        // The empty listener makes the title area clickable, but a tap on it has no effect.
        findViewById(R.id.history_list_layout_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Delete-all takes two taps, and the button's label serves as its state. The first tap,
        // while the label reads msg_delete_all, restyles the button and relabels it msg_execute.
        // The second tap deletes the records, restores the look and sets the label back. Because
        // the check compares text, the label must match these string resources exactly.
        final Button btnDeleteAll = findViewById(R.id.history_list_button);
        btnDeleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button btn = (Button) v;
                if (getString(R.string.msg_delete_all).equals(btn.getText().toString()) == true) {
                    // 「すべて削除」→「実行」
                    btn.setBackgroundResource(R.drawable.bg_delete_btn2);
                    btn.setTextColor(getResources().getColor(R.color.white));
                    btn.setText(getString(R.string.msg_execute));
                } else if (getString(R.string.msg_execute).equals(btn.getText().toString()) == true) {
                    // 「実行」→「すべて削除」
                    for (HistoryItem item : historyList) {
                        if (item != null) {
                            DBUtil.removeTagHistory(getApplicationContext(), item.getId());
                        }
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_deleted_all),
                            Toast.LENGTH_SHORT).show();
                    btnDeleteAll.setEnabled(false);

                    // After deletion the list is rebuilt as TAG_HISTORY_LIMIT empty rows, so the
                    // screen still shows a full list of blank entries.
                    historyList.clear();
                    for (int i = 0; i < DBUtil.TAG_HISTORY_LIMIT; i++) {
                        historyList.add(null);
                    }

                    ((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();

                    btnDeleteAll.setBackgroundResource(R.drawable.bg_delete_btn1);
                    btnDeleteAll.setTextColor(getResources().getColor(R.color.black));
                    btn.setText(getString(R.string.msg_delete_all));
                    return;
                }
            }
        });
        Util.setFixedTextSize(getApplicationContext(), btnDeleteAll);

        // The placeholders are dropped, and tagList is reloaded from the database so that the rows
        // built below match the stored records.
        historyList.clear();
        tagList.clear();
        tagList.addAll(DBUtil.getTagHistoryList(getApplicationContext()));
        for (TagItem item : tagList) {
            if (Util.isDebug() == true) {
                Log.d(TAG, "## " + item);
            }
            // A non-empty stored title wins. Otherwise the title comes from the MIME type string:
            // toruca uses the record's text1 or a fixed label, while vCard, GIF or JPEG, MIDI or
            // MLD, and FeliCa Plug content URIs get fixed labels. Anything else is derived from
            // the layout data.
            int type = HistoryItem.getType(item);
            if (TextUtils.isEmpty(item.getTitle()) == false) {
                historyList.add(new HistoryItem(
                        item.getId(), item.getCreateDate(), type, item.getTitle(), HistoryItem.HISTORY_ITEM_STATE_SHARE));
            } else if ("application/x-toruca".equals(item.getTypeStr()) == true) {
                MakeItem make = item.toMakeItem();
                String title = !TextUtils.isEmpty(make.getText1()) ? make.getText1() : getString(R.string.msg_toruca);
                historyList.add(new HistoryItem(
                        item.getId(), item.getCreateDate(), type, title, HistoryItem.HISTORY_ITEM_STATE_SHARE));
            } else if ("text/x-vcard".equals(item.getTypeStr()) == true) {
                historyList.add(new HistoryItem(
                        item.getId(), item.getCreateDate(), type, getString(R.string.msg_vcard), HistoryItem.HISTORY_ITEM_STATE_SHARE));
            } else if ("image/gif".equals(item.getTypeStr()) == true || "image/jpeg".equals(item.getTypeStr()) == true) {
                historyList.add(new HistoryItem(
                        item.getId(), item.getCreateDate(), type, getString(R.string.msg_image), HistoryItem.HISTORY_ITEM_STATE_SHARE));
            } else if ("audio/midi".equals(item.getTypeStr()) == true ||
                    "application/x-mld".equals(item.getTypeStr()) == true) {
                historyList.add(new HistoryItem(
                        item.getId(), item.getCreateDate(), type, getString(R.string.msg_melody), HistoryItem.HISTORY_ITEM_STATE_SHARE));
            } else if (item.getTypeStr().startsWith("content://FeliCaPlugApplication") == true) {
                historyList.add(new HistoryItem(
                        item.getId(), item.getCreateDate(), type, getString(R.string.msg_felica_plug), HistoryItem.HISTORY_ITEM_STATE_SHARE));
            } else {
                String url;
                try {
                    // When the layout text is null, or any exception is thrown while it is parsed,
                    // the row falls back to showing the type string itself.
                    url = IcTagUtil.createLayout1DataToString(item);
                    if (url == null) {
                        historyList.add(new HistoryItem(
                                item.getId(), item.getCreateDate(), type, item.getTypeStr(), HistoryItem.HISTORY_ITEM_STATE_SHARE));
                        continue;
                    }
                    if ("text/x-barcode".equals(item.getTypeStr()) == true) {
                        Map<String, String> map = Util.parseBarcode(url);
                        // The parsed map is used only when it is non-empty and has no "text0" key.
                        // A card gives the vCard label. An email uses its subject, or else its
                        // "to" value with the first seven characters cut when "mailto:" appears in
                        // it. A bookmark uses its title or else its url. Otherwise the raw text is
                        // shown.
                        if (map != null && map.size() > 0 && map.containsKey("text0") == false) {
                            if ("card".equalsIgnoreCase(map.get("type"))) {
                                historyList.add(new HistoryItem(
                                        item.getId(), item.getCreateDate(), type, getString(R.string.msg_vcard), HistoryItem.HISTORY_ITEM_STATE_SHARE));
                            } else if ("email".equalsIgnoreCase(map.get("type"))) {
                                String t;
                                if (map.containsKey("subject")) {
                                    t = map.get("subject");
                                } else {
                                    t = map.get("to");
                                    if (t.indexOf("mailto:") >= 0) {
                                        t = t.substring("mailto:".length());
                                    }
                                }
                                historyList.add(new HistoryItem(
                                        item.getId(), item.getCreateDate(), type, t, HistoryItem.HISTORY_ITEM_STATE_SHARE));
                            } else if ("bookmark".equalsIgnoreCase(map.get("type"))) {
                                String t;
                                if (map.containsKey("title")) {
                                    t = map.get("title");
                                } else {
                                    t = map.get("url");
                                }
                                historyList.add(new HistoryItem(
                                        item.getId(), item.getCreateDate(), type, t, HistoryItem.HISTORY_ITEM_STATE_SHARE));
                            }
                        } else {
                            historyList.add(new HistoryItem(
                                    item.getId(), item.getCreateDate(), type, url, HistoryItem.HISTORY_ITEM_STATE_SHARE));
                        }
                    } else {
                        // The prefix is cut by length, so "tel:0312345678" becomes "0312345678".
                        // The length check keeps substring from throwing on a shorter string.
                        if (item.getType() == IcTagUtil.ABBREVIATION_TYPE_EMAIL
                                && "mailto:".length() <= url.length()) {
                            url = url.substring("mailto:".length());
                        } else if (item.getType() == IcTagUtil.ABBREVIATION_TYPE_TEL
                                && "tel:".length() <= url.length()) {
                            url = url.substring("tel:".length());
                        }
                        historyList.add(new HistoryItem(
                                item.getId(), item.getCreateDate(), type, url, HistoryItem.HISTORY_ITEM_STATE_SHARE));
                    }
                } catch (Exception e) {
                    historyList.add(new HistoryItem(
                            item.getId(), item.getCreateDate(), type, item.getTypeStr(), HistoryItem.HISTORY_ITEM_STATE_SHARE));
                }
            }
        }

        // Delete-all is enabled only if at least one record produced a row.
        if (historyList.size() > 0) {
            btnDeleteAll.setEnabled(true);
        } else {
            btnDeleteAll.setEnabled(false);
        }

        // The list is padded with null rows up to the history limit. When there are already as
        // many records as the limit, or more, the loop adds none.
        for (int i = 0; i < DBUtil.TAG_HISTORY_LIMIT - tagList.size(); i++) {
            historyList.add(null);
        }

        HistoryAdapter adapter = (HistoryAdapter) listView.getAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Back-key presses are used first to leave the delete states.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean isChangeState = false;
        // Only the key-down of back is examined. Any row in delete state returns to share state,
        // and a delete-all button showing msg_execute is restored. If either happens, true is
        // returned so that the key does not also leave the screen.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (Util.isDebug() == true) {
                Log.d(TAG, "## dispatchKeyEvent. KeyEvent=" + event);
            }
            ListView listView = findViewById(R.id.history_list_list);
            HistoryAdapter adapter = (HistoryAdapter) listView.getAdapter();
            if (adapter.getCount() > 0) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    HistoryItem item = adapter.getItem(i);
                    if (item != null && item.getState() == HistoryItem.HISTORY_ITEM_STATE_DELETE) {
                        item.setState(HistoryItem.HISTORY_ITEM_STATE_SHARE);
                        isChangeState = true;
                    }
                }

                adapter.notifyDataSetChanged();

                Button btnDeleteAll = findViewById(R.id.history_list_button);
                if (btnDeleteAll.getText().equals(getString(R.string.msg_execute)) == true) {
                    btnDeleteAll.setBackgroundResource(R.drawable.bg_delete_btn1);
                    btnDeleteAll.setTextColor(getResources().getColor(R.color.black));
                    btnDeleteAll.setText(getString(R.string.msg_delete_all));
                    isChangeState = true;
                }
            }
        }

        // With nothing to reset, the event goes on to the default handling. Any exception from it
        // is logged, and the key is reported as unhandled.
        if (isChangeState == false) {
            try {
                return super.dispatchKeyEvent(event);
            } catch (Exception e) {
                Log.e(TAG, "## " + e.getMessage(), e);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onResume() {
        if (Util.isDebug() == true) {
            Log.v(TAG, "## onResume.");
        }
        super.onResume();
        // The terminate flag shared through BaseActivity closes this screen on resume.
        if (BaseActivity.isTerminated == true) {
            finish();
        } else if (Settings.System.getInt(
                getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1
                && (TagReader.isNfcHardware(getApplicationContext())
                        || TagReader.isMfc(ReadListActivity.this) == true)) {
            // With airplane mode on and NFC or isMfc available, a dialog is shown and foreground
            // dispatch is not enabled on this resume.
            if (airplaneModeDialog != null && airplaneModeDialog.isShowing()) {
                airplaneModeDialog.dismiss();
            }
            airplaneModeDialog = Util.showAirplaneModeDialog(this);
            return;
        }
        Util.enableForegroundDispatch(this, false, true);
    }

    @Override
    public void onPause() {
        if (Util.isDebug() == true) {
            Log.v(TAG, "## onPause.");
        }
        super.onPause();
        // This pairs with the enable in onResume so that tag intents are not routed here while the
        // activity is paused.
        Util.disableForegroundDispatch(this, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The pattern is set before the menu is built so that createMenu uses the default layout.
        // Returning true shows the menu.
        MenuUtil.setMenuPattern(MenuUtil.MenuPattern.DEFAULT);

        super.onCreateOptionsMenu(menu);

        MenuUtil.createMenu(this, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // super is called both before and after MenuUtil handles the item, and the result of the
        // second call is returned.
        super.onOptionsItemSelected(item);

        MenuUtil.selectedMenu(this, item);

        return super.onOptionsItemSelected(item);
    }
}
