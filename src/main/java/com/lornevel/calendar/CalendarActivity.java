/*
 * Shows a month or week calendar whose days carry point markers for memos, and under it the
 * selected day's memos, either as a text list or as tiles of photos pulled out of each memo's
 * HTML. Saved preferences set the sort order, the first view, the list type and a folder filter.
 * The filter in multipleFolderIDs is state shared by the point query and the memo query. Calendar
 * date changes set selectedDate and reload the list. The year-month header slides the calendar
 * down to show a month picker, and closing it jumps to the picked month. Results from the memo
 * editor and the year screen re-query points and list.
 */
package com.lornevel.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lornevel.calendar.cardview.CardPagerDialog;
import com.lornevel.calendar.flowView.FlowTextAdapter;
import com.lornevel.calendar.gridview.CalendarParentAdapter;
import com.lornevel.dialog.MonthPickerClass;
import com.lornevel.diary.ViviAddActivity;
import com.lornevel.lib.errorview.ErrorView;
import com.lornevel.lib.ncalendar.calendar.Miui10Calendar;
import com.lornevel.lib.ncalendar.enumeration.CalendarState;
import com.lornevel.lib.ncalendar.enumeration.DateChangeBehavior;
import com.lornevel.lib.ncalendar.painter.InnerPainter;
import com.lornevel.photos.model.ItemImage;
import com.lornevel.photos.model.ItemList;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.utils.DateUtils;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.BaseActivity;
import com.lornevel.vivibook.R;
import com.lornevel.vivibook.ViviBookActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.joda.time.LocalDate;

public class CalendarActivity extends BaseActivity {

    private LinearLayout calendarView; //캘린더 뷰
    private View menuView; //메뉴 뷰
    private View frontView; // 앞면 뷰 (캘린더가 있는 곳)
    private ImageView menu;
    private LinearLayout nScrollLayout;
    /**
     * Set true only when the slide-down animation ends, and false only when the slide-up animation
     * finishes; the front view's touch handler reads it to decide whether to close the menu.
     */
    private boolean menuOpen; //메뉴 상태

    private Miui10Calendar nCalendar; //캘린더 뷰
    private TextView ymDate; //상단 현재 년도와 월 텍스트
    private RecyclerView nRecyclerView; //하단 리스트(노트)
    private CalendarParentAdapter parentAdapter;
    /**
     * Joda LocalDate.toString() text in ISO year-month-day form; it is the key for the memo query
     * and is sent as memo_date for new memos.
     */
    private String selectedDate; // 현재 날짜 기억
    private MonthPickerClass monthPickerClass; //년, 월 피커
    private ErrorView emptyView;
    private CardPagerDialog cardPagerDialog;

