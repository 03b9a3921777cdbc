/*
 * Builds a ToruCa card from user input and hands it to the base make activity to be written to a
 * tag. onCreate fills the shared makeItem from a make-history entry, a tag-history entry or
 * resource defaults, then wires each field so that its input dialog copies text into makeItem and
 * refreshes the byte counter. The write button checks the fields, turns the two checkboxes into a
 * Dist value, may show a confirmation held in confirmDialog, and then calls startWriteService,
 * which packs makeToruCaData into a TagItem and animates the card toward the button. The category
 * and preview dialogs share settingDialog, so only one of them opens at a time.
 */
package com.ixvano.android.ictrw.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvano.android.ictrw.R;
import com.ixvano.android.ictrw.adapter.CategoryAdapter;
import com.ixvano.android.ictrw.item.CategoryItem;
import com.ixvano.android.ictrw.item.MakeItem;
import com.ixvano.android.ictrw.item.TagItem;
import com.ixvano.android.ictrw.util.Const;
import com.ixvano.android.ictrw.util.DBUtil;
import com.ixvano.android.ictrw.util.IcTagUtil;
import com.ixvano.android.ictrw.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * For Make ToruCa
 */
public class MakeTorucaActivity extends MakeBaseActivity {

    /** Log output tag */
    private static final String TAG = MakeTorucaActivity.class.getSimpleName();

    /**
     * Template filled by makeToruCaData with seven %s slots in this order: URL, Data1 (title),
     * Data2 (body), Data3 (subtitle), Cat (icon code), Dist and Color-ID. Every fixed character is
     * ASCII, so its Shift_JIS length is 115 bytes, and getFelicaMaxSize subtracts that length.
     */
    public static final String FORMAT_TORUCA = "ToruCa\r\nVersion: 2.0\r\nType: SNIP\r\n\r\nURL: %s\r\nData1: %s\r\nData2: %s\r\nData3: %s\r\nCat: %s\r\nDist: %s\r\nColor-ID: %s\r\n\r\n";

    /** Maximum length of title */
    private static final int LIMIT_TITLE = 40;
    /** Maximum length of subtitle */
    private static final int LIMIT_SUBTITLE = 20;
    /** Maximum length of body */
    private static final int LIMIT_BODY = 100;
    /** Maximum length of URL */
    private static final int LIMIT_URL = 255;

    /** Redistribution and update not allowed */
    private static final int DIST_REDIST_NG_UPDATE_NG = 1;
    /** Redistribution not allowed, update allowed */
    private static final int DIST_REDIST_NG_UPDATE_OK = 2;
    /** Redistribution allowed, update not allowed */
    private static final int DIST_REDIST_OK_UPDATE_NG = 3;
    /** Redistribution and update allowed */
    private static final int DIST_REDIST_OK_UPDATE_OK = 4;

    /** Input data */
    private MakeItem makeItem;

    /**
     * Pending write confirmation. Null means none is built, and every OK, cancel and resetView
     * path sets it back to null. While it is non-null, a new press of the write button neither
     * rebuilds nor reshows it.
     */
    private AlertDialog.Builder confirmDialog;

    /**
     * Shared guard for the category and preview dialogs. Each show method only opens its dialog
     * while this is null, and each close or cancel path clears it.
     */
    private AlertDialog.Builder settingDialog;

    /**
     * Category choices built once in onCreate from the parallel name and value arrays, each with
     * its colour drawable. Passed to CategoryAdapter and searched by showCategoryDialog.
     */
    private List<CategoryItem> categoryList;

    /** Code */
    private static final int REQUEST_CODE = 0;

    /**
     * Drawable name pattern for a category icon in the previous card design. For example, code "x"
     * resolves the drawable "cat_x_old" through getIdentifier.
     */
    private static final String CATEGORY_RESOURCE_OLD = "cat_%s_old";

    /**
     * Drawable name pattern for a category icon in the latest card design, used by
     * setDataForNewPreview.
     */
    private static final String CATEGORY_RESOURCE_NEW = "cat_%s_new";

    /**
     * Drawable name pattern for the colour icon shown on this screen and in the category list.
     */
    private static final String CATEGORY_RESOURCE_COL = "cat_%s_col";

