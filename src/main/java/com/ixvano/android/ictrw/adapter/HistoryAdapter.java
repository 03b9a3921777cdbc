/*
 * Shows history rows with a time or date, a type icon, a title and an action button, and drives a
 * small state machine kept on each HistoryItem. On a row in the none state, the first tap on the
 * button moves the item to the delete-confirm state. The second tap removes it from the backing
 * list, refreshes the list view and hands the removed item to the button listener; share-state
 * rows send their position instead. Optional click and long-click listeners on the title receive
 * the position. A null list entry is drawn as an empty black footer row.
 */
package com.ixvano.android.ictrw.adapter;

import android.content.Context;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvano.android.ictrw.R;
import com.ixvano.android.ictrw.item.HistoryItem;
import com.ixvano.android.ictrw.util.OnCompleteListener;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 履歴をリスト表示するアダプタクラス
 */
public class HistoryAdapter extends ArrayAdapter<HistoryItem> {

    private LayoutInflater inflater;
    private List<HistoryItem> list;
    private OnCompleteListener buttonListener;
    private OnCompleteListener clickListener;
    private OnCompleteListener longClickListener;

    /**
     * Shared by all instances; both format in the device's default time zone and locale.
     */
    public final static SimpleDateFormat MM_DD = new SimpleDateFormat("MM/dd");
    public final static SimpleDateFormat HH_MM = new SimpleDateFormat("HH:mm");

    /**
     * The constructors chain, and the shorter ones leave the click and long-click listeners null,
     * so those gestures then do nothing.
     */
    public HistoryAdapter(Context context, int textViewResourceId, List<HistoryItem> list, OnCompleteListener buttonListener) {
        super(context, textViewResourceId, list);
        this.list = list;
        this.buttonListener = buttonListener;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public HistoryAdapter(Context context, int textViewResourceId, List<HistoryItem> list, OnCompleteListener buttonListener, OnCompleteListener clickListener) {
        this(context, textViewResourceId, list, buttonListener);
        this.clickListener = clickListener;
    }

    public HistoryAdapter(Context context, int textViewResourceId, List<HistoryItem> list, OnCompleteListener buttonListener, OnCompleteListener clickListener, OnCompleteListener longClickListener) {
        this(context, textViewResourceId, list, buttonListener, clickListener);
        this.longClickListener = longClickListener;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {

        // レイアウトは毎回生成する
        view = inflater.inflate(R.layout.history_adapter, null);
        final HistoryItem item = list.get(position);

        if (item != null) {
            TextView tv1 = (TextView) view.findViewById(R.id.history_adapter_text1);

            // Only an item from today displays its time.
            if (DateUtils.isToday(item.getDate().getTime())) {
                // 今日の場合は時刻を表示
                tv1.setText(HH_MM.format(item.getDate()));
            } else {
                // 今日でない場合は日付表示
                tv1.setText(MM_DD.format(item.getDate()));
            }

            ImageView iv = (ImageView) view.findViewById(R.id.history_adapter_image);
            // Types with no case keep whatever image the layout defines. vCard shares the phone
            // icon, GIF and JPG share the image icon, and MID and MLD share the melody icon.
            switch (item.getType()) {
                case HistoryItem.HISTORY_ITEM_TYPE_URL:
                    iv.setImageResource(R.drawable.make_icon_url);
                    break;

                case HistoryItem.HISTORY_ITEM_TYPE_TORUCA:
                    iv.setImageResource(R.drawable.make_icon_toruca);
                    break;

                case HistoryItem.HISTORY_ITEM_TYPE_TEL:
                    iv.setImageResource(R.drawable.make_icon_tel);
                    break;

                case HistoryItem.HISTORY_ITEM_TYPE_EMAIL:
                    iv.setImageResource(R.drawable.make_icon_email);
                    break;

                case HistoryItem.HISTORY_ITEM_TYPE_TEXT:
                    iv.setImageResource(R.drawable.make_icon_memo);
                    break;

                case HistoryItem.HISTORY_ITEM_TYPE_PLUG:
                    iv.setImageResource(R.drawable.make_icon_health);
                    break;

                case HistoryItem.HISTORY_ITEM_TYPE_VCARD:
                    iv.setImageResource(R.drawable.make_icon_tel);
                    break;

                case HistoryItem.HISTORY_ITEM_TYPE_GIF:
                    iv.setImageResource(R.drawable.make_icon_image);
                    break;

                case HistoryItem.HISTORY_ITEM_TYPE_JPG:
                    iv.setImageResource(R.drawable.make_icon_image);
                    break;

                case HistoryItem.HISTORY_ITEM_TYPE_MID:
                    iv.setImageResource(R.drawable.make_icon_melody);
                    break;

                case HistoryItem.HISTORY_ITEM_TYPE_MLD:
                    iv.setImageResource(R.drawable.make_icon_melody);
                    break;

                case HistoryItem.HISTORY_ITEM_TYPE_BLUETOOTH:
                    iv.setImageResource(R.drawable.make_icon_bluetooth);
                    break;

                default:
                    break;
            }

            TextView tv2 = (TextView) view.findViewById(R.id.history_adapter_text2);
            tv2.setText(item.getTitle());
            // The position is captured when the row is bound; rows are rebuilt on every refresh,
            // so it matches the list as of the last redraw.
            tv2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onComplete(true, position);
                    }
                }
            });

