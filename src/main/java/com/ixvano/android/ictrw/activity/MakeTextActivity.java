/*
 * Builds one text-like tag entry (a web address, phone number, email address or memo) from the
 * start intent, lets the user edit it, checks it and hands it to the write step. onCreate picks
 * the entry kind from the "make_type" extra and loads a saved entry by "make_id" or "tag_id", or
 * builds a blank one. It then wires the widgets to the single shared makeItem: two text watchers
 * cap input by UTF-8 byte count and copy each edit into makeItem, and the write button validates,
 * shows confirmation dialogs and calls startWriteService. makeTextTagItem turns the final string
 * into a TagItem by splitting off a known scheme prefix.
 */
package com.ixvano.android.ictrw.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvano.android.ictrw.R;
import com.ixvano.android.ictrw.item.MakeItem;
import com.ixvano.android.ictrw.item.TagItem;
import com.ixvano.android.ictrw.util.Const;
import com.ixvano.android.ictrw.util.DBUtil;
import com.ixvano.android.ictrw.util.IcTagUtil;
import com.ixvano.android.ictrw.util.Util;

public class MakeTextActivity extends MakeBaseActivity {

    private static final String TAG = MakeTextActivity.class.getSimpleName();

    /**
     * Byte caps for each input field: onTextChanged first keeps at most limit+1 characters, then
     * cutText trims until the UTF-8 byte count is no more than the limit.
     */
    private static final int LIMIT_TITLE = 255;
    private static final int LIMIT_URL = 255;
    private static final int LIMIT_EMAIL = 129;
    private static final int LIMIT_TEXT = 255;
    private static final int LIMIT_TEL = 11;

    /**
     * Shared by every listener in onCreate; the watchers keep text1 and text2 in step with the
     * edit fields, so the write button and getMakeItem read the current values.
     */
    private MakeItem makeItem;
    /**
     * Kind of entry, one of the Const.MAKE_TYPE_* values; 0 means the activity cannot build
     * anything and finishes at once.
     */
    private int type;

    /**
     * Confirmation dialog for the current write request, or null when none is pending; the OK,
     * cancel and dismiss handlers and resetView all set it back to null.
     */
    private AlertDialog.Builder confirmDialog;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Hands the layout to the base class overload rather than setting the content view here.
        super.onCreate(savedInstanceState, R.layout.make_text);

        Intent intent = getIntent();
        int makeId = intent.getIntExtra("make_id", -1);
        // Each extra is removed once read, so a later getIntent() in this activity no longer sees
        // it.
        intent.removeExtra("make_id");

        type = intent.getIntExtra("make_type", 0);
        intent.removeExtra("make_type");

        TagItem tagItem;

        // 作成不能な場合は終了する
        if (type == 0) {
            finish();
            return;
        } else {
            String labelText = "";
            switch (type) {
                case Const.MAKE_TYPE_URL:
                    setTitle(R.string.title_make_url);
                    labelText = getString(R.string.msg_url);
                    break;
                case Const.MAKE_TYPE_TEL:
                    setTitle(R.string.title_make_tel);
                    labelText = getString(R.string.msg_tel);
                    break;
                case Const.MAKE_TYPE_EMAIL:
                    setTitle(R.string.title_make_email);
                    labelText = getString(R.string.msg_email);
                    break;
                case Const.MAKE_TYPE_TEXT:
                    setTitle(R.string.title_make_text);
                    labelText = getString(R.string.msg_memo);
                    break;
            }
            TextView tvTextLabel = (TextView) findViewById(R.id.make_text_text_label);
            tvTextLabel.setText(labelText);
        }

        // 作成アイテムが設定されている場合はこれを使う
        if (-1 >= makeId) {
            makeId = intent.getIntExtra("tag_id", -1);
            if (makeId >= 0) {
                tagItem = DBUtil.getTagHistory(getApplicationContext(), makeId);
                makeItem = tagItem.toMakeItem();
            }
        } else {
            makeItem = DBUtil.getMakeHistory(getApplicationContext(), makeId);

        }

