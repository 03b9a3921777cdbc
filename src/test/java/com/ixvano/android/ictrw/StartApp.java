/*
 * Prints what a launcher start shows, for running by hand rather than for asserting. describe
 * walks the resumed screen's view tree depth first and writes one line for each visible text or
 * button. It then adds the latest shown alert dialog with its visible buttons, and the latest
 * toast.
 */
package com.ixvano.android.ictrw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): starts the app as the phone's launcher does, under Robolectric on an
 * NFC phone, follows the screens the app opens, and prints what the screen then shows.
 * <pre>mvn -q test -Dtest=StartApp</pre>
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        nfcPhone();
        // launch follows the screens the app opens, so the printout is of the last one, not of the
        // first screen.
        System.out.println(describe(launch()));
    }

    /** The resumed screen: its activity, title, visible texts and buttons, an open dialog and the last toast. */
    static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder();
        sb.append("screen: ").append(activity.getClass().getSimpleName()).append('\n');
        sb.append("title: ").append(activity.getTitle()).append('\n');
        views(activity.getWindow().getDecorView(), sb);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be closed or may not be an AlertDialog; both are left out.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            AlertDialog alert = (AlertDialog) dialog;
            sb.append("dialog: ").append(shadowOf(alert).getTitle()).append('\n');
            sb.append("  message: ").append(shadowOf(alert).getMessage()).append('\n');
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
                Button button = alert.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    sb.append("  [").append(button.getText()).append("]\n");
                }
            }
        }
        // The latest toast is from any screen in this run, not only the one described.
        if (ShadowToast.getTextOfLatestToast() != null) {
            sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return sb.toString();
    }

    private static void views(View view, StringBuilder sb) {
        // An invisible view is skipped with all of its children, even visible ones.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Button extends TextView, so it is tested first to print it in brackets rather than as
        // plain text.
        if (view instanceof Button) {
            sb.append("  [").append(((Button) view).getText()).append("]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
