/*
 * The fonts list backs the buttons: entry i goes with the radio button whose id is 100 + i, both
 * when onCreate lists the directory and when safAddFont appends. The group's listener turns a
 * checked id back into an entry and stores it in fontStr, which getFontStr returns. OK only
 * dismisses and Cancel is hidden, so whatever is checked when the dialog closes is the choice.
 */
package com.lornevel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lornevel.nav.SettingsActivity;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app font: "Default" or one of the .ttf/.otf files in PathUtils.DIRECTORY_FONT, each shown in
 * its own typeface. The add button opens the document picker (SettingsActivity.selectSafFile),
 * whose copied fonts come back through safAddFont. getFontStr() is the chosen name.
 */
public class SettingsAppFontDialog extends Dialog {

    private final ArrayList<String> fonts = new ArrayList<>();
    private String fontStr;
    private final Context context;
    private RadioGroup group;

    public SettingsAppFontDialog(Context context, String fontStr) {
        super(context, R.style.Dialog);
        this.context = context;
        this.fontStr = fontStr;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_settings_list);
        ((TextView) findViewById(R.id.list_title)).setText(R.string.core_app_font);

        // The default entry goes first, so it is index 0 and id 100; getStringTypeface receives it
        // like any file name.
        fonts.add(Utils.DEFAULT_STRING);
        String[] names = new File(PathUtils.DIRECTORY_FONT).list((dir, name) ->
                name.toLowerCase().endsWith(".ttf") || name.toLowerCase().endsWith(".otf"));
        // File.list returns null when the folder does not exist or cannot be read, and then only
        // the default is listed. Names are sorted in String's case-sensitive order.
        if (names != null) {
            Arrays.sort(names);
            fonts.addAll(Arrays.asList(names));
        }
        group = new RadioGroup(getContext());
        // Set before the buttons are added, so the setChecked in addButton already fires it; that
        // only rewrites fontStr with the same name.
        group.setOnCheckedChangeListener((g, id) -> fontStr = fonts.get(id - 100));
        ((LinearLayout) findViewById(R.id.list_container)).addView(group);
        for (int i = 0; i < fonts.size(); i++) addButton(i);

        View add = findViewById(R.id.list_add);
        add.setVisibility(View.VISIBLE);
        add.setOnClickListener(v -> ((SettingsActivity) context).selectSafFile());
        findViewById(R.id.list_cancel).setVisibility(View.GONE);
        findViewById(R.id.list_ok).setOnClickListener(v -> dismiss());
    }

    private void addButton(int i) {
        String name = fonts.get(i);
        RadioButton button = new RadioButton(getContext());
        button.setId(100 + i);
        button.setText(name.equals(Utils.DEFAULT_STRING) ? getContext().getString(R.string.core_font_default) : name);
        button.setTypeface(Utils.getStringTypeface(name));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setMinHeight(Math.round(48 * getContext().getResources().getDisplayMetrics().density));
        group.addView(button);
        // If fontStr names no listed font, no button is checked and fontStr stays as given.
        if (name.equals(fontStr)) button.setChecked(true);
    }

    /** Lists fonts just copied into DIRECTORY_FONT and selects the first of them. */
    public void safAddFont(ArrayList<String> names) {
        // Needs onCreate to have run, since it adds buttons to group. A name already listed is not
        // added twice; its existing index is reused, and new names go to the end unsorted. E.g.
        // fonts [Default, a.ttf] with names [a.ttf, b.otf] adds b.otf as index 2 and checks id
        // 101, a.ttf, the first name given. An empty list checks nothing.
        int first = -1;
        for (String name : names) {
            int i = fonts.indexOf(name);
            if (i < 0) {
                fonts.add(name);
                i = fonts.size() - 1;
                addButton(i);
            }
            if (first < 0) first = i;
        }
        if (first >= 0) group.check(100 + first);
    }

    public String getFontStr() {
        return fontStr;
    }
}
