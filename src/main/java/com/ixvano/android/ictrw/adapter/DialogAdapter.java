/*
 * Builds the rows of a dialog-style list from parallel lists of labels and icons. A tap on a row's
 * text or icon is reported to one OnCompleteListener with the row's position. Both lists are read
 * by the same index, so the icon list must be at least as long as the label list.
 */
package com.ixvano.android.ictrw.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvano.android.ictrw.R;
import com.ixvano.android.ictrw.util.OnCompleteListener;

import java.util.List;

/**
 * Dialogをリスト表示するアダプタクラス
 */
public class DialogAdapter extends ArrayAdapter<String> {

    private LayoutInflater inflater;
    private List<String> labelList;
    private List<Drawable> iconList;
    private OnCompleteListener clickListener;

    public DialogAdapter(Context context, int textViewResourceId, List<String> labelList, List<Drawable> iconList, OnCompleteListener clickListener) {
        super(context, textViewResourceId, labelList);
        this.labelList = labelList;
        this.iconList = iconList;
        this.clickListener = clickListener;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // レイアウトを inflaterから生成
        view = inflater.inflate(R.layout.dialog_adapter, null);
        // The passed-in view is never reused: every call builds a new row and makes its container
        // transparent.
        view.findViewById(R.id.dialog_adapter_layout).setBackgroundColor(
                getContext().getResources().getColor(android.R.color.transparent));

        final String label = labelList.get(position);
        final Drawable icon = iconList.get(position);
        // A null label leaves the inflated row unbound and without listeners.
        if (label != null) {
            TextView tv = (TextView) view.findViewById(R.id.dialog_adapter_text);
            tv.setText(label);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // The first argument is always true, so the listener tells rows apart by
                        // position alone.
                        clickListener.onComplete(true, position);
                    }
                }
            });

            // A null icon leaves the layout's image as it is, with no listener, so only the text
            // reports taps.
            if (icon != null) {
                ImageView iv = (ImageView) view.findViewById(R.id.dialog_adapter_image);
                iv.setImageDrawable(icon);
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.onComplete(true, position);
                        }
                    }
                });
            }
        }
        return view;
    }
}
