/*
 * Robolectric tests drive CalendarActivity against two stored entries, which the @Before method
 * writes fresh for each test: one today in folder 1 that refers to the photo p1.jpg, and a
 * text-only entry on 2024-03-05 in folder 2. Each test builds the activity and then checks three
 * things: which days the InnerPainter marks, which adapter and rows the day list shows, and which
 * intents the screen starts. The click and tap helpers idle the paused main looper for a second
 * after each input, so posted work has run before the next assertion. Prefs such as
 * calendarListType or CalendarFolderIDs are saved before start(), so the first screen already
 * reflects them.
 */
package com.lornevel.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornevel.calendar.cardview.CardPagerDialog;
import com.lornevel.calendar.flowView.FlowTextAdapter;
import com.lornevel.calendar.gridview.CalendarParentAdapter;
import com.lornevel.lib.asymmetricgridview.AsymmetricGridView;
import com.lornevel.lib.ncalendar.calendar.Miui10Calendar;
import com.lornevel.lib.ncalendar.painter.InnerPainter;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.MainScreenSupport;
import com.lornevel.vivibook.R;
import com.lornevel.vivibook.ViviBookActivity;

import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;

/** CAL-1 to CAL-6: the calendar as the main screen's menu opens it (a paid user's item). */
@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {
    /**
     * Today's date string, from Joda-Time's LocalDate, which toString renders as yyyy-MM-dd; the
     * first entry's created date is built from it.
     */
    private final String today = new LocalDate().toString();

    @Before
    public void entries() throws Exception {
        // The photo directory and the JPEG must exist before the entry that names p1.jpg is
        // stored, so the photo mosaic has a file to show.
        PathUtils.createDirectory(PathUtils.DIRECTORY_PHOTO);
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(PathUtils.DIRECTORY_PHOTO + "p1.jpg")) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Folder 1 may already exist, so it is created only when missing; folder 2 is always
        // created here.
        if (Utils.db.getFolder(1) == null) Utils.db.CreateFolder(new Folder(1, "Main", "#02B3E4", 0));
        Utils.db.CreateFolder(new Folder(2, "Trips", "#FF8800", 1));
        // Today's entry goes to folder 1 and its stored html names p1.jpg. The other entry is text
        // only and goes to folder 2 with a fixed date, so the folder filter tests can tell the two
        // apart.
        memo(today + " 09:00", "\u3014img\u3015p1.jpg\u20151\u2015null\u3014\u2235\u3015\u3014txt\u3015x\u2015#00FFFFFF\u2015<p>Walk</p>", 1);
        memo("2024-03-05 10:00", "\u3014txt\u3015x\u2015#00FFFFFF\u2015<p>Trip</p>", 2);
    }

    /**
     * Stores one entry with the same created and edited date and a fixed entry colour #FFE0B2,
     * which the card dialog test later reads back as its background.
     */
    private static void memo(String date, String html, int folder) {
        Memo m = new Memo();
        m.setCreated(date);
        m.setEdited(date);
        m.setTitle("Entry " + date);
        m.setHtml(html);
        m.setColor("#FFE0B2");
        Utils.db.CreateMemo(m, folder);
    }

    private static void idle() {
        // Advances the paused main looper's clock by one second and runs every task due within it,
        // including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private static void click(View v) {
        // Utils' static lastClickTime is set to -10000 before every click, so each click counts as
        // the first after a long pause, whatever clicked just before it.
        ReflectionHelpers.setStaticField(Utils.class, "lastClickTime", -10000L);
        v.performClick();
        idle();
    }

    private static void tap(View v, float x, float y) {
        // A down and an up event at the same point, 50 ms apart, form a single tap for views that
        // read raw touches rather than click listeners, such as the calendar grid.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static CalendarActivity start() {
        // The activity is built through its full setup lifecycle with a plain explicit intent,
        // unlike the first test, which starts it with the intent the main screen's menu produced.
        CalendarActivity a = Robolectric.buildActivity(CalendarActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CalendarActivity.class)).setup().get();
        idle();
        return a;
    }

    @Test
    public void daysWithEntriesAreMarkedAndTodaysEntryListsAsPhotosOrText() {
        // With REMOVE_ADS unset, the main screen's left menu has no item with the vivi_067 text.
        assertNull(MainScreenSupport.findByText(MainScreenSupport.resideMenu(MainScreenSupport.launch().get()).getLeftMenuView(),
                RuntimeEnvironment.getApplication().getString(R.string.vivi_067)));    // unpaid: no calendar item
        Utils.savePrefs(Utils.REMOVE_ADS, true);   // paid, by test code only
        ViviBookActivity main = MainScreenSupport.launch().get();
        // Utils.holidaysDate and holidaysName are filled before the calendar opens. The day header
        // later ends with " / Feast" because today is in the list.
        Utils.holidaysDate.add(today);             // a holiday of a country from Settings
        Utils.holidaysName.add("Feast");
        Intent intent = MainScreenSupport.tapMenuItem(main, R.string.vivi_067);
        assertEquals(CalendarActivity.class.getName(), intent.getComponent().getClassName());
        CalendarActivity a = Robolectric.buildActivity(CalendarActivity.class, intent).setup().get();
        idle();
        Miui10Calendar calendar = a.findViewById(R.id.nCalendar);
        InnerPainter painter = (InnerPainter) calendar.getCalendarPainter();
        // Both stored dates get a point, and the day after the second one does not, so points
        // follow the entries rather than a whole range.
        assertTrue(painter.hasPoint(new LocalDate()));
        assertTrue(painter.hasPoint(new LocalDate(2024, 3, 5)));
        assertFalse(painter.hasPoint(new LocalDate(2024, 3, 6)));

        RecyclerView list = a.findViewById(R.id.nRecyclerView);
        assertTrue(list.getAdapter() instanceof CalendarParentAdapter);
        // Only today's entry is listed, because today is the picked day when the calendar opens.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.header_holiday)).getText().toString().endsWith(" / Feast"));
        AsymmetricGridView mosaic = list.getChildAt(0).findViewById(R.id.asymmetricGridView);
        assertEquals(1, mosaic.getChildCount());
        click(mosaic.getChildAt(0));                             // CAL-6
        assertTrue(ShadowDialog.getLatestDialog() instanceof CardPagerDialog);
        View card = ShadowDialog.getLatestDialog().getWindow().getDecorView();  // in the entry's colour, not as text
        assertEquals(0xFFFFE0B2, ((android.graphics.drawable.ColorDrawable) ((View) card.findViewById(R.id.card_pager).getParent()).getBackground()).getColor());
        assertNull(MainScreenSupport.findByText(card, "#FFE0B2"));
        ShadowDialog.getLatestDialog().dismiss();

        click(list.getChildAt(0).findViewById(R.id.headerView));   // the entry opens in the editor
        Intent edit = shadowOf(a).getNextStartedActivity();
        // memo_mode 1 is the mode ViviAddActivity's tests use to open an existing entry; 0 starts
        // a new one.
        assertEquals(1, edit.getIntExtra("memo_mode", 0));
        click(a.findViewById(R.id.calendar_floating));              // a new entry on the picked day
        assertEquals(today, shadowOf(a).getNextStartedActivity().getStringExtra("memo_date"));

        click(a.findViewById(R.id.toolbar_menu));                // CAL-3
        // The toolbar menu button switches the list type pref from 0 to 1 and swaps the list to
        // FlowTextAdapter. The same day stays listed with the same holiday header.
        assertEquals(1, Utils.pref.getInt("calendarListType", 0));
        assertTrue(list.getAdapter() instanceof FlowTextAdapter);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.header_holiday)).getText().toString().endsWith(" / Feast"));
    }

    @Test
    public void pickedMonthAndTodayMoveTheCalendarAndATappedDayListsItsEntries() {
        // List type 1 is saved before start, so this test runs with FlowTextAdapter from the
        // beginning.
        Utils.savePrefs("calendarListType", 1);
        CalendarActivity a = start();
        TextView header = a.findViewById(R.id.list_ym_date);
        click(header);
        View picker = a.findViewById(R.id.month_picker);
        assertEquals(View.VISIBLE, a.findViewById(R.id.calendar_menuView).getVisibility());
        // Clicks the picker's previous-year button once for each year after 2024. For example, if
        // the current year is two past 2024, it clicks twice and lands on 2024.
        for (int y = new LocalDate().getYear(); y > 2024; y--) click(picker.findViewById(R.id.picker_prev));
        click(((ViewGroup) picker.findViewById(R.id.picker_months)).getChildAt(2));   // March
        // Tapping the front view closes the month menu, and the header then shows the picked year.
        tap(a.findViewById(R.id.calendar_frontView), 10, 10);
        assertEquals(View.GONE, a.findViewById(R.id.calendar_menuView).getVisibility());
        assertTrue(header.getText().toString().contains("2024"));

        Miui10Calendar calendar = a.findViewById(R.id.nCalendar);
        // 2024-03-05 is the Tuesday of the second week row of March 2024 (rows start on Sunday 2024-02-25).
        float cell = calendar.getWidth() / 7f, density = a.getResources().getDisplayMetrics().density;
        // An x of 2.5 cell widths is the middle of the third column, which is Tuesday because rows
        // start on Sunday.
        tap(calendar, cell * 2.5f, 28 * density + 72 * density);
        RecyclerView list = a.findViewById(R.id.nRecyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, a.findViewById(R.id.emptyView).getVisibility());
        // An x of 3.5 cells is the middle of the fourth column, the Wednesday after the entry's
        // day, so the empty view appears.
        tap(calendar, cell * 3.5f, 28 * density + 72 * density);   // the 6th: nothing
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyView).getVisibility());

        click(a.findViewById(R.id.toolbar_today));
        // The today button checks today's date first and lists today's entry again.
        assertEquals(new LocalDate(), calendar.getTotalCheckedDateList().get(0));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void yearScreenReturnsAMonthAndAFolderFilterThatTheCalendarApplies() {
        CalendarActivity a = start();
        // The year button starts YearCalendarActivity for a result. The test builds that screen
        // itself from the started intent and relays its result back through the shadow.
        click(a.findViewById(R.id.toolbar_year));
        Intent year = shadowOf(a).getNextStartedActivity();
        assertEquals(YearCalendarActivity.class.getName(), year.getComponent().getClassName());
        YearCalendarActivity y = Robolectric.buildActivity(YearCalendarActivity.class, year).setup().get();
        ViewGroup folders = y.findViewById(R.id.year_folders);
        ((CheckBox) folders.getChildAt(1)).setChecked(true);      // only "Trips"
        click(y.findViewById(R.id.year_prev));
        click(((ViewGroup) y.findViewById(R.id.year_grid)).getChildAt(2));
        assertTrue(y.isFinishing());
        shadowOf(a).receiveResult(year, shadowOf(y).getResultCode(), shadowOf(y).getResultIntent());
        idle();

        InnerPainter painter = (InnerPainter) ((Miui10Calendar) a.findViewById(R.id.nCalendar)).getCalendarPainter();
        // With only folder 2 chosen, today's folder 1 entry loses its point, and the folder 2
        // entry keeps its own.
        assertFalse(painter.hasPoint(new LocalDate()));
        assertTrue(painter.hasPoint(new LocalDate(2024, 3, 5)));
        assertEquals(new LocalDate().getYear() - 1 + "-03-01",
                ((Miui10Calendar) a.findViewById(R.id.nCalendar)).getTotalCheckedDateList().get(0).toString());
    }

    @Test
    public void savedFolderFilterAppliesWhenTheCalendarOpens() {
        // The saved filter value is a folder id string; "2" keeps folder 2 only.
        Utils.savePrefs("CalendarFolderIDs", "2");              // only "Trips", as the year screen saved it
        CalendarActivity a = start();
        InnerPainter painter = (InnerPainter) ((Miui10Calendar) a.findViewById(R.id.nCalendar)).getCalendarPainter();
        assertFalse(painter.hasPoint(new LocalDate()));
        assertTrue(painter.hasPoint(new LocalDate(2024, 3, 5)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyView).getVisibility());   // today's "Main" entry is filtered out
    }

    @Test
    public void aMonthWithMoreWeeksMakesTheCalendarTaller() {
        CalendarActivity a = start();
        Miui10Calendar calendar = a.findViewById(R.id.nCalendar);
        float density = a.getResources().getDisplayMetrics().density;
        // jumpMonth takes a year and a one-based month, and the looper is idled after each jump so
        // the new height is laid out.
        calendar.jumpMonth(2015, 2);                               // Sunday 1st, 28 days: 4 week rows
        idle();
        int fourRows = calendar.getHeight();
        calendar.jumpMonth(2024, 3);                               // 2024-02-25 .. 2024-04-06: 6 week rows
        idle();
        // The test expects each extra week row to add 48 dp. Going from 4 to 6 rows at density 1
        // adds 96 px.
        assertEquals(fourRows + Math.round(2 * 48 * density), calendar.getHeight());
    }
}
