/*
 * Shows a year as twelve MonthView tiles in a four-row, three-column grid, dotting the days found
 * in the shared points set. onCreate restores the folder filter from prefs before building its
 * checkboxes, then loads the points and draws. Toggling a checkbox saves the filter, reloads the
 * points and redraws. The year arrows only redraw, because loadPoints takes no year. The chosen
 * month goes back on the launching intent itself.
 */
package com.lornevel.calendar;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornevel.sqlite.table.Folder;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.BaseActivity;
import com.lornevel.vivibook.R;

import org.joda.time.LocalDate;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * The year screen: the twelve months of a year with a dot on each day that has entries, arrows
 * for the year, and a folder filter (pref CalendarFolderIDs, folder ids joined by "―"; none
 * checked means all folders). Tapping a month returns selectedYear and selectedMonth (1-12).
 */
public class YearCalendarActivity extends BaseActivity {

    /**
     * sortBy comes from the mSortBy extra and is passed unchanged to both point queries.
     */
    private int year, sortBy;
    private TextView yearTitle;
    private GridLayout grid;
    /**
     * Boxed ids; an empty list means no filter.
     */
    private final ArrayList<Integer> folderIDs = new ArrayList<>();
    /**
     * Holds date strings that MonthView compares with LocalDate.toString (yyyy-MM-dd). Every
     * MonthView holds this same instance.
     */
    private final Set<String> points = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.year_calendar_activity);

        // Defaults to the current year when the caller sends none.
        year = getIntent().getIntExtra("selectedYear", Calendar.getInstance().get(Calendar.YEAR));
        sortBy = getIntent().getIntExtra("mSortBy", 0);

        yearTitle = findViewById(R.id.year_title);
        grid = findViewById(R.id.year_grid);
        findViewById(R.id.year_close).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.year_prev).setOnClickListener(v -> {
            year--;
            showYear();
        });
        findViewById(R.id.year_next).setOnClickListener(v -> {
            year++;
            showYear();
        });

        // readFolderIDs must run before setFolderFilter so that the new checkboxes start checked
        // from the saved ids.
        readFolderIDs();
        setFolderFilter();
        loadPoints();
        showYear();
    }

    /**
     * For example, "3―7" gives [3, 7], keeping only ids whose folder still exists. A piece that is
     * not a number throws NumberFormatException. Dropped ids remain in the pref until the next
     * save.
     */
    private void readFolderIDs() {
        String ids = Utils.pref.getString("CalendarFolderIDs", "");
        if (TextUtils.isEmpty(ids)) return;
        for (String id : ids.split("\u2015")) {
            int folderId = Integer.parseInt(id);
            if (Utils.db.getFolder(folderId) != null) folderIDs.add(folderId);
        }
    }

    /**
     * Writes the inverse of readFolderIDs. An empty list saves "", which reads back as no filter.
     */
    private void saveFolderIDs() {
        StringBuilder sb = new StringBuilder();
        for (int id : folderIDs) {
            if (sb.length() > 0) sb.append("\u2015");
            sb.append(id);
        }
        Utils.savePrefs("CalendarFolderIDs", sb.toString());
    }

    private void setFolderFilter() {
        LinearLayout folders = findViewById(R.id.year_folders);
        for (Folder folder : Utils.db.getAllFolderPos()) {
            CheckBox box = new CheckBox(this);
            box.setText(folder.getName());
            box.setTag(folder.getId());
            try {
                // A folder colour that is null or cannot be parsed leaves the checkbox's default
                // tint.
                box.setButtonTintList(ColorStateList.valueOf(Color.parseColor(folder.getColor())));
            } catch (IllegalArgumentException | NullPointerException ignored) {
            }
            // Set before the listener is attached, so restoring the saved state does not save,
            // reload or redraw.
            box.setChecked(folderIDs.contains(folder.getId()));
            box.setOnCheckedChangeListener((b, checked) -> {
                Integer id = (Integer) b.getTag();
                // id is an Integer, so remove takes the remove(Object) overload and deletes that
                // value rather than the element at that index.
                if (checked && !folderIDs.contains(id)) folderIDs.add(id);
                else if (!checked) folderIDs.remove(id);
                saveFolderIDs();
                loadPoints();
                showYear();
            });
            folders.addView(box);
        }
    }

    private void loadPoints() {
        points.clear();
        if (folderIDs.isEmpty()) points.addAll(Utils.db.getAllPointList(sortBy, 1));
        else points.addAll(Utils.db.getAllPointListByFolderList(sortBy, 1, folderIDs));
    }

    private void showYear() {
        yearTitle.setText(String.valueOf(year));
        grid.removeAllViews();
        for (int m = 1; m <= 12; m++) {
            MonthView view = new MonthView(this, year, m, points);
            // Row (m - 1) / 3 and weighted column (m - 1) % 3. For example, m = 5 gives row 1,
            // column 1. Zero width with weight 1 makes the three columns share the width equally.
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec((m - 1) / 3), GridLayout.spec((m - 1) % 3, 1f));
            lp.width = 0;
            view.setLayoutParams(lp);
            final int month = m;
            view.setOnClickListener(v -> returnMonth(month));
            grid.addView(view);
        }
    }

    /**
     * Reuses the launching intent, so any extras the caller sent go back along with the selected
     * year and month.
     */
    private void returnMonth(int month) {
        Intent intent = getIntent();
        intent.putExtra("selectedYear", year);
        intent.putExtra("selectedMonth", month);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResumeLockState(this);
    }

    /** A small month: its name, then the days in weeks from Sunday, dotted where entries exist. */
    private static class MonthView extends View {

        private final LocalDate first;
        private final Set<String> points;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density;

        MonthView(Context context, int year, int month, Set<String> points) {
            super(context);
            this.first = new LocalDate(year, month, 1);
            this.points = points;
            density = context.getResources().getDisplayMetrics().density;
            paint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Height is a 24dp title band plus six 16dp week rows plus 8dp of margin. Six rows
            // always fit, because a month spans at most six weeks. At density 2 this is 48 + 192 +
            // 16 = 256 px.
            setMeasuredDimension(width, (int) (24 * density + 6 * 16 * density + 8 * density));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cellW = getWidth() / 7f, cellH = 16 * density, top = 24 * density;
            paint.setColor(Color.rgb(0x21, 0x21, 0x21));
            paint.setTextSize(14 * density);
            // Full month name in the default locale; getMonths is zero-based, hence the minus one.
            canvas.drawText(new DateFormatSymbols().getMonths()[first.getMonthOfYear() - 1], getWidth() / 2f, 17 * density, paint);

            paint.setTextSize(9 * density);
            // Joda numbers the days Monday 1 through Sunday 7, so % 7 puts Sunday in column 0. A
            // month starting on a Wednesday (3) places day 1 in cell 3.
            int offset = first.getDayOfWeek() % 7;
            int days = first.dayOfMonth().getMaximumValue();
            for (int d = 1; d <= days; d++) {
                int cellIndex = offset + d - 1;
                float cx = (cellIndex % 7 + 0.5f) * cellW;
                // Row is cellIndex / 7. Day 31 with offset 6 lands in cell 36, which is row 5, the
                // sixth row.
                float cy = top + (cellIndex / 7 + 0.5f) * cellH;
                LocalDate date = first.withDayOfMonth(d);
                if (points.contains(date.toString())) {
                    // The dot is drawn before the number so that the number stays on top.
                    paint.setColor(Color.rgb(0xFF, 0xCC, 0x80));
                    canvas.drawCircle(cx, cy, 7 * density, paint);
                }
                // Column 0, Sunday, uses a different colour from the other days.
                paint.setColor(cellIndex % 7 == 0 ? Color.rgb(0xE5, 0x39, 0x35) : Color.rgb(0x42, 0x42, 0x42));
                // The 3dp drop roughly centres the 9dp text vertically around cy.
                canvas.drawText(String.valueOf(d), cx, cy + 3 * density, paint);
            }
        }
    }
}
