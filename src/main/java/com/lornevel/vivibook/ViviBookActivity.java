/*
 * Runs the main screen: a four-page pager of folders, timeline, photos and stories, wrapped in a
 * two-sided slide menu. The left menu holds the profile and sync status; the right menu holds a
 * monthly chart and the list options. memoListArray loads one memo list, memoArray, from the
 * database. It applies the view mode (everything or one year-month), the sort and order
 * preferences and the timeline folder filter, and the timeline, photos and stories pages are all
 * built from that list. TabPagerAdapter builds pages lazily, so their adapters can be null until
 * first shown, and the Update methods check for that. Child screens report back through
 * onActivityResult, which decides which lists to reload and when to call
 * saveTime_launchBackupMemo; onPause, onResume and onActivityResult share Utils.lockState to
 * decide when the lock screen appears.
 */
package com.lornevel.vivibook;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lornevel.calendar.CalendarActivity;
import com.lornevel.dialog.AdDialog;
import com.lornevel.dialog.ColorPickerDialog;
import com.lornevel.dialog.CustomDialog;
import com.lornevel.dialog.MonthPickerClass;
import com.lornevel.dialog.sfolderdialog.SFolderDialog;
import com.lornevel.diary.ViviAddActivity;
import com.lornevel.folder.FolderAddActivity;
import com.lornevel.folder.FolderListAdapter;
import com.lornevel.folder.GroupFolderActivity;
import com.lornevel.folder.helper.SimpleItemTouchHelperCallback;
import com.lornevel.group2.SearchFilterActivity;
import com.lornevel.group2.TrashActivity;
import com.lornevel.inapp.PurchaseHistory;
import com.lornevel.lib.bitmap.BitmapUtils;
import com.lornevel.lib.chart.charts.LineChart;
import com.lornevel.lib.chart.data.Entry;
import com.lornevel.lib.chart.data.LineData;
import com.lornevel.lib.chart.data.LineDataSet;
import com.lornevel.lib.chart.formatter.DefaultValueFormatter;
import com.lornevel.lib.chart.formatter.IFillFormatter;
import com.lornevel.lib.chart.interfaces.dataprovider.LineDataProvider;
import com.lornevel.lib.chart.interfaces.datasets.ILineDataSet;
import com.lornevel.lib.errorview.ErrorView;
import com.lornevel.lib.focuslayoutmanager.FocusLayoutManager;
import com.lornevel.lib.residemenu.ResideMenu;
import com.lornevel.lib.residemenu.ResideMenuItem;
import com.lornevel.lib.springylib.SpringAnimationType;
import com.lornevel.lib.springylib.SpringyAnimator;
import com.lornevel.list.TimelineAdapter;
import com.lornevel.nav.SettingsActivity;
import com.lornevel.photo.PhotoFullScreenActivity;
import com.lornevel.photos.ParentAdapter;
import com.lornevel.photos.model.ItemImage;
import com.lornevel.photos.model.ItemList;
import com.lornevel.sqlite.helper.ViviDBHelper;
import com.lornevel.sqlite.table.Cover;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.story.StoryAdapter;
import com.lornevel.story.StoryMovieActivity;
import com.lornevel.sync.NetworkUtils;
import com.lornevel.sync.SyncActivity;
import com.lornevel.utils.DateUtils;
import com.lornevel.utils.HolidayUtils;
import com.lornevel.utils.HtmlUtils;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.PermissionUtils;
import com.lornevel.utils.Utils;
import com.google.android.material.tabs.TabLayout;
import com.meg7.widget.SvgImageView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ViviBookActivity extends SyncActivity implements FolderListAdapter.OnStartDragListener, View.OnClickListener {
    /**
     * Static handle set to this instance in initUtils during onCreate, so it points at the most
     * recently created instance.
     */
    public static Activity PopActivity;
    private RelativeLayout container;
    private FrameLayout main_bottom;
    private LinearLayout selected_bottom;
    private TextView main_title, s_title;
    private ImageView main_button, action_01, action_02;
    private TextView prevNavView;
    private SFolderDialog sDialog;
    /**
     * Time of the last back press that showed the exit toast; nfinish compares against it for the
     * two-second double press.
     */
    private long pressTime;
    /**
     * Year and month (1 to 12) of the month the timeline shows when viewBy is 1; changed by the
     * month arrows and by the month picker.
     */
    private int mYear, mMonth;

    private MonthPickerClass monthPickerClass;

    private CardView cardView;
    private View menuView, frontView;
    private View listYm;
    private TextView ymDate;
    /**
     * Set true when downTopAnimation finishes opening the month picker and false when
     * upTopAnimation finishes closing it; the front view's touch handler and the back key read it.
     */
    private boolean menuOpen;

    /**
     * Marks the right-menu chart and counts as stale. It starts true, so the first opening of the
     * right menu reloads them even though setupChart already filled the chart.
     */
    private boolean updateChart = true;

    /**
     * Sort preference passed to every memo query and to the timeline adapter. A value of 2 makes 0
     * the default for mOrder instead of 1.
     */
    private int mSortBy = 0;
    /**
     * 0 reverses the list returned by the query in memoListArray; 1 keeps the query's order.
     */
    private int mOrder = 1;
    private int viewBy = 1; // 0 all, 1 month

    // ResideMenu
    private ResideMenu resideMenu;
    private SvgImageView navAvatar, navCover;
    private EditText navName;
    private ImageView navEdit;
    private TextView diaryCount, photoCount;
    private LinearLayout syncInfo;
    private LineChart mChart;
    private ResideMenuItem itemCalendar, itemSearch, itemTrash, itemSettings;

    // Folder
    private RecyclerView folderList;
    private FolderListAdapter folderAdapter;
    private ItemTouchHelper mItemTouchHelper;

    // Timeline
    private RecyclerView memoList;
    private TimelineAdapter memoAdapter;
    private ErrorView memoEmpty;

    // Photos
    private RecyclerView photosList;
    private ParentAdapter parentAdapter;
    private ErrorView photosEmpty;

    // Story
    private RecyclerView storyList;
    private StoryAdapter storyAdapter;
    private FocusLayoutManager focusLayoutManager;
    private TextView storyTitle;
    private ErrorView storyEmpty;
    /**
     * Position of the folder or story item that last opened a child screen, so onActivityResult
     * can notify that item with the transition payload; storyJumpClick also stores it.
     */
    private int adapterPos;
    private ViewPager viewPager;

    ////////////////////////////////////////////////////////////////////////////////

    private ArrayList<Memo> memoArray = new ArrayList<>();
    /**
     * Folder ids the timeline is limited to; an empty list means no folder filter. Loaded from and
     * saved to the ListFolderIDs preference.
     */
    private ArrayList<Integer> multipleFolderIDs = new ArrayList<>();
    private ArrayList<Folder> folderArray = new ArrayList<>();
    private ArrayList<ItemList> mItemList = new ArrayList<>();

    /**
     * Folder waiting for delete confirmation; set in FolderDeleteItemClick and read by
     * deleteFolderClickListener.
     */
    private Folder sFolder;

    /**
     * Set once the lock screen has been shown during this activity's life; it selects the lock
     * screen's transition and, with the check-once preference, suppresses later locks.
     */
    private boolean isStart = false;

    ////////////////////////////////////////////////////////////////////////////////

    private ResideMenu.OnMenuListener menuListener = new ResideMenu.OnMenuListener() {
        // When the left menu opens while syncStatus reads sync, the sync icon spins; when the
        // right menu opens, the chart and counts reload only if markChartStale was called since
        // the last reload.
        @Override
        public void openMenu() {
            if (resideMenu.isDirectionLeft() && NetworkUtils.syncStatus.equals("sync")) {
                sync_icon.startAnimation(AnimationUtils.loadAnimation(ViviBookActivity.this, R.anim.rotate_around));
            }
            if (!resideMenu.isDirectionLeft() && updateChart) {
                updateChartData();
            }
        }

        // Closing either menu ends name editing, which saves avatar and name, and applies the list
        // options. The right menu's radio buttons only write preferences, so this is where viewBy
        // and mOrder catch up with them.
        @Override
        public void closeMenu() {
            if (navName.isEnabled()) {
                navName.setEnabled(false);
                navAvatar.bringToFront();
                saveAvatar();
            }

            boolean viewByChanged = false;
            if (viewBy != Utils.pref.getInt("listViewBy", 1)) {
                viewBy = Utils.pref.getInt("listViewBy", 1);
                viewByChanged = true;
            }

            // The listOrder default depends on mSortBy exactly as in initUtils, so a missing
            // preference compares against the same value that was loaded.
            boolean orderChanged = false;
            int defaultOrder = mSortBy == 2 ? 0 : 1;
            if (mOrder != Utils.pref.getInt("listOrder", defaultOrder)) {
                mOrder = Utils.pref.getInt("listOrder", defaultOrder);
                orderChanged = true;
            }

            // A view mode change needs a new query. memoListArray runs after mOrder was updated
            // above, so the new order is applied in the same pass. Example: switching from month
            // to all with order 0 reloads everything and reverses it once.
            if (viewByChanged) {
                memoListArray();
                listYmVisibility();
            } else if (orderChanged) {
                // When only the order changed, reversing the current list in place is enough,
                // because the two orders in memoListArray differ only by that final reversal.
                Collections.reverse(memoArray);
            }

            // updateMainView reloads the visible page with a layout animation and the other pages
            // without one.
            if (viewByChanged || orderChanged) updateMainView();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        initAds();
        initUtils();
        showUpdate();
        findViews();
        // initData needs mSortBy, mOrder and viewBy from initUtils. setUpResideMenu needs
        // cardView from findViews and the loaded order settings for its radio buttons.
        initData();
        initUI();
        setUpResideMenu();
        // initCover fills navAvatar and navName, which setUpResideMenu finds in the left menu, so
        // it must run after that call.
        initCover();
        clickListener();
        savedFields();
        syncGDrive();
    }

    ////////////////////////////////////////////////////////////////////////////////

    private void setUpResideMenu() {
        // dispatchTouchEvent forwards every touch to this menu, so it has to exist once onCreate
        // returns.
        resideMenu = new ResideMenu(this);
        resideMenu.setBackground(R.color.nav_background);
        resideMenu.attachToActivity(this);
        resideMenu.setMenuListener(menuListener);
        resideMenu.setScaleValue(0.85f);
        // The pager is registered as an ignored view of the menu's touch handling, leaving its
        // swipes to the pager.
        resideMenu.addIgnoredView(viewPager);

        // The calendar entry exists only for premium users; otherwise itemCalendar stays null and
        // no real view matches that branch in onClick.
        if (Utils.isPremium()) {
            itemCalendar = new ResideMenuItem(this, R.drawable.ic_nav_calendar, getString(R.string.vivi_067));
            resideMenu.addMenuItem(itemCalendar);
            itemCalendar.setOnClickListener(this);
        }

        itemSearch = new ResideMenuItem(this, R.drawable.ic_nav_search, getString(R.string.vivi_002));
        itemTrash = new ResideMenuItem(this, R.drawable.ic_nav_trash, getString(R.string.memo_001));
        itemSettings = new ResideMenuItem(this, R.drawable.ic_nav_settings, getString(R.string.vivi_003));

        resideMenu.addMenuItem(itemSearch);
        resideMenu.addMenuItem(itemTrash);
        resideMenu.addMenuItem(itemSettings);

        itemSearch.setOnClickListener(this);
        itemTrash.setOnClickListener(this);
        itemSettings.setOnClickListener(this);

        //set width of the left and right menus
        View leftMenuView = resideMenu.getLeftMenuView();
        // Each side menu is padded by 45% of the screen width on the side facing the content, so
        // its items use the other 55%. Example: on a 1080-pixel-wide screen the padding is 486
        // pixels.
        leftMenuView.setPadding(0, 0, Utils.SCREEN_WIDTH * 45 / 100, 0);

        navAvatar = leftMenuView.findViewById(R.id.nav_avatar);
        navCover = leftMenuView.findViewById(R.id.nav_cover);
        navName = leftMenuView.findViewById(R.id.nav_name);
        navEdit = leftMenuView.findViewById(R.id.nav_edit);
        sync_icon = leftMenuView.findViewById(R.id.sync_icon);
        sync_date = leftMenuView.findViewById(R.id.sync_date);
        sync_fail = leftMenuView.findViewById(R.id.sync_fail);
        syncInfo = leftMenuView.findViewById(R.id.sync_layout);

        navAvatar.setOnClickListener(this);
        navEdit.setOnClickListener(this);
        syncInfo.setOnClickListener(this);

        View rightMenuView = resideMenu.getRightMenuView();
        rightMenuView.setPadding(Utils.SCREEN_WIDTH * 45 / 100, 0, 0, 0);

        mChart = rightMenuView.findViewById(R.id.barChart);
        setupChart();

        TextView navVersion = rightMenuView.findViewById(R.id.nav_version);
        navVersion.setText(String.format(getString(R.string.vivi_086), Utils.getVersionName(this)));

        diaryCount = rightMenuView.findViewById(R.id.diary_count);
        photoCount = rightMenuView.findViewById(R.id.photo_count);

        RadioGroup radioGroupViewBy = rightMenuView.findViewById(R.id.radioGroup_viewBy);
        RadioGroup radioGroupOrder = rightMenuView.findViewById(R.id.radioGroup_order);

        // Totals shown at setup; updateChartData refreshes them later when the chart is marked
        // stale.
        final int total = Utils.db.getAllMemoCount();
        final int total_image = Utils.db.getAllMemoImageCount();

        diaryCount.setText(String.valueOf(total));
        photoCount.setText(String.valueOf(total_image));

        // Radio states are set before the change listeners below are attached, so restoring them
        // writes no preference. Values other than 0 and 1 leave the group unchecked.
        switch (mOrder) {
            case 0:
                ((RadioButton) rightMenuView.findViewById(R.id.radio_01)).setChecked(true);
                break;
            case 1:
                ((RadioButton) rightMenuView.findViewById(R.id.radio_02)).setChecked(true);
                break;
        }

        switch (viewBy) {
            case 0: //all
                ((RadioButton) rightMenuView.findViewById(R.id.radio_03)).setChecked(true);
                break;
            case 1: //month
                ((RadioButton) rightMenuView.findViewById(R.id.radio_04)).setChecked(true);
                break;
        }

        // These listeners only store the choice; closeMenu reloads or reverses the list when the
        // menu shuts.
        radioGroupOrder.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.radio_01:
                    Utils.savePrefs("listOrder", 0);
                    break;
                case R.id.radio_02:
                    Utils.savePrefs("listOrder", 1);
                    break;
            }
        });

        radioGroupViewBy.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.radio_03: //all
                    Utils.savePrefs("listViewBy", 0);
                    break;
                case R.id.radio_04: //month
                    Utils.savePrefs("listViewBy", 1);
                    break;
            }
        });

        // While the menu is closed its background is transparent and the card has square corners;
        // toggleDrawer restores the radius before opening.
        if (!resideMenu.isOpened()) {
            resideMenu.setAlphaBackground(0f);
            cardView.setRadius(0);
        }
    }

    /**
     * Builds the title, a space and the count, with the count drawn 1.6 times larger. Example:
     * title Diary and count 12 give Diary 12, and the span runs from index 6 to the end.
     */
    private SpannableString countSpannableText(String title, int count) {
        String num = String.valueOf(count);
        String num_title = title + " " + num;

        SpannableString ss = new SpannableString(num_title);
        int start = num_title.indexOf(num);
        ss.setSpan(new RelativeSizeSpan(1.6f), start, ss.length(), 0);
        return ss;
    }

    /**
     * Hands every touch to the menu's own dispatchTouchEvent and returns its result, so resideMenu
     * must be set before the first touch arrives.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return resideMenu.dispatchTouchEvent(ev);
    }

    /**
     * Closes an open menu; otherwise rounds the card and opens the menu with the given side value.
     * actionItemClick passes 0 from the nav button and 1 from action_01 outside the albums page.
     */
    public void toggleDrawer(int value) {
        if (resideMenu.isOpened()) {
            resideMenu.closeMenu();
        } else {
            setCardViewRadius(Utils.RADIUS);
            resideMenu.openMenu(value);
        }
    }

    public void setCardViewRadius(float radius) {
        cardView.setRadius(radius);
    }

    //ResideMenu
    private void setupChart() {
        // background color
        mChart.setBackgroundColor(Color.TRANSPARENT);
        // disable description text
        mChart.getDescription().setEnabled(false);
        mChart.setDrawGridBackground(false);
        mChart.setTouchEnabled(false);
        mChart.setDragEnabled(false);
        mChart.setScaleEnabled(false);
        mChart.setPinchZoom(false);

        //Legend
        mChart.getLegend().setEnabled(false);

        //X
        mChart.getXAxis().setEnabled(false);

        //Left
        mChart.getAxisLeft().setEnabled(false);

        //Right
        mChart.getAxisRight().setEnabled(false);

        // setChartData fills the chart with eight monthly counts, then the line is revealed along
        // the x axis with animateX(1000).
        setChartData();
        mChart.animateX(1000);
    }

    /**
     * Loads memo counts for the current month and the seven months before it, as x positions 0 to
     * 7 with the oldest month first.
     */
    private void setChartData() {
        ArrayList<Entry> values = new ArrayList<>();

        Calendar calendar = Calendar.getInstance();
        // Stepping back seven months first lets the loop move forward one month per entry.
        // Example: in month 3 of year Y the loop starts at month 8 of year Y-1, and entry 7 is
        // month 3 of Y. The query key is the year, a dash and Utils.doubleString of the 1-based
        // month.
        calendar.add(Calendar.MONTH, -7);
        for (int i = 0; i < 8; i++) {
            if (i != 0) calendar.add(Calendar.MONTH, 1);
            float val = Utils.db.getMonthMemoCount(calendar.get(Calendar.YEAR) + "-" + Utils.doubleString(calendar.get(Calendar.MONTH) + 1), 0);
            values.add(new Entry(i, val, null));
        }

        // After the first call the existing data set is reused and only its values are replaced,
        // keeping the styling set in the else branch.
        if (mChart.getData() != null &&
                mChart.getData().getDataSetCount() > 0) {
            LineDataSet set1 = (LineDataSet) mChart.getData().getDataSetByIndex(0);
            set1.setValues(values);
            set1.notifyDataSetChanged();
            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();
        } else {
            LineDataSet set1;

            // create a dataset and give it a type
            set1 = new LineDataSet(values, "DataSet 1");

            // white lines and points
            set1.setDrawIcons(false);
            set1.setColor(Color.WHITE);
            set1.setCircleColor(Color.WHITE);
            set1.setLineWidth(1f);
            set1.setCircleRadius(4.5f);
            set1.setCircleHoleRadius(3.5f);
            set1.setCircleHoleColor(ContextCompat.getColor(this, R.color.colorPrimary));
            set1.setValueTextSize(10f);
            set1.setValueTextColor(Color.WHITE);
            // Point labels are drawn with zero decimals, so counts show as whole numbers.
            set1.setValueFormatter(new DefaultValueFormatter(0));

            set1.setDrawFilled(true);
            // The filled area reaches down to the left axis minimum even though that axis is
            // hidden.
            set1.setFillFormatter(new IFillFormatter() {
                @Override
                public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                    return mChart.getAxisLeft().getAxisMinimum();
                }
            });
            set1.setFillDrawable(ContextCompat.getDrawable(this, R.drawable.chart_fade));

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);
            LineData data = new LineData(dataSets);
            mChart.setData(data);
        }
    }

    /**
     * Only marks the chart stale; the refresh itself happens in updateChartData when the right
     * menu opens.
     */
    private void markChartStale() {
        updateChart = true;
    }

    /**
     * Runs when the right menu opens. It reloads the chart values and both counts only while
     * updateChart is set, then clears the flag, so later openings with no data change run no
     * queries.
     */
    private void updateChartData() {
        if (updateChart) {
            setChartData();
            diaryCount.setText(String.valueOf(Utils.db.getAllMemoCount()));
            photoCount.setText(String.valueOf(Utils.db.getAllMemoImageCount()));
            updateChart = false;
        }
    }

    //Data&UI

    private void initUtils() {
        // The current view comes from the startView preference and is also used as the pager's
        // starting page in initMainTab.
        PopActivity = this;

        Utils.currentView = Utils.pref.getInt("startView", 0);
        // The calendar is not one of the four pages, so a calendar start is shown as the timeline.
        if (Utils.currentView == Utils.CALENDAR) {
            Utils.currentView = Utils.TIMELINE;
        }

        // Loaded before initData, because memoListArray filters by these folder ids.
        multipleFolderIDs = initMultipleFolderIDs();

        mSortBy = Utils.pref.getInt("listSortBy", 0);
        // The order default follows the sort: listSortBy 2 gives a default order of 0, and any
        // other sort gives 1.
        mOrder = Utils.pref.getInt("listOrder", mSortBy == 2 ? 0 : 1);
        viewBy = Utils.pref.getInt("listViewBy", 1); //0 all, 1 month

        // On a Korean-language device the first start sets the holiday list to the entry that
        // initHolidays reads from HolidayUtils.getKoreaHolidays. The CountryKo flag keeps this
        // from running again, even after the user changes the list.
        if (Utils.language.equals("ko") && !Utils.pref.getBoolean("CountryKo", false)) {
            Utils.edit.putString("CountryList", "Holiday_30");
            Utils.edit.putBoolean("CountryKo", true);
            Utils.edit.commit();
        }

        initHolidays();

        Utils.downloadList.clear();
    }

    private void findViews() {
        main_title = findViewById(R.id.main_title);
        main_button = findViewById(R.id.main_button);

        main_bottom = findViewById(R.id.tab_bottom);
        selected_bottom = findViewById(R.id.selected_bottom);

        menuView = findViewById(R.id.main_menuView);
        frontView = findViewById(R.id.main_frontView);
        cardView = findViewById(R.id.cardView);
        container = findViewById(R.id.container);

        action_01 = findViewById(R.id.action_01);
        action_02 = findViewById(R.id.action_02);
        s_title = findViewById(R.id.selected_title);

        listYm = findViewById(R.id.list_ym);
        ymDate = findViewById(R.id.list_ym_date);
    }

    /**
     * initDate must come before memoListArray, whose month query is keyed by mYear and mMonth.
     */
    public void initData() {
        initDate();
        memoListArray();
    }

    private void initDate() {
        GregorianCalendar calendar = new GregorianCalendar();
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH) + 1; //0-11 add +1
    }

    /**
     * Loads memoArray in three steps: the query (all memos, or one year-month), the optional
     * folder filter, then the optional reversal. The filter looks up each memo's folder
     * separately, so it costs one database call per memo.
     */
    private void memoListArray() {
        if (viewBy == 0) {
            memoArray = Utils.db.getAllMemoList(mSortBy);
        } else {
            // The key is the year, a dash and Utils.doubleString(mMonth), the same form
            // setChartData uses.
            memoArray = Utils.db.getMonthlyMemoList(mYear + "-" + Utils.doubleString(mMonth), mSortBy);
        }
        // The timeline's folder filter (ListFolderIDs) keeps the entries of the chosen folders.
        if (!multipleFolderIDs.isEmpty()) {
            ArrayList<Memo> filtered = new ArrayList<>();
            for (Memo memo : memoArray)
                if (multipleFolderIDs.contains(Utils.db.getMemoFolder(memo.getId()).getId())) filtered.add(memo);
            memoArray = filtered;
        }

        // Reversal comes last so it applies to the filtered list; closeMenu relies on this when it
        // only reverses memoArray.
        if (mOrder == 0) Collections.reverse(memoArray);
    }

    /**
     * The pages built through initMainTab read memoArray, which initData has already loaded.
     */
    private void initUI() {
        setToolbarItems();
        listYmVisibility();
        initMainTab();
        startSpringAnimation();
    }

    //Sync Google Drive
    private void syncGDrive() {
        // Starts a sync through startSyncDiaryGDrive only when GET_ACCOUNTS is already granted and
        // the isIntro preference is true; no permission is requested here.
        if (PermissionUtils.hasPermission(this, Manifest.permission.GET_ACCOUNTS)) {
            if (Utils.pref.getBoolean("isIntro", false)) {
                startSyncDiaryGDrive();
            }
        }
    }

    private void initMainTab() {
        viewPager = findViewById(R.id.main_viewPager);

        TabPagerAdapter adapter = new TabPagerAdapter(this);

        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(adapter);
        // Utils.currentView is used directly as the page index, the same positions that
        // onPageSelected maps back to view constants.
        viewPager.setCurrentItem(Utils.currentView, false);
        // With four pages, a limit of 3 keeps every page alive once created, so the list, adapter
        // and empty-view fields set by the page builders stay attached while switching tabs.
        viewPager.setOffscreenPageLimit(3);

        TabLayout tabLayout = findViewById(R.id.main_tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        // Icons are set after setupWithViewPager, which creates one tab per page, so tabs 0 to 3
        // exist.
        tabLayout.getTabAt(0).setIcon(R.drawable.ic_nav_album_s);
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_nav_timeline_s);
        tabLayout.getTabAt(2).setIcon(R.drawable.ic_nav_photo_s);
        tabLayout.getTabAt(3).setIcon(R.drawable.ic_nav_story_s);
        // Adds a right margin of dimen_88 to the second child of the TabLayout's first child view,
        // pushing the tabs after it away from the second.
        View i = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(1);
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) i.getLayoutParams();
        p.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.dimen_88), 0);
        i.requestLayout();
    }

    /**
     * Jump mode is on only while the stories page is shown and action_02 has been toggled to
     * selected in actionItemClick.
     */
    public boolean isJumpMode() {
        return (Utils.currentView == Utils.STORIES) && action_02.isSelected();
    }

    public void clickListener() {
        // The floating button always opens the editor in mode 0.
        main_button.setOnClickListener(view -> NewMemoIntent(0));

        // downTopAnimation shows the front view while the month picker is open and upTopAnimation
        // hides it again; a press on it closes the picker.
        frontView.setOnTouchListener((view, motionEvent) -> {
            // Touches inside the click interval are ignored. Every path returns false, so the view
            // never consumes the event.
            if (!Utils.clickInterval()) {
                return false;
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (menuOpen) {
                    upTopAnimation();
                }
            }
            return false;
        });

        // Tapping the year-month label first leaves timeline selection mode, then opens the month
        // picker.
        ymDate.setOnClickListener(v -> {
            if (memoAdapter.isSelection()) unSelection();
            downTopAnimation();
        });
    }

    @Override
    public void onClick(View view) {
        // The edit button toggles name editing. Enabling it brings navCover in front of the avatar
        // and puts the cursor at the end of the name; disabling it restores the avatar and saves
        // both avatar and name.
        if (view == navEdit) {
            Utils.playAnimateButton(view);
            if (!navName.isEnabled()) {
                navCover.bringToFront();
                navName.setEnabled(true);
                navName.requestFocus();
                navName.setSelection(navName.length());
            } else {
                navName.setEnabled(false);
                navAvatar.bringToFront();
                saveAvatar();
            }
        } else if (view == navAvatar) {
            // The avatar reacts only while the name is editable. If checkImagePermission returns
            // false, onRequestPermissionsResult opens the gallery later when REQUEST_PICK_IMAGE is
            // granted; the picked image arrives in onActivityResult.
            if (navName.isEnabled()) {
                Utils.playAnimateButton(view);
                if (PermissionUtils.checkImagePermission(this, Utils.REQUEST_PICK_IMAGE)) {
                    Utils.openGallery(this, 1);
                }
            }
        } else if (view == itemCalendar) {
            // Side menu entries open their screens for a result; onActivityResult handles each
            // request code.
            Intent calendar = new Intent(this, CalendarActivity.class);
            Utils.animActivityForResult(this, calendar, Utils.RESULT_CALENDAR);
        } else if (view == itemSearch) {
            Intent search = new Intent(this, SearchFilterActivity.class);
            Utils.animActivityForResult(this, search, Utils.RESULT_SEARCH);
        } else if (view == itemTrash) {
            Intent trash = new Intent(this, TrashActivity.class);
            Utils.animActivityForResult(this, trash, Utils.RESULT_TRASH);
        } else if (view == itemSettings) {
            Intent settings = new Intent(this, SettingsActivity.class);
            Utils.animActivityForResult(this, settings, Utils.RESULT_SETTINGS);
        } else if (view == syncInfo) {
            // Tapping the sync area starts a sync through launchSyncDiaryGDrive.
            launchSyncDiaryGDrive();
        }
    }

    private void downTopAnimation() {
        // Opens the month picker. The pager slides down by dimen_160 over 400 ms and stays there
        // because fill-after is on; the menu view fades in and menuOpen turns true only when the
        // slide ends.
        container.setBackgroundResource(R.color.colorPrimary);
        frontView.setVisibility(View.VISIBLE);
        TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
                0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, getResources().getDimension(R.dimen.dimen_160));
        anim.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_decelerate_interpolator));
        anim.setDuration(400L);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation fadeIn = new AlphaAnimation(0, 1);
                fadeIn.setDuration(300L);
                menuView.setVisibility(View.VISIBLE);
                menuView.setAnimation(fadeIn);

                // The picker object is created once and reused; each opening calls init with the
                // currently shown year and month.
                if (monthPickerClass == null) {
                    monthPickerClass = new MonthPickerClass();
                }
                monthPickerClass.init(ViviBookActivity.this, mYear, mMonth);
                menuOpen = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        viewPager.startAnimation(anim);
    }

    private void upTopAnimation() {
        // Closes the month picker. The menu view is hidden at once with a 200 ms fade while the
        // pager slides back from dimen_160 to 0.
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(200L);
        menuView.setVisibility(View.GONE);
        menuView.setAnimation(fadeOut);

        final TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
                0.0f, Animation.ABSOLUTE, getResources().getDimension(R.dimen.dimen_160), Animation.ABSOLUTE, 0.0f);
        anim.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_decelerate_interpolator));
        anim.setDuration(400L);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                anim.setFillAfter(false);
                // The picker's selectedYear and selectedMonth are read once the slide ends, and
                // only a real change reloads the lists. Example: opening on month 5 and closing
                // without picking another month leaves memoArray untouched.
                if (monthPickerClass != null && (mYear != monthPickerClass.selectedYear || mMonth != monthPickerClass.selectedMonth)) {
                    mYear = monthPickerClass.selectedYear;
                    mMonth = monthPickerClass.selectedMonth;
                    UpdateListByDate();
                }
                menuOpen = false;
                frontView.setVisibility(View.GONE);
                container.setBackgroundResource(R.color.white_background);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        viewPager.startAnimation(anim);
    }

    public void initHolidays() {
        // Rebuilds both shared holiday lists from scratch, so calling it again after a settings
        // change leaves no stale entries.
        Utils.koholidaysName.clear();
        Utils.koholidaysDate.clear();

        Utils.holidaysName.clear();
        Utils.holidaysDate.clear();

        String pref;
        // CountryList is a prefix followed by entries joined with underscores, and index 0 is
        // skipped. Example: Holiday_30 yields the single entry 30, while the default Holiday
        // yields none and both lists stay empty.
        String[] country = Utils.pref.getString("CountryList", "Holiday").split("_");
        for (int i = 1; i < country.length; i++) {
            // Entry 30 reads its holidays from HolidayUtils into the koholidays lists; any other
            // entry names a preference whose value goes into the general lists.
            if (country[i].equals("30")) {
                String[] days = HolidayUtils.getKoreaHolidays().split(":");
                // Holiday strings are colon-separated records after a skipped first part. Each
                // record is a name, an underscore and a date, and must contain the underscore
                // because day[1] is read.
                for (int j = 1; j < days.length; j++) {
                    String[] day = days[j].split("_");
                    Utils.koholidaysName.add(day[0]);
                    Utils.koholidaysDate.add(day[1]);
                }
            } else {
                pref = country[i];
                String[] days = Utils.pref.getString(pref, "").split(":");
                for (int j = 1; j < days.length; j++) {
                    String[] day = days[j].split("_");
                    Utils.holidaysName.add(day[0]);
                    Utils.holidaysDate.add(day[1]);
                }
            }
        }
    }

    public void setToolbarItems() {
        // action_01 shows the menu icon for any current view above 0 and the add icon otherwise.
        // action_02 is edit on albums, the jump toggle on stories, and hidden elsewhere.
        action_01.setImageResource(Utils.currentView > 0 ? R.drawable.ic_action_menu : R.drawable.ic_action_add);
        if (Utils.currentView == Utils.ALBUMS) {
            action_02.setImageResource(R.drawable.ic_action_edit);
            action_02.setVisibility(View.VISIBLE);
        } else if (Utils.currentView == Utils.STORIES) {
            action_02.setImageResource(R.drawable.ic_action_jump_s);
            action_02.setVisibility(View.VISIBLE);
        } else
            action_02.setVisibility(View.GONE);
    }

    private void listYmVisibility() {
        // With viewBy 0 every page shows a fixed title and the year-month bar is hidden. With
        // viewBy 1, view 0 shows its title and every other view shows the year-month bar instead.
        if (viewBy == 0) {
            main_title.setVisibility(View.VISIBLE);
            listYm.setVisibility(View.GONE);
            switch (Utils.currentView) {
                case 0:
                    main_title.setText(getString(R.string.vivi_038));
                    break;
                case 1:
                    main_title.setText(getString(R.string.title_53));
                    break;
                case 2:
                    main_title.setText(getString(R.string.vivi_091));
                    break;
                case 3:
                    main_title.setText(getString(R.string.vivi_046));
                    break;
            }
        } else {
            if (Utils.currentView == Utils.ALBUMS)
                main_title.setText(getString(R.string.vivi_038));

            main_title.setVisibility(Utils.currentView > 0 ? View.GONE : View.VISIBLE);
            listYm.setVisibility(Utils.currentView > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The position is not used; any page change ends timeline selection mode.
     */
    private void selectionToolbarVisibility(int position) {
        if (memoAdapter != null && memoAdapter.isSelection()) unSelection();
    }

    //Pager_Album
    private void PagerAlbums(View view) {
        // Makes sure the default folder exists before folders are loaded, so a fresh database
        // shows at least that folder.
        createDefaultAlbum(); //folder_view

        folderList = view.findViewById(R.id.folder_recycler);
        folderArray = Utils.db.getAllFolderPos();
        folderAdapter = new FolderListAdapter(this, this, Glide.with(this), folderArray);

        folderList.setHasFixedSize(true);
        // Folders show in a two-column grid. SimpleItemTouchHelperCallback handles reordering, and
        // onStartDrag lets the adapter start a drag for a given holder.
        folderList.setLayoutManager(new GridLayoutManager(this, 2));

        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(folderAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(folderList);

        folderList.setAdapter(folderAdapter);

        Utils.playLayoutAnimation(this, folderList, 1);
    }

    private void ViewVisibility(View view) {
    }

    private void initFolderList() {
    }

    private void createDefaultAlbum() {
        // Creates folder id 1 only when the folder table is empty. Elsewhere id 1 is the default
        // folder: it cannot be deleted, and it receives the memos of deleted folders.
        if (Utils.db.getAllFolderCount() == 0) {
            Folder folder = new Folder();
            folder.setId(1);
            folder.setName(getString(R.string.category_13));
            folder.setColor("#02B3E4");
            folder.setImage("album_01");
            folder.setPosition(0);
            Utils.db.CreateFolder(folder);
        }
    }

    private void UpdateFolderList() {
        // Reloads the folders. Before the albums page is built, folderAdapter is null and only the
        // field is refreshed.
        folderArray = Utils.db.getAllFolderPos();
        if (folderAdapter != null) folderAdapter.swapData(folderArray);
    }

    public void FolderListItemClick(SvgImageView iconView, Folder folder, int position) {
        // adapterPos lets onActivityResult notify this item with the transition payload when
        // GroupFolderActivity returns; the icon view and the name album go to
        // Utils.callActivityForResult.
        adapterPos = position;

        Intent folderIntent = new Intent(this, GroupFolderActivity.class);
        folderIntent.putExtra("folder_id", folder.getId());
        Utils.callActivityForResult(this, folderIntent, Utils.RESULT_FOLDER_LIST, iconView, "album");
    }

    public void FolderEditItemClick(Folder folder, int position) {
        // folder_mode 1 opens FolderAddActivity to edit this folder; actionItemClick passes 0 for
        // a new one.
        adapterPos = position;
        Intent addGroup = new Intent(this, FolderAddActivity.class);
        addGroup.putExtra("folder_mode", 1);
        addGroup.putExtra("folder_id", folder.getId());
        Utils.callActivityForResult(this, addGroup, Utils.RESULT_FOLDER);
    }

    public void FolderDeleteItemClick(Folder folder) {
        sFolder = folder;
        // Folder 1 cannot be removed; it gets a one-button notice instead of a confirmation.
        if (folder.getId() == 1) {
            mCustomDialog = new CustomDialog(this,
                    getString(R.string.category_20),
                    getString(R.string.memo_015), getString(R.string.dialog_03),
                    dismissClickListener);
            mCustomDialog.show();
        } else {
            // The confirmation names both the folder being deleted and folder 1, where its memos
            // will go.
            Folder nameFolder = Utils.db.getFolder(1L);
            String desc = String.format(getString(R.string.memo_016), folder.getName(), nameFolder.getName());
            mCustomDialog = new CustomDialog(this,
                    getString(R.string.memo_017), desc, getString(R.string.dialog_05),
                    getString(R.string.dialog_01),
                    deleteFolderClickListener,
                    dismissClickListener);
            mCustomDialog.show();
        }
    }

    public View.OnClickListener deleteFolderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // move the folder's memos to the default folder before deleting it
            ArrayList<Memo> folderItemList = Utils.db.getAllMemoListByFolder(sFolder.getId(), 0, 0);
            for (Memo memo : folderItemList)
                Utils.db.updateMemoFolder(memo.getId(), 1L);

            // Memos are moved before the folder row is deleted. All lists are then reloaded, since
            // folder names and counts appear across pages.
            Utils.db.deleteFolder(sFolder);
            UpdateFolderList();
            SyncUpdateViews();
            Utils.ShowToast(ViviBookActivity.this, getString(R.string.file_05));
            mCustomDialog.dismiss();
        }
    };

    /**
     * Shared dismiss handler for every CustomDialog built in this screen; it closes whichever
     * dialog mCustomDialog holds.
     */
    public View.OnClickListener dismissClickListener = view -> mCustomDialog.dismiss();

    ////////////////////////////////////////////////////////////////////////////////

    //Pager_Timeline
    private void PagerTimeline(View view) {
        memoList = view.findViewById(R.id.memoList);
        memoEmpty = view.findViewById(R.id.memo_empty);

        // The label is set from mYear and mMonth as loaded by initDate, before the adapter is
        // created.
        setDateSpan(DateUtils.format(String.valueOf(mYear), String.valueOf(mMonth)));
        memoAdapter = new TimelineAdapter(this, Glide.with(this), memoArray, mSortBy);

        memoList.setLayoutManager(new LinearLayoutManager(this));
        memoList.setAdapter(memoAdapter);

        Utils.playLayoutAnimation(this, memoList, 1);
        emptyMemoList();
    }

    private void setDateSpan(String date) {
        // For Korean and Japanese, the characters at index 4 and at the end are drawn at 70%, so
        // the formatted date must have at least five characters. Other languages get the plain
        // text.
        if (Utils.isKoJaLanguage()) {
            SpannableStringBuilder spanDate = new SpannableStringBuilder(date);
            spanDate.setSpan(new RelativeSizeSpan(0.7f), 4, 5, 0);
            spanDate.setSpan(new RelativeSizeSpan(0.7f), date.length() - 1, date.length(), 0);
            ymDate.setText(spanDate);
        } else {
            ymDate.setText(date);
        }
    }

    public void UpdateMemoList() {
        // Does nothing until the timeline page has been built; after that the adapter takes the
        // current memoArray and sort.
        if (memoAdapter != null) {
            memoAdapter.swapData(memoArray, mSortBy);
            emptyMemoList();
        }
    }

    private void emptyMemoList() {
        if (memoArray.isEmpty()) {
            memoEmpty.setVisibility(View.VISIBLE);
            memoEmpty.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_item_from_bottom));
            memoList.setVisibility(View.GONE);
        } else {
            memoEmpty.setVisibility(View.GONE);
            memoList.setVisibility(View.VISIBLE);
        }
    }

    private void PagerPhotos(View view) {
        photosList = view.findViewById(R.id.photos_recycler);
        photosEmpty = view.findViewById(R.id.photos_empty);

        // Photo groups come from memoArray, so the photos page follows the same month, folder
        // filter and order as the timeline.
        mItemList = getItemList();
        parentAdapter = new ParentAdapter(this, mItemList);

        photosList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        photosList.setAdapter(parentAdapter);

        Utils.playLayoutAnimation(this, photosList, 1);
        emptyPhotos();
    }

    private void emptyPhotos() {
        if (mItemList.isEmpty()) {
            photosEmpty.setVisibility(View.VISIBLE);
            photosEmpty.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_item_from_bottom));
            photosList.setVisibility(View.GONE);
        } else {
            photosEmpty.setVisibility(View.GONE);
            photosList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns memos into photo groups. For each memo with images, the stored names are split on the
     * separator, files that no longer exist are skipped, and each kept image gets a grid span and
     * a running position. A memo whose files are all missing produces no group.
     */
    private ArrayList<ItemList> getItemList() {
        ArrayList<ItemList> mItemList = new ArrayList<>();

        int count = 0;
        for (int i = 0; i < memoArray.size(); i++) {
            Memo memo = memoArray.get(i);
            if (!TextUtils.isEmpty(memo.getImage())) {
                String[] images = memo.getImage().split("\u3014%\u3015");
                ArrayList<ItemImage> mItemImage = new ArrayList<>();
                boolean bigColumn = false;
                for (int j = 0; j < images.length; j++) {
                    // j counts every stored name, including missing files that are skipped, so ids
                    // follow the stored order.
                    String path = PathUtils.DIRECTORY_PHOTO + images[j];
                    if (PathUtils.fileExists(path)) {
                        // The image id is its 1-based place in the stored list, and both path
                        // arguments are the same full file path.
                        ItemImage itemImage = new ItemImage((j + 1), path, path);
                        // randomly enlarge some images, at most one large image per block of ten
                        int column = 1;
                        // A one-in-five random draw makes the image large, spanning 2 by 2.
                        int rand = (int) (Math.random() * 5);
                        if (rand == 0) column = 2;
                        // An existing image at index 7, 17, 27 and so on is forced large when no
                        // large image has appeared yet in its block of ten.
                        if ((j % 10) == 7 && !bigColumn) column = 2;
                        // When the image at index 0, 10, 20 and so on exists, the large-image flag
                        // resets before this image's span is settled, so the first image of a
                        // block can be large again.
                        if ((j % 10) == 0) {
                            bigColumn = false;
                        }
                        // The first large image in a block sets the flag, and any later one in the
                        // same block shrinks back to span 1. Example: a large image at j 2 and a
                        // random hit at j 5 leave j 5 at span 1.
                        if (column == 2 && !bigColumn) bigColumn = true;
                        else if (column == 2) column = 1;
                        itemImage.setColumnSpan(column);
                        itemImage.setRowSpan(column);
                        // Positions run across all groups. Example: the first group's three images
                        // get 0 to 2 and the next group's first image gets 3, because count adds
                        // each finished group's size.
                        itemImage.setPosition(count + mItemImage.size());
                        mItemImage.add(itemImage);
                    }
                }

                if (!mItemImage.isEmpty()) {
                    // The group header holds the memo's edited date formatted by
                    // DateUtils.formatWeekday with a dot separator, and its title with HTML
                    // removed and trimmed.
                    String date = DateUtils.formatWeekday(memo.getEdited(), ".", false);
                    String title = HtmlUtils.fromHtml(this, memo.getTitle()).toString().trim();
                    ItemList item = new ItemList(memo.getId(), date, title, mItemImage);
                    mItemList.add(item);
                    count = count + mItemImage.size();
                }
            }
        }

        return mItemList;
    }

    private void UpdatePhotos() {
        mItemList = getItemList();
        if (parentAdapter != null) {
            parentAdapter.swapData(mItemList);
            emptyPhotos();
        }
    }

    /**
     * Like countSpannableText, but takes the number as text and draws it at 70%; the span starts
     * at the first occurrence of num in the joined string.
     */
    private SpannableString titleSpannableText(String title, String num) {
        String num_title = title + " " + num;

        SpannableString ss = new SpannableString(num_title);
        int start = num_title.indexOf(num);
        ss.setSpan(new RelativeSizeSpan(0.7f), start, ss.length(), 0);
        return ss;
    }

    //Pager_Stories
    private void PagerStories(View view) {
        storyTitle = view.findViewById(R.id.story_title);
        storyList = view.findViewById(R.id.recyclerView);
        storyEmpty = view.findViewById(R.id.story_empty);

        // The title is indented by 15% of the screen width (3/10, halved). Example: a
        // 1080-pixel-wide screen gives 162 pixels.
        storyTitle.setPadding(Utils.SCREEN_WIDTH * 3 / 10 / 2, 0, 0, 0);
        focusLayoutManager = new FocusLayoutManager.Builder()
                .layerPadding(Utils.dp2px(22))
                .normalViewGap(Utils.dp2px(32))
                .focusOrientation(3)
                .isAutoSelect(true)
                .maxLayerCount(3)
                .setOnFocusChangeListener((focusedPosition, lastFocusPosition) -> {
                    // The story title shows while positions 0 to 2 are focused and hides beyond
                    // them; each fade runs only when the visibility actually changes.
                    if (focusedPosition <= 2) {
                        if (storyTitle.getVisibility() == View.GONE) {
                            storyTitle.setVisibility(View.VISIBLE);
                            storyTitle.startAnimation(AnimationUtils.loadAnimation(this, R.anim.n_fade_in));
                        }
                    } else {
                        if (storyTitle.getVisibility() == View.VISIBLE) {
                            storyTitle.setVisibility(View.GONE);
                            storyTitle.startAnimation(AnimationUtils.loadAnimation(this, R.anim.n_fade_out));
                        }
                    }
                }).build();

        // The story adapter receives the layout manager as well as memoArray; emptyStories reads
        // the adapter's getInfos rather than memoArray.
        storyAdapter = new StoryAdapter(this, focusLayoutManager, Glide.with(this), memoArray);
        storyList.setAdapter(storyAdapter);
        storyList.setLayoutManager(focusLayoutManager);

        Utils.playLayoutAnimation(this, storyList, 1);
        emptyStories();
    }

    private void emptyStories() {
        // The title is hidden together with the list when there are no stories.
        if (storyAdapter.getInfos().isEmpty()) {
            storyEmpty.setVisibility(View.VISIBLE);
            storyEmpty.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_item_from_bottom));
            storyList.setVisibility(View.GONE);
            storyTitle.setVisibility(View.GONE);
        } else {
            storyEmpty.setVisibility(View.GONE);
            storyList.setVisibility(View.VISIBLE);
            storyTitle.setVisibility(View.VISIBLE);
        }
    }

    public void storyItemClick(View view, int position, long id, String coverPath) {
        // adapterPos lets onActivityResult notify this card with the transition payload; the memo
        // id and cover path go to StoryMovieActivity.
        adapterPos = position;
        Intent movie = new Intent(this, StoryMovieActivity.class);
        movie.putExtra("id", id);
        movie.putExtra("path", coverPath);
        Utils.callActivityForResult(this, movie, Utils.RESULT_STORY, view, "story");
    }

    public void storyJumpClick(ArrayList<Memo> items, int position) {
        // adapterPos keeps the adapter position, while the editor receives that position minus two
        // as its index into items. Example: adapter position 5 opens items index 3.
        adapterPos = position;
        position = position - 2;
        ListItemIntent(items, position);
    }

    public void UpdateStories() {
        if (storyAdapter != null) {
            storyAdapter.swapData(memoArray);
            emptyStories();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////

    //Select Folders on Timeline
    private ArrayList<Integer> initMultipleFolderIDs() {
        // Reads the stored folder filter. Ids are split on the separator and kept only when their
        // folder still exists, so deleted folders drop out. A non-numeric piece makes
        // Integer.parseInt throw.
        ArrayList<Integer> multiple_folders = new ArrayList<>();
        String folders = Utils.pref.getString("ListFolderIDs", "");
        if (!TextUtils.isEmpty(folders)) {
            String[] ids = folders.split("\u2015");
            if (ids.length > 0) for (String id : ids) {
                int fid = Integer.parseInt(id);
                if (Utils.db.getFolder(fid) != null) multiple_folders.add(fid);
            }
        }

        return multiple_folders;
    }

    private void setFolderColor() {
    }

    private void saveMultipleFolderIDs(ArrayList<Integer> folders) {
        // Inverse of initMultipleFolderIDs: ids joined by the separator, with none before the
        // first. Example: [3, 7] gives 3, the separator, 7; an empty list stores an empty string,
        // which reads back as no filter.
        StringBuilder sb = new StringBuilder();
        int index = 0;
        for (int id : folders) {
            if (index > 0) sb.append("\u2015");
            sb.append(id);
            index++;
        }

        Utils.savePrefs("ListFolderIDs", sb.toString());
    }

    private void createDefaultFolder() {
        // Same as createDefaultAlbum, except that no image name is set.
        if (Utils.db.getAllFolderCount() == 0) {
            Folder folder = new Folder();
            folder.setId(1);
            folder.setName(getString(R.string.category_13));
            folder.setColor("#02B3E4");
            folder.setPosition(0);
            Utils.db.CreateFolder(folder);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////

    private void emptyFolderList() {
        boolean empty = folderArray.isEmpty();
        memoEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        memoList.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Called by the folder adapter; starts a drag on the ItemTouchHelper set up in
        // PagerAlbums.
        mItemTouchHelper.startDrag(viewHolder);
    }

    public void RestoreUpdateViews() {
        // After a restore the helper is recreated through ViviDBHelper.reInstance, before the
        // cover and lists are read again.
        Utils.db = ViviDBHelper.reInstance(this);//Restore Backup
        initCover();
        updateViews();
    }

    public void SyncUpdateViews() {
        // Reloads every list, then calls saveTime_launchBackupMemo.
        updateViews();
        saveTime_launchBackupMemo();
    }

    public void SyncUpdateFolder() {
        UpdateFolderList();
        // Requires the timeline page to have been built, since memoAdapter is used directly.
        memoAdapter.selectedFolderChanged();
    }

    public void updateViews() {
        // The query runs on the calling thread, and the page updates are posted with
        // runOnUiThread, which runs them at once when already on the UI thread. Each Update method
        // skips a page whose adapter is not built yet.
        memoListArray();
        runOnUiThread(() -> {
            UpdateMemoList();
            UpdateFolderList();
            UpdatePhotos();
            UpdateStories();
            markChartStale();
        });
    }

    private void UpdateListByDate() {
        // Called after mYear or mMonth changes; sets the label, reloads memoArray for that month
        // and refreshes the pages.
        ymDate.setText(DateUtils.format(String.valueOf(mYear), String.valueOf(mMonth)));
        memoListArray();
        updateMainView();
    }

    private void updateMainView() {
        // The shown page is refreshed first, with a layout animation; the other two follow through
        // runOnUiThread. When the albums page is current, none of the three is refreshed here.
        if (Utils.currentView == Utils.TIMELINE) {
            Utils.playLayoutAnimation(this, memoList, 1);
            UpdateMemoList();

            runOnUiThread(() -> {
                UpdatePhotos();
                UpdateStories();
            });
        } else if (Utils.currentView == Utils.PHOTOS) {
            Utils.playLayoutAnimation(this, photosList, 1);
            UpdatePhotos();

            runOnUiThread(() -> {
                UpdateMemoList();
                UpdateStories();
            });
        } else if (Utils.currentView == Utils.STORIES) {
            Utils.playLayoutAnimation(this, storyList, 1);
            UpdateStories();

            runOnUiThread(() -> {
                UpdateMemoList();
                UpdatePhotos();
            });
        }
    }

    public void actionItemClick(View view) {
        // Every toolbar action is ignored inside the click interval.
        if (!Utils.clickInterval()) return;

        int id = view.getId();
        switch (id) {
            case R.id.action_nav:
                toggleDrawer(0);
                break;
            case R.id.action_01: //New Add
                if (Utils.currentView == Utils.ALBUMS) {
                    Intent addGroup = new Intent(this, FolderAddActivity.class);
                    addGroup.putExtra("folder_mode", 0);
                    Utils.callActivityForResult(this, addGroup, Utils.RESULT_FOLDER);
                } else toggleDrawer(1);
                break;
            case R.id.action_02: //Story Mode or Edit
                if (Utils.currentView == Utils.ALBUMS) {
                    // On albums, action_02 toggles folder edit mode. On stories it flips its own
                    // selected state, which isJumpMode reads, and redraws the cards.
                    folderAdapter.toggleEditMode();
                } else if (Utils.currentView == Utils.STORIES) {
                    action_02.setSelected(!action_02.isSelected());
                    storyAdapter.updateForeground();
                }
                break;
            case R.id.folder_color:
                if (Utils.currentView == Utils.TIMELINE) {
                    // The folder filter dialog opens only on the timeline. It receives the current
                    // filter ids, and its two buttons clear or set the filter.
                    sDialog = new SFolderDialog(this, getString(R.string.memo_043), getString(R.string.dialog_16), getString(R.string.dialog_15), doNotSelectFolderClickListener, selectFolderClickListener, multipleFolderIDs);
                    sDialog.show();
                }
                break;
            case R.id.list_next_month:
                if (Utils.currentView != Utils.ALBUMS) {
                    // Month 12 wraps to month 1 of the next year; any other month goes up by one.
                    if (mMonth > 11) {
                        mMonth = 1;
                        mYear = mYear + 1;
                    } else mMonth = mMonth + 1;
                    UpdateListByDate();
                }
                break;
            case R.id.list_prev_month:
                if (Utils.currentView != Utils.ALBUMS) {
                    // Month 1 wraps to month 12 of the previous year.
                    if (mMonth > 1) mMonth = mMonth - 1;
                    else {
                        mMonth = 12;
                        mYear = mYear - 1;
                    }
                    UpdateListByDate();
                }
                break;
        }
    }

    /**
     * Clears the timeline folder filter. Only an active filter is cleared and reloaded; the dialog
     * is dismissed either way.
     */
    private View.OnClickListener doNotSelectFolderClickListener = view -> {
        if (!multipleFolderIDs.isEmpty()) {
            multipleFolderIDs = new ArrayList<>();
            Utils.savePrefs("ListFolderIDs", "");
            setFolderColor();
            // The reload runs 100 ms later on a Handler bound to the current thread's looper,
            // after the dismiss below.
            new Handler().postDelayed(() -> {
                Utils.playLayoutAnimation(this, memoList, 1);
                memoListArray();
                UpdateMemoList();
            }, 100L);
        }
        sDialog.dismiss();
    };

    private View.OnClickListener selectFolderClickListener = view -> {
        // At least one folder must be checked; otherwise a toast shows and the dialog stays open.
        if (sDialog.getSelectedCount() == 0) {
            Utils.ShowToast(ViviBookActivity.this, getString(R.string.memo_077));
            return;
        }

        // The old ids are copied so the new selection can be compared with them after
        // multipleFolderIDs is replaced.
        ArrayList<Integer> cloneList = (ArrayList<Integer>) multipleFolderIDs.clone();
        multipleFolderIDs = new ArrayList<>();

        SparseBooleanArray checked = sDialog.getSelectedIds();
        for (int i = 0; i < sDialog.getSelectedCount(); i++) if (checked.valueAt(i)) {
            int id = sDialog.getSelectedFolderID(checked.keyAt(i));
            multipleFolderIDs.add(id);
        }

        // Two-way containsAll compares the ids as sets and ignores order. Example: old [2, 5] and
        // new [5, 2] count as unchanged, so nothing is saved or reloaded.
        boolean selectionChanged = !(cloneList.containsAll(multipleFolderIDs) && multipleFolderIDs.containsAll(cloneList));
        if (selectionChanged) {
            saveMultipleFolderIDs(multipleFolderIDs);
            setFolderColor();
            new Handler().postDelayed(() -> {
                Utils.playLayoutAnimation(this, memoList, 1);
                memoListArray();
                UpdateMemoList();
            }, 100L);
        }

        sDialog.dismiss();
    };

    public void MemoListItemClick(int position, View view) {
        // Outside selection mode a tap opens the editor on the whole memoArray at that index; in
        // selection mode it toggles the item.
        if (!memoAdapter.isSelection()) {
            ListItemIntent(memoArray, position);
        } else {
            setSelectedItemToggle(position);
        }
    }

    public void MemoListItemLongClick(int position) {
        // A long press starts selection mode if needed and selects the pressed item; with an empty
        // list it is ignored.
        if (memoAdapter.getItemCount() == 0) return;
        if (!memoAdapter.isSelection()) setSelection();
        setSelectedItemToggle(position);
    }

    private void ListItemIntent(ArrayList<Memo> memoArray, int position) {
        // The list goes through the static Utils.mMemoArray rather than the intent, and position
        // indexes into it. memo_mode is 1 here, while NewMemoIntent passes its own mode (0 from
        // the floating button).
        Utils.mMemoArray = memoArray;
        Intent i = new Intent(this, ViviAddActivity.class);
        i.putExtra("memo_mode", 1);
        i.putExtra("position", position);
        Utils.animActivityForResult(this, i, Utils.RESULT_MEMO);
    }

    public void fullscreenPhotoView(int position, ArrayList<String> pathLists, View view) {
        Intent intent = new Intent(this, PhotoFullScreenActivity.class);
        intent.putExtra("position", position);
        intent.putStringArrayListExtra("photoArray", pathLists);
        Utils.callActivityForResult(this, intent, Utils.RESULT_NONE, view, "photos");
    }

    private void NewMemoIntent(int mode) {
        Intent intent = new Intent(this, ViviAddActivity.class);
        intent.putExtra("memo_mode", mode);
        Utils.callActivityForResult(this, intent, Utils.RESULT_MEMO);
    }

    public void settingsIntent() {
        Intent settings = new Intent(this, SettingsActivity.class);
        Utils.callActivityForResult(this, settings, Utils.RESULT_SETTINGS);
    }

    private void calendarIntent() {
        Intent calendar = new Intent(this, CalendarActivity.class);
        Utils.callActivityForResult(this, calendar, Utils.RESULT_CALENDAR);
    }

    private void setSelectedItemToggle(int position) {
        // Position -1 resets the shown count to 0 without toggling anything.
        if (position == -1) {
            s_title.setText(selectionSpannableText(0));
            return;
        }

        memoAdapter.toggleSelection(position);

        int count = memoAdapter.getSelectedCount();
        // Deselecting the last item leaves selection mode.
        if (count > 0) {
            s_title.setText(selectionSpannableText(count));
        } else unSelection();
    }

    private void setSelection() {
        // Swaps the tab bar for the selection bar. main_bottom becomes INVISIBLE, not GONE, so it
        // keeps its space in the layout.
        main_bottom.setVisibility(View.INVISIBLE);
        selected_bottom.setVisibility(View.VISIBLE);

        Animation aniRight = AnimationUtils.loadAnimation(this, R.anim.grow_from_center_to_outside);
        selected_bottom.startAnimation(aniRight);

        memoAdapter.selectedItemChanged();
    }

    private void unSelection() {
        // The selection bar shrinks away, and main_bottom returns only when that animation ends;
        // the adapter clears its selection immediately.
        Animation aniLeft = AnimationUtils.loadAnimation(this, R.anim.shrink_from_outside_to_center);
        selected_bottom.startAnimation(aniLeft);
        aniLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                selected_bottom.setVisibility(View.GONE);
                main_bottom.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        memoAdapter.unSelectedItemChanged();
    }

    private void SyncBgColorItemChanged() {
        // Tells the adapter through selectedBgColorChanged, then calls saveTime_launchBackupMemo.
        memoAdapter.selectedBgColorChanged();
        saveTime_launchBackupMemo();
    }

    private void SyncFolderItemChanged() {
        // Moving memos changes folder labels and folder counts, so the timeline, the folder grid
        // and the stories are refreshed before saveTime_launchBackupMemo.
        memoAdapter.selectedFolderChanged();
        folderAdapter.updateCountChanged();
        storyAdapter.updateFolderChanged(memoArray);
        saveTime_launchBackupMemo();
    }

    private void SyncDeleteItemChanged() {
        // Reloads the shown range (all or the shown month), as the timeline lists it.
        memoListArray();

        // memoArray is reloaded before the adapter removes the selected rows; the empty view,
        // folder counts, photos and stories follow.
        memoAdapter.selectedItemRemoved();
        emptyMemoList();

        folderAdapter.updateCountChanged();

        UpdatePhotos();
        UpdateStories();

        saveTime_launchBackupMemo();
    }

    private void setSelectedNavItemView(View view) {
        // Keeps a single selected TextView: tapping the same view again does nothing, and the
        // previous view gets the unselected icon.
        if (!(view instanceof TextView)) return;
        if (prevNavView == view) return;
        if (prevNavView != null) setSelectedNavTextDrawable(prevNavView, false);
        setSelectedNavTextDrawable((TextView) view, true);
    }

    private void setSelectedNavTextDrawable(TextView view, boolean selected) {
        int icon = selected ? R.drawable.ic_iv_oval_p : R.drawable.ic_iv_oval_b;
        view.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        view.setSelected(selected);

        prevNavView = view;
    }

    /**
     * Builds the number in serif at 1.2 times size, followed by two spaces and the vivi_041 label.
     * Example: 3 gives 3, two spaces, then the label.
     */
    private SpannableStringBuilder selectionSpannableText(int num) {
        String txtNum = String.valueOf(num);

        SpannableStringBuilder sb = new SpannableStringBuilder(txtNum);
        sb.setSpan(new RelativeSizeSpan(1.2f), 0, sb.length(), 0);
        sb.setSpan(new TypefaceSpan("serif"), 0, sb.length(), 0);
        sb.append("  ").append(getString(R.string.vivi_041));
        return sb;
    }

    public void selectedItemClick(View view) {
        if (!Utils.clickInterval()) return;
        int id = view.getId();
        switch (id) {
            case R.id.selection_01: //Selected All
                // Select-all toggles. When every memo is already selected it clears the selection
                // and shows 0; otherwise it selects all and shows the new count.
                int count = memoAdapter.getSelectedCount();
                if (memoAdapter.getMemoCount() == count) {
                    view.setSelected(false);
                    memoAdapter.defaultSelection();
                    s_title.setText(String.valueOf(0));
                } else {
                    view.setSelected(true);
                    memoAdapter.allSelection(true);
                    s_title.setText(String.valueOf(memoAdapter.getSelectedCount()));
                }
                break;
            case R.id.selection_04: //Change Background color
                int select = memoAdapter.getSelectedCount();
                if (select > 0) {
                    // The color dialog applies changes only when it closes with OK; selection mode
                    // ends on any dismissal.
                    ColorPickerDialog dialog = new ColorPickerDialog(ViviBookActivity.this, "", "", 0);
                    dialog.setOnDismissListener(dialogInterface -> {
                        if (dialog.isOK()) {
                            String sBgColor = dialog.sBgColor();
                            String sPattern = dialog.sPattern();

                            ArrayList<Memo> memos = new ArrayList<>();
                            SparseBooleanArray itemArray = memoAdapter.getSelectedIds();
                            // Selected positions are read from the end of the sparse array
                            // backwards, skipping false entries and positions for which the
                            // adapter returns no memo.
                            for (int i = (itemArray.size() - 1); i >= 0; i--) {
                                if (itemArray.valueAt(i)) {
                                    Memo item = memoAdapter.getItem(itemArray.keyAt(i));
                                    if (item != null) memos.add(item);
                                }
                            }

                            for (Memo memo : memos) {
                                // A memo color holds background and pattern joined by the
                                // separator; an editor background (one value) has neither, so both
                                // parts fall back to the defaults. An empty choice in the dialog
                                // keeps that part unchanged.
                                String[] colorList = memo.getColor().split("\u2015");
                                // Example: a stored value with background A and pattern B, plus a
                                // dialog choice of background X with no pattern, gives X, the
                                // separator, B. A stored single value with no pattern choice gives
                                // X and Utils.PATTERN_00C.
                                String bgColor = !TextUtils.isEmpty(sBgColor) ? sBgColor : colorList.length > 1 ? colorList[0] : Utils.COLOR_00C;
                                String pattern = !TextUtils.isEmpty(sPattern) ? sPattern : colorList.length > 1 ? colorList[1] : Utils.PATTERN_00C;
                                memo.setColor(bgColor + "\u2015" + pattern);
                                Utils.db.updateMemo(memo);
                            }

                            SyncBgColorItemChanged();
                            // The toast reports select, the count taken when the button was
                            // pressed.
                            Utils.ShowToast(ViviBookActivity.this, String.format(Locale.US, getString(R.string.memo_109), select));
                        }
                        unSelection();
                    });
                    dialog.show();
                } else Utils.ShowToast(ViviBookActivity.this, getString(R.string.memo_110));
                break;
            case R.id.selected_folder:
                if (memoAdapter.getSelectedCount() > 0) {
                    // However the move dialog closes, its dismiss listener ends selection mode.
                    sDialog = new SFolderDialog(this, dismissSClickListener, SelectedFolderClickListener);
                    sDialog.setOnDismissListener(dialogInterface -> unSelection());
                    sDialog.show();
                } else Utils.ShowToast(ViviBookActivity.this, getString(R.string.memo_110));
                break;
            case R.id.selected_delete:
                if (memoAdapter.getSelectedCount() > 0) {
                    // note_delete picks the permanent-delete wording. Both dialogs use
                    // SelectedDeleteClickListener, which reads the preference again.
                    boolean delPerma = Utils.pref.getBoolean("note_delete", false);
                    if (delPerma) {
                        mCustomDialog = new CustomDialog(this,
                                getString(R.string.memo_021),
                                getString(R.string.memo_029), getString(R.string.dialog_05), getString(R.string.dialog_01),
                                SelectedDeleteClickListener,
                                dismissClickListener);
                    } else {
                        mCustomDialog = new CustomDialog(this,
                                getString(R.string.memo_018),
                                getString(R.string.memo_079), getString(R.string.memo_025), getString(R.string.dialog_01),
                                SelectedDeleteClickListener,
                                dismissClickListener);
                    }

                    mCustomDialog.setOnDismissListener(dialogInterface -> unSelection());
                    mCustomDialog.show();
                } else Utils.ShowToast(ViviBookActivity.this, getString(R.string.memo_110));
                break;
            case R.id.selection_close:
                unSelection();
                break;
        }
    }

    private View.OnClickListener dismissSClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sDialog.dismiss();
        }
    };

    private View.OnClickListener SelectedFolderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Position -1 means no target folder was chosen; a toast shows and the dialog stays
            // open.
            if (sDialog.getSFolderPosition() == -1) {
                Utils.ShowToast(ViviBookActivity.this, getString(R.string.memo_077));
                return;
            }
            ArrayList<Memo> folderItemList = new ArrayList<>();
            SparseBooleanArray itemArray = memoAdapter.getSelectedIds();
            for (int i = (itemArray.size() - 1); i >= 0; i--) {
                if (itemArray.valueAt(i)) {
                    Memo item = memoAdapter.getItem(itemArray.keyAt(i));
                    if (item != null) folderItemList.add(item);
                }
            }

            for (Memo item : folderItemList) {
                // Each selected memo is moved to the chosen folder id in the database. memoArray
                // is not reloaded; the adapters are notified instead.
                long folder_id = sDialog.getSFolderId();
                Utils.db.updateMemoFolder(item.getId(), folder_id);
            }

            SyncFolderItemChanged();
            sDialog.dismiss();
        }
    };


    private View.OnClickListener SelectedDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Permanent deletion removes each memo's files and then its row; otherwise the memo
            // stays in the database, marked as trashed.
            boolean delPerma = Utils.pref.getBoolean("note_delete", false);

            ArrayList<Memo> delItemList = new ArrayList<>();

            memoAdapter.getSelectedCount();
            SparseBooleanArray itemArray = memoAdapter.getSelectedIds();
            for (int i = (itemArray.size() - 1); i >= 0; i--) {
                if (itemArray.valueAt(i)) {
                    Memo item = memoAdapter.getItem(itemArray.keyAt(i));
                    if (item != null) delItemList.add(item);
                }
            }

            for (Memo item : delItemList) {
                if (delPerma) {
                    Utils.deleteMemoFiles(item);
                    Utils.db.deleteMemo(item);
                } else {
                    // move to trash
                    item.setCreated(Utils.createDate());
                    // The created field is overwritten with Utils.createDate(), and
                    // removeTrashItems measures the trash age from that field's date part.
                    item.setTrashed(1);
                    Utils.db.updateMemo(item);
                }
            }

            SyncDeleteItemChanged();
            mCustomDialog.dismiss();
            Utils.ShowToast(ViviBookActivity.this, getString(delPerma ? R.string.diary_22 : R.string.memo_080));
        }
    };

    ////////////////////////////////////////////////////////////////////////////////
    //Profile Avatar & Name
    private void initCover() {
        // The profile lives in cover row 1. When the row exists, its image file name is joined to
        // the cover directory and its name fills navName. When it is absent, an empty row is
        // created and the avatar is left as laid out.
        Cover cover = Utils.db.getCover(1L);
        if (cover != null) {
            String path = cover.getImage();
            if (!TextUtils.isEmpty(path)) {
                setAvatarImage(PathUtils.DIRECTORY_COVER + path);
            } else {
                defaultAvatarImage();
            }

            String name = cover.getName();
            if (!TextUtils.isEmpty(name)) {
                navName.setText(name);
            }
        } else {
            Cover item = new Cover(1, "", "");
            Utils.db.CreateCover(item);
        }
    }

    private void setAvatarImage(String path) {
        if (!isFinishing() && !isDestroyed()) {
            // Glide loads only while the activity is alive; a failed load shows album_01.
            Glide.with(this).asBitmap().load(path).apply(new RequestOptions()
                    .error(R.drawable.album_01)
                    .centerCrop())
                    .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                    .into(navAvatar);

            // The tag records the shown path; saveAvatar compares it with the stored cover to tell
            // whether a new image was picked.
            navAvatar.setTag(path);
            navAvatar.bringToFront();
        }
    }

    private void defaultAvatarImage() {
        if (!isFinishing() && !isDestroyed()) {
            Glide.with(this)
                    .asBitmap()
                    .load(R.drawable.album_01)
                    .apply(new RequestOptions()
                            .centerCrop())
                    .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                    .into(navAvatar);

            // The default image is tagged album_01, which saveAvatar treats as unchanged.
            navAvatar.setTag("album_01");
            navAvatar.bringToFront();
        }
    }

    public void saveAvatar() {
        // Saves profile changes into cover row 1, writing the row and triggering a backup only
        // when the image or the name actually changed.
        Cover cover = Utils.db.getCover(1L);
        if (cover != null) {
            String temp = (String) navAvatar.getTag();
            // The avatar tag holds the path of the shown image and must already be set by
            // setAvatarImage or defaultAvatarImage. A tag equal to the stored cover path, or the
            // default image's name, means the image has not changed.
            boolean imageUnchanged = temp.equals(PathUtils.DIRECTORY_COVER + cover.getImage()) || temp.equals("album_01");
            if (!imageUnchanged) {
                PathUtils.createDirectory(PathUtils.DIRECTORY_COVER);

                // A new image replaces the old file. The old file is deleted, the picked image is
                // written under a new time-based name ending in _1.jpg, and both the tag and the
                // cover row take the new name.
                String oldPath = cover.getImage();
                if (!TextUtils.isEmpty(oldPath)) {
                    PathUtils.DeleteFile(PathUtils.DIRECTORY_COVER + oldPath);
                }

                String newfileName = Utils.getTime() + "_1.jpg";
                String newPath = PathUtils.DIRECTORY_COVER + newfileName;
                BitmapUtils.saveBitmapImage(temp, newPath);

                navAvatar.setTag(newPath);
                cover.setImage(newfileName);
            }

            String name = navName.getText().toString().trim();
            // A name equal to the vivi_052 string or to the stored name counts as unchanged; an
            // emptied field is stored as an empty name.
            boolean isEqual = name.equals(getString(R.string.vivi_052)) || name.equals(cover.getName());
            if (!isEqual) cover.setName(name);

            if (!imageUnchanged || !isEqual) {
                Utils.db.updateCover(cover);
                saveTime_launchBackupMemo();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////

    private void startSpringAnimation() {
        // Starts a spring scale animation on the floating button, delayed with setDelay(300).
        SpringyAnimator springyAnimator = new SpringyAnimator(SpringAnimationType.SCALEXY, 200, 5, 0.1f, 1f);
        springyAnimator.setDelay(300);
        springyAnimator.startSpring(main_button);
    }

    public void showUpdate() {
        try {
            // Stores the installed versionCode whenever it is higher than the saved one; a failed
            // lookup only shows a toast.
            int version_code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            int pref_version = Utils.pref.getInt("version", 0);
            if (pref_version < version_code) {
                Utils.savePrefs("version", version_code);
            }

        } catch (PackageManager.NameNotFoundException e) {
            Utils.ShowToast(this, getString(R.string.file_22));
        }
    }

    ////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Missing extras default to true, so a result without them reloads everything. Otherwise a
        // folder-only change reloads just the folder grid, and any change triggers a backup.
        if (requestCode == Utils.RESULT_MEMO) { //Memo
            if (resultCode == Activity.RESULT_OK && data != null) {
                boolean updateView = data.getBooleanExtra("isUpdateView", true);
                boolean updateFolder = data.getBooleanExtra("isUpdateFolder", true);
                if (updateView) {
                    updateViews();
                } else if (updateFolder) {
                    UpdateFolderList();
                }

                if (updateView || updateFolder) {
                    saveTime_launchBackupMemo();
                }
            }
        } else if (requestCode == Utils.RESULT_FOLDER) { //Folder add & edit
            if (resultCode == Activity.RESULT_OK && data != null) {
                UpdateFolderList();
                // A folder_mode of 1 in the result also refreshes folder labels in the timeline
                // and the stories, not only the grid.
                if (data.getIntExtra("folder_mode", 0) == 1) {
                    memoAdapter.updateFolderChanged();
                    storyAdapter.updateFolderChanged(memoArray);
                }
                saveTime_launchBackupMemo();
            }
        } else if (requestCode == Utils.RESULT_FOLDER_LIST) { //Folder
            // The item that opened the folder screen is notified with the transition payload
            // whatever the result.
            if (folderAdapter != null) folderAdapter.notifyItemChanged(adapterPos, "transition");
            if (resultCode == Activity.RESULT_OK && data != null) {
                boolean updateView = data.getBooleanExtra("isUpdateView", true);
                boolean updateFolder = data.getBooleanExtra("isChangeFolder", true);
                if (updateView) {
                    updateViews();
                } else if (updateFolder) {
                    memoAdapter.updateFolderChanged();
                    folderAdapter.updateCountChanged();
                    storyAdapter.updateFolderChanged(memoArray);
                }

                if (updateView || updateFolder) {
                    saveTime_launchBackupMemo();
                }
            }
        } else if (requestCode == Utils.RESULT_STORY) { //Story movie
            if (storyAdapter != null) {
                storyAdapter.notifyItemChanged(adapterPos, "transition");
            }
        } else if (requestCode == Utils.REQUEST_PICK_IMAGE) { //Gallery
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Only the first picked image is used. setAvatarImage shows it and tags it with
                // its path; saveAvatar copies it into the cover directory later, when name editing
                // ends.
                ArrayList<Uri> photosArray = data.getParcelableArrayListExtra("extra.SELECTION");
                if (!photosArray.isEmpty()) {
                    String newPath = PathUtils.getPathFromUri(this, photosArray.get(0));
                    if (!TextUtils.isEmpty(newPath)) setAvatarImage(newPath);
                }
            }
        } else if (requestCode == Utils.RESULT_UPDATE_GDRIVE) {
            if (resultCode == RESULT_OK) {
                syncDiaryGDrive(1);
            }
        } else if (requestCode == REQUEST_ACCOUNT_PICKER) { //Google account picker
            if (resultCode == Activity.RESULT_OK && data != null) {
                String accountName = data.getStringExtra("authAccount");
                if (accountName != null) {
                    // Picking the same account keeps mService; a different account drops mService so
                    // it is rebuilt for that account.
                    if (mAccountName != null) {
                        if (!mAccountName.equals(accountName)) {
                            mService = null;
                        }
                    }
                    mAccountName = accountName;
                    Utils.savePrefs("ACCOUNT_NAME", mAccountName);
                }
            }
        } else if (requestCode == REQUEST_AUTHORIZATION_SYNC) {
            if (resultCode == RESULT_OK) {
                syncDiaryGDrive(1);
            } else mService = null;
        } else if (requestCode == REQUEST_AUTHORIZATION_BACKUP) {
            if (resultCode == RESULT_OK) {
                launchBackupDiaryToGDrive();
            } else mService = null;
        } else if (requestCode == REQUEST_AUTHORIZATION_RESTORE) {
            if (resultCode == RESULT_OK) {
                syncDiaryGDrive(4);
            } else mService = null;
        } else if (requestCode == Utils.RESULT_SEARCH || requestCode == Utils.RESULT_CALENDAR) { //Search & Calendar
            // Search and calendar results refresh the lists only while the albums or timeline page
            // is shown.
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (Utils.currentView == Utils.ALBUMS || Utils.currentView == Utils.TIMELINE) {
                    SyncUpdateViews();
                }
            }
        } else if (requestCode == Utils.RESULT_TRASH) { //Trash
            if (resultCode == Activity.RESULT_OK && data != null) {
                boolean updateView = data.getBooleanExtra("isUpdateView", true);
                if (updateView) SyncUpdateViews();
            }
        } else if (requestCode == Utils.RESULT_SETTINGS) { //Settings
            if (resultCode == Activity.RESULT_OK && data != null) {
                boolean purchases = data.getBooleanExtra("isPurchases", false);
                boolean importData = data.getBooleanExtra("isImportData", false);
                boolean fontSize = data.getBooleanExtra("isUpdateFontSize", false);
                boolean dateFormat = data.getBooleanExtra("isUpdateDateFormat", false);
                boolean countryList = data.getBooleanExtra("isUpdateCountry", false);
                boolean syncdrive = data.getBooleanExtra("mainStart", false);

                // Holiday and date format changes only need the timeline redrawn. An import
                // reloads everything and calls saveTime instead, and a font size change redraws
                // the timeline adapter without new data.
                if (countryList) {
                    initHolidays();
                }

                if (dateFormat) {
                    Utils.dateFormat = Utils.pref.getInt("date_format", 4);
                }

                if (importData) {
                    updateViews();
                    saveTime();
                } else if (countryList || dateFormat) UpdateMemoList();
                else if (fontSize) memoAdapter.notifyDataSetChanged();

                if (syncdrive) {
                    startSyncDiaryGDrive();
                }
            }
        }

        // Any returning screen, whatever its request code, ends folder edit mode.
        if (folderAdapter != null && folderAdapter.isEditMode())
            folderAdapter.toggleEditMode();

        // Clearing lockState here keeps the onResume that follows a child screen from showing the
        // lock; that onResume re-arms it instead.
        Utils.lockState = false;
    }

    ////////////////////////////////////////////////////////////////////////////////

    private void savedFields() {
        // When the savedState preferences hold a mode, the editor reopens in that mode at startup;
        // 10 is only the read fallback.
        SharedPreferences pref = getSharedPreferences("savedState", 0);
        if (pref.contains("mode")) {
            int mode = pref.getInt("mode", 10);
            NewMemoIntent(mode);
        }
    }

    public void saveDatabase() {
        // isSave gates the export, so it runs once until the flag is set again; deleteOldestFile
        // follows each export.
        if (isSave) {
            exportDatabase();
            deleteOldestFile();
            isSave = false;
        }
    }

    public void removeCacheDir() {
        try {
            // Both directories are emptied; any failure is ignored.
            PathUtils.cleanDirectory(new File(PathUtils.DIRECTORY_DOWNLOAD));
            PathUtils.cleanDirectory(new File(PathUtils.DIRECTORY_TEMP));
        } catch (Exception exception) {
        }
    }

    public void removeTrashItems() {
        // trashDay -1 keeps trashed memos indefinitely; the default is 15 days.
        int days = Utils.pref.getInt("trashDay", 15);
        if (days == -1) return;

        ArrayList<Memo> items = Utils.db.getAllMemoTrashed();
        if (items.isEmpty()) return;

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar cal = Calendar.getInstance();

        try {
            // Today is formatted and parsed back so both dates are midnight values and the
            // difference divides into whole days.
            String today = format.format(cal.getTime());
            Date today_date = format.parse(today);
            for (Memo memo : items) {
                // Only the part of created before the first whitespace is parsed.
                Date create = format.parse(memo.getCreated().split("\\s+")[0]);
                long different = today_date.getTime() - create.getTime();
                int cal_days = (int) (different / (24 * 60 * 60 * 1000));
                int diff_days = days - cal_days;

                // A memo is purged once it is older than the setting. Example: with 15 days, a
                // memo trashed 16 days ago gives 15 - 16 = -1 and is deleted, while one trashed 15
                // days ago gives 0 and stays. A parse failure stops the whole pass.
                if (diff_days < 0) {
                    Utils.deleteMemoFiles(memo);
                    Utils.db.deleteMemo(memo);
                }
            }
        } catch (ParseException e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Pin Lock Screen
        if (Utils.pref.getBoolean("restart", false)) {
            // The restart flag skips the lock check for a single resume and is cleared at once.
            Utils.savePrefs("restart", false);
        } else {
            String pattern = Utils.pref.getString("LOGIN_PATTERN", "");
            String password = Utils.pref.getString("LOGIN_PASSWORD", "");
            boolean fingerprint = Utils.pref.getBoolean("LOGIN_FINGERPRINT", false);
            boolean check_one = Utils.pref.getBoolean("LOGIN_CHECK_ONE", false);

            // A lock counts as configured with a pattern of at least PASSCODE_LENGTH, a password
            // of exactly that length, or fingerprint enabled. With check-once on, only the first
            // lock of this activity's life is shown.
            boolean lockConfigured = (pattern.length() >= Utils.PASSCODE_LENGTH || password.length() == Utils.PASSCODE_LENGTH || fingerprint);
            if (lockConfigured && !(check_one && isStart)) {
                // onPause sets lockState and onActivityResult clears it, so the lock appears after
                // a pause that is not followed by onActivityResult.
                if (Utils.lockState) {
                    Intent lock_login = new Intent(ViviBookActivity.this, LoginActivity.class);
                    lock_login.putExtra("login_mode", 10);
                    lock_login.putExtra("pattern", pattern);
                    lock_login.putExtra("password", password);
                    lock_login.putExtra("fingerprint", fingerprint);
                    startActivityForResult(lock_login, Utils.RESULT_NONE);
                    // The first lock appears with no transition and sets isStart; later ones slide
                    // up.
                    if (isStart) {
                        overridePendingTransition(R.anim.slide_up_pager, R.anim.hold);
                    } else {
                        overridePendingTransition(0, 0);
                        isStart = true;
                    }
                } else Utils.lockState = true;
            }
        }

        //shared memo
        if (Utils.pref.getBoolean("SHARED_MEMO", false)) {
            // The SHARED_MEMO flag causes a single full reload and backup, then is cleared.
            SyncUpdateViews();
            Utils.savePrefs("SHARED_MEMO", false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Arms the lock for the next onResume.
        Utils.lockState = true;
    }

    @Override
    public void onBackPressed() {
        // Back closes things in priority order: the snackbar, an open side menu, the month picker,
        // folder edit mode, then timeline selection. Only when none of these applies does the
        // press count toward exit.
        if (mSnackBar != null && mSnackBar.isShown()) mSnackBar.dismiss();
        else if (resideMenu.isOpened()) resideMenu.closeMenu();
        else if (menuOpen) upTopAnimation();
        else if (Utils.currentView == Utils.ALBUMS && folderAdapter.isEditMode()) folderAdapter.toggleEditMode();
        else if (Utils.currentView == Utils.TIMELINE && memoAdapter.isSelection()) unSelection();
        else onBackAction();
    }

    ////////////////////////////////////////////////////////////////////////////////

    private void showEndAdDialog() {
        AdDialog dialog = new AdDialog(this);
        dialog.show();
    }

    private void onBackAction() {
        nfinish();
    }

    public void finishActivity() {
        // Exit housekeeping runs before finishAffinity: a pending database export, cache cleanup
        // and the trash purge; currentView is then set to -1.
        saveDatabase();
        removeCacheDir();
        removeTrashItems();
        finishAffinity();
        Utils.currentView = -1;
    }

    public void nfinish() {
        // Exit needs two presses within 2000 ms. Example: presses 1.5 seconds apart exit; presses
        // 2.5 seconds apart show the toast again and restart the window.
        if (System.currentTimeMillis() - pressTime < 2000) {
            finishActivity();
            return;
        }
        Utils.ShowToast(this, getString(R.string.diary_30));
        pressTime = System.currentTimeMillis();
    }

    ////////////////////////////////////////////////////////////////////////////////

    //IN APP AD
    private void initAds() {
        // The billing history check runs only while the stored purchase key is absent.
        if (!Utils.pref.contains("remove_ads_2023_05")) {
            PurchaseHistory history = new PurchaseHistory(this);
            history.initBillingClient();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case Utils.REQUEST_PICK_IMAGE:    //Gallery
                // A granted gallery permission opens the gallery at once; a denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Utils.openGallery(this, 1);
                }
                break;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////TabPagerAdapter

    private class TabPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        private LayoutInflater mInflater;
        /**
         * Last selected page, updated in onPageSelected.
         */
        private int prevPosition = 0;
        private int currentPosition = 0;

        private TabPagerAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return v.equals(obj);
        }

        /**
         * Each page is inflated on demand, and its setup method assigns the matching list, adapter
         * and empty-view fields; the setup reads memoArray as it is at that moment.
         */
        @Override
        public Object instantiateItem(ViewGroup pager, int position) {
            View view = null;
            switch (position) {
                case 0:
                    view = mInflater.inflate(R.layout.folder_view, null);
                    PagerAlbums(view);
                    break;
                case 1:
                    view = mInflater.inflate(R.layout.timeline_view, null);
                    PagerTimeline(view);
                    break;
                case 2:
                    view = mInflater.inflate(R.layout.photos_parent_view, null);
                    PagerPhotos(view);
                    break;
                case 3:
                    view = mInflater.inflate(R.layout.story_view, null);
                    PagerStories(view);
                    break;
            }
            // The page view itself is the key object, which isViewFromObject checks with equals.
            pager.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup pager, int position, Object view) {
            pager.removeView((View) view);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Maps the page back to a view constant; any position other than 1, 2 and 3 is the
            // albums page. The toolbar, title bar and selection mode then follow the new page.
            if (position == 1) Utils.currentView = Utils.TIMELINE;
            else if (position == 2) Utils.currentView = Utils.PHOTOS;
            else if (position == 3) Utils.currentView = Utils.STORIES;
            else Utils.currentView = Utils.ALBUMS;

            setToolbarItems();
            listYmVisibility();
            selectionToolbarVisibility(position);
            prevPosition = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
