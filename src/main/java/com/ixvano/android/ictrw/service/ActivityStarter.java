/*
 * Turns two of the broadcast actions declared here into activity launches. The read action opens
 * DialogActivity with the broadcast's extras, and the TOP action opens TopActivity. Each launch
 * builds an explicit Intent from the receiver's Context and adds FLAG_ACTIVITY_NEW_TASK. An intent
 * with any other action starts nothing.
 */
package com.ixvano.android.ictrw.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixvano.android.ictrw.activity.DialogActivity;
import com.ixvano.android.ictrw.activity.TopActivity;
import com.ixvano.android.ictrw.item.TagItem;
import com.ixvano.android.ictrw.util.Const;
import com.ixvano.android.ictrw.util.Util;

/**
 * Action起動
 */
public class ActivityStarter extends BroadcastReceiver {

    /**
     * Action : 読取時の表示
     */
    public static final String VIEW_READ_ACTION = "com.ixvano.android.ictrw.ViewReadAction.VIEW";

    /**
     * Action : 書込時の表示
     */
    public static final String VIEW_WRITE_ACTION = "com.ixvano.android.ictrw.ViewWriteAction.VIEW";

    /**
     * Action : TOP画面の表示
     */
    public static final String VIEW_TOP_ACTION = "com.ixvano.android.ictrw.ViewTopAction.VIEW";

    /**
     * Action : 外部起動
     */
    public static final String VIEW_EXTERNAL_ACTION = "com.ixvano.android.ictrw.ViewExternalAction.VIEW";

    private static final String TAG = ActivityStarter.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Util.isDebug()) {
            Log.v(TAG, "## onReceive. action=" + intent.getAction());
        }
        if (VIEW_READ_ACTION.equals(intent.getAction())) {
            // The tag item extra may be absent, in which case null is passed to
            // DialogActivity.isDuplicated as the tag ID.
            TagItem item = (TagItem) intent.getParcelableExtra(Const.EX_KEY_TAG_ITEM);
            // The dialog starts only when both DialogActivity checks return false, so a broadcast
            // that arrives while isActive is true, or for a tag ID that isDuplicated reports, is
            // dropped without a launch.
            if (!DialogActivity.isActive() && !DialogActivity.isDuplicated(item != null ? item.getTagId() : null)) {
                Intent i = new Intent(context, DialogActivity.class);
                // Copies every extra of the broadcast, the tag item included, so the dialog reads
                // the same data the sender put in.
                i.putExtras(intent);
                // A receiver's Context is not an Activity, and Android requires this flag to start
                // an activity from such a Context.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        } else if (VIEW_TOP_ACTION.equals(intent.getAction())) {
            Intent i = new Intent(context, TopActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

}