    /**
     * Sets up the editor: loads or defaults makeItem, normalises its category, fills every view
     * from it and attaches the listeners. The parallel category arrays (value, name, bgcolor, old
     * bgcolor index) must have the same order and length, because one iconIndex reads all of them.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The base class takes the layout id, so findViewById calls below work only after this
        // call.
        super.onCreate(savedInstanceState, R.layout.make_toruca);

        // Change the title of the screen
        setTitle(R.string.title_make_toruca);

        // From history or writing, set up a ToruCa
        int id = getIntent().getIntExtra("make_id", -1);
        // The extra is removed right after it is read, so a later read of the same intent does not
        // load the history entry again.
        getIntent().removeExtra("make_id");

        // A make-history id takes priority. A tag-history id is only checked when no make id was
        // given, and -1 from either lookup means the extra was absent.
        if (id >= 0) {

            // Loads the saved make entry. If the lookup yields null, the default block below still
            // runs.
            makeItem = DBUtil.getMakeHistory(getApplicationContext(), id);
        } else {
            // Fallback source: a tag from read history, converted into an editable MakeItem.
            id = getIntent().getIntExtra("tag_id", -1);
            if (id >= 0) {
                final TagItem tagItem = DBUtil.getTagHistory(getApplicationContext(), id);
                makeItem = tagItem.toMakeItem();
            }
        }
        // Cleared for the same reason as make_id, even when it was never read because a make id
        // was present.
        getIntent().removeExtra("tag_id");

        // If you do not have, set the default value
        if (makeItem == null) {
            // Defaults for a new card: the first category, empty texts and URL, and the Dist,
            // colour and writable mode taken from resources. The colour set here is replaced below
            // by the category's colour index.
            makeItem = new MakeItem();
            makeItem.setType(Const.MAKE_TYPE_TORUCA);
            makeItem.setIcon(getResources().getStringArray(R.array.toruca_category_value_array)[0]);
            makeItem.setText1("");
            makeItem.setText2("");
            makeItem.setText3("");
            makeItem.setDist(Util.parseInt(getString(R.string.msg_default_toruca_dist)));
            makeItem.setUrl("");
            makeItem.setColorId(Util.parseInt(getResources().getStringArray(R.array.toruca_bgcolor_value_array)[0]));
            makeItem.setMode(Util.parseInt(getString(R.string.default_writable_mode)));
        } else {
            // Loaded items carry a stored category code. A string resource named
            // toruca_category_conversion_<code> maps it to a current code, and getIdentifier
            // returns 0 when no such resource exists.
            final int resId = getResources().getIdentifier("toruca_category_conversion_" + makeItem.getIcon(), "string", getPackageName());
            if (resId > 0) {
                // Convert the stored category code
                makeItem.setIcon(getString(resId));
            } else {
                // Otherwise use the last category
                final String[] list = getResources().getStringArray(R.array.toruca_category_value_array);
                // An unknown stored code falls back to the last entry of the category value array.
                makeItem.setIcon(list[list.length - 1]);
            }
        }
        // Make it unlimited
        makeItem.setExpire("");
        // Make and today's date
        makeItem.setLastModified(new SimpleDateFormat("yyyy/MM/dd").format(new Date()));

        // Title
        final EditText etTitle = (EditText) findViewById(R.id.make_toruca_edit_title);
        // Title field shows text1. Its editor dialog enforces LIMIT_TITLE against the Base64 size.
        etTitle.setText(makeItem.getText1());
        // Passing true makes cutText measure the Base64 form. For example, 30 single-byte
        // characters encode to 40 characters and fit LIMIT_TITLE, while 31 encode to 44 and are
        // trimmed.
        setOnClickListenerFor(etTitle, LIMIT_TITLE, getString(R.string.msg_enter_title), true);
        // Subtitle
        final EditText etSubtitle = (EditText) findViewById(R.id.make_toruca_edit_subtitle);
        // The subtitle lives in text3, not text2. makeToruCaData sends text3 as Data3.
        etSubtitle.setText(makeItem.getText3());
        // With the Base64 rule, LIMIT_SUBTITLE of 20 allows at most 15 Shift_JIS bytes, because 15
        // bytes encode to 20 characters.
        setOnClickListenerFor(etSubtitle, LIMIT_SUBTITLE, getString(R.string.msg_enter_subtitle), true);

        // Category candidate settings
        categoryList = new ArrayList<CategoryItem>();
        // Names and values are read as parallel arrays, and entry i of each describes the same
        // category.
        final String[] categoryNames = getResources().getStringArray(R.array.toruca_category_name_array);
        final String[] categoryValues = getResources().getStringArray(R.array.toruca_category_value_array);
        for (int i = 0; i < categoryValues.length; i++) {
            final String code = categoryValues[i];
            // Each item pairs a code with the drawable id from CATEGORY_RESOURCE_COL.
            // getIdentifier yields 0 if no such drawable exists.
            final CategoryItem item = new CategoryItem(code, getResources().getIdentifier(String.format(CATEGORY_RESOURCE_COL, code), "drawable", getPackageName()), categoryNames[i]);
            categoryList.add(item);
        }
        // Category
        final ImageView ivIcon = (ImageView) findViewById(R.id.make_toruca_image_category);
        // The icon shown on screen follows the current category code through the same name
        // pattern.
        ivIcon.setImageResource(getResources().getIdentifier(String.format(CATEGORY_RESOURCE_COL, makeItem.getIcon()), "drawable", getPackageName()));
        ivIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showCategoryDialog();
            }
        });
        // Position of the current code in the value array. This index is then used to read the
        // colour index and the display name from the parallel arrays.
        int iconIndex = Arrays.asList(getResources().getStringArray(R.array.toruca_category_value_array)).indexOf(makeItem.getIcon());

        // Background color index of the category
        makeItem.setColorId(getResources().getIntArray(R.array.toruca_old_bgcolor_index_value_array)[iconIndex]);

        // The category text box opens the same chooser as the icon, so either can be tapped.
        final EditText etCategory = (EditText) findViewById(R.id.make_toruca_edit_category);
        etCategory.setText(getResources().getStringArray(R.array.toruca_category_name_array)[iconIndex]);
        etCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showCategoryDialog();
            }
        });

        // Body
        final EditText etBody = (EditText) findViewById(R.id.make_toruca_edit_body);
        etBody.setText(makeItem.getText2());
        // LIMIT_BODY of 100 under the Base64 rule allows up to 75 Shift_JIS bytes of body text.
        setOnClickListenerFor(etBody, LIMIT_BODY, getString(R.string.msg_enter_body), true);
        // URL
        final TextView etUrl = (TextView) findViewById(R.id.make_toruca_edit_url);
        etUrl.setText(makeItem.getUrl());
        // The URL passes false, so its limit counts raw Shift_JIS bytes. This matches calcLength
        // and makeToruCaData, which send the URL without Base64.
        setOnClickListenerFor(etUrl, LIMIT_URL, getString(R.string.msg_enter_url), false);

        // Each checkbox means "not allowed": redistribute checked means no redistribution, and
        // update checked means no update.
        final CheckBox cbRedistribute = (CheckBox) findViewById(R.id.make_toruca_checkbox_redistribute);
        final CheckBox cbUpdate = (CheckBox) findViewById(R.id.make_toruca_checkbox_update);
        // Dist is turned back into checkbox states. For example, DIST_REDIST_OK_UPDATE_NG (3)
        // leaves redistribute unchecked and checks update. A Dist outside 1 to 4 leaves both boxes
        // at their layout defaults.
        if (this.makeItem.getDist() == DIST_REDIST_OK_UPDATE_OK) {
            cbRedistribute.setChecked(false);
            cbUpdate.setChecked(false);
        } else if (this.makeItem.getDist() == DIST_REDIST_OK_UPDATE_NG) {
            cbRedistribute.setChecked(false);
            cbUpdate.setChecked(true);
        } else if (this.makeItem.getDist() == DIST_REDIST_NG_UPDATE_OK) {
            cbRedistribute.setChecked(true);
            cbUpdate.setChecked(false);
        } else if (this.makeItem.getDist() == DIST_REDIST_NG_UPDATE_NG) {
            cbUpdate.setChecked(true);
            cbRedistribute.setChecked(true);
        }

        // Shows the initial byte total before any edit.
        updateLength();

        // The preview opens in the latest design and can switch to the previous one.
        final Button buttonPreview = (Button) findViewById(R.id.make_toruca_button_preview);
        buttonPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showPreviewDialog();
            }
        });

        // Set Read-Only Writable mode
        final String writableMode = Util.getNameByValue(
                new String[][] { getResources().getStringArray(R.array.writable_mode_name_array),
                        getResources().getStringArray(R.array.writable_mode_value_array) }, String.valueOf(makeItem.getMode()));

        // Shows the name that Util.getNameByValue finds for the current mode in the parallel name
        // and value arrays.
        final TextView textViewWritable = (TextView) findViewById(R.id.make_toruca_text_writable);
        textViewWritable.setText(writableMode);

        // One listener is shared by the mode text and its icon, so tapping either opens the same
        // chooser.
        final View.OnClickListener writableListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                new AlertDialog.Builder(MakeTorucaActivity.this).setIcon(android.R.drawable.ic_dialog_info).setTitle(getString(R.string.title_writable_mode))
                        .setItems(getResources().getStringArray(R.array.writable_mode_name_array), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // The chosen row index selects both the stored mode value and the
                                // label shown, so the two writable_mode arrays must stay aligned.
                                makeItem.setMode(Util.parseInt(getResources().getStringArray(R.array.writable_mode_value_array)[which]));
                                // Change
                                final TextView textView = (TextView) findViewById(R.id.make_toruca_text_writable);
                                textView.setText(getResources().getStringArray(R.array.writable_mode_name_array)[which]);
                            }
                        }).show();
            }
        };
        // Both views get the same chooser listener.
        findViewById(R.id.make_toruca_text_writable).setOnClickListener(writableListener);
        findViewById(R.id.make_toruca_image_writable).setOnClickListener(writableListener);

        // The write flow: mark empty fields, stop on an error with a toast and a sound, otherwise
        // set Dist and either confirm or start writing, depending on the mode and the saved hide
        // flags.
        final Button button = (Button) findViewById(R.id.make_toruca_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // isUninput marks an empty title, subtitle or body. isUnformat marks a URL with
                // the wrong prefix. Both are checked before anything is written.
                boolean isUninput = false;
                boolean isUnformat = false;
                TextView et;

                // An empty title turns its hint red. The hint is what shows while the field is
                // empty, so it highlights the missing input.
                if (TextUtils.isEmpty(makeItem.getText1())) {

                    isUninput = true;
                    et = (EditText) findViewById(R.id.make_toruca_edit_title);
                    et.setHintTextColor(getResources().getColor(R.color.red));
                }

                if (TextUtils.isEmpty(makeItem.getText3())) {

                    isUninput = true;
                    et = (EditText) findViewById(R.id.make_toruca_edit_subtitle);
                    et.setHintTextColor(getResources().getColor(R.color.red));
                }

                if (TextUtils.isEmpty(makeItem.getText2())) {
                    isUninput = true;
                    et = (EditText) findViewById(R.id.make_toruca_edit_body);
                    et.setHintTextColor(getResources().getColor(R.color.red));
                }

                // A URL that was entered must start with http://
                if ((!TextUtils.isEmpty(makeItem.getUrl())) && !makeItem.getUrl().startsWith("http://")) {
                    isUnformat = true;
                    et = (TextView) findViewById(R.id.make_toruca_edit_url);
                    et.setHintTextColor(getResources().getColor(R.color.red));
                }

                // A missing field is reported before a bad URL, so only one toast appears even
                // when both apply.
                if (isUninput) {
                    Toast.makeText(getApplicationContext(), R.string.msg_enter_something, Toast.LENGTH_SHORT).show();
                    Util.playSound(getApplicationContext(), false);
                } else if (isUnformat) {
                    Toast.makeText(getApplicationContext(), R.string.msg_enter_http, Toast.LENGTH_SHORT).show();
                    Util.playSound(getApplicationContext(), false);
                } else {

                    // Dist is rebuilt from the boxes only once validation passes, just before
                    // writing.
                    final CheckBox cbRedistribute = (CheckBox) findViewById(R.id.make_toruca_checkbox_redistribute);
                    final CheckBox cbUpdate = (CheckBox) findViewById(R.id.make_toruca_checkbox_update);

                    // Both checked gives 1, redistribute only gives 2, update only gives 3, and
                    // neither gives 4. This is the inverse of the mapping in onCreate.
                    if (cbRedistribute.isChecked()) {
                        if (cbUpdate.isChecked()) {
                            makeItem.setDist(DIST_REDIST_NG_UPDATE_NG);
                        } else {
                            makeItem.setDist(DIST_REDIST_NG_UPDATE_OK);
                        }
                    } else {
                        if (cbUpdate.isChecked()) {
                            makeItem.setDist(DIST_REDIST_OK_UPDATE_NG);
                        } else {
                            makeItem.setDist(DIST_REDIST_OK_UPDATE_OK);
                        }
                    }

                    // Holds the hide_msg_not_writable and hide_msg_writable flags that are set
                    // from the checkbox in the confirmation dialog.
                    final SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);

                    // Confirmation for empty fields. Its OK goes on as a normal write, reading the
                    // current mode and the hide flags at the time it is clicked.
                    final AlertDialog.Builder uninputDialog = Util.setNegativeButton(
                            getApplicationContext(),
                            Util.setPositiveButton(getApplicationContext(),
                                    new AlertDialog.Builder(MakeTorucaActivity.this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.title_confirm)
                                            .setMessage(R.string.msg_confirm_uninput), R.string.msg_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int whichButton) {

                                            // Shows confirmDialog only if the user has not hidden
                                            // it and one is built. Otherwise it writes directly,
                                            // read-only.
                                            if (Const.MODE_NOT_WRITABLE == makeItem.getMode()) {
                                                // Not Writable(can Read)
                                                // Show the confirmation unless it is hidden in the settings
                                                if ((sp.getBoolean("hide_msg_not_writable", false)) || (confirmDialog == null)) {
                                                    // true asks for a read-only card, matching
                                                    // MODE_NOT_WRITABLE.
                                                    startWriteService(true);
                                                } else {
                                                    // Confirm that only displays when not checked on the check screen
                                                    confirmDialog.show();
                                                }
                                            } else if (Const.MODE_WRITABLE == makeItem.getMode()) {
                                                // Writable(can Write)
                                                // Show the confirmation unless it is hidden in the settings
                                                if ((sp.getBoolean("hide_msg_writable", false)) || (confirmDialog == null)) {
                                                    startWriteService(false);
                                                } else {
                                                    // Confirm that only displays when not checked on the check screen
                                                    confirmDialog.show();
                                                }
                                            }
                                        }
                                    }), R.string.msg_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int whichButton) {
                                    // Cancel and back both drop the pending confirmation, so a new
                                    // press builds a fresh one.
                                    confirmDialog = null;
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(final DialogInterface dialog) {
                                    confirmDialog = null;
                                }
                            });

                    // The inflated checkbox view is placed in whichever confirmation is built
                    // below. Its state is read when OK is pressed.
                    final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View view = inflater.inflate(R.layout.checkbox, null);
                    final CheckBox check = (CheckBox) view.findViewById(R.id.checkbox_checkbox);
                    check.setText(R.string.msg_hide_checkbox);

                    // Only MODE_NOT_WRITABLE and MODE_WRITABLE are handled. Any other mode value
                    // starts no write from this button.
                    if (Const.MODE_NOT_WRITABLE == makeItem.getMode()) {
                        if (!sp.getBoolean("hide_msg_not_writable", false)) {

                            // The confirmation is built only when none is pending, which keeps a
                            // second dialog from stacking on an open one.
                            if (confirmDialog == null) {

                                // Read-only confirmation. On OK it stores hide_msg_not_writable if
                                // the box is ticked, writes read-only, then clears confirmDialog.
                                confirmDialog = Util.setNegativeButton(
                                        getApplicationContext(),
                                        Util.setPositiveButton(getApplicationContext(),
                                                new AlertDialog.Builder(MakeTorucaActivity.this).setIcon(android.R.drawable.ic_dialog_info)
                                                        .setTitle(R.string.title_confirm).setMessage(R.string.msg_confirm_not_rewriten).setView(view), R.string.msg_ok,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(final DialogInterface dialog, final int whichButton) {
                                                        // A ticked box makes later read-only writes skip
                                                        // this dialog. commit writes the flag synchronously.
                                                        if (check.isChecked()) {
                                                            final SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
                                                            final SharedPreferences.Editor edit = sp.edit();
                                                            edit.putBoolean("hide_msg_not_writable", true);
                                                            edit.commit();
                                                        }

                                                        // Writing starts before confirmDialog is cleared,
                                                        // and resetView clears it again.
                                                        startWriteService(true);
                                                        confirmDialog = null;
                                                    }
                                                }), R.string.msg_cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, final int whichButton) {

                                                confirmDialog = null;
                                            }
                                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(final DialogInterface dialog) {
                                                confirmDialog = null;
                                            }
                                        });
                                // With every field filled, this shows the confirmation directly.
                                if (isUninput) {
                                    uninputDialog.show();
                                } else {
                                    confirmDialog.show();
                                }
                            }
                        } else {
                            // The confirmation is hidden by the saved flag, so the write starts at
                            // once.
                            if (isUninput) {
                                uninputDialog.show();
                            } else {
                                startWriteService(true);
                            }
                        }
                    } else if (Const.MODE_WRITABLE == makeItem.getMode()) {
                        // The writable branch mirrors the read-only one, using hide_msg_writable
                        // and passing false to startWriteService.
                        if (!sp.getBoolean("hide_msg_writable", false)) {

                            if (confirmDialog == null) {

                                // Same structure as the read-only dialog, with the rewritable
                                // message and flag.
                                confirmDialog = Util.setNegativeButton(
                                        getApplicationContext(),
                                        Util.setPositiveButton(getApplicationContext(),
                                                new AlertDialog.Builder(MakeTorucaActivity.this).setIcon(android.R.drawable.ic_dialog_info)
                                                        .setTitle(R.string.title_confirm).setMessage(R.string.msg_confirm_rewriten).setView(view), R.string.msg_ok,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(final DialogInterface dialog, final int whichButton) {
                                                        if (check.isChecked()) {
                                                            final SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
                                                            final SharedPreferences.Editor edit = sp.edit();
                                                            edit.putBoolean("hide_msg_writable", true);
                                                            edit.commit();
                                                        }

                                                        startWriteService(false);
                                                        confirmDialog = null;
                                                    }
                                                }), R.string.msg_cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, final int whichButton) {

                                                confirmDialog = null;
                                            }
                                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(final DialogInterface dialog) {
                                                confirmDialog = null;
                                            }
                                        });
                                if (isUninput) {
                                    uninputDialog.show();
                                } else {
                                    confirmDialog.show();
                                }
                            }
                        } else {
                            if (isUninput) {
                                uninputDialog.show();
                            } else {
                                startWriteService(false);
                            }
                        }
                    }
                }
            }
        });

        // Return opens MakeActivity and passes anim_style "style_left" for its entry animation.
        findViewById(R.id.make_toruca_button_return).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent();
                intent.setClass(getApplicationContext(), MakeActivity.class);
                intent.putExtra("anim_style", "style_left");
                startActivity(intent);
            }
        });

    }

    /** Category selection */
    private void showCategoryDialog() {
        // When the category selection screen does not already open
        if (settingDialog == null) {
            // The current code is looked up in categoryList, and a copy of the match becomes the
            // item that the adapter treats as selected.
            CategoryItem checkedItem = null;
            // If no code matches, checkedItem stays null.
            for (final CategoryItem item : categoryList) {
                if (makeItem.getIcon().equals(item.getCode())) {
                    checkedItem = new CategoryItem(item.getCode(), item.getIconResId(), item.getTitle());
                    break;
                }
            }
            // A final copy lets the OK listener read the same item that the adapter received.
            final CategoryItem fixedItem = checkedItem;
            // The list is built new on every open, so the adapter state does not carry over
            // between openings.
            final ListView lv = new ListView(getApplicationContext());
            lv.setBackgroundColor(getResources().getColor(android.R.color.white));
            // fixedItem goes to the adapter with the category list. The OK handler reads its code,
            // icon and title as they are when OK is pressed.
            lv.setAdapter(new CategoryAdapter(getApplicationContext(), R.layout.category_adapter, categoryList, fixedItem));
            // OK applies fixedItem to makeItem and to both views. Cancel and back leave makeItem
            // unchanged, and all three paths free settingDialog.
            settingDialog =
                    Util.setNegativeButton(getApplicationContext(),
                            Util.setPositiveButton(getApplicationContext(),
                                    new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.title_make_toruca_category).setView(lv),
                                    R.string.msg_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int whichButton) {

                                            // Category
                                            makeItem.setIcon(fixedItem.getCode());
                                            // The colour index comes from the parallel old bgcolor
                                            // index array at the position of the new code, just as
                                            // in onCreate.
                                            final int iconIndex = Arrays.asList(getResources().getStringArray(R.array.toruca_category_value_array)).indexOf(makeItem.getIcon());

                                            makeItem.setColorId(getResources().getIntArray(R.array.toruca_old_bgcolor_index_value_array)[iconIndex]);

                                            // Category image
                                            final ImageView ivIcon = (ImageView) findViewById(R.id.make_toruca_image_category);
                                            // The icon id stored in the item is used here, not a
                                            // new resource lookup.
                                            ivIcon.setImageResource(fixedItem.getIconResId());

                                            // Category
                                            final EditText etCategory = (EditText) findViewById(R.id.make_toruca_edit_category);
                                            etCategory.setText(fixedItem.getTitle());
                                            // Completing the category selection
                                            settingDialog = null;
                                        }
                                    }), R.string.msg_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int whichButton) {
                                    // Completing the category selection
                                    settingDialog = null;
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(final DialogInterface dialog) {
                                    // Completing the category selection
                                    settingDialog = null;
                                }
                            });

            // Shown only while settingDialog was null. A tap while the preview or this chooser is
            // open does nothing.
            settingDialog.show();
        }
    }

    /**
     * Shows the card as it would look, reading makeItem as it is now. It shares settingDialog with
     * the category chooser.
     */
    private void showPreviewDialog() {

        if (settingDialog == null) {

            // A new preview view is inflated each time, so the texts are read fresh from makeItem.
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = inflater.inflate(R.layout.make_toruca_preview, null);

            // The button toggles designs: if the latest-design container is visible it switches to
            // the previous layout, otherwise back to the latest, refilling whichever layout
            // becomes visible.
            view.findViewById(R.id.make_toruca_preview_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    // tt03_toruca_detail_back holds the latest design and
                    // make_toruca_layout_toruca holds the previous one, and exactly one is shown.
                    final View detailBackView = view.findViewById(R.id.tt03_toruca_detail_back);
                    final View torucaLayout = view.findViewById(R.id.make_toruca_layout_toruca);
                    if (detailBackView.getVisibility() == View.VISIBLE) {
                        detailBackView.setVisibility(View.GONE);
                        torucaLayout.setVisibility(View.VISIBLE);
                        setDataForOldPreview(view);
                    } else {
                        detailBackView.setVisibility(View.VISIBLE);
                        torucaLayout.setVisibility(View.GONE);
                        setDataForNewPreview(view);
                    }
                }
            });

            // Close and back both free settingDialog, so the next preview or category tap can
            // open.
            settingDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.title_make_toruca_perview).setView(view)
                    .setPositiveButton(R.string.msg_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int whichButton) {
                            // Completing the settings
                            settingDialog = null;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            // Completing the settings
                            settingDialog = null;
                        }
                    });

            // Filled before show so the dialog first appears in the latest design.
            setDataForNewPreview(view);
            settingDialog.show();
        }
    }

    /**
     * Fills the latest-design layout and sets the caption and button text to offer a switch to the
     * previous design. The category icon, name and both backgrounds come from one iconIndex into
     * the parallel arrays.
     */
    private void setDataForNewPreview(final View view) {
        final TextView tv = (TextView) view.findViewById(R.id.make_toruca_preview_text);
        final Button btn = (Button) view.findViewById(R.id.make_toruca_preview_button);

        final TextView tvTitle = (TextView) view.findViewById(R.id.tt03_data1_text);
        final TextView tvSubtitle = (TextView) view.findViewById(R.id.tt03_data3_text);
        final TextView tvBody = (TextView) view.findViewById(R.id.tt03_data2_text);
        final ImageView ivIcon = (ImageView) view.findViewById(R.id.tt03_category_icon);
        final TextView tvIcon = (TextView) view.findViewById(R.id.tt03_category_text);
        final FrameLayout detailBack = (FrameLayout) view.findViewById(R.id.tt03_toruca_detail_back);
        final ImageView detailBackground = (ImageView) view.findViewById(R.id.tt03_toruca_detail_background);
        final ImageView favoriteIcon = (ImageView) view.findViewById(R.id.tt03_favorite_icon);

        // The caption and button text show which design is on screen and which one the button
        // switches to.
        tv.setText(R.string.msg_toruca_representation_latest);
        btn.setText(R.string.msg_switch_previous_design);

        tvTitle.setText(makeItem.getText1());

        tvSubtitle.setText(makeItem.getText3());

        tvBody.setText(makeItem.getText2());
        // Uses the "_new" drawable for the current code, looked up by name.
        ivIcon.setImageResource(getResources().getIdentifier(String.format(CATEGORY_RESOURCE_NEW, makeItem.getIcon()), "drawable", getPackageName()));

        final int iconIndex = Arrays.asList(getResources().getStringArray(R.array.toruca_category_value_array)).indexOf(makeItem.getIcon());
        tvIcon.setText(getResources().getStringArray(R.array.toruca_category_name_array)[iconIndex]);
        // bgcolor_value_array holds colour strings, which Color.parseColor turns into an int for
        // the background.
        detailBack.setBackgroundColor(Color.parseColor(getResources().getStringArray(R.array.toruca_bgcolor_value_array)[iconIndex]));
        // The gradient image is tinted with the same colour in SCREEN mode, which lightens it
        // toward that colour.
        detailBackground.setImageResource(R.drawable.bg_gradation_phone);

        detailBackground
                .setColorFilter(Color.parseColor(getResources().getStringArray(R.array.toruca_bgcolor_value_array)[iconIndex]), PorterDuff.Mode.SCREEN);

        // Makes the category icon white.
        ivIcon.setColorFilter(getResources().getColor(R.color.white));

        // MULTIPLY with white_quarter darkens the favourite icon.
        favoriteIcon.setColorFilter(getResources().getColor(R.color.white_quarter), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Fills the previous-design layout and offers a switch back to the latest design. It uses the
     * "_old" icon and the old bgcolor strings.
     */
    private void setDataForOldPreview(final View view) {
        final TextView tv = (TextView) view.findViewById(R.id.make_toruca_preview_text);
        final Button btn = (Button) view.findViewById(R.id.make_toruca_preview_button);

        final TextView tvTitle = (TextView) view.findViewById(R.id.make_toruca_text_title);
        final TextView tvSubtitle = (TextView) view.findViewById(R.id.make_toruca_text_subtitle);
        final TextView tvBody = (TextView) view.findViewById(R.id.make_toruca_text_body);
        final ImageView ivIcon = (ImageView) view.findViewById(R.id.make_toruca_image_icon);
        final LinearLayout llSubtitle = (LinearLayout) view.findViewById(R.id.make_toruca_layout_sub_title);
        final TextView tvCreateDate = (TextView) view.findViewById(R.id.make_toruca_text_get_date);

        // The caption and button labels are the reverse of those in setDataForNewPreview.
        tv.setText(R.string.msg_toruca_representation_previous);
        btn.setText(R.string.msg_switch_latest_design);

        tvTitle.setText(makeItem.getText1());

        tvSubtitle.setText(makeItem.getText3());

        tvBody.setText(makeItem.getText2());

        // The index must be found in the value array so that the old colour array, read in
        // parallel, matches the category.
        final int iconIndex = Arrays.asList(getResources().getStringArray(R.array.toruca_category_value_array)).indexOf(makeItem.getIcon());
        ivIcon.setImageResource(getResources().getIdentifier(String.format(CATEGORY_RESOURCE_OLD, makeItem.getIcon()), "drawable", getPackageName()));
        llSubtitle.setBackgroundColor(Color.parseColor(getResources().getStringArray(R.array.toruca_old_bgcolor_value_array)[iconIndex]));

        // The old design shows a get date, and the preview uses today's date.
        tvCreateDate.setText(new SimpleDateFormat("yyyy/MM/dd").format(new Date()));
    }

    /**
     * Set the dialog to text that gives the clicked also text input.
     * 
     * @param viewText TextView application control
     * @param limitLength Length limiting
     * @param title Dialog title
     * @param isBase64 It is determined where the size limit based on base64 was converted to, including the control characters
     */
    private void setOnClickListenerFor(final TextView viewText, final int limitLength, final String title, final boolean isBase64) {
        // Each call makes a separate listener, and its inputDialog field keeps that field's editor
        // from opening twice.
        viewText.setOnClickListener(new View.OnClickListener() {
            // Null while no editor is open for this field. The OK and cancel paths reset it.
            AlertDialog.Builder inputDialog;

            @Override
            public void onClick(final View v) {
                // Tapping the field opens an editor preloaded with its text. Every keystroke is
                // written into makeItem at once, and cancel restores the text from before the
                // dialog opened.
                final TextView textView = (TextView) v;
                // This snapshot is what cancel restores, undoing the live edits.
                final String baseText = textView.getText().toString();

                // A new EditText is made for each tap, even though the dialog is only built when
                // none is open.
                final EditText editText = new EditText(MakeTorucaActivity.this);
                // The body editor allows several lines and starts at the top. Every other field is
                // single-line.
                if (viewText.getId() == R.id.make_toruca_edit_body) {
                    editText.setGravity(Gravity.TOP);
                } else {
                    editText.setSingleLine();
                }
                editText.setText(textView.getText());
                editText.setSelection(editText.length());
                // The watcher enforces the limit and pushes each change into makeItem and the
                // counter.
                editText.addTextChangedListener(new TextWatcher() {
                    private Toast toast;

                    @Override
                    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                    }

                    @Override
                    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                    }

                    @Override
                    public void afterTextChanged(final Editable s) {
                        // Checks the edited text on each change against the field's limit.
                        String text = s.toString();
                        try {
                            // Each rule counts at least one byte per character, so text longer
                            // than limitLength cannot fit. Cutting to limitLength + 1 bounds how
                            // many single-character steps cutText needs.
                            if (limitLength < text.length()) {
                                text = text.substring(0, limitLength + 1);
                            }
                            // cutText removes one trailing character per recursive call until the
                            // size fits.
                            text = cutText(text, limitLength, isBase64);
                        } catch (final Exception e) {
                            // Any failure while cutting clears the text.
                            text = "";
                        } catch (final StackOverflowError e) {
                            // Deep recursion in cutText is caught the same way and also clears the
                            // text.
                            text = "";
                        }
                        // The text is only replaced when it was cut, which also keeps setText from
                        // triggering this watcher in an endless loop, since the second pass finds
                        // nothing to change.
                        if (!editText.getText().toString().equals(text)) {
                            editText.setText(text);
                            editText.setSelection(editText.length());
                            // A toast still on screen is cancelled first, so fast typing past the
                            // limit does not queue up messages.
                            if (toast != null) {
                                toast.cancel();
                            }
                            toast = Toast.makeText(getApplicationContext(), R.string.msg_error_max_length, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                        // Called on every change, even when nothing was cut, so makeItem and the
                        // visible field stay in step with the editor.
                        setTextFor(textView, editText.getText().toString());
                        updateLength();
                    }
                });

                // The editor is placed inside a LinearLayout inside a ScrollView, so long body
                // text can scroll within the dialog.
                if (inputDialog == null) {

                    final ScrollView sv = new ScrollView(MakeTorucaActivity.this);
                    sv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    final LinearLayout ll = new LinearLayout(MakeTorucaActivity.this);
                    ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    sv.addView(ll);
                    ll.addView(editText);

                    // OK keeps the live edits and only frees inputDialog. Cancel calls
                    // dialog.cancel so that it runs the same restore as the back key.
                    inputDialog =
                            Util.setNegativeButton(getApplicationContext(),
                                    Util.setPositiveButton(getApplicationContext(),
                                            new AlertDialog.Builder(MakeTorucaActivity.this)
                                                    .setIcon(android.R.drawable.ic_dialog_info).setTitle(title).setView(sv),
                                            R.string.msg_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialog, final int whichButton) {
                                                    // Clearing the field lets the next tap open a new
                                                    // editor.
                                                    inputDialog = null;
                                                    if (0 == editText.length()) {
                                                    }
                                                }
                                            }), R.string.msg_cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            // Routes cancel through onCancel so there is one
                                            // restore path.
                                            dialog.cancel();
                                        }
                                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(final DialogInterface dialog) {
                                            // Puts back the pre-dialog text in makeItem and the
                                            // view, then recomputes the counter.
                                            setTextFor(textView, baseText);
                                            updateLength();
                                            inputDialog = null;
                                        }
                                    });
                    inputDialog.show();

                }
            }
        });
    }

    /**
     * Set the text required.
     * 
     * @param view View
     * @param text Text
     */
    private void setTextFor(final TextView view, final String text) {

        // The view id chooses the makeItem field: title to text1, body to text2, subtitle to
        // text3, URL to url. Any other view only gets its text set.
        if (view.getId() == R.id.make_toruca_edit_title) {

            makeItem.setText1(text);
        } else if (view.getId() == R.id.make_toruca_edit_body) {

            makeItem.setText2(text);
        } else if (view.getId() == R.id.make_toruca_edit_subtitle) {

            makeItem.setText3(text);
        } else if (view.getId() == R.id.make_toruca_edit_url) {

            makeItem.setUrl(text);
        }
        // The field's display is updated to match makeItem.
        view.setText(text);
    }

    /**
     * Allocate the total number of bytes of text entered within the limit.
     * 
     * @param text Text
     * @param limitBytesLength Maximum length of the byte
     * @param isBase64 It is determined where the size limit based on base64 was converted to, including the control characters
     * @return Text whose byte length is within the limit
     */
    @SuppressWarnings("deprecation")
    public String cutText(final String text, final int limitBytesLength, final boolean isBase64) {
        // Drop the last character until the byte length is within the limit
        try {
            // Checks whether the text fits the limit and otherwise retries with one character
            // fewer.
            int bytesLength;

            // In Base64 mode the limit applies to the encoded length after removing Const.LS.
            // Every 3 Shift_JIS bytes become 4 characters, so 4 bytes encode to 8.
            if (isBase64) {
                // Finalized on the basis of the converted or Base64 size
                bytesLength = Base64.encodeToString(text.getBytes("Shift_JIS"), Base64.DEFAULT).replaceAll(Const.LS, "").getBytes("Shift_JIS").length;
            } else {
                // or within the size of the control character size included
                bytesLength = text.getBytes("Shift_JIS").length;
            }
            // Text that already fits is returned unchanged, which ends the recursion.
            if (limitBytesLength >= bytesLength) {
                return text;
            }
        } catch (final Exception e) {
            return "";
        }
        // One trailing character is removed per call, so a text N characters too long takes about
        // N calls. Once the text is empty its encoded size is 0, which fits any limit of 0 or
        // more.
        final String tmp = text.substring(0, text.length() - 1);
        return cutText(tmp, limitBytesLength, isBase64);

    }

    /**
     * Return the maximum length available for the parameters of a ToruCa, other than the card ID.
     * 
     * @return Maximum length of each parameter other than the card ID
     */
    @SuppressWarnings("deprecation")
    public static int getFelicaMaxSize() {
        // Starting budget. The fixed template text and the card ID, type and mode fields are
        // subtracted from it.
        int maxLength = 173;
        // Works out to 173 - (115 - 14 + 4 + 1 + 1) = 173 - 107 = 66: the template bytes minus its
        // seven two-character %s markers, plus 6 bytes for the other fields.
        try {
            // Subtract the fixed text of the format from the available size
            maxLength -= FORMAT_TORUCA.getBytes("Shift_JIS").length // Standard text
                    - 14/* seven %s placeholders */+ 4 /* card ID */
                    + 1/* Card type character */+ 1/* R / W mode character */;
        } catch (final Exception e) {
        }

        // If encoding fails, the exception is ignored and 173 is returned unchanged.
        return maxLength;
    }

    /**
     * Determine the size of the card data, with the texts converted to BASE64.
     * 
     * @param makeItem A converted card data
     * @return It requires the size of the card data.
     */
    public static int calcLength(final MakeItem makeItem) {
        try {
            return Base64.encodeToString(makeItem.getText1().getBytes("Shift_JIS"), Base64.DEFAULT).replaceAll(Const.LS, "").getBytes("Shift_JIS").length
                    + Base64.encodeToString(makeItem.getText2().getBytes("Shift_JIS"), Base64.DEFAULT).replaceAll(Const.LS, "").getBytes("Shift_JIS").length
                    + Base64.encodeToString(makeItem.getText3().getBytes("Shift_JIS"), Base64.DEFAULT).replaceAll(Const.LS, "").getBytes("Shift_JIS").length
                    + makeItem.getUrl().getBytes("Shift_JIS").length;
        } catch (final Exception e) {
            // Any exception, including one from a null text, reports 0.
            return 0;
        }
    }

    /** Refresh the size indicator. */
    private void updateLength() {
        // Shows calcLength's total through msg_text_count. Called at startup and after every edit
        // or cancel.
        final TextView countText = (TextView) findViewById(R.id.make_toruca_text_count);
        final int count = calcLength(makeItem);
        countText.setText(getString(R.string.msg_text_count, String.valueOf(count)));
    }

    /**
     * Build the Shift_JIS encoded ToruCa data from the card values.
     * 
     * @param makeItem Card data
     * @return ToruCa data, or null on failure
     */
    @SuppressWarnings("deprecation")
    public static byte[] makeToruCaData(final MakeItem makeItem) {
        // The title, body and subtitle are Base64 encoded with Const.LS removed, and the URL is
        // sent as is, which is how calcLength counts them.
        byte[] bytes;
        try {
            // The whole filled-in template, including the icon code, Dist and colour index, is
            // encoded as Shift_JIS bytes.
            bytes =
                    String.format(
                            FORMAT_TORUCA,
                            makeItem.getUrl(),
                            Base64.encodeToString(makeItem.getText1().getBytes("Shift_JIS"), Base64.DEFAULT).replaceAll(Const.LS, ""),
                            Base64.encodeToString(makeItem.getText2().getBytes("Shift_JIS"), Base64.DEFAULT).replaceAll(Const.LS, ""),
                            Base64.encodeToString(makeItem.getText3().getBytes("Shift_JIS"), Base64.DEFAULT).replaceAll(Const.LS, ""), makeItem.getIcon(), makeItem.getDist(),
                            makeItem.getColorId()).getBytes("Shift_JIS");
        } catch (final Exception e) {
            // On failure the error is logged and null is returned, and startWriteService passes
            // that result on as the tag data.
            Log.e(TAG, "## ", e);
            bytes = null;
        }
        return bytes;
    }

    /**
     * Start the writing process.
     * 
     * @param readOnly Whether the card is written as read-only
     */
    private void startWriteService(final boolean readOnly) {

        // Disable the write button while writing
        findViewById(R.id.make_toruca_button).setEnabled(false);

        // Packs the card into a TagItem with the ToruCa layout type, the x-toruca MIME string, the
        // encoded bytes and the title.
        final TagItem item = new TagItem();
        item.setReadOnly(readOnly);
        item.setType(IcTagUtil.LAYOUT2_TYPE_TORUCA);
        item.setTypeStr("application/x-toruca");
        item.setData(makeToruCaData(makeItem));
        item.setTitle(makeItem.getText1());

        // The card view is animated from where it is drawn toward the write button.
        final View targetView = findViewById(R.id.make_toruca_layout_toruca);
        final View buttonView = findViewById(R.id.make_toruca_button);

        // The screen width sets the horizontal target of the animation.
        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Move the card toward the write button
        final AnimationSet set = new AnimationSet(true);
        // dx moves the card's left edge to mid-screen, and dy moves its top to the button's
        // vertical centre. For example, a width of 1080 and left 40 give dx 500, and a button top
        // of 1500 with height 100 and card top 300 give dy 1250.
        final TranslateAnimation translate =
                new TranslateAnimation(0.0F, metrics.widthPixels / 2 - targetView.getLeft(), 0.0F, buttonView
                        .getTop()
                        + buttonView.getHeight()
                        / 2 - targetView.getTop());
        set.addAnimation(translate);
        // The move lasts 750 ms.
        set.setDuration(750);

        // The base class receives the item, the view to animate and the animation.
        super.startWriteService(item, targetView, set);
    }

    // Overrides -
    @Override
    public void onRestart() {
        super.onRestart();
    }

    // -- Overrides
    @Override
    protected void resetView() {
        // Brings the card view back and re-enables the write button disabled in startWriteService.
        // It also drops any pending confirmation so the next press builds a fresh one.
        findViewById(R.id.make_toruca_layout_toruca).setVisibility(View.VISIBLE);
        findViewById(R.id.make_toruca_button).setEnabled(true);
        confirmDialog = null;
    }

    @Override
    protected MakeItem getMakeItem() {
        // Gives the base class the same instance this screen edits, with all changes made so far.
        return makeItem;
    }
}
