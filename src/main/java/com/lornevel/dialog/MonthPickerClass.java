/*
 * Fills the month_picker view of an activity: init builds twelve month cells in a grid, wires the
 * year arrows, and marks the current month. Each tap changes the public fields and calls refresh,
 * which rewrites the year and the selected state of each cell. The year has no bounds.
 */
package com.lornevel.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import com.lornevel.vivibook.R;

import java.text.DateFormatSymbols;

/**
 * The year-month picker shown in a screen's menu view (the layout month_picker, included in it):
 * arrows change the year, a tap picks one of the twelve months. The caller reads selectedYear and
 * selectedMonth (1-12) when the menu closes.
 */
public class MonthPickerClass {

    public int selectedYear;
    public int selectedMonth;

    private TextView yearView;
    private final TextView[] monthViews = new TextView[12];

    /**
     * The activity's content must already include R.id.month_picker. A second call rebuilds the
     * cells and replaces the listeners.
     */
    public void init(Activity activity, int year, int month) {
        selectedYear = year;
        selectedMonth = month;

        View root = activity.findViewById(R.id.month_picker);
        yearView = root.findViewById(R.id.picker_year);
        root.findViewById(R.id.picker_prev).setOnClickListener(v -> {
            selectedYear--;
            refresh();
        });
        root.findViewById(R.id.picker_next).setOnClickListener(v -> {
            selectedYear++;
            refresh();
        });

        GridLayout grid = root.findViewById(R.id.picker_months);
        // Clears cells left by an earlier init so the grid never holds more than twelve.
        grid.removeAllViews();
        // Short month names in the default locale, indexed 0 to 11.
        String[] names = new DateFormatSymbols().getShortMonths();
        int pad = activity.getResources().getDimensionPixelSize(R.dimen.dimen_8);
        for (int i = 0; i < 12; i++) {
            final int m = i + 1;
            TextView tv = new TextView(activity);
            tv.setText(names[i]);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(pad, pad, pad, pad);
            tv.setBackgroundResource(R.drawable.picker_month_bg);
            tv.setTextColor(activity.getResources().getColorStateList(R.color.picker_month_text, activity.getTheme()));
            // Two rows of six equal columns: i = 7 gives row 1, column 1.
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(i / 6, 1f), GridLayout.spec(i % 6, 1f));
            lp.width = 0;
            tv.setLayoutParams(lp);
            tv.setOnClickListener(v -> {
                selectedMonth = m;
                refresh();
            });
            monthViews[i] = tv;
            grid.addView(tv);
        }
        refresh();
    }

    private void refresh() {
        yearView.setText(String.valueOf(selectedYear));
        // Sets each cell's selected state, which the background drawable and text colour state
        // list can reflect. A selectedMonth outside 1 to 12 selects no cell.
        for (int i = 0; i < 12; i++) monthViews[i].setSelected(i + 1 == selectedMonth);
    }
}
