/*
 * Shows category rows, each with a radio button, icon and title, and tracks one selected category
 * in a CategoryItem that the caller passes in. Selecting a row copies that row's code, icon and
 * title into this shared item and redraws the list. The caller's own object and getCheckedItem
 * therefore both give the current choice. Rows are matched to the selection by code alone.
 */
package com.ixvano.android.ictrw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixvano.android.ictrw.R;
import com.ixvano.android.ictrw.item.CategoryItem;

import java.util.List;

/**
 * カテゴリをリスト表示するアダプタクラス
 */
public class CategoryAdapter extends ArrayAdapter<CategoryItem> {

    private LayoutInflater inflater;
    private List<CategoryItem> list;
    /**
     * Selection holder owned by the caller; it is changed in place and never reassigned after
     * construction.
     */
    private CategoryItem checkedItem;

    public CategoryAdapter(Context context, int textViewResourceId, List<CategoryItem> list, CategoryItem checkedItem) {
        super(context, textViewResourceId, list);
        this.list = list;
        this.checkedItem = checkedItem;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public CategoryItem getCheckedItem() {
        return checkedItem;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // レイアウトが作られていない場合のみ、inflaterから生成
        if (view == null) {
            view = inflater.inflate(R.layout.category_adapter, null);
        }

        final CategoryItem item = list.get(position);
        if (item != null) {
            final RadioButton rb = (RadioButton) view.findViewById(R.id.category_adapter_radio);
            ImageView iv = (ImageView) view.findViewById(R.id.category_adapter_image);
            TextView tv = (TextView) view.findViewById(R.id.category_adapter_text);

            // Only the row whose code equals the checked item's code is marked. The checked item
            // and its code must be non-null here. The else branch clears a recycled view that was
            // checked for an earlier row.
            if (checkedItem.getCode().equals(item.getCode())) {
                rb.setChecked(true);
            } else {
                rb.setChecked(false);
            }

            rb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkedItem.setCode(item.getCode());
                    checkedItem.setIconResId(item.getIconResId());
                    checkedItem.setTitle(item.getTitle());
                    // Redrawing rebinds every visible row, which unchecks the previously selected
                    // one.
                    notifyDataSetChanged();
                }
            });

            // Taps on the icon or title are forwarded to the radio button, so tapping anywhere in
            // the row selects it.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rb.performClick();
                }
            };

            iv.setImageResource(item.getIconResId());
            iv.setOnClickListener(onClickListener);
            tv.setText(item.getTitle());
            tv.setOnClickListener(onClickListener);
        }
        return view;
    }
}
