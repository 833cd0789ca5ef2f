/*
 * Draws a Sunday-first grid, either a whole month or a single week, under a row of weekday names,
 * and turns taps and horizontal flings into a new checked date. Every change, whether from a tap,
 * a fling or a jump method, goes through setChecked, which keeps the shown month equal to the
 * checked date's month and asks for a new layout. Then invalidate redraws the view and
 * notifyChange reports the shown year, month and date with the reason. Measuring, hit testing and
 * drawing all work from the same first shown Sunday and row count, so a tapped cell maps to the
 * date drawn in it. The painter draws each day cell.
 */
package com.lornevel.lib.ncalendar.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.lornevel.lib.ncalendar.enumeration.CalendarState;
import com.lornevel.lib.ncalendar.enumeration.DateChangeBehavior;
import com.lornevel.lib.ncalendar.listener.OnCalendarChangedListener;
import com.lornevel.lib.ncalendar.painter.CalendarPainter;
import com.lornevel.lib.ncalendar.painter.InnerPainter;
import com.lornevel.vivibook.R;

import org.joda.time.LocalDate;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A month calendar (weeks start on Sunday) that folds to the week of the checked day. One day is
 * always checked: a tap checks a day (a day of another month also turns the page), a horizontal
 * swipe turns the page and checks its first day (or today), and the jumps check the date they
 * move to. Every change is reported to the OnCalendarChangedListener. Dates range from 1901-01-01
 * to 2099-12-31.
 */
public class Miui10Calendar extends View {

    /**
     * Bounds for jumps, taps and page turns; a date outside them is refused, with a toast for
     * jumps and silently for taps and flings.
     */
    private static final LocalDate START = new LocalDate(1901, 1, 1);
    private static final LocalDate END = new LocalDate(2099, 12, 31);

    private CalendarState state = CalendarState.MONTH;
    /**
     * Always the first day of checkedDate's month, because setChecked sets both together.
     */
    private LocalDate shownMonth; // first day of the shown month
    private LocalDate checkedDate;
    /**
     * Always holds exactly one entry, the checked date, since setChecked clears it before each
     * add.
     */
    private final List<LocalDate> checkedList = new ArrayList<>();
    private CalendarPainter painter;
    private OnCalendarChangedListener listener;
    private final GestureDetector gestureDetector;
    private final Paint weekPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF cell = new RectF();
    private final float density;
    /**
     * Makes the INITIALIZE report happen on the first attach only, not again after a detach and
     * reattach.
     */
    private boolean initialized;

    public Miui10Calendar(Context context) {
        this(context, null);
    }

