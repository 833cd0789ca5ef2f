/*
 * Paints one day cell for the calendar: an optional filled or ringed circle, the day number, and
 * an optional dot. The text colour is chosen in order: checked (white), then holiday (Sundays and
 * dates in the two holiday sets), then Saturday, then plain. Days outside the shown month are
 * drawn faded. The marked days are held as a set of dates, and replacing them redraws the calendar
 * view.
 */
package com.lornevel.lib.ncalendar.painter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The default day painter: the day number (red on Sundays and holidays, blue on Saturdays, faded
 * outside the shown month), a filled circle on the checked day, a ring on today, and a dot under
 * each day that has entries (setPointList, dates as "yyyy-MM-dd").
 */
public class InnerPainter implements CalendarPainter {

    /**
     * Kept only so setPointList can redraw it.
     */
    private final View calendar;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Parsed dates, so lookups while drawing need no string work.
     */
    private final Set<LocalDate> points = new HashSet<>();
    private final int accent, holidayColor, saturdayColor, textColor, pointColor;
    private final float density;

    public InnerPainter(Context context, View calendar) {
        this.calendar = calendar;
        density = context.getResources().getDisplayMetrics().density;
        // The checked circle and today's ring both use the app's primary colour.
        accent = ContextCompat.getColor(context, R.color.colorPrimary);
        holidayColor = Color.rgb(0xE5, 0x39, 0x35);
        saturdayColor = Color.rgb(0x1E, 0x88, 0xE5);
        textColor = Color.rgb(0x21, 0x21, 0x21);
        pointColor = Color.rgb(0xFF, 0x8F, 0x00);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(15 * density);
    }

    /** Marks the days that have entries; each string is a "yyyy-MM-dd" date. */
    public void setPointList(List<String> list) {
        points.clear();
        // The set is replaced, not merged; each string must parse as a Joda LocalDate.
        for (String s : list) points.add(new LocalDate(s));
        calendar.invalidate();
    }

    public boolean hasPoint(LocalDate date) {
        return points.contains(date);
    }

    private boolean isHoliday(LocalDate date) {
        // LocalDate.toString gives ISO "yyyy-MM-dd", the form looked up in the holiday sets.
        String s = date.toString();
        return date.getDayOfWeek() == DateTimeConstants.SUNDAY
                || Utils.koholidaysDate.contains(s) || Utils.holidaysDate.contains(s);
    }

    @Override
    public void onDrawDay(Canvas canvas, RectF rect, LocalDate date, boolean inShownMonth, boolean checked, boolean today) {
        float cx = rect.centerX(), cy = rect.centerY();
        // 36% of the cell's shorter side; a 48 dp tall cell wider than that gets a circle of about
        // 17.3 dp radius.
        float radius = Math.min(rect.width(), rect.height()) * 0.36f;
        // Holiday is tested before Saturday, so a Saturday holiday is red.
        int color = isHoliday(date) ? holidayColor
                : date.getDayOfWeek() == DateTimeConstants.SATURDAY ? saturdayColor : textColor;

        if (checked) {
            shapePaint.setStyle(Paint.Style.FILL);
            shapePaint.setColor(accent);
            canvas.drawCircle(cx, cy, radius, shapePaint);
            // White text keeps the number readable on the filled circle.
            color = Color.WHITE;
        } else if (today) {
            shapePaint.setStyle(Paint.Style.STROKE);
            shapePaint.setStrokeWidth(1.5f * density);
            shapePaint.setColor(accent);
            canvas.drawCircle(cx, cy, radius, shapePaint);
        }

        textPaint.setColor(color);
        // Alpha is set after the colour because setColor replaces the alpha too.
        textPaint.setAlpha(inShownMonth ? 255 : 90);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        canvas.drawText(String.valueOf(date.getDayOfMonth()), cx, cy - (fm.ascent + fm.descent) / 2, textPaint);

        if (points.contains(date)) {
            shapePaint.setStyle(Paint.Style.FILL);
            shapePaint.setColor(checked ? Color.WHITE : pointColor);
            // Same order as for the text: the colour first, then the fade.
            shapePaint.setAlpha(inShownMonth ? 255 : 90);
            // The dot sits below the number but inside the circle's radius.
            canvas.drawCircle(cx, cy + radius * 0.65f, 2.5f * density, shapePaint);
        }
    }
}
