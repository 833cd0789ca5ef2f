package com.lornevel.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.lornevel.calendar.flowView.FlowTextAdapter;
import com.lornevel.calendar.gridview.CalendarParentAdapter;
import com.lornevel.lib.ncalendar.calendar.Miui10Calendar;
import com.lornevel.lib.ncalendar.painter.InnerPainter;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;
import com.lornevel.vivibook.ViviBookActivity;

import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static com.lornevel.vivibook.MainScreenSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {

    private final LocalDate today = new LocalDate();
    private final LocalDate otherDay = today.getDayOfMonth() > 14 ? today.withDayOfMonth(3) : today.withDayOfMonth(20);
    private int travel;

    @Before
    public void setUp() throws Exception {
        Utils.savePrefs(Utils.REMOVE_ADS, true); // the calendar entry is premium
        travel = folder("Travel", "#E53935");
        String photo = "cal_photo.jpg";
        try (FileOutputStream out = new FileOutputStream(new File(PathUtils.DIRECTORY_PHOTO, photo))) {
            out.write(new byte[]{1, 2, 3});
        }
        String html = "\u3014img\u3015" + photo + "\u2015100\u2015100";
        memo("Beach", otherDay + " 09:00", travel, html, photo);
        memo("Office", otherDay + " 18:00", 1, "text", "");
        memo("Now", today + " 08:00", 1, "text", "");
    }

    /** Opens the calendar from the main screen's left menu, as a paid user does. */
    private CalendarActivity openCalendar() {
        ViviBookActivity main = launch().get();
        Intent intent = tapMenuItem(main, R.string.vivi_067);
        assertEquals(CalendarActivity.class.getName(), intent.getComponent().getClassName());
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, intent).setup().get();
        idle();
        return calendar;
    }

    private void tapDay(Miui10Calendar view, LocalDate date) {
        float density = view.getResources().getDisplayMetrics().density;
        LocalDate first = date.withDayOfMonth(1);
        int cell = first.getDayOfWeek() % 7 + date.getDayOfMonth() - 1;
        float x = (cell % 7 + 0.5f) * view.getWidth() / 7f;
        float y = 28 * density + (cell / 7 + 0.5f) * 48 * density;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private int listed(CalendarActivity activity) {
        RecyclerView list = activity.findViewById(R.id.nRecyclerView);
        return list.getVisibility() == View.VISIBLE ? list.getAdapter().getItemCount() : 0;
    }

    @Test
    public void markedDaysAndTappedDayListsItsEntriesInBothListTypes() {
        CalendarActivity activity = openCalendar();
        Miui10Calendar calendar = activity.findViewById(R.id.nCalendar);
        InnerPainter painter = (InnerPainter) calendar.getCalendarPainter();
        assertTrue(painter.hasPoint(otherDay));
        assertTrue(painter.hasPoint(today));
        assertFalse(painter.hasPoint(today.plusMonths(1)));

        // the first display lists today's entry in the default photo list: no photos, empty mosaic
        tapDay(calendar, otherDay);
        RecyclerView list = activity.findViewById(R.id.nRecyclerView);
        assertTrue(list.getAdapter() instanceof CalendarParentAdapter);
        assertEquals(1, listed(activity)); // only the entry with a photo has a mosaic row

        activity.findViewById(R.id.toolbar_menu).performClick();
        assertTrue(list.getAdapter() instanceof FlowTextAdapter);
        assertEquals(2, listed(activity));
        assertEquals(1, Utils.pref.getInt("calendarListType", 0));
    }

    @Test
    public void todayAndPickedMonthMoveTheCalendar() {
        CalendarActivity activity = openCalendar();
        Miui10Calendar calendar = activity.findViewById(R.id.nCalendar);
        tapDay(calendar, otherDay);

        // month picker: tap the header, choose next year's March, touch outside to apply
        activity.findViewById(R.id.list_ym_date).performClick();
        idle();
        activity.findViewById(R.id.picker_next).performClick();
        GridLayout months = activity.findViewById(R.id.picker_months);
        months.getChildAt(2).performClick();
        long t = SystemClock.uptimeMillis();
        activity.findViewById(R.id.calendar_frontView)
                .dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle();
        assertEquals(new LocalDate(today.getYear() + 1, 3, 1), calendar.getTotalCheckedDateList().get(0));

        activity.findViewById(R.id.toolbar_today).performClick();
        idle();
        assertEquals(today, calendar.getTotalCheckedDateList().get(0));
        activity.findViewById(R.id.toolbar_menu).performClick();
        assertEquals(1, listed(activity)); // today's entry is listed again
    }

    @Test
    public void yearScreenReturnsMonthAndFolderFilter() {
        CalendarActivity activity = openCalendar();
        activity.findViewById(R.id.toolbar_year).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent yearIntent = shadow.getNextStartedActivity();
        assertEquals(today.getYear(), yearIntent.getIntExtra("selectedYear", 0));

        ActivityController<YearCalendarActivity> year = Robolectric.buildActivity(YearCalendarActivity.class, yearIntent).setup();
        LinearLayout folders = year.get().findViewById(R.id.year_folders);
        for (int i = 0; i < folders.getChildCount(); i++)
            if (folders.getChildAt(i).getTag().equals(travel)) ((CheckBox) folders.getChildAt(i)).setChecked(true);
        assertEquals(String.valueOf(travel), Utils.pref.getString("CalendarFolderIDs", ""));
        GridLayout grid = year.get().findViewById(R.id.year_grid);
        grid.getChildAt(otherDay.getMonthOfYear() - 1).performClick();
        assertTrue(year.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(year.get()).getResultCode());
        Intent result = shadowOf(year.get()).getResultIntent();
        assertEquals(otherDay.getMonthOfYear(), result.getIntExtra("selectedMonth", 0));

        shadow.receiveResult(yearIntent, Activity.RESULT_OK, result);
        idle();
        Miui10Calendar calendar = activity.findViewById(R.id.nCalendar);
        InnerPainter painter = (InnerPainter) calendar.getCalendarPainter();
        assertFalse(painter.hasPoint(today)); // folder 1 is filtered out
        assertTrue(painter.hasPoint(otherDay));
        tapDay(calendar, otherDay);
        activity.findViewById(R.id.toolbar_menu).performClick();
        assertEquals(1, listed(activity)); // only the Travel entry of that day
    }
}
