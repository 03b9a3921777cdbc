/*
 * Binds settings rows that show a title, a message and an icon chosen from the item's icon pattern
 * and type. For check rows the icon mirrors a boolean stored in the private "settings" preferences
 * file. That file is read each time a row is bound, so redrawing the list after a preference
 * changes is enough to update the box.
 */
package com.ixvano.android.ictrw.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvano.android.ictrw.R;
import com.ixvano.android.ictrw.item.ConfigItem;

import java.util.List;

/**
 * 設定をリスト表示するアダプタクラス
 */
public class ConfigAdapter extends ArrayAdapter<ConfigItem> {

    private LayoutInflater inflater;
    private List<ConfigItem> list;

    public ConfigAdapter(Context context, int textViewResourceId, List<ConfigItem> list) {
        super(context, textViewResourceId, list);
        this.list = list;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // レイアウトが作られていない場合のみ、inflaterから生成
        if (view == null) {
            // A recycled view keeps the widgets of the row last drawn into it, so every field
            // below is set again on each bind.
            view = inflater.inflate(R.layout.config_adapter, null);
        }

        SharedPreferences sp =  getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        ConfigItem item = list.get(position);
        if (item != null) {
            TextView tv1 = (TextView) view.findViewById(R.id.config_adapter_text1);
            tv1.setText(item.getTitle());
            TextView tv2 = (TextView) view.findViewById(R.id.config_adapter_text2);
            tv2.setText(item.getMessage());
            ImageView iv = (ImageView) view.findViewById(R.id.config_adapter_icon);
            // Only the LIST pattern gets the menu icon here; CHECK rows start cleared and may be
            // given a box below.
            if (item.getIcon() == ConfigItem.IconPattern.LIST) {
                iv.setImageResource(R.drawable.ic_dialog_menu_generic);
            } else {
                // Clearing the image matters for recycled views: without it, a non-list row could
                // keep the icon of the row previously drawn into that view.
                iv.setImageDrawable(null);
            }

            // CHECK rows pick their icon by type. Type 0 reads "always_polling" and type 1 reads
            // "show_notification"; unset, the first counts as off and the second as on. CHECK rows
            // of any other type keep the cleared image set above.
            if(item.getIcon() == ConfigItem.IconPattern.CHECK && 0 == item.getType()) {
                // 常時ポーリング有効/無効
                if(sp.getBoolean("always_polling", false) == true) {
                    // For example, with always_polling saved as true, a CHECK row of type 0 shows
                    // the checked box.
                    iv.setImageResource(R.drawable.btn_check_on);
                } else {
                    iv.setImageResource(R.drawable.btn_check_off);
                }
            } else if(item.getIcon() == ConfigItem.IconPattern.CHECK && 1 == item.getType()) {
                // データ通信動作表示有効/無効
                if(sp.getBoolean("show_notification", true) == true) {
                    iv.setImageResource(R.drawable.btn_check_on);
                } else {
                    iv.setImageResource(R.drawable.btn_check_off);
                }
            }
        }
        return view;
    }
}
