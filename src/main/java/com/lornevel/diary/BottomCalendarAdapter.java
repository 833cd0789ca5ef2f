/*
 * Builds one month's calendar grid as yyyy-MM-dd strings, including the days from the neighboring
 * months that fill its first and last weeks, and binds them to square day cells. The constructor
 * pins the given Calendar to the first of the month, takes the week start from Utils.pref and
 * fills items through refreshDays. getView dims out-of-month days, marks today, and highlights the
 * cell matching BottomPager.selectedDate through setSelected. setSelected remembers the last
 * highlighted cell so it can restore that cell's colors when another is chosen.
 */
package com.lornevel.diary;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class BottomCalendarAdapter extends BaseAdapter {
    private Context context;
    /**
     * Formatted once, so the today mark stays on the build date if the adapter outlives midnight.
     */
    private String today;
    /**
     * firstWeek is the Calendar weekday constant that starts a week. firstDay is the 1-based grid
     * column holding the 1st of the month.
     */
    private int firstWeek, firstDay;
    private DateFormat df_yyyyMMdd;
    private Calendar month, pmonth;
    /** This instance's own days, which the grid is bound from; refreshDays replaces them. */
    public final ArrayList<String> items = new ArrayList<>();
    /**
     * Last highlighted cell, restored on the next setSelected.
     */
    private View previousView;

    public BottomCalendarAdapter(Context ctx, Calendar monthCal) {
        this.context = ctx;
        this.month = monthCal;
        // month holds the same object as the caller, so the caller's Calendar is also moved to the
        // 1st.
        monthCal.set(Calendar.DAY_OF_MONTH, 1);
        this.firstWeek = Utils.pref.getInt("FirstDayOfWeek", 1);
        this.month.setFirstDayOfWeek(firstWeek);
        df_yyyyMMdd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        today = df_yyyyMMdd.format(Calendar.getInstance().getTime());
        refreshDays();
    }

    public void setSelected(View selectedCell) {
        Utils.playAnimateButton(selectedCell);

        if (previousView != null) {
            previousView.setBackgroundResource(0); //배경을 투명화

            for (int i = 0; i < ((ViewGroup) previousView).getChildCount(); i++) {
                View child = ((ViewGroup) previousView).getChildAt(i);
                if (child instanceof TextView) {
                    // Restores the color string that getView stored in the tag, so every bound
                    // cell must have been tagged.
                    String colorString = (String) child.getTag();
                    ((TextView) child).setTextColor(Color.parseColor(colorString));
                }
                if (child instanceof ImageView) {
                    child.setBackgroundResource(R.drawable.oval_red);
                }
            }
        }

        selectedCell.setBackgroundResource(R.drawable.oval_accent);

        for (int i = 0; i < ((ViewGroup) selectedCell).getChildCount(); i++) {
            View child = ((ViewGroup) selectedCell).getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(ContextCompat.getColor(context, R.color.white_black));
            }
            if (child instanceof ImageView) {
                child.setBackgroundResource(R.drawable.oval_white_black);
            }
        }

        previousView = selectedCell;
    }

    public void refreshDays() {
        items.clear();
        pmonth = (Calendar) month.clone();

        // Read before getPrevMonthMaxDay moves pmonth back, while it still holds the 1st. A month
        // starting on Wednesday (4) gives 4 with firstWeek 1 and 3 with firstWeek 2; one starting
        // on Sunday with firstWeek 2 gives 0, which wraps to 7.
        firstDay = pmonth.get(Calendar.DAY_OF_WEEK) - firstWeek + 1;

        if (firstDay < 1) {
            firstDay += 7;
        }

        // Computed before pmonth is moved back, so it counts the weeks of the shown month.
        int numCells = pmonth.getActualMaximum(Calendar.WEEK_OF_MONTH) * 7;
        // getPrevMonthMaxDay moves pmonth back one month, so cal is built in the previous month. With 31 days
        // and firstDay 3, d = 29 and cal becomes the 30th, the first cell. With firstDay 1, day 32
        // rolls over to the 1st of the current month.
        int d = getPrevMonthMaxDay() - (firstDay - 1);
        Calendar cal = (Calendar) pmonth.clone();

        cal.set(Calendar.DAY_OF_MONTH, d + 1);
        // Column of the day in cal, found the same way as firstDay.
        int startOffset = cal.get(Calendar.DAY_OF_WEEK) - firstWeek + 1;
        if (startOffset < 1) {
            startOffset += 7;
        }
        // Steps back to the first column of that week, so cell 0 falls on the week's first day.
        cal.add(Calendar.DATE, -startOffset + 1);
        for (int i = 0; i < numCells; i++) {
            String itemValue = df_yyyyMMdd.format(cal.getTime());
            cal.add(Calendar.DATE, 1);
            items.add(itemValue);
        }
    }


    /**
     * Side effect: pmonth is moved one month back, and January wraps to December of the year
     * before; the result is that month's day count.
     */
    private int getPrevMonthMaxDay() {
        int maxDay;
        if (month.get(Calendar.MONTH) == month.getActualMinimum(Calendar.MONTH)) {
            pmonth.set((month.get(Calendar.YEAR) - 1),
                    month.getActualMaximum(Calendar.MONTH), 1);
        } else {
            pmonth.set(Calendar.MONTH,
                    month.get(Calendar.MONTH) - 1);
        }
        maxDay = pmonth.getActualMaximum(Calendar.DAY_OF_MONTH);

        return maxDay;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every cell reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        PagerCalendarHolder holder;
        if (convertView == null) {
            // Each new cell is made square at dimen_42.
            int cellWidth = context.getResources().getDimensionPixelSize(R.dimen.dimen_42);
            v = LayoutInflater.from(context).inflate(R.layout.vivi_bottom_calendar_item, parent, false);
            v.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellWidth));

            holder = new PagerCalendarHolder();
            holder.dayView = v.findViewById(R.id.pager_calendar_date);
            holder.todayMark = v.findViewById(R.id.pager_calendar_today);

            v.setTag(holder);
        } else {
            v = convertView;
            holder = (PagerCalendarHolder) v.getTag();
        }

        String dayDate = items.get(position);
        String[] separatedTime = dayDate.split("-");
        // Strips leading zeros from the day, so "05" becomes "5".
        String gridValue = separatedTime[2].replaceFirst("^0*", "");

        int value = Integer.parseInt(gridValue);

        // Cells before firstDay belong to the previous month. The value > 1 test spares the 1st
        // itself, which sits at column firstDay - 1.
        if (value > 1 && position < firstDay) {
            int defaultTextColor = Color.parseColor("#898989");
            int outMonthTextColor = Color.parseColor("#CCCCCC");
            holder.dayView.setTextColor(Utils.isDarkTheme(context) ?
                    defaultTextColor : outMonthTextColor);
            holder.dayView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            // The color string is kept in the tag so setSelected can restore it on deselection.
            holder.dayView.setTag(Utils.isDarkTheme(context) ?
                    "#898989" : "#CCCCCC");
        } else if (Integer.parseInt(gridValue) < 7 && position > 28) {
            int defaultTextColor = Color.parseColor("#898989");
            int outMonthTextColor = Color.parseColor("#CCCCCC");
            holder.dayView.setTextColor(Utils.isDarkTheme(context) ?
                    defaultTextColor : outMonthTextColor);
            holder.dayView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            holder.dayView.setTag(Utils.isDarkTheme(context) ?
                    "#898989" : "#CCCCCC");
        } else {
            int blackLevel01 = Color.parseColor(Utils.isDarkTheme(context) ? Utils.HEX_DARK_BLACK_01 : Utils.HEX_BLACK_01);
            holder.dayView.setTextColor(blackLevel01);
            holder.dayView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.dayView.setTag(Utils.isDarkTheme(context) ? Utils.HEX_DARK_BLACK_01 : Utils.HEX_BLACK_01);
        }
        holder.dayView.setText(gridValue);

        // Clears any highlight left on a recycled cell.
        v.setBackgroundResource(0);

        if (dayDate.length() == 1) {
            dayDate = "0" + dayDate;
        }

        if (dayDate.length() > 0 && dayDate.equals(today)) {
            holder.todayMark.setVisibility(View.VISIBLE);
        } else {
            holder.todayMark.setVisibility(View.INVISIBLE);
        }

        // A matching cell is highlighted again on each bind, which also resets whichever cell was
        // highlighted before.
        if (!TextUtils.isEmpty(BottomPager.selectedDate)) {
            if (dayDate.length() > 0 && dayDate.equals(BottomPager.selectedDate))
                setSelected(v);
        }

        return v;
    }

    private class PagerCalendarHolder {
        TextView dayView;
        ImageView todayMark;
    }
}