    private int mSortBy, mOrder;
    /**
     * Set after the editor returns RESULT_OK with data, so onBackPressed can report a change to
     * the caller.
     */
    private boolean isUpdateView;
    private ArrayList<Memo> memoArray = new ArrayList<>();
    /**
     * Empty means no folder filter: the queries below then ask for every folder.
     */
    private ArrayList<Integer> multipleFolderIDs = new ArrayList<>();
    ArrayList<String> pointArray = new ArrayList<>();
    /**
     * The calendar listener overwrites sYear and sMonth on every change and always sets sDay to 1.
     */
    int sYear, sMonth, sDay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_activity);

        // findViews must come first, because getPrefsData may call nCalendar.toWeek() and the
        // other steps use the views.
        findViews();
        getPrefsData();
        initUI();
        clickListener();
        // The saved folder filter is read first, so the first load shows only the chosen folders.
        multipleFolderIDs = initMultipleFolderIDs();
        setCalendarPoint();


        nCalendar.setOnCalendarChangedListener((baseCalendar, year, month, localDate, dateChangeBehavior) -> {
            setDateSpan(DateUtils.format(String.valueOf(year), String.valueOf(month)));
            // Only initialize and click changes set the date and reload the list; any other change
            // only updates the header and sYear/sMonth.
            if (localDate != null && (dateChangeBehavior == DateChangeBehavior.INITIALIZE ||
                    dateChangeBehavior == DateChangeBehavior.CLICK || dateChangeBehavior == DateChangeBehavior.CLICK_PAGE)) {
                selectedDate = localDate.toString();

                setRecycler(selectedDate);
            }
            sYear = year;
            sMonth = month;
            sDay = 1;

        });
    }

    private void initUI() {

    }

    private void findViews() {

        nCalendar = findViewById(R.id.nCalendar);
        ymDate = findViewById(R.id.list_ym_date);
        calendarView = findViewById(R.id.calendarView);
        menuView = findViewById(R.id.calendar_menuView);
        frontView = findViewById(R.id.calendar_frontView);
        nScrollLayout = findViewById(R.id.nScrollLayout);
        nRecyclerView = findViewById(R.id.nRecyclerView);
        emptyView = findViewById(R.id.emptyView);
        menu = findViewById(R.id.toolbar_menu);
    }

    private void getPrefsData() {

        mSortBy = Utils.pref.getInt("listSortBy", 0);
        // The default order depends on the sort: with listSortBy 2 and no saved listOrder the
        // order is 0, with any other sort it is 1.
        mOrder = Utils.pref.getInt("listOrder", mSortBy == 2 ? 0 : 1);

        //month 0, week 1
        if (Utils.pref.getInt("calendarFirstView", 0) == 1)
            nCalendar.toWeek();

    }

    private void setListAdapter() {

        // Value 0 means image tiles and any other value means text; the menu button's selected
        // state mirrors text mode, the same mapping the toolbar toggle saves.
        if (Utils.pref.getInt("calendarListType", 0) == 0) {
            menu.setSelected(false);
            setImageAdapter();
        } else {
            menu.setSelected(true);
            setTextAdapter();
        }
    }

    private void clickListener() {

        /**  날짜, 년도, 넘기기 메뉴 열기 */
        ymDate.setOnClickListener(view -> downTopAnimation());

        /** 날짜, 년도, 넘기기 메뉴 닫기 */
        frontView.setOnTouchListener((view, event) -> {
            // Touches inside the click interval are ignored; returning false in every case lets
            // the touch reach the views below.
            if (!Utils.clickInterval())
                return false;

            if (event.getAction() == MotionEvent.ACTION_DOWN && menuOpen)
                upTopAnimation();

            return false;
        });
    }

    private void setDateSpan(String dateString) {

        if (Utils.isKoJaLanguage()) {
            SpannableStringBuilder builder = new SpannableStringBuilder(dateString);
            // Shrinks the fifth character and the last character to 70%, so the string needs at
            // least five characters or setSpan throws.
            builder.setSpan(new RelativeSizeSpan(0.7f), 4, 5, 0);
            builder.setSpan(new RelativeSizeSpan(0.7f), dateString.length() - 1, dateString.length(), 0);
            ymDate.setText(builder);
        } else ymDate.setText(dateString);
    }


    private ArrayList<Integer> initMultipleFolderIDs() {
        ArrayList<Integer> returnIntegers = new ArrayList<>();
        // Stored as folder ids joined by a separator; an empty value yields an empty list, which
        // means no filter.
        String idStr = Utils.pref.getString("CalendarFolderIDs", "");

        if (!TextUtils.isEmpty(idStr)) {
            String[] IDs = idStr.split("―");

            for (String ID : IDs) {
                // A piece that is not a number makes parseInt throw NumberFormatException.
                int id = Integer.parseInt(ID);
                // Ids whose folder no longer exists in the database are dropped, so the filter
                // never points at deleted folders.
                if (Utils.db.getFolder(id) != null)
                    returnIntegers.add(id);
            }
        }

        return returnIntegers;

    }

    /**
     * Inverse of initMultipleFolderIDs; an empty list is saved as an empty string, which reads
     * back as no filter.
     */
    private void saveMultipleFolderIDs(ArrayList<Integer> mFIArray) {
        StringBuilder stringBuilder = new StringBuilder();
        int i = 0;

        for (int id : mFIArray) {
            // The separator goes only between ids, so [3, 7] is stored as 3, the separator, then
            // 7, with nothing before or after.
            if (i > 0)
                stringBuilder.append("―");

            stringBuilder.append(id);
            i++;
        }

        Utils.savePrefs("CalendarFolderIDs", stringBuilder.toString());
    }

    /**
     * 날짜 포인터 생성 (찍찍이)
     */

    private void setCalendarPoint() {

        if (multipleFolderIDs.isEmpty())
            pointArray = Utils.db.getAllPointList(mSortBy, mOrder);
        else
            pointArray = Utils.db.getAllPointListByFolderList(mSortBy, mOrder, multipleFolderIDs);

        // The cast assumes the calendar's painter is an InnerPainter; the point list drives the
        // day markers it draws.
        InnerPainter innerPainter = (InnerPainter) nCalendar.getCalendarPainter();
        innerPainter.setPointList(pointArray);

    }

    /**
     * 날짜 눌렀을 때 하단 리스트 생성
     */

    private void setRecycler(String date) {

        if (multipleFolderIDs.isEmpty())
            memoArray = Utils.db.getAllMemoForDate(date, mSortBy, mOrder);
        else
            memoArray = Utils.db.getAllMemoListByFolderList(date, mSortBy, mOrder, multipleFolderIDs);

        // Builds a fresh adapter on every call instead of updating the old one.
        setListAdapter();
    }

    /**
     * 텍스트 타입 리스트 설정
     */

    private void setTextAdapter() {

        FlowTextAdapter flowTextAdapter = new FlowTextAdapter(this, Glide.with(this), memoArray);

        nRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        nRecyclerView.setAdapter(flowTextAdapter);
        // Sets a new linear layout manager each time, then replays the list's entry animation.
        Utils.playLayoutAnimation(this, nRecyclerView, 1);

        emptyMemoList();
    }

    /**
     * 이미지 타입 리스트 설정
     */

    private void setImageAdapter() {

        ArrayList<ItemList> itemList = getItemList();
        parentAdapter = new CalendarParentAdapter(this, itemList);

        nRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        nRecyclerView.setAdapter(parentAdapter);

        Utils.playLayoutAnimation(this, nRecyclerView, 1);

        emptyMemoList();
    }

    /**
     * Visibility follows memoArray rather than the adapter, so in image mode a day whose memos
     * have no existing photo files still shows the list, not the empty view.
     */
    private void emptyMemoList() {

        boolean isEmpty = memoArray.isEmpty();
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        nRecyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    /**
     * 이미지 가져와서 나열 하기
     */

    private ArrayList<ItemList> getItemList() {

        ArrayList<ItemList> parentItemList = new ArrayList<>();
        // Running offset that gives every tile a position across all memos; if the first memo
        // yields 3 tiles (0 to 2), the next memo's tiles start at 3.
        int datePosition = 0;
        int columnSpan;

        for (int m = 0; m < memoArray.size(); m++) {

            Memo oriMemo = memoArray.get(m);
            String html = oriMemo.getHtml();

            ArrayList<String> images = new ArrayList<>();
            ArrayList<String> imagesSub = new ArrayList<>();

            if (!Utils.isEmpty(html)) {
                // Each block of the HTML is checked on its own; blocks that do not start with the
                // image marker add nothing.
                for (String str : html.split("\u3014\u2235\u3015")) {
                    if (str.startsWith("\u3014img\u3015")) {
                        // Captioned image: the part after the caption marker is the caption, the
                        // part before it holds one or two file entries.
                        if (str.contains("\u3014\uff04\u3015")) {

                            // Drops the five-character image marker so only the file data remains.
                            str = str.substring(5);
                            final String[] strArray2 = str.split("\u3014\uff04\u3015", -1);

                            // The limit -1 keeps an empty caption after the separator, so index 1
                            // is always there.
                            final String sub = strArray2[1];
                            String main = strArray2[0];

                            // A pair marker means two photos; each side's first field, before the
                            // field separator, is the file name under DIRECTORY_PHOTO.
                            if (main.contains("\u3014%\u3015")) {
                                final String[] array = main.split("\u3014%\u3015");

                                final String[] array2 = array[0].split("\u2015");
                                final String[] array4 = array[1].split("\u2015");

                                final String photo = PathUtils.DIRECTORY_PHOTO + array2[0];
                                // Only files present on disk are kept, and both photos of a pair
                                // get the same caption so images and imagesSub stay index-aligned.
                                if (PathUtils.fileExists(photo)) {
                                    images.add(photo);
                                    imagesSub.add(sub);
                                }

                                final String photo2 = PathUtils.DIRECTORY_PHOTO + array4[0];
                                if (PathUtils.fileExists(photo2)) {
                                    images.add(photo2);
                                    imagesSub.add(sub);
                                }

                            } else {
                                final String[] array3 = main.split("\u2015");
                                final String photo = PathUtils.DIRECTORY_PHOTO + array3[0];

                                if (new File(photo).exists()) {
                                    images.add(photo);
                                    imagesSub.add(sub);
                                }
                            }

                        } else if (str.contains("\u3014%\u3015")) {

                            str = str.substring(5);
                            final String[] array = str.split("\u3014%\u3015");
                            final String[] array2 = array[0].split("\u2015");
                            final String[] array4 = array[1].split("\u2015");

                            final String photo = PathUtils.DIRECTORY_PHOTO + array2[0];
                            if (new File(photo).exists()) {
                                images.add(photo);
                                imagesSub.add("");
                            }
                            final String photo2 = PathUtils.DIRECTORY_PHOTO + array4[0];
                            if (PathUtils.fileExists(photo2)) {
                                images.add(photo2);
                                imagesSub.add("");
                            }

                        } else {
                            str = str.substring(5);
                            final String[] array2 = str.split("\u2015");
                            final String photo = PathUtils.DIRECTORY_PHOTO + array2[0];
                            if (new File(photo).exists()) {
                                images.add(photo);
                                imagesSub.add("");
                            }
                        }
                    }
                }
            }

            ArrayList<ItemImage> imageGroupList = new ArrayList<>();
            // True once a large tile has been placed in the current run of nine tiles, so that run
            // gets no second large tile.
            boolean justOne = false;

            for (int i = 0; i < images.size(); i++) {
                final ItemImage imageGroup = new ItemImage(i + 1, images.get(i), imagesSub.get(i));

                // A tile starts with a 30% chance of being large (2x2) before the rules below
                // override it.
                if (Math.random() < 0.3f)
                    columnSpan = 2;
                else columnSpan = 1;

                // Trace for 3 images: i=0 is forced large and sets justOne; i=1 becomes small even
                // if drawn large, because justOne is set; i=2 is the last tile and is forced
                // small.
                if (i == 0) columnSpan = 2;
                // Indexes 17, 26 and so on (each run's ninth tile) are made large when no large
                // tile was placed in that run yet.
                if (i > 8 && i % 9 == 8 && !justOne) columnSpan = 2;
                if (i > 0 && i == images.size() - 1) columnSpan = 1;
                // justOne resets at indexes 0, 9, 18 and so on, starting a new run of nine in
                // which one large tile is allowed again.
                if (i % 9 == 0) justOne = false;
                if (columnSpan == 2 && !justOne) justOne = true;
                else if (columnSpan == 2) columnSpan = 1;

                imageGroup.setColumnSpan(columnSpan);
                // Row span equals column span, so every tile is square: 1x1 or 2x2.
                imageGroup.setRowSpan(columnSpan);
                imageGroup.setPosition(i + datePosition);
                imageGroupList.add(imageGroup);
            }

            // Memos with no existing photos add no group and do not advance datePosition.
            if (!imageGroupList.isEmpty()) {
                // The memo's folder is looked up one memo at a time; getMemoFolder must return a
                // folder, or getId() throws.
                String folderId = String.valueOf(Utils.db.getMemoFolder(oriMemo.getId()).getId());
                parentItemList.add(new ItemList(oriMemo.getId(), "", folderId, imageGroupList));
                datePosition += imageGroupList.size();
            }
        }

        return parentItemList;
    }

    /**
     * Puts the list in the static Utils.mMemoArray for the editor to read, and opens it in mode 1
     * at the given position; mode 0 in floating() creates a memo.
     */
    public void CalendarListItemClick(ArrayList<Memo> mMemoArray, int position) {

        Utils.mMemoArray = mMemoArray;

        Intent intent = new Intent(this, ViviAddActivity.class);
        intent.putExtra("memo_mode", 1);
        intent.putExtra("position", position);

        // RESULT_CALENDAR is shared with new memos, so edits and additions both refresh the
        // calendar on return.
        Utils.animActivityForResult(this, intent, Utils.RESULT_CALENDAR);
    }

    /**
     * 오늘날짜로 이동
     */

    public void toToday() {

        // The list is reloaded here only when the calendar has no checked dates or today is not
        // among them; otherwise the shown list stays as it is.
        nCalendar.toToday();
        LocalDate todayDate = new LocalDate();
        if (nCalendar.getTotalCheckedDateList() == null || !nCalendar.getTotalCheckedDateList().contains(todayDate)) {
            selectedDate = todayDate.toString();
            setRecycler(selectedDate);
        }
    }

    /**
     * 해당 년, 월로 이동 (점프 메뉴)
     */

    public void jumpMonth(int year, int month) {
        nCalendar.jumpMonth(year, month);
    }

    /**
     * 해당 년, 월, 일로 이동
     */

    public void jumpDate(String day) {
        nCalendar.jumpDate(day);
    }

    /**
     * 캘린더 접기
     */

    public void fold() {
        // Toggles between week and month; any state other than WEEK goes to week.
        if (nCalendar.getCalendarState() == CalendarState.WEEK)
            nCalendar.toMonth();
        else if (nCalendar.getCalendarState() != CalendarState.WEEK)
            nCalendar.toWeek();
    }

    /**
     * 상단 툴 박스 메뉴 버튼들 (닫기, 이미지스타일, 오늘, 년도 표시)
     */

    public void toolbar(View view) {
        // Dispatches on the clicked view's id; ids not listed do nothing.
        switch (view.getId()) {
            case R.id.toolbar_close:
                onBackPressed();
                break;
            case R.id.toolbar_menu:
                // The new selected state decides both the saved calendarListType and the adapter,
                // keeping the mapping setListAdapter reads: selected is 1 (text), not selected is
                // 0 (images).
                menu.setSelected(!menu.isSelected());

                if (menu.isSelected()) {
                    Utils.savePrefs("calendarListType", 1);
                    setTextAdapter();
                } else {
                    Utils.savePrefs("calendarListType", 0);
                    setImageAdapter();
                }
                break;
            case R.id.toolbar_year:
                Intent intent1 = new Intent(this, YearCalendarActivity.class);
                // Sends the shown year. The year screen's result is handled under
                // RESULT_CALENDAR_YEAR.
                intent1.putExtra("selectedYear", sYear);
                // The current sort is sent along with the year.
                intent1.putExtra("mSortBy", mSortBy);
                Utils.animActivityForResult(this, intent1, Utils.RESULT_CALENDAR_YEAR);
                break;

            case R.id.toolbar_today:
                toToday();
                break;
        }
    }

    /**
     * 메모 추가 [플로팅 버튼]
     */

    public void floating(View view) {

        // Mode 0 creates a memo on the selected date; the RESULT_CALENDAR result then refreshes
        // points and list.
        Intent intent = new Intent(this, ViviAddActivity.class);
        intent.putExtra("memo_mode", 0);
        intent.putExtra("memo_date", selectedDate);
        Utils.callActivityForResult(this, intent, Utils.RESULT_CALENDAR);
    }


    public void fullscreenPhotoView(int position, final List<ItemImage> mImageList, String memoColor) {
        // Opens no second dialog while one is already showing.
        if (!isShowCardPager()) {
            // sDay is passed as set by the calendar listener, which always makes it 1.
            cardPagerDialog = new CardPagerDialog(this, position, mImageList, memoColor, sYear, sMonth, sDay);
            cardPagerDialog.setOnDismissListener(dialog -> {

            });
            cardPagerDialog.show();
        }
    }

    private boolean isShowCardPager() {
        return cardPagerDialog != null && cardPagerDialog.isShowing();
    }

    /**
     * Re-queries the day markers and the selected day's memos with the current folder filter.
     */
    private void UpdateCalendar() {

        setCalendarPoint();
        setRecycler(selectedDate);

    }


    private void downTopAnimation() {

        // The front view is shown so its touch listener can close the menu.
        frontView.setVisibility(View.VISIBLE);

        // Type 0 is Animation.ABSOLUTE, so the calendar slides down by the dimen_160 size in
        // pixels, and setFillAfter keeps it there after the animation ends.
        final TranslateAnimation anim = new TranslateAnimation(0, 0.0f, 0, 0.0f, 0, 0.0f, 0, getResources().getDimension(R.dimen.dimen_160));
        final Interpolator interpolator = AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_decelerate_interpolator);
        anim.setInterpolator(interpolator);
        anim.setDuration(400);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {

                // The menu fades in only after the slide has finished.
                final Animation anima = new AlphaAnimation(0.0f, 1.0f);
                anima.setDuration(300);

                menuView.setVisibility(View.VISIBLE);
                menuView.setAnimation(anima);

                // The picker is created once and set up again from sYear and sMonth on every
                // opening.
                if (monthPickerClass == null)
                    monthPickerClass = new MonthPickerClass();

                monthPickerClass.init(CalendarActivity.this, sYear, sMonth);

                menuOpen = true;
            }
        });
        calendarView.startAnimation(anim);
    }

    private void upTopAnimation() {

        // The menu is hidden at once, with a fade-out attached.
        final Animation anima = new AlphaAnimation(1.0f, 0.0f);
        anima.setDuration(200);

        menuView.setVisibility(View.GONE);
        menuView.setAnimation(anima);

        // The reverse slide, from dimen_160 pixels down back to 0.
        final TranslateAnimation anim = new TranslateAnimation(0, 0.0f, 0, 0.0f, 0, getResources().getDimension(R.dimen.dimen_160), 0, 0.0f);
        final Interpolator interpolator = AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_decelerate_interpolator);
        anim.setInterpolator(interpolator);
        anim.setDuration(400);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {

                anim.setFillAfter(false);

                if (monthPickerClass != null) {
                    int year = monthPickerClass.selectedYear;
                    int month = monthPickerClass.selectedMonth;

                    // Jumps only when the picked year or month differs from the shown one.
                    if (year != sYear || month != sMonth) {

                        // A year outside 1900 to 2100 shows a toast and returns before menuOpen
                        // and frontView are reset.
                        if (year < 1900 || year > 2100) {
                            Utils.ShowToast(CalendarActivity.this, getString(R.string.N_disabledString));
                            return;
                        } else {
                            // sYear and sMonth are set before the jump; the calendar listener sets
                            // them again when the page changes.
                            sYear = year;
                            sMonth = month;

                            jumpMonth(sYear, sMonth);
                        }
                    }
                }

                menuOpen = false;
                frontView.setVisibility(View.GONE);
            }
        });
        calendarView.startAnimation(anim);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case Utils.RESULT_CALENDAR:
                // Refreshes only when the editor returns RESULT_OK with data, and marks the view
                // as changed for onBackPressed.
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        UpdateCalendar();
                        isUpdateView = true;
                    }
                }
                break;
            case Utils.RESULT_CALENDAR_YEAR:
                // The saved filter is read back and compared as sets in both directions, so [1, 2]
                // and [2, 1] count as equal and cause no reload, whatever resultCode is.
                ArrayList<Integer> newMFolderIDs = initMultipleFolderIDs();
                if (!newMFolderIDs.containsAll(multipleFolderIDs) || !multipleFolderIDs.containsAll(newMFolderIDs)) {
                    // Keeps a separate copy of the new list as the filter.
                    multipleFolderIDs = (ArrayList<Integer>) newMFolderIDs.clone();
                    UpdateCalendar();
                }

                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // Missing extras fall back to the current year and month; Calendar.MONTH
                        // is zero-based, hence the +1.
                        int year = data.getIntExtra("selectedYear", Calendar.getInstance().get(Calendar.YEAR));
                        int month = data.getIntExtra("selectedMonth", Calendar.getInstance().get(Calendar.MONTH) + 1);
                        jumpMonth(year, month);
                    }
                }
                break;
        }

        // Cleared after every result, whatever the request code.
        Utils.lockState2 = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResumeLockState(this);
    }

    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        // When opened with start_calendar, back starts ViviBookActivity instead of returning a
        // result.
        if (intent.hasExtra("start_calendar"))
            startActivity(new Intent(this, ViviBookActivity.class));
        else {
            // RESULT_OK is set only if a memo change refreshed this screen; the calling intent is
            // handed back as the data.
            if (isUpdateView)
                setResult(RESULT_OK, intent);
        }

        finish();
        // The slide animations play as this activity finishes.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