        intent.removeExtra("tag_id");

        // No saved entry was found, so build a blank one with empty strings, because calcLength
        // calls getBytes on each field.
        if (makeItem == null) {
            makeItem = new MakeItem();
            makeItem.setType(type);
            makeItem.setText2("");
            makeItem.setText3("");
            makeItem.setUrl("");
            // Default write mode comes from a string resource parsed as an int.
            makeItem.setMode(Util.parseInt(getString(R.string.default_writable_mode)));
            switch (type) {
                case Const.MAKE_TYPE_URL:
                    // URL entries start prefilled with a scheme prefix; the write button treats
                    // this unchanged prefix as "nothing entered".
                    makeItem.setText1("http://www.");
                    break;
                default:
                    makeItem.setText1("");
                    break;
            }
        } else {
            // 電話番号からハイフンを削除
            if ((makeItem.getType() == Const.MAKE_TYPE_TEL)
                    && (!TextUtils.isEmpty(makeItem.getText1()))) {
                // Hyphens are stripped because the phone check on the write button rejects any
                // text that contains "-".
                makeItem.setText1(makeItem.getText1().replaceAll("-", ""));
            }
        }

        // The expiry is cleared on every open, even for an entry loaded from history.
        makeItem.setExpire("");

        // Passes the name array and the value array as two rows, plus the current mode as a
        // string, and shows the returned name as the mode label.
        String writableModeStr = Util.getNameByValue(
                new String[][] { getResources().getStringArray(R.array.writable_mode_name_array),
                        getResources().getStringArray(R.array.writable_mode_value_array)
                },
                String.valueOf(makeItem.getMode()));
        TextView wm_text = (TextView) findViewById(R.id.make_text_text_writable);
        wm_text.setText(writableModeStr);

