/*
 * Builds its radio buttons at runtime from two parallel arrays chosen by state: pages holds the
 * stored values and labels the shown text, and any state other than 1 gets the first-day list.
 * Button ids are 100 plus the array index, which lets the group's listener map a checked id back
 * to its value in pages. page holds the live choice from construction on, while done records only
 * whether OK closed the dialog.
 */
package com.lornevel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lornevel.utils.DateUtils;
import com.lornevel.vivibook.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * One choice out of a few. State 1 is the date format (pages 0-4, shown as today's date in each
 * format); state 2 the first day of the week (pages Calendar.SUNDAY, MONDAY, SATURDAY). OK closes
 * it with isDone() true and getPage() the choice; Cancel or Back leave isDone() false.
 */
public class RadioDialog extends Dialog {

    private static final String[] DATE_PATTERNS = {"%yy%.%mm%.%dd%", "%mm%.%dd%.%yy%", "%dd%.%mm%.%yy%", "%MM% %d%, %yy%", "%d% %MM% %yy%"};
    /**
     * These are Calendar constants, so a chosen page can be stored as-is: SUNDAY is 1, MONDAY 2
     * and SATURDAY 7.
     */
    private static final int[] WEEK_DAYS = {Calendar.SUNDAY, Calendar.MONDAY, Calendar.SATURDAY};

    private final int state;
    private int page;
    private boolean done;

    public RadioDialog(Context context, int page, int state) {
        super(context, R.style.Dialog);
        this.page = page;
        this.state = state;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_settings_list);
        ((TextView) findViewById(R.id.list_title)).setText(state == 1 ? R.string.core_date_format : R.string.core_first_day);

        int[] pages;
        String[] labels;
        if (state == 1) {
            pages = new int[]{0, 1, 2, 3, 4};
            labels = new String[DATE_PATTERNS.length];
            Calendar today = Calendar.getInstance();
            // Every label formats the same moment in Locale.US, so the five buttons differ only by
            // pattern.
            for (int i = 0; i < labels.length; i++) labels[i] = DateUtils.format(today, DATE_PATTERNS[i], Locale.US);
        } else {
            pages = WEEK_DAYS;
            labels = new String[]{getContext().getString(R.string.calendar_08), getContext().getString(R.string.calendar_09),
                    getContext().getString(R.string.calendar_14)};
        }

        RadioGroup group = new RadioGroup(getContext());
        for (int i = 0; i < pages.length; i++) {
            RadioButton button = new RadioButton(getContext());
            // Ids 100, 101 and so on keep id and index exactly 100 apart; the group listener
            // subtracts 100 to undo it.
            button.setId(100 + i);
            button.setText(labels[i]);
            // 48 dp in pixels, e.g. 96 at density 2.0.
            button.setMinHeight(Math.round(48 * getContext().getResources().getDisplayMetrics().density));
            group.addView(button);
            // If page matches no entry, no button starts checked and page keeps the value passed
            // in until the user picks.
            if (pages[i] == page) button.setChecked(true);
        }
        // Set after the initial check, so only user taps write page; e.g. tapping id 102 in the
        // first-day list sets page to Calendar.SATURDAY.
        group.setOnCheckedChangeListener((g, id) -> page = pages[id - 100]);
        ((LinearLayout) findViewById(R.id.list_container)).addView(group);

        findViewById(R.id.list_cancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.list_ok).setOnClickListener(v -> {
            done = true;
            dismiss();
        });
    }

    public boolean isDone() {
        return done;
    }

    public int getPage() {
        return page;
    }
}
