/*
 * Lists saved make-history entries as HistoryItem rows, pads the list with null rows up to
 * DBUtil.MAKE_HISTORY_LIMIT, and gives it to a HistoryAdapter with three callbacks. The delete
 * callback removes one entry from the database and from the local makeList. The click callback
 * opens an edit screen for the entry at a position, and the long-click callback offers sharing or
 * copying its text. A two-step "delete all" button removes every listed entry. The back key first
 * clears pending delete states before the screen closes.
 */
package com.ixvano.android.ictrw.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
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
import com.ixvano.android.ictrw.service.MonitoringService;
import com.ixvano.android.ictrw.util.Const;
import com.ixvano.android.ictrw.util.DBUtil;
import com.ixvano.android.ictrw.util.MenuUtil;
import com.ixvano.android.ictrw.util.OnCompleteListener;
import com.ixvano.android.ictrw.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 「作成履歴一覧」画面クラス.
 *
 */
public class MakeListActivity extends BaseActivity {
    // log
    /** TAG. */
    private static final String TAG = MakeListActivity.class.getSimpleName();

    // Activity Start
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.make_history_list);

        // title
        setTitle(R.string.title_make_list);

        // 「全て削除」ボタンのインスタンスを取得しておく
        final Button btnDeleteAll = (Button) findViewById(R.id.history_list_button);

        //  create data.
        List<MakeItem> makeList = DBUtil.getMakeHistoryList(getApplicationContext());
        // Rows handed to the adapter: one per entry whose type matches a case below, then null
        // filler rows. Entries of any other type get no row.
        final List<HistoryItem> delList = new ArrayList<>();
        for (MakeItem ti : makeList) {
            // When an entry has an expiry text, it is put directly in front of the row title;
            // otherwise the title is the entry text alone.
            String preText = "";
            if(!TextUtils.isEmpty(ti.getExpire())) {
                preText = ti.getExpire();
            }
            // The URL, TEL and EMAIL cases have no break. For a URL entry, type is set to the URL
            // constant, then the TEL, EMAIL and TEXT cases are passed through with their type==0
            // guards leaving it unchanged, and the shared title logic under TEXT adds the row.
            int type = 0;
            switch(ti.getType()) {
            case Const.MAKE_TYPE_URL:
                if (type == 0) type = HistoryItem.HISTORY_ITEM_TYPE_URL;
            case Const.MAKE_TYPE_TEL:
                if (type == 0) type = HistoryItem.HISTORY_ITEM_TYPE_TEL;
            case Const.MAKE_TYPE_EMAIL:
                if (type == 0) type = HistoryItem.HISTORY_ITEM_TYPE_EMAIL;
            case Const.MAKE_TYPE_TEXT:
                if (type == 0) type = HistoryItem.HISTORY_ITEM_TYPE_TEXT;
                // 副題があれば副題を、なければ本文を表示する
                if(!TextUtils.isEmpty(ti.getText2())) {
                    delList.add(new HistoryItem(ti.getId(), ti.getCreateDate(), type, preText + ti.getText2()));
                } else {
                    delList.add(new HistoryItem(ti.getId(), ti.getCreateDate(), type, preText + ti.getText1()));
                }
                break;
            // Toruca rows always take text1 as the title and ignore text2.
            case Const.MAKE_TYPE_TORUCA:  // トルカ
                if (type == 0) type = HistoryItem.HISTORY_ITEM_TYPE_TORUCA;
                delList.add(new HistoryItem(ti.getId(), ti.getCreateDate(), type, preText + ti.getText1()));
                break;
            }
        }
        // 一覧が空の場合は、「全て削除」ボタンを使用不可にしておく.
        if (delList.size() > 0) {
            btnDeleteAll.setEnabled(true);
        } else {
            btnDeleteAll.setEnabled(false);
        }

        // 残りの項目数を補完
        int count = DBUtil.MAKE_HISTORY_LIMIT - makeList.size();
        for (int i = 0; i < count; i++) {
            delList.add(null);
        }

        // 削除イベントを受け取るリスナーを作成
        // リスト削除イベントが発生した場合、DBデータを削除したうえで、ローカルでの作成データリストからも削除を行う
        OnCompleteListener deleteListener = new OnCompleteListener() {
            @Override
            public void onComplete(boolean isSuccess, Object data) {
                // data is the HistoryItem of the deleted row. makeList is searched by id and only
                // the first match is removed; the toast appears only when the database removal
                // reports success.
                if (isSuccess) {
                    HistoryItem item = (HistoryItem) data;
                    // 作成履歴DBから削除
                    if (DBUtil.removeMakeHistory(getApplicationContext(), item.getId())) {
                        for (int i = 0; i < makeList.size(); i++) {
                            MakeItem ti = makeList.get(i);
                            if (ti.getId() == item.getId()) {
                                makeList.remove(i);
                                break;
                            }
                        }
                        // メッセージを出す
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.msg_deleted, item.getTitle()),
                                Toast.LENGTH_SHORT).show();
                    }
                    // 一覧が空の場合は、「全て削除」ボタンを使用不可にしておく
                    if (makeList.size() == 0) {
                        findViewById(R.id.history_list_button).setEnabled(false);
                    }
                }
            }
        };
        // クリックイベントを受け取るリスナーを作成
        OnCompleteListener clickListener = new OnCompleteListener() {
            @Override
            public void onComplete(boolean isSuccess, Object position) {
                if (isSuccess) {
                    // position is cast to int and used as an index into makeList, not into
                    // delList.
                    MakeItem item = makeList.get((int)position);
                    Intent intent = new Intent();
                    // make_id and make_type tell the opened screen which entry it was opened for
                    // and of what kind. Toruca entries go to MakeTorucaActivity; the four
                    // text-like kinds share MakeTextActivity.
                    intent.putExtra("make_id", item.getId());
                    switch (item.getType()) {
                    case Const.MAKE_TYPE_URL:
                        intent.putExtra("make_type", Const.MAKE_TYPE_URL);
                        intent.setClass(MakeListActivity.this, MakeTextActivity.class);
                        break;
                    case Const.MAKE_TYPE_TORUCA:  // トルカ
                        intent.putExtra("make_type", Const.MAKE_TYPE_TORUCA);
                        intent.setClass(MakeListActivity.this, MakeTorucaActivity.class);
                        break;
                    case Const.MAKE_TYPE_TEL:
                        intent.putExtra("make_type", Const.MAKE_TYPE_TEL);
                        intent.setClass(MakeListActivity.this, MakeTextActivity.class);
                        break;
                    case Const.MAKE_TYPE_EMAIL:
                        intent.putExtra("make_type", Const.MAKE_TYPE_EMAIL);
                        intent.setClass(MakeListActivity.this, MakeTextActivity.class);
                        break;
                    case Const.MAKE_TYPE_TEXT:
                        intent.putExtra("make_type", Const.MAKE_TYPE_TEXT);
                        intent.setClass(MakeListActivity.this, MakeTextActivity.class);
                        break;
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        };

        // 長押しイベントを受け取るリスナーを作成
        // コピペを可能にするダイアログを表示させる
        OnCompleteListener longClickListener = new OnCompleteListener() {
            @Override
            public void onComplete(boolean isSuccess, Object position) {
                if (isSuccess) {
                    MakeItem item = makeList.get((int)position);
                    // Toruca entries have no share/copy dialog. A null or empty text1 also shows
                    // nothing.
                    if (item.getType() != Const.MAKE_TYPE_TORUCA) {
                        // ツールのコンテキストメニュを表示
                        String url = item.getText1();
                        if (url != null) {
                            // Only a leading scheme is stripped, so "tel:123" becomes "123" and
                            // "mailto:a@b" becomes "a@b" before being shared or copied.
                            if (url.startsWith("tel:")) {
                                url = url.replaceFirst("tel:", "");
                            } else if (url.startsWith("mailto:")) {
                                url = url.replaceFirst("mailto:", "");
                            }
                        }
                        if (!TextUtils.isEmpty(url)) {
                            final String str_url = url;
                            String[] str_items = {getString(R.string.msg_share), getString(R.string.msg_copy)};
                            AlertDialog.Builder dlg = new AlertDialog.Builder(MakeListActivity.this);
                            dlg.setItems(str_items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which follows the order of str_items: 0 is share, 1 is copy.
                                    switch (which) {
                                    case 0:
                                        Intent send = new Intent(Intent.ACTION_SEND);
                                        send.setType("text/plain");
                                        send.putExtra(Intent.EXTRA_TEXT, str_url);
                                        // text2 becomes the subject when present. Email entries
                                        // also put the address in EXTRA_EMAIL as a one-element
                                        // array, and tel entries put the number in
                                        // EXTRA_PHONE_NUMBER.
                                        if (!TextUtils.isEmpty(item.getText2())) {
                                            send.putExtra(Intent.EXTRA_SUBJECT, item.getText2());
                                        }
                                        if (item.getType() == Const.MAKE_TYPE_EMAIL) {
                                            send.putExtra(Intent.EXTRA_EMAIL, new String[]{str_url});
                                        } else if (item.getType() == Const.MAKE_TYPE_TEL) {
                                            send.putExtra(Intent.EXTRA_PHONE_NUMBER, str_url);
                                        }
                                        // If no app can take the chooser intent, the
                                        // ActivityNotFoundException is swallowed and nothing else
                                        // happens.
                                        try {
                                            startActivity(
                                                    Intent.createChooser(send, getString(R.string.title_sharing_tools)));
                                        } catch (ActivityNotFoundException e) {
                                        }
                                        break;
                                    case 1:
                                        // API 14 and later use android.content.ClipboardManager;
                                        // older versions use the android.text one. Both store the
                                        // stripped text as plain text.
                                        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
                                            ClipboardManager clipboardManager =
                                                    (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                            clipboardManager.setText(str_url);
                                        } else {
                                            android.text.ClipboardManager clipboardManager =
                                                    (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                            clipboardManager.setText(str_url);
                                        }
                                        break;
                                    }
                                }
                            }).show();
                        }
                    }
                }
            }
        };

        // リストの設定
        ListView listView = (ListView) findViewById(R.id.history_list_list);
        listView.setAdapter(
                new HistoryAdapter(getApplicationContext(), R.layout.history_adapter, delList, deleteListener, clickListener, longClickListener)
        );

        // 「全て削除」ボタンにリスナーを設定
        btnDeleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button btn = (Button) v;
                // The button's label is its state. The first tap switches the label to "execute"
                // and changes its colours, and a second tap performs the deletion. The current
                // text is compared against the string resources, so any other label does nothing.
                if (getString(R.string.msg_delete_all).equals(btn.getText().toString())) {
                    // 「すべて削除」クリック
                    // ボタンの表示を「実行」に変更
                    btn.setBackgroundResource(R.drawable.bg_delete_btn2);
                    btn.setTextColor(getResources().getColor(R.color.white));
                    btn.setText(getString(R.string.msg_execute));
                } else if(getString(R.string.msg_execute).equals(btn.getText().toString())) {
                    // 「実行」クリック
                    for (HistoryItem item : delList) {
                        if (item != null) {
                            // 作成履歴DBから削除
                            DBUtil.removeMakeHistory(getApplicationContext(), item.getId());
                        }
                    }
                    // メッセージを出す
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.msg_deleted_all),
                            Toast.LENGTH_SHORT).show();
                    btnDeleteAll.setEnabled(false);
                    // リストをClearしてnullで補完
                    delList.clear();
                    for (int i = 0; i < DBUtil.MAKE_HISTORY_LIMIT; i++) {
                        delList.add(null);
                    }

                    ArrayAdapter<HistoryItem> adapter= (ArrayAdapter) listView.getAdapter();
                    adapter.notifyDataSetChanged();

                    // ボタンの設定を戻す
                    btn.setBackgroundResource(R.drawable.bg_delete_btn1);
                    btn.setTextColor(getResources().getColor(R.color.black));
                    btn.setText(getString(R.string.msg_delete_all));
                }
            }
        });
        Util.setFixedTextSize(getApplicationContext(), btnDeleteAll);
    }
    // Activity End

    /**
     * Android標準の制御を変更する.
     * 「すべて削除」状態と展開状態を解除すればバックキーイベントを行わない.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only a back-key ACTION_DOWN is inspected; all other events, including the matching
        // ACTION_UP, go straight to the base class.
        boolean isChangeState = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (Util.isDebug()) {
                Log.d(TAG, "## dispatchKeyEvent. KeyEvent=" + event);
            }
            ListView listView = (ListView)findViewById(R.id.history_list_list);
            HistoryAdapter adapter = (HistoryAdapter)listView.getAdapter();
            if (adapter.getCount() > 0) {
                HistoryItem item;
                // Every non-null row in the delete state is put back to none. One such row is
                // enough to consume the back press.
                for (int i = 0; i < adapter.getCount(); i++) {
                    item = adapter.getItem(i);
                    // 展開状態の項目を元に戻す
                    if (item != null && item.getState() == HistoryItem.HISTORY_ITEM_STATE_DELETE) {
                        item.setState(HistoryItem.HISTORY_ITEM_STATE_NONE);
                        isChangeState = true;
                    }
                }
                adapter.notifyDataSetChanged();
                final Button btnDeleteAll = (Button) findViewById(R.id.history_list_button);
                // An armed "execute" button is reset to "delete all", which also consumes the back
                // press.
                if(btnDeleteAll.getText().equals(getString(R.string.msg_execute))){
                    btnDeleteAll.setBackgroundResource(R.drawable.bg_delete_btn1);
                    btnDeleteAll.setTextColor(getResources().getColor(R.color.black));
                    btnDeleteAll.setText(getString(R.string.msg_delete_all));
                    isChangeState = true;
                }
            }
        }
        // When anything was reset, the event is consumed so the screen stays open; otherwise the
        // default handling runs. An exception from the base class is logged and the event is
        // reported as unhandled.
        try {
            if (isChangeState) {
                return true;
            }
            return super.dispatchKeyEvent(event);
        } catch (Exception e) {
            Log.e(TAG, "## " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        if (Util.isDebug()) {
            Log.v(TAG, "## onResume.");
        }
        super.onResume();

        // FeliCaの競合チェック
        if (Util.checkConflictFelicaForMake(this)) {
            if (MonitoringService.isMonitoring()) {
                Intent intent = new Intent(getApplicationContext(), MonitoringService.class);
                intent.setAction("com.ixvano.android.ictrw.service.ACTION_READ_TAG");
                startService(intent);
            }
        }

        // RW機能のプーリング
        Util.pollingForFromHome();

        // ForegroundDispatch 開始
        Util.enableForegroundDispatch(this, false, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        if (Util.isDebug()) {
            Log.v(TAG, "## onPause.");
        }
        super.onPause();
        // RW機能のプーリング停止
        Util.pollingForToHome(getApplicationContext());

        // ForegroundDispatch 停止
        Util.disableForegroundDispatch(this, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu pattern is set to DEFAULT before the menu is built for this screen; returning
        // true makes the menu shown.
        MenuUtil.setMenuPattern(MenuUtil.MenuPattern.DEFAULT);
        super.onCreateOptionsMenu(menu);
        MenuUtil.createMenu(this, menu);
        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Always returns true, so the menu is shown regardless of the base class result.
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // MenuUtil acts on the chosen item; the value returned comes from the base class.
        MenuUtil.selectedMenu(this, item);
        return super.onOptionsItemSelected(item);
    }
}