        // One listener serves both the mode text and its icon, so tapping either opens the same
        // mode picker.
        View.OnClickListener l = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(MakeTextActivity.this).setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(getString(R.string.title_writable_mode))
                        .setItems(getResources().getStringArray(R.array.writable_mode_name_array),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        // The tapped index is used in both arrays, so the name and
                                        // value arrays must list modes in the same order.
                                        makeItem.setMode(Util.parseInt(getResources().getStringArray(R.array.writable_mode_value_array)[which]));
                                        TextView wm_text_after = (TextView) findViewById(R.id.make_text_text_writable);
                                        wm_text_after.setText(getResources().getStringArray(R.array.writable_mode_name_array)[which]);
                                    }
                                }).show();
            }
        };
        findViewById(R.id.make_text_text_writable).setOnClickListener(l);
        findViewById(R.id.make_text_image_writable).setOnClickListener(l);

        final EditText etText = (EditText) findViewById(R.id.make_text_edit);
        etText.setText(makeItem.getText1());

        int tmpLimit = 0;
        // Choose the byte cap and keyboard for the kind of entry; a memo keeps the layout's own
        // input type, and an unknown type leaves the cap at 0.
        switch (type) {
            case Const.MAKE_TYPE_URL:
                tmpLimit = LIMIT_URL;
                etText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                break;

            case Const.MAKE_TYPE_TEL:
                tmpLimit = LIMIT_TEL;
                etText.setInputType(InputType.TYPE_CLASS_PHONE);
                break;

            case Const.MAKE_TYPE_EMAIL:
                tmpLimit = LIMIT_EMAIL;
                etText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                break;

            case Const.MAKE_TYPE_TEXT:
                tmpLimit = LIMIT_TEXT;
                break;
        }

        // Copied into a final local so the anonymous watcher can read it.
        final int limitCount = tmpLimit;

        // 入力文字数を上限までに制限
        etText.addTextChangedListener(new TextWatcher() {
            // Most recent overflow toast, cancelled before a new one is shown so repeated
            // overflows do not queue up.
            private Toast toast;

            /*
             * (非 Javadoc)
             *
             * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
             */
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            /*
             * (非 Javadoc)
             *
             * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
             */
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example for a phone number (cap 11): typing a 12th digit gives 12 characters,
                // the substring keeps all 12, and cutText drops one because 12 bytes is over 11,
                // leaving 11 digits.
                String tmpText = s.toString();

                try {
                    if (limitCount < tmpText.length()) {
                        tmpText = tmpText.substring(0, limitCount + 1);
                    }
                    // UTF-8のバイト数が上限を超えていたら、さらに切り詰める
                    tmpText = cutText(tmpText, limitCount);
                } catch (Exception | StackOverflowError e) {
                    tmpText = "";
                }

                // ①表示中の文字列と処理後文字列が同じなら何もしない
                if (!etText.getText().toString().equals(tmpText)) {
                    // ②EditTextのテキストが異なるなら、処理後文字列を再設定
                    etText.setText(tmpText);
                    etText.setSelection(etText.length());

                    // ③Toast表示する
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(getApplicationContext(), R.string.msg_error_max_length, Toast.LENGTH_SHORT);
                    toast.show();
                }

                // Read back from the widget so makeItem holds the trimmed text, then refresh the
                // byte counter.
                makeItem.setText1(etText.getText().toString());       // makeItemもEditTextと同期
                updateLength();
            }

            /*
             * (非 Javadoc)
             *
             * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
             */
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Put the cursor after the prefilled text.
        etText.setSelection(etText.length());

        // Show the byte count for the loaded or blank entry before any edit happens.
        updateLength();

        String textLabelHelp = "";
        // Only phone and email entries have help text; for the other kinds it stays empty.
        switch (type) {
            case Const.MAKE_TYPE_TEL:
                textLabelHelp = getString(R.string.msg_tel_help);
                break;

            case Const.MAKE_TYPE_EMAIL:
                textLabelHelp = getString(R.string.msg_email_help);
                break;

            default:
                break;
        }

        // ヘルプ文言がなければ非表示
        TextView tvHelpTextLabel = (TextView) findViewById(R.id.make_text_text_label_help);
        // An empty help string hides the help label completely.
        if (TextUtils.isEmpty(textLabelHelp)) {
            tvHelpTextLabel.setVisibility(View.GONE);
        } else {
            tvHelpTextLabel.setText(textLabelHelp);
        }

        final EditText editTitle = (EditText) findViewById(R.id.make_text_edit_title);
        editTitle.setText(makeItem.getText2());
        // Same cap-and-sync logic as the main field, but with LIMIT_TITLE, and it keeps text2 in
        // step.
        editTitle.addTextChangedListener(new TextWatcher() {
            private Toast toast;

            /*
             * (非 Javadoc)
             *
             * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
             */
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            /*
             * (非 Javadoc)
             *
             * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
             */
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String tmpText = s.toString();

                try {
                    // Example: 300 ASCII characters are cut to 256 here, and cutText then drops
                    // one more to reach 255 bytes.
                    if (LIMIT_TITLE < tmpText.length()) {
                        tmpText = tmpText.substring(0, LIMIT_TITLE + 1);
                    }
                    // UTF-8のバイト数が上限を超えていたら、さらに切り詰める
                    tmpText = cutText(tmpText, LIMIT_TITLE);
                } catch (Exception | StackOverflowError e) {
                    tmpText = "";
                }

                // ①表示中の文字列と処理後文字列が同じなら何もしない
                if (!editTitle.getText().toString().equals(tmpText)) {
                    // ②EditTextのテキストが異なるなら、処理後文字列を再設定
                    editTitle.setText(tmpText);
                    editTitle.setSelection(editTitle.length());

                    // ③Toast表示する
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(getApplicationContext(), R.string.msg_error_max_length, Toast.LENGTH_SHORT);
                    toast.show();
                }

                makeItem.setText2(editTitle.getText().toString());       // makeItemもEditTextと同期
                updateLength();
            }

            /*
             * (非 Javadoc)
             *
             * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
             */
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // A memo has no title, so the title label, field and help are hidden; text2 keeps whatever
        // was loaded.
        if (type == Const.MAKE_TYPE_TEXT) {
            findViewById(R.id.make_text_text_label_title).setVisibility(View.GONE);
            editTitle.setVisibility(View.GONE);
            findViewById(R.id.make_text_text_label_title_help).setVisibility(View.GONE);
        }

        Button b = (Button) findViewById(R.id.make_text_button);
        b.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Non-memo entries must be one line, so Const.LS is removed; setText on the next
                // line runs the watcher, which writes the cleaned text back into makeItem.
                if (type != Const.MAKE_TYPE_TEXT) {
                    makeItem.setText1(makeItem.getText1().replaceAll(Const.LS, ""));
                }
                etText.setText(makeItem.getText1());

                boolean uninput = false;
                String error = null;

                String text = etText.getText().toString();

                switch (type) {
                    case Const.MAKE_TYPE_URL:

                        if ((text.length() == 0)
                                || (text.equalsIgnoreCase("http://"))
                                || (text.equalsIgnoreCase("https://"))
                                || (text.equalsIgnoreCase("http://www."))
                                || (text.equalsIgnoreCase("https://www."))) {
                            uninput = true;
                        } else if (text.indexOf("://") < 0) {
                            error = getString(R.string.msg_error_format_url_general);
                        }

                        break;

                    case Const.MAKE_TYPE_TEL:

                        // Checks run in this order: empty, then any hyphen (its own message), then
                        // anything other than digits only.
                        if (text.length() == 0) {
                            uninput = true;
                        } else if (text.indexOf("-") >= 0) {
                            error = getString(R.string.msg_error_format_tel_hyphen);
                        } else if (!text.matches("^[0-9]+$")) {
                            error = getString(R.string.msg_error_format_tel_general);
                        }

                        break;

                    case Const.MAKE_TYPE_EMAIL:

                        if (text.length() == 0) {
                            uninput = true;
                        } else if (text.indexOf("@") < 0) {
                            error = getString(R.string.msg_error_format_mail_at);
                        } else if (!text.matches("^(?:[a-zA-Z0-9_!#\\$\\%&'*+/=?\\^`{}~|\\-]+(?:\\.[a-zA-Z0-9_!#\\$\\%&'*+/=?\\^`{}~|\\-]+)*|\"(?:\\\\[^\\r\\n]|[^\\\\\"])*\")\\@(?:[a-zA-Z0-9_!#\\$\\%&'*+/=?\\^`{}~|\\-]+(?:\\.[a-zA-Z0-9_!#\\$\\%&'*+/=?\\^`{}~|\\-]+)*|\\[(?:\\\\\\S|[\\x21-\\x5a\\x5e-\\x7e])*\\])")) {
                            error = getString(R.string.msg_error_format_mail_general);
                        }
                        break;

                    case Const.MAKE_TYPE_TEXT:

                        if (text.length() == 0) {
                            uninput = true;
                        }
                        break;
                }

                // A blank entry only shows a toast and plays a sound here; it does not stop the
                // flow, and a dialog asks again below.
                if (uninput) {
                    Toast.makeText(MakeTextActivity.this, R.string.msg_enter_something, Toast.LENGTH_SHORT).show();
                    Util.playSound(MakeTextActivity.this, false);
                }

                // A format error ends the click here; nothing is written.
                if (error != null) {
                    Toast.makeText(MakeTextActivity.this, error, Toast.LENGTH_SHORT).show();
                    Util.playSound(MakeTextActivity.this, false);
                } else {
                    final SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);

                    // Dialog shown for blank input. Its OK handler reads confirmDialog when it is
                    // clicked, so it sees the dialog assigned further down in this same click and
                    // shows it, or writes directly if that dialog is hidden or absent.
                    final AlertDialog.Builder uninputDialog = Util.setNegativeButton(
                            getApplicationContext(),
                            Util.setPositiveButton(getApplicationContext(),
                                    new AlertDialog.Builder(MakeTextActivity.this)
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .setTitle(R.string.title_confirm)
                                            .setMessage(R.string.msg_confirm_uninput),
                                    R.string.msg_ok,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            if (Const.MODE_NOT_WRITABLE == makeItem.getMode()) {
                                                if (!sp.getBoolean("hide_msg_not_writable", false) && (confirmDialog != null)) {
                                                    confirmDialog.show();
                                                } else {
                                                    startWriteService(true);
                                                }
                                            } else if (Const.MODE_WRITABLE == makeItem.getMode()) {
                                                if (!sp.getBoolean("hide_msg_writable", false) && (confirmDialog != null)) {
                                                    confirmDialog.show();
                                                } else {
                                                    startWriteService(false);
                                                }
                                            }
                                        }
                                    }),
                            R.string.msg_cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    confirmDialog = null;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    confirmDialog = null;
                                }
                            });

                    // One checkbox view is inflated per click and put in whichever confirm dialog
                    // is built; its state decides whether the hide preference is saved.
                    LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = factory.inflate(R.layout.checkbox, null);
                    final CheckBox check = (CheckBox) view.findViewById(R.id.checkbox_checkbox);
                    check.setText(R.string.msg_hide_checkbox);

                    // Only the not-writable and writable modes lead anywhere; with any other mode
                    // value the click does nothing more.
                    if (Const.MODE_NOT_WRITABLE == makeItem.getMode()) {
                        if (!sp.getBoolean("hide_msg_not_writable", false)) {
                            // While a confirm dialog is still pending, a new click builds and
                            // shows nothing.
                            if (confirmDialog == null) {
                                confirmDialog = Util.setNegativeButton(
                                        getApplicationContext(),
                                        Util.setPositiveButton(getApplicationContext(),
                                                new AlertDialog.Builder(MakeTextActivity.this)
                                                        .setIcon(android.R.drawable.ic_dialog_info)
                                                        .setTitle(R.string.title_confirm)
                                                        .setMessage(R.string.msg_confirm_not_rewriten)
                                                        .setView(view),
                                                R.string.msg_ok,
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        // A checked box saves "hide_msg_not_writable", so
                                                        // later writes in this mode skip this dialog;
                                                        // commit() writes synchronously before the service
                                                        // starts.
                                                        if (check.isChecked()) {
                                                            SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
                                                            SharedPreferences.Editor edit = sp.edit();
                                                            edit.putBoolean("hide_msg_not_writable", true);
                                                            edit.commit();
                                                        }
                                                        // true asks startWriteService for a read-only tag.
                                                        startWriteService(true);
                                                        confirmDialog = null;
                                                    }
                                                }),
                                        R.string.msg_cancel,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                confirmDialog = null;
                                            }
                                        })
                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                confirmDialog = null;
                                            }
                                        });
                                // A blank entry first gets the uninput dialog, whose OK leads on
                                // to this confirm dialog; otherwise the confirm dialog shows at
                                // once.
                                if (uninput) {
                                    uninputDialog.show();
                                } else {
                                    confirmDialog.show();
                                }
                            }
                        } else {
                            // With the message hidden, a filled-in entry is written straight away
                            // and a blank one still asks first.
                            if (uninput) {
                                uninputDialog.show();
                            } else {
                                startWriteService(true);
                            }
                        }
                    } else if (Const.MODE_WRITABLE == makeItem.getMode()) {
                        // Same flow as the not-writable branch above, but with the rewritable
                        // message, its own hide flag and a writable tag (false).
                        if (!sp.getBoolean("hide_msg_writable", false)) {
                            if (confirmDialog == null) {
                                confirmDialog = Util.setNegativeButton(
                                        getApplicationContext(),
                                        Util.setPositiveButton(getApplicationContext(),
                                                new AlertDialog.Builder(MakeTextActivity.this)
                                                        .setIcon(android.R.drawable.ic_dialog_info)
                                                        .setTitle(R.string.title_confirm)
                                                        .setMessage(R.string.msg_confirm_rewriten)
                                                        .setView(view),
                                                R.string.msg_ok,
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        if (check.isChecked()) {
                                                            SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
                                                            SharedPreferences.Editor edit = sp.edit();
                                                            edit.putBoolean("hide_msg_writable", true);
                                                            edit.commit();
                                                        }
                                                        startWriteService(false);
                                                        confirmDialog = null;
                                                    }
                                                }),
                                        R.string.msg_cancel,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                confirmDialog = null;
                                            }
                                        })
                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                confirmDialog = null;
                                            }
                                        });
                                if (uninput) {
                                    uninputDialog.show();
                                } else {
                                    confirmDialog.show();
                                }
                            }
                        } else {
                            if (uninput) {
                                uninputDialog.show();
                            } else {
                                startWriteService(false);
                            }
                        }
                    }
                }
            }
        });

        // The return button opens MakeActivity with a left-slide style extra; it does not finish
        // this activity.
        findViewById(R.id.make_text_button_return).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), MakeActivity.class);
                intent.putExtra("anim_style", "style_left");
                startActivity(intent);
            }
        });
    }

    // UTF-8のバイト数が上限以下になるまで末尾を1文字ずつ削る
    public String cutText(String txt, int limitCount) {
        String tmpText = txt;

        try {
            int byteCount = tmpText.getBytes("utf-8").length;

            if (limitCount >= byteCount) {
                return tmpText;
            }

        } catch (Exception e) {
            tmpText = "";
            return tmpText;
        }

        tmpText = tmpText.substring(0, tmpText.length() - 1);
        tmpText = cutText(tmpText, limitCount);

        return tmpText;
    }


    public static int getFelicaMaxSize() {
        return 184;
    }


    /**
     * Sums the UTF-8 byte counts of text1, text2, text3 and url. Example: text1 "abc" (3) and
     * text2 "あ" (3), with the rest empty, give 6. Any exception, such as a null field, leaves the
     * sum at 0.
     */
    public static int calcLength(MakeItem makeItem) {
        int length = 0;

        try {
            length = makeItem.getText1().getBytes("utf-8").length
                    + makeItem.getText2().getBytes("utf-8").length
                    + makeItem.getText3().getBytes("utf-8").length
                    + makeItem.getUrl().getBytes("utf-8").length;
        } catch (Exception e) {
        }

        return length;
    }


    /**
     * Called on create and after every edit in either field, so the counter always shows the byte
     * total of the shared makeItem.
     */
    private void updateLength() {
        TextView count = (TextView) findViewById(R.id.make_text_text_count);
        int countValue = calcLength(makeItem);
        count.setText(getString(R.string.msg_text_count, String.valueOf(countValue)));
    }


    private void startWriteService(boolean makeRoOnly) {
        // The button stays disabled to block a second write until resetView enables it again.
        findViewById(R.id.make_text_button).setEnabled(false);

        String uri = makeItem.getText1();

        // Phone and email text is stored without a scheme, so the scheme is added here for
        // makeTextTagItem to recognise.
        if (type == Const.MAKE_TYPE_TEL) {
            uri = "tel:" + uri;
        }

        if (type == Const.MAKE_TYPE_EMAIL) {
            uri = "mailto:" + uri;
        }

        TagItem tagItem = makeTextTagItem(uri);
        tagItem.setReadOnly(makeRoOnly);
        tagItem.setTitle(makeItem.getText2());

        // 既知のスキームで始まらないURLは "://" 形式で書き込む
        if ((type == Const.MAKE_TYPE_URL) && (tagItem.getType() == IcTagUtil.ABBREVIATION_TYPE_NONE)) {
            tagItem.setTypeStr("://");
            tagItem.setAction((byte) 0);
        }

        View targetView = findViewById(R.id.make_text_layout_editor);
        View buttonView = findViewById(R.id.make_text_button);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        AnimationSet as = new AnimationSet(true);
        // Moves the editor from its position toward the screen's horizontal centre and the
        // button's vertical centre. Example: screen width 1080 and editor left 40 give an x shift
        // of 540 - 40 = 500 pixels.
        TranslateAnimation ta1 = new TranslateAnimation(0, metrics.widthPixels / 2 - targetView.getLeft(), 0, buttonView.getTop() + buttonView.getHeight() / 2 - targetView.getTop());
        as.addAnimation(ta1);
        as.setDuration(500);

        // The base class receives the tag, the view to animate and the animation.
        super.startWriteService(tagItem, targetView, as);
    }


    @Override
    public void onRestart() {
        super.onRestart();
    }


    @Override
    protected void resetView() {
        // Undoes startWriteService: shows the editor, enables the write button and clears any
        // pending confirm dialog so the next tap builds a fresh one.
        findViewById(R.id.make_text_layout_editor).setVisibility(View.VISIBLE);
        findViewById(R.id.make_text_button).setEnabled(true);
        confirmDialog = null;
    }


    @Override
    protected MakeItem getMakeItem() {
        return makeItem;
    }


    // URIの先頭スキームに応じてタグの種別・アクション・データを設定する
    public static TagItem makeTextTagItem(String uri) {
        TagItem tagItem = null;

        if (uri == null) {
            return null;
        }

        tagItem = new TagItem();

        try {
            if (uri.startsWith("http://www.")) {
                tagItem.setType(IcTagUtil.ABBREVIATION_TYPE_HTTP_WWW);
                tagItem.setTypeStr("http://www.");
                tagItem.setAction((byte) 0);
                tagItem.setData(uri.substring("http://www.".length()).getBytes("utf-8"));
            } else if (uri.startsWith("https://www.")) {
                tagItem.setType(IcTagUtil.ABBREVIATION_TYPE_HTTPS_WWW);
                tagItem.setTypeStr("https://www.");
                tagItem.setAction((byte) 0);
                tagItem.setData(uri.substring("https://www.".length()).getBytes("utf-8"));
            } else if (uri.startsWith("http://")) {
                tagItem.setType(IcTagUtil.ABBREVIATION_TYPE_HTTP);
                tagItem.setTypeStr("http://");
                tagItem.setAction((byte) 0);
                tagItem.setData(uri.substring("http://".length()).getBytes("utf-8"));
            } else if (uri.startsWith("https://")) {
                tagItem.setType(IcTagUtil.ABBREVIATION_TYPE_HTTPS);
                tagItem.setTypeStr("https://");
                tagItem.setAction((byte) 0);
                tagItem.setData(uri.substring("https://".length()).getBytes("utf-8"));
            } else if (uri.startsWith("mailto:")) {
                tagItem.setType(IcTagUtil.ABBREVIATION_TYPE_EMAIL);
                tagItem.setTypeStr("mailto:");
                tagItem.setAction((byte) 2);
                tagItem.setData(uri.substring("mailto:".length()).getBytes("utf-8"));
            } else if (uri.startsWith("tel:")) {
                tagItem.setType(IcTagUtil.ABBREVIATION_TYPE_TEL);
                tagItem.setTypeStr("tel:");
                tagItem.setAction((byte) 2);
                tagItem.setData(uri.substring("tel:".length()).getBytes("utf-8"));
            } else {
                tagItem.setType(IcTagUtil.ABBREVIATION_TYPE_NONE);
                tagItem.setTypeStr("");
                tagItem.setAction((byte) 1);
                tagItem.setData(uri.getBytes("utf-8"));
            }
        } catch (Exception e) {
        }

        return tagItem;
    }

}
