/*
 * Shows three number wheels in one row: year 1901–2099, month 1–12 and day 1–31, each taking an
 * equal share of the width. All three wheels share one change handler. It first trims the day
 * wheel to the length of the chosen month, then reports a new GregorianCalendar built from the
 * wheel values to the listener, if one is set. init sets the wheels from a calendar and fixes the
 * day range before it sets the day.
 */
package com.lornevel.lib.gregorianlunarcalendar;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A date wheel: year, month and day pickers side by side, in the Gregorian calendar. Every change
 * the user makes is reported to the OnDateChangedListener.
 */
public class GregorianLunarCalendar extends LinearLayout {

    private static final int MIN_YEAR = 1901;
    private static final int MAX_YEAR = 2099;

    private final NumberPicker yearPicker;
    private final NumberPicker monthPicker;
    private final NumberPicker dayPicker;
    private OnDateChangedListener listener;

    public interface OnDateChangedListener {
        void onDateChanged(CalendarData calendarData);
    }

    /** The date the wheels show. */
    public static class CalendarData {
        private final Calendar calendar;

        CalendarData(Calendar calendar) {
            this.calendar = calendar;
        }

        public Calendar getCalendar() {
            return calendar;
        }
    }

    public GregorianLunarCalendar(Context context) {
        this(context, null);
    }

    public GregorianLunarCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        yearPicker = addPicker(context, MIN_YEAR, MAX_YEAR);
        monthPicker = addPicker(context, 1, 12);
        dayPicker = addPicker(context, 1, 31);
        // The day range is updated before the date is reported, because NumberPicker pulls its
        // current value down to a lowered maximum. For example, moving 31 January 2001 to February
        // makes the day 28 before getCalendar reads it.
        NumberPicker.OnValueChangeListener onChange = (picker, oldVal, newVal) -> {
            updateDayRange();
            if (listener != null) listener.onDateChanged(new CalendarData(getCalendar()));
        };
        yearPicker.setOnValueChangedListener(onChange);
        monthPicker.setOnValueChangedListener(onChange);
        dayPicker.setOnValueChangedListener(onChange);
        // Month 0 is January in java.util.Calendar, so the wheels start at 1 January 2000.
        init(new ChineseCalendar(false, 2000, 0, 1), true, false);
    }

    private NumberPicker addPicker(Context context, int min, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        // Keeps the picker's inner text field from taking focus, so values change by scrolling
        // rather than typing.
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        // A width of 0 with weight 1 splits the row's width equally among the three pickers.
        addView(picker, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    /**
     * Shows the date. isGregorian and animate are accepted for the callers; the wheels are always
     * Gregorian and jump to the date.
     */
    public void init(ChineseCalendar calendar, boolean isGregorian, boolean animate) {
        // Only the year is clamped to the wheel's range: 1850 shows as 1901 and 2150 as 2099,
        // while the month and day still come from the calendar.
        int year = Math.max(MIN_YEAR, Math.min(MAX_YEAR, calendar.get(Calendar.YEAR)));
        yearPicker.setValue(year);
        // Calendar months are zero-based, but the month wheel runs from 1 to 12.
        monthPicker.setValue(calendar.get(Calendar.MONTH) + 1);
        // The day range must match the new month before the day is set. If the wheel still had
        // February's limit, a target of 31 March would not be kept as 31.
        updateDayRange();
        dayPicker.setValue(calendar.get(Calendar.DAY_OF_MONTH));
    }

    public void setOnDateChangedListener(OnDateChangedListener listener) {
        this.listener = listener;
    }

    public void setTypeface(Typeface typeface) {
        if (typeface == null) return;
        // Only EditText children get the typeface; other child views are left as they are.
        for (NumberPicker picker : new NumberPicker[]{yearPicker, monthPicker, dayPicker}) {
            for (int i = 0; i < picker.getChildCount(); i++) {
                View child = picker.getChildAt(i);
                if (child instanceof EditText) ((EditText) child).setTypeface(typeface);
            }
        }
    }

    private void updateDayRange() {
        // Uses day 1 of the chosen month, so getActualMaximum returns that month's length, with
        // leap years counted: 2000-02 gives 29.
        Calendar first = new GregorianCalendar(yearPicker.getValue(), monthPicker.getValue() - 1, 1);
        dayPicker.setMaxValue(first.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    private Calendar getCalendar() {
        // A new object is built on each call, so every listener call gets its own calendar.
        return new GregorianCalendar(yearPicker.getValue(), monthPicker.getValue() - 1, dayPicker.getValue());
    }
}