    public Miui10Calendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        painter = new InnerPainter(context, this);
        LocalDate today = new LocalDate();
        // Today starts checked, so checkedDate and shownMonth are set before any measure or draw
        // reads them.
        setChecked(today);
        weekPaint.setTextAlign(Paint.Align.CENTER);
        weekPaint.setTextSize(12 * density);
        weekPaint.setColor(Color.GRAY);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true here lets the down event be consumed, so this view keeps getting
                // the rest of the gesture even though it is not clickable.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Null for a touch in the header, below the last row or outside the columns; such
                // taps are not consumed.
                LocalDate date = dateAt(e.getX(), e.getY());
                if (date != null) onDayClick(date);
                return date != null;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Flings that are more vertical than horizontal are ignored; a leftward fling
                // (negative vx) goes to the next page, a rightward one to the previous.
                if (e1 == null || Math.abs(vx) < Math.abs(vy)) return false;
                turnPage(vx < 0 ? 1 : -1);
                return true;
            }
        });
    }

    public void setOnCalendarChangedListener(OnCalendarChangedListener listener) {
        this.listener = listener;
    }

    public CalendarPainter getCalendarPainter() {
        return painter;
    }

    public void setCalendarPainter(CalendarPainter painter) {
        this.painter = painter;
        invalidate();
    }

    public CalendarState getCalendarState() {
        return state;
    }

    public List<LocalDate> getTotalCheckedDateList() {
        return checkedList;
    }

    public void toWeek() {
        setState(CalendarState.WEEK);
    }

    public void toMonth() {
        setState(CalendarState.MONTH);
    }

    private void setState(CalendarState newState) {
        // Switching to the current state does nothing, so no layout pass or redraw is requested.
        if (state == newState) return;
        state = newState;
        // Height depends on the state (one row or four to six), so a new measure is needed.
        requestLayout();
        invalidate();
    }

    /** Moves to today and checks it once the page has turned. */
    public void toToday() {
        post(() -> jump(new LocalDate(), DateChangeBehavior.API));
    }

    /** Shows the given month (1-12), checking today when it lies in that month, else the 1st. */
    public void jumpMonth(int year, int month) {
        LocalDate target;
        try {
            // Joda rejects a month outside 1-12 with an IllegalArgumentException, for example
            // jumpMonth(2024, 13), which shows the range toast instead.
            target = new LocalDate(year, month, 1);
        } catch (IllegalArgumentException e) {
            showRangeToast();
            return;
        }
        LocalDate today = new LocalDate();
        // In the current month, today is checked rather than the 1st.
        if (today.getYear() == year && today.getMonthOfYear() == month) target = today;
        jump(target, DateChangeBehavior.API);
    }

    /** Checks and shows the given "yyyy-MM-dd" date. */
    public void jumpDate(String date) {
        jump(new LocalDate(date), DateChangeBehavior.API);
    }

    private void jump(LocalDate date, DateChangeBehavior behavior) {
        // Both ends are inclusive: 1901-01-01 and 2099-12-31 are accepted, 1900-12-31 shows the
        // toast.
        if (date.isBefore(START) || date.isAfter(END)) {
            showRangeToast();
            return;
        }
        setChecked(date);
        invalidate();
        notifyChange(behavior);
    }

    private void showRangeToast() {
        Toast.makeText(getContext(), R.string.N_disabledString, Toast.LENGTH_SHORT).show();
    }

    /**
     * The only place the selection changes, so the shown month can never drift from the checked
     * date.
     */
    private void setChecked(LocalDate date) {
        checkedDate = date;
        checkedList.clear();
        checkedList.add(date);
        shownMonth = date.withDayOfMonth(1);
        // A new month can have a different number of rows, so the height may change.
        requestLayout();
    }

    private void onDayClick(LocalDate date) {
        // Grey leading days before 1901 (January 1901 starts at 1900-12-30) can be tapped but are
        // ignored, with no report.
        if (date.isBefore(START) || date.isAfter(END)) return;
        // Only in month view does a tap on a faded neighbour-month day count as a page change; in
        // week view a tap that crosses into another month is still CLICK.
        boolean otherMonth = state == CalendarState.MONTH && !date.withDayOfMonth(1).equals(shownMonth);
        setChecked(date);
        invalidate();
        notifyChange(otherMonth ? DateChangeBehavior.CLICK_PAGE : DateChangeBehavior.CLICK);
    }

    private void turnPage(int direction) {
        LocalDate target;
        if (state == CalendarState.WEEK) {
            // Week view moves the checked date by seven days, so the weekday stays the same and
            // the month follows it.
            target = checkedDate.plusWeeks(direction);
        } else {
            LocalDate month = shownMonth.plusMonths(direction);
            LocalDate today = new LocalDate();
            // Month view checks today if the new month is the current one, else its 1st; for
            // example, swiping forward from May 2024 in June 2024 checks today.
            target = today.withDayOfMonth(1).equals(month) ? today : month;
        }
        // A page that would leave the range is dropped without a toast or report.
        if (target.isBefore(START) || target.isAfter(END)) return;
        setChecked(target);
        invalidate();
        notifyChange(DateChangeBehavior.PAGE);
    }

    private void notifyChange(DateChangeBehavior behavior) {
        // Year and month come from shownMonth, which always matches checkedDate's month.
        if (listener != null)
            listener.onCalendarChange(this, shownMonth.getYear(), shownMonth.getMonthOfYear(), checkedDate, behavior);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!initialized) {
            initialized = true;
            // Posted so the first report runs after the current message, once code that set the
            // listener in the same pass has done so.
            post(() -> notifyChange(DateChangeBehavior.INITIALIZE));
        }
    }

    /** The first day (a Sunday) of the first shown row. */
    private LocalDate firstShownDay() {
        LocalDate from = state == CalendarState.WEEK ? checkedDate : shownMonth;
        // Joda numbers Monday 1 to Sunday 7, so % 7 gives Sunday 0 and steps back to the Sunday on
        // or before; 2024-05-01 is a Wednesday (3), giving 2024-04-28.
        return from.minusDays(from.getDayOfWeek() % 7);
    }

    private int rowCount() {
        if (state == CalendarState.WEEK) return 1;
        LocalDate first = firstShownDay();
        LocalDate last = shownMonth.plusMonths(1).minusDays(1);
        // Counts the days from the first shown Sunday to the month's last day, inclusive, in whole
        // weeks; May 2024 spans 2024-04-28 to 2024-05-31, 34 days, ceil(34 / 7) = 5 rows.
        return (int) Math.ceil((org.joda.time.Days.daysBetween(first, last).getDays() + 1) / 7f);
    }

    private float headerHeight() {
        return 28 * density;
    }

    private float rowHeight() {
        return 48 * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The width is taken as offered, but the height is always the header plus the rows plus
        // padding, whatever the height spec asks for.
        int height = (int) (headerHeight() + rowCount() * rowHeight()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, height);
    }

    private LocalDate dateAt(float x, float y) {
        float top = getPaddingTop() + headerHeight();
        float cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / 7f;
        // Before layout the width is 0, so no cell can be hit.
        if (y < top || cellWidth <= 0) return null;
        int row = (int) ((y - top) / rowHeight());
        int col = (int) ((x - getPaddingLeft()) / cellWidth);
        // Rows past the last drawn one and columns outside 0-6 give no date.
        if (row >= rowCount() || col < 0 || col > 6) return null;
        // Cells are numbered row by row from the first shown Sunday, the same layout onDraw uses.
        return firstShownDay().plusDays(row * 7 + col);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events the detector does not consume fall back to the default View handling.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / 7f;
        // Short names follow the default locale; the array is indexed from Calendar.SUNDAY (1) to
        // SATURDAY (7), so Sunday comes first to match the grid.
        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        Paint.FontMetrics fm = weekPaint.getFontMetrics();
        for (int i = 0; i < 7; i++) {
            String name = weekdays[Calendar.SUNDAY + i];
            // ascent is negative, so subtracting half of ascent + descent centres the text
            // vertically within the header.
            canvas.drawText(name, left + cellWidth * (i + 0.5f),
                    getPaddingTop() + headerHeight() / 2 - (fm.ascent + fm.descent) / 2, weekPaint);
        }

        LocalDate first = firstShownDay();
        // Read once per draw, so every cell compares against the same today.
        LocalDate today = new LocalDate();
        float top = getPaddingTop() + headerHeight();
        for (int row = 0; row < rowCount(); row++) {
            for (int col = 0; col < 7; col++) {
                LocalDate date = first.plusDays(row * 7 + col);
                cell.set(left + col * cellWidth, top + row * rowHeight(), left + (col + 1) * cellWidth, top + (row + 1) * rowHeight());
                // In week view no cell is treated as outside the month, so none is faded even when
                // the week spans two months.
                boolean inMonth = state == CalendarState.WEEK || date.withDayOfMonth(1).equals(shownMonth);
                painter.onDrawDay(canvas, cell, date, inMonth, date.equals(checkedDate), date.equals(today));
            }
        }
    }
}