            tv2.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press only when a listener handles it;
                    // otherwise the event is left unconsumed.
                    boolean result = false;
                    if (longClickListener != null) {
                        longClickListener.onComplete(true, position);
                        result = true;
                    }
                    return result;
                }
            });

            final Button btn = (Button) view.findViewById(R.id.history_adapter_button);

            // ボタンの表示をセット
            if (item.getState() == HistoryItem.HISTORY_ITEM_STATE_NONE) {
                btn.setText(R.string.msg_delete);

            } else if (item.getState() == HistoryItem.HISTORY_ITEM_STATE_DELETE) {
                btn.setBackgroundResource(R.drawable.bg_delete_btn2);
                btn.setTextColor(getContext().getResources().getColor(R.color.white));
                btn.setText(R.string.msg_execute);

            } else if (item.getState() == HistoryItem.HISTORY_ITEM_STATE_SHARE) {
                btn.setBackgroundResource(R.drawable.bg_share_btn);
            }

            // State is read from the item at tap time, not from what the button shows. It is
            // written back to the item, so it survives later redraws.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (item.getState() == HistoryItem.HISTORY_ITEM_STATE_NONE) {
                        // 状態が"削除可能状態"な場合
                        btn.setBackgroundResource(R.drawable.bg_delete_btn2);
                        // This styling matches the delete branch of the binding code above, so the
                        // button looks the same whether the state was set now or before a redraw.
                        btn.setTextColor(getContext().getResources().getColor(R.color.white));
                        btn.setText(getContext().getString(R.string.msg_execute));

                        // 状態を"実行確認状態"に変更
                        item.setState(HistoryItem.HISTORY_ITEM_STATE_DELETE);

                    } else if (item.getState() == HistoryItem.HISTORY_ITEM_STATE_DELETE) {
                        // 状態が"実行確認状態"な場合

                        // リスト項目から消去
                        list.remove(position);

                        // リストビューを更新
                        ((ArrayAdapter) ((ListView) parent).getAdapter()).notifyDataSetChanged();

                        // コールバック呼び出し
                        if(buttonListener != null) {
                            // The item has already been removed from the list by its bound
                            // position, so this callback receives the object itself, while the
                            // share branch below passes the position.
                            buttonListener.onComplete(true, item);
                        }

                    } else if (item.getState() == HistoryItem.HISTORY_ITEM_STATE_SHARE) {
                        // 状態が"共有可能状態"な場合

                        if(buttonListener != null) {
                            buttonListener.onComplete(true, position);
                        }
                    }
                }
            });

            // Dividing the pixel text size by the system font scale and setting it back in pixels
            // cancels user font scaling on the button. At scale 1.3, a 26 px size becomes 20 px.
            // The division does not compound because each call starts from a freshly inflated
            // button.
            float scale = Settings.System.getFloat(getContext().getContentResolver(), Settings.System.FONT_SCALE, 1.0f);

            float size = btn.getTextSize() / scale;
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        } else {
            // 履歴無しフッタ
            view.findViewById(R.id.history_adapter_layout).setBackgroundColor(
                   getContext().getResources().getColor(R.color.black));
            // The footer keeps the row's space but hides every child, so nothing in it can be seen
            // or tapped.
            view.findViewById(R.id.history_adapter_text1).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.history_adapter_image).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.history_adapter_text2).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.history_adapter_button).setVisibility(View.INVISIBLE);
        }
        return view;
    }

    /**
     * Returns every non-null item to the none state, which cancels any pending delete
     * confirmation. It does not redraw, so rows change only when the list is next refreshed.
     */
    public void reset() {
        if(list != null) {
            for(HistoryItem i : list) {
                if(i != null) {
                    i.setState(HistoryItem.HISTORY_ITEM_STATE_NONE);
                }
            }
        }
    }
}
