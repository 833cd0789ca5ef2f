/*
 * saved is read once, in the constructor, from pref CountryList; its default "Holiday" carries no
 * codes. It seeds the boxes, and it is also returned unchanged when the dialog was not closed by
 * OK. cancelled starts true and only OK clears it, so getCheckedCountry builds from the boxes only
 * after OK.
 */
package com.lornevel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The countries whose public holidays the calendar shows. Each country has the code of its
 * position in R.array.core_holiday_countries (the codes SettingsActivity.getHolidayCalendarIds knows);
 * the choice reads "Holiday_<code>_<code>…" in code order, as pref CountryList holds it. Cancel
 * or Back keep the saved choice.
 */
public class SettingsHolidayDialog extends Dialog {

    private final List<String> saved;
    private final ArrayList<CheckBox> boxes = new ArrayList<>();
    private boolean cancelled = true;

    public SettingsHolidayDialog(Context context) {
        super(context, R.style.Dialog);
        saved = Arrays.asList(Utils.pref.getString("CountryList", "Holiday").split("_"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_settings_list);
        ((TextView) findViewById(R.id.list_title)).setText(R.string.core_holidays);
        LinearLayout container = findViewById(R.id.list_container);
        String[] countries = getContext().getResources().getStringArray(R.array.core_holiday_countries);
        for (int code = 0; code < countries.length; code++) {
            CheckBox box = new CheckBox(getContext());
            box.setText(countries[code]);
            box.setMinHeight(Math.round(44 * getContext().getResources().getDisplayMetrics().density));
            // The leading "Holiday" element is never a number, so only code entries can match.
            box.setChecked(saved.contains(String.valueOf(code)));
            container.addView(box);
            boxes.add(box);
        }
        findViewById(R.id.list_cancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.list_ok).setOnClickListener(v -> {
            cancelled = false;
            dismiss();
        });
    }

    public String getCheckedCountry() {
        // Rejoins the split pref, e.g. ["Holiday", "1", "3"] gives "Holiday_1_3"; this also holds
        // when called before onCreate.
        if (cancelled) return String.join("_", saved);
        StringBuilder out = new StringBuilder("Holiday");
        for (int code = 0; code < boxes.size(); code++) {
            // The box index is the country code, e.g. boxes 0 and 2 checked give "Holiday_0_2";
            // none checked gives "Holiday".
            if (boxes.get(code).isChecked()) out.append('_').append(code);
        }
        return out.toString();
    }
}
