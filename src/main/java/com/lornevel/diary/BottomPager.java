/*
 * Shows a bottom-sheet dialog with four swipeable pages for choosing a folder, a date, a time and
 * tags, and hands the choices back to the ViviAddActivity that opened it. The constructor seeds
 * the working values, and each page's setup method runs when the pager first creates that page.
 * Those methods wire the views into fields that onClick later reads on confirm. A Timer thread
 * posts to a main-thread Handler so the dial follows the clock when no time was given, and both
 * dismiss paths and onStop cancel it.
 */
package com.lornevel.diary;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.lornevel.dialog.MonthPickerDialog;
import com.lornevel.lib.CircleAlarmTimerView;
import com.lornevel.lib.tagview.TagContainerLayout;
import com.lornevel.lib.tagview.TagView;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.sqlite.table.Tag;
import com.lornevel.tag.TagColorDialog;
import com.lornevel.utils.DateUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class BottomPager extends BottomSheetDialog implements View.OnClickListener {
 
	/**
	 * Must be the ViviAddActivity instance, since confirm, folder and tag actions cast it to that
	 * type.
	 */
	private Context c;
	
	/**
	 * Static, so the value is shared by every instance and each new dialog overwrites it in its
	 * constructor; it holds a "yyyy-MM-dd" string that the calendar page reads and updates.
	 */
	public static String selectedDate;
	private String selectedTime;
	private String mDate;
	/**
	 * position is the page shown first; sFolderId is the folder being chosen and mFolderId the
	 * folder at open time, compared on confirm to detect a change.
	 */
	private int position, sFolderId, mFolderId;
	
	private RelativeLayout bottomSheet;
	private FrameLayout sheetButton;
	private TabLayout tabLayout;
	private ViewPager viewPager;
	
	/** PagerCalendar */
	private Calendar shownMonth;
	private BottomCalendarAdapter calendarAdapter;
	private TextView current;
	
	/** PagerTime */
    private Timer mTimer;
    /**
     * Created on the main thread, so runnables posted from the Timer thread run where views may be
     * touched.
     */
    private Handler mHandler = new Handler();
    private CircleAlarmTimerView circleTimer;
    /**
     * Dial position in units of 150 per hour and 2.5 per minute, so 1800 covers twelve hours; isPm
     * tells which half of the day it is.
     */
    private double mCurrentTime;
    private TextView toggleAm, togglePm;
    private boolean isPm;
	
	/** PagerFolder */
	private RecyclerView folderList;
	private BottomFolderAdapter folderAdapter;
	
	/** PagerTag */
	private TagContainerLayout tagContainer;
	private ImageView tag_icon, tag_edit;
	private EditText tag_name;
	private TagView tagView;
	
	/**
	 * mTags keeps the caller's list as given for the change check, while tags is a separate
	 * working copy that tag clicks edit.
	 */
	private ArrayList<String> mTags = new ArrayList<>();
    private ArrayList<String> tags = new ArrayList<>();
    /**
     * Hex color without the leading '#', used for newly created tags.
     */
    private String sColor = "F54D40";
    
    private ArrayList<Folder> folderArray = new ArrayList<>();
	
	public BottomPager(Context mCon, int position, int fid, String date, String time, ArrayList<String> tags) {
		super(mCon, R.style.BottomDialog);
		this.c = mCon;
		
		this.position = position;
		// Both start equal; only sFolderId changes, when the user confirms.
		this.sFolderId = this.mFolderId = fid;
		selectedDate = date;
		selectedTime = time;
		// Joins the date and time with a space, for example "2020-03-05 14:30" from those two
		// strings.
		this.mDate = date + " " + time;
		this.mTags = tags;
		this.tags.addAll(tags);
	}
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utils.darkThemeNavigationBarColor(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vivi_bottom_pager);

		// findViews must run before setupRatio because setupRatio reads the layout params of
		// bottomSheet and sheetButton.
		getWindow().setWindowAnimations(R.style.BottomPagerAnimation);
		findViews();
		setupRatio();
		initUI();
	}

	@Override
	protected void onStop() {
		cancelTimer();
		mHandler.removeCallbacks(mUpdateTimeTask);
		super.onStop();
	}

	/**
	 * Makes the sheet full screen height, shows 560dp at peek, and moves the floating button with
	 * the sheet as it slides.
	 */
	private void setupRatio() {
		ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
		params.height = Utils.SCREEN_HEIGHT;

		final int sheetHeight = params.height;
		final int peekHeight = Utils.dp2px(560);
		final int buttonSize = Utils.dp2px(62);
		final int gapHeight = Utils.dp2px(8); // expand시 버튼과 tabLayout 사이 간격
		// Places the button so its bottom sits 8dp below the peek edge; in dp this is 560 - 62 + 8
		// = 506.
		final int sheetButtonTopMargin = peekHeight - buttonSize + gapHeight;

		final RelativeLayout.LayoutParams params0 = (RelativeLayout.LayoutParams) sheetButton.getLayoutParams();
		params0.topMargin = sheetButtonTopMargin;
		sheetButton.setLayoutParams(params0);

		getBehavior().setGestureInsetBottomIgnored(true);
		getBehavior().setPeekHeight(peekHeight);
		getBehavior().addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onStateChanged(View bottomSheet, int newState) {

			}

			@Override
			public void onSlide(View bottomSheet, float slideOffset) {
				if(slideOffset > 0) {
					// Interpolates linearly: offset 0 gives sheetButtonTopMargin, and offset 1
					// gives sheetHeight - buttonSize, which pins the button to the bottom of the
					// fully expanded sheet.
					params0.topMargin = (int) ((sheetHeight - buttonSize - sheetButtonTopMargin) * slideOffset + sheetButtonTopMargin);
				} else {
					// Negative offsets mean the sheet is below peek while hiding, so the button
					// stays at its peek position.
					params0.topMargin = sheetButtonTopMargin;
				}
				sheetButton.setLayoutParams(params0);
			}
		});
	}

	private void findViews() {
		bottomSheet = findViewById(R.id.bottomSheet);
		sheetButton = findViewById(R.id.sheet_button);
		tabLayout = findViewById(R.id.sheet_tabLayout);
		viewPager = findViewById(R.id.sheet_pager);
		
		// Both buttons go to onClick, which reports the choices only for positive and dismisses in
		// either case.
		findViewById(R.id.positive).setOnClickListener(this);
		findViewById(R.id.negative).setOnClickListener(this);
	}

	private void initUI() {
		TabPagerAdapter mTab = new TabPagerAdapter(c);
		viewPager.setAdapter(mTab);
		viewPager.setCurrentItem(position, false);
		// With four pages, a limit of 3 keeps every page instantiated, so the fields set by each
		// page's setup method are present when onClick reads circleTimer, togglePm and
		// folderAdapter.
		viewPager.setOffscreenPageLimit(3);
		tabLayout.setupWithViewPager(viewPager);

		// Tab indexes follow the positions in TabPagerAdapter.instantiateItem: 0 folder, 1 date, 2
		// time, 3 tag.
		TabLayout.Tab folderTab = tabLayout.getTabAt(0);
		TabLayout.Tab dateTab = tabLayout.getTabAt(1);
		TabLayout.Tab timeTab = tabLayout.getTabAt(2);
		TabLayout.Tab tagTab = tabLayout.getTabAt(3);

		folderTab.setText(c.getString(R.string.vivi_013));
		dateTab.setText(c.getString(R.string.file_12));
		timeTab.setText(c.getString(R.string.deco_007));
		tagTab.setText(c.getString(R.string.memo_040));

		Utils.setTabTypeface(folderTab, Utils.appTypeface);
		Utils.setTabTypeface(dateTab, Utils.appTypeface);
		Utils.setTabTypeface(timeTab, Utils.appTypeface);
		Utils.setTabTypeface(tagTab, Utils.appTypeface);

		Utils.tabSelectedListener(tabLayout);
	}
	
	//Calendar Tab
	private void PagerCalendar(View view) {
		GridView calendarView = view.findViewById(R.id.pager_calendar_gridview);
		current = view.findViewById(R.id.pager_calendar_current);
        ImageView prev = view.findViewById(R.id.pager_calendar_prev);
        ImageView next = view.findViewById(R.id.pager_calendar_next);
        
        LinearLayout week = view.findViewById(R.id.pager_calendar_week);
        setWeekTitle(week);
        
        // The locale follows the device only for the languages Utils.isKoJaLanguage accepts,
        // otherwise US.
        shownMonth = Calendar.getInstance(TimeZone.getDefault(), Utils.isKoJaLanguage() ? Locale.getDefault() : Locale.US);
        if(!TextUtils.isEmpty(selectedDate)) {
			String[] dateStr = selectedDate.split("-");
			// Parses "yyyy-MM-dd", where the month is 1-based, into Calendar's 0-based month, so
			// "2020-03-05" becomes year 2020, month 2, day 5.
			shownMonth.set(Integer.parseInt(dateStr[0]), Integer.parseInt(dateStr[1])-1, Integer.parseInt(dateStr[2]));
        } else {
        	// With no date supplied, today's date becomes the selection, and confirm will report
        	// it.
        	selectedDate = todayDateFormat();
        }
        calendarAdapter = new BottomCalendarAdapter(c, shownMonth);
        calendarView.setAdapter(calendarAdapter);

        current.setText(DateUtils.formatMonthTitle(shownMonth.getTime()));

        calendarView.setOnItemClickListener((parent, v, position, id) -> {
        	((BottomCalendarAdapter) parent.getAdapter()).setSelected(v);
        	selectedDate = (String) parent.getAdapter().getItem(position);

        	// Strips leading zeros before parsing, so "05" gives 5.
        	int selectedDay = Integer.parseInt(selectedDate.split("-")[2].replaceFirst("^0*", ""));
			// The grid also shows days of the neighbouring months; a day above 10 in the first
			// eight cells must belong to the previous month, and a day below 7 after cell 28 to
			// the next, so the view moves to that month.
			if(selectedDay > 10 && position < 8){
				setPreviousMonth();
				refreshCalendar();
			} else if(selectedDay < 7 && position > 28) {
				setNextMonth();
				refreshCalendar();
			}

			((BottomCalendarAdapter) parent.getAdapter()).setSelected(v);
        });
        current.setOnClickListener(pagerCalendarListener);
        prev.setOnClickListener(pagerCalendarListener);
        next.setOnClickListener(pagerCalendarListener);
        prev.setOnLongClickListener(pagerLongClickListener);
        next.setOnLongClickListener(pagerLongClickListener);
	}
	
	private void setWeekTitle(LinearLayout linearlayout) {

		String[] week = getContext().getResources().getStringArray(R.array.week_sun_sat);
		// The preference is 1-based with 1 as the default; with a value of 2, firstIdx is 1 and
		// the first column shows week[1], wrapping through the modulo.
		int firstIdx = Utils.pref.getInt("FirstDayOfWeek", 1) -1;
		for(int i=0; i<7; i++) {
			TextView v = (TextView) linearlayout.getChildAt(i);
			v.setText(week[(i+firstIdx)%7]);
		}
	}
	
	/**
	 * Rebuilds the day cells from shownMonth, which the adapter was given at creation, then
	 * redraws the title.
	 */
	private void refreshCalendar() {
        calendarAdapter.refreshDays();
        calendarAdapter.notifyDataSetChanged();
        current.setText(DateUtils.formatMonthTitle(shownMonth.getTime()));
    }
	
	private void setPreviousMonth() {
		// In January this jumps to December of the year before, setting the day to 1.
		if (shownMonth.get(Calendar.MONTH) == shownMonth.getActualMinimum(Calendar.MONTH)) {
			shownMonth.set((shownMonth.get(Calendar.YEAR) - 1), shownMonth.getActualMaximum(Calendar.MONTH), 1);
		} else {
			shownMonth.add(Calendar.MONTH, -1);
		}
	}

	private void setNextMonth() {
		// In December this jumps to January of the next year, setting the day to 1.
		if (shownMonth.get(Calendar.MONTH) == shownMonth.getActualMaximum(Calendar.MONTH)) {
			shownMonth.set((shownMonth.get(Calendar.YEAR) + 1), shownMonth.getActualMinimum(Calendar.MONTH), 1);
		} else {
			shownMonth.add(Calendar.MONTH, 1);
		}
	}
	
	private String todayDateFormat() {
		String format = "yyyy-MM-dd";
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
		return sdf.format(new Date());
	}

	private View.OnClickListener pagerCalendarListener = v -> {
		Utils.playAnimateButton(v);
		switch(v.getId()) {
		case R.id.pager_calendar_prev:
			setPreviousMonth();
			refreshCalendar();
			break;
		case R.id.pager_calendar_next:
			setNextMonth();
			refreshCalendar();
			break;
		case R.id.pager_calendar_current:
			// The picker works with 1-based months, so one is added here and subtracted again when
			// the result is applied.
			int year = shownMonth.get(Calendar.YEAR);
			int monthOfYear = shownMonth.get(Calendar.MONTH) + 1;
			MonthPickerDialog monthPicker = new MonthPickerDialog(c, year, monthOfYear);
			monthPicker.setOnDismissListener(dialog -> {
				if(monthPicker.isOK) {
					// Redraws only when OK was pressed and the year or month differs from what is
					// shown.
					if((year != monthPicker.selectedYear) || (monthOfYear != monthPicker.selectedMonth)) {
						shownMonth.set(Calendar.YEAR, monthPicker.selectedYear);
						shownMonth.set(Calendar.MONTH, monthPicker.selectedMonth - 1);
						refreshCalendar();
					}
				}
			});
			monthPicker.show();
			break;
		}
	};
	
	private View.OnLongClickListener pagerLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			switch(v.getId()) {
			case R.id.pager_calendar_prev:
				// A long press on the arrows moves by a whole year, keeping the month.
				shownMonth.set(Calendar.YEAR, shownMonth.get(Calendar.YEAR)-1);
				refreshCalendar();
				break;
			case R.id.pager_calendar_next:
				shownMonth.set(Calendar.YEAR, shownMonth.get(Calendar.YEAR)+1);
				refreshCalendar();
				break;
			}
			return true;
		}
	};
	
	//Time Tab
	private void PagerTime(View view) {
		circleTimer = view.findViewById(R.id.circle_timerView);
		toggleAm = view.findViewById(R.id.toggle_am);
		togglePm = view.findViewById(R.id.toggle_pm);
		ImageView timePlus = view.findViewById(R.id.time_plus);
		ImageView timeMinus = view.findViewById(R.id.time_minus);
		TextView timeReset = view.findViewById(R.id.time_reset);
		
		togglePm.setOnClickListener(pagerTimeListener);
		toggleAm.setOnClickListener(pagerTimeListener);
		timePlus.setOnClickListener(pagerTimeListener);
		timeMinus.setOnClickListener(pagerTimeListener);
		timeReset.setOnClickListener(pagerTimeListener);
		
		initTime();
	}
	
	/**
	 * Puts the dial and the AM/PM toggles at the given time, or at the current time, and starts
	 * the per-minute ticking when there is no given time.
	 */
	private void initTime() {
		initTimeData();
		circleTimer.initCurrentRadian(mCurrentTime);
        circleTimer.initMove();
        
        setCurrentPm(isPm);
        initTimeSchedule();
	}
	
	private void initTimeData() {
		if(!TextUtils.isEmpty(selectedTime)) {
			setTimeData(selectedTime);
		} else {
			String currentTime = todayTimeFormat();
			setTimeData(currentTime);
		}
	}
	
	private void setTimeData(String time) {
		String[] timeStr = time.split(":");
		int hour = Integer.parseInt(timeStr[0]);
		int minute = Integer.parseInt(timeStr[1]);
		// Folds 24-hour time into twelve hours: 14:30 gives 2*150 + 30*2.5 = 375, with isPm true.
		mCurrentTime = hour%12*150 + minute*2.5;
    	isPm = (hour >= 12);
	}
	
	private void setCurrentPm(boolean pm) {
    	circleTimer.currentPm(pm);
    	togglePm.setSelected(pm);
    	toggleAm.setSelected(!pm);
    }
    
    private void initTimeSchedule() {
    	// A time supplied by the caller is fixed, so the dial follows the clock only when none was
    	// given.
    	if(!TextUtils.isEmpty(selectedTime)) {
    		return;
    	}
    	cancelTimer();
    	TimerTask mTimerTask = new MainTimerTask();
    	mTimer = new Timer(); 
        Calendar mCalendar = Calendar.getInstance();
        
        int second = mCalendar.get(Calendar.SECOND);
        // The first tick lands on the next whole minute: at 45 seconds past, the delay is 15000
        // ms, and ticks then repeat every 60000 ms.
        long timerDelay = (60 - second) * 1000;
        long periodMs = 1000 * 60;
        
    	mTimer.schedule(mTimerTask, timerDelay, periodMs);
    }
    
    private class MainTimerTask extends TimerTask {
        public void run() {
        	// Runs on the Timer thread, so the dial update is handed to the main thread.
        	mHandler.post(mUpdateTimeTask);
        }
    }
    
    /* Runnable to invalidate view via mHandler.post(...) */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
        	// Once the user drags the dial, the clock ticking stops for good, and later changes
        	// come only from the user.
        	if(circleTimer.isMove()) {
        		cancelTimer();
        	} else {
        		setTimePlus();
        	}
        }
    };
    
    /**
     * Adds one minute (2.5 units) to the dial's current value; passing 1800 wraps to the start and
     * flips AM/PM, so 11:59 PM becomes 12:00 AM.
     */
    private void setTimePlus() {
    	mCurrentTime = circleTimer.getCurrentTime() + 2.5; //time +1min
        if((int)mCurrentTime >= 1800) { 
        	mCurrentTime = mCurrentTime - 1800; //time initialize
        	isPm = !isPm;
        	setCurrentPm(isPm);
        }
        circleTimer.initCurrentRadian(mCurrentTime);
    }
    
    /**
     * Timer.cancel ends the thread, so initTimeSchedule makes a new Timer each time it runs.
     */
    private void cancelTimer() {
    	if(mTimer != null) {
    		mTimer.cancel();
    	}
    }
	
	private View.OnClickListener pagerTimeListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Utils.playAnimateButton(view);
			// Any button press stops the clock ticking before it applies the manual change.
			cancelTimer();
			
			switch (view.getId()) {
			case R.id.time_reset:
				initTime();
				break;
			case R.id.time_plus:
				setTimePlus();
				break;
			case R.id.time_minus:
				mCurrentTime = circleTimer.getCurrentTime() - 2.5; //time -1min
				
				// Going below 0 wraps back by twelve hours and flips AM/PM, so 12:00 AM minus one
				// minute becomes 11:59 PM.
				if(mCurrentTime < 0) {
					mCurrentTime = mCurrentTime + 1800; //time initialize
					isPm = !isPm;
					setCurrentPm(isPm);
				}
				circleTimer.initCurrentRadian(mCurrentTime);
				break;
			case R.id.toggle_am:
				if(!toggleAm.isSelected()) {
					isPm = false;
					setCurrentPm(isPm);
				}
				break;
			case R.id.toggle_pm:
				if(!togglePm.isSelected()) {
					isPm = true;
					setCurrentPm(isPm);
				}
				break;
			}
		}
	};
	
	private String todayTimeFormat() {
    	String format = "HH:mm";
    	SimpleDateFormat mFormat = new SimpleDateFormat(format, Locale.US);
    	return mFormat.format(new Date());
    }
	
	//Folder Tab
	private void PagerFolder(View v) {
		folderList = v.findViewById(R.id.bottom_folderList);
		initFolder();
	}
	
	private void initFolder() {
        // Folders come back in their stored order, and the adapter marks sFolderId as selected.
        folderArray = Utils.db.getAllFolderPos();

        folderList.setHasFixedSize(true);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(c, 3);
        folderList.setLayoutManager(gridLayoutManager);
        folderAdapter = new BottomFolderAdapter(c, Glide.with(c), folderArray, sFolderId);
        folderList.setAdapter(folderAdapter);
    }

    /**
     * Reloads folders from the database while keeping the current selection; called from outside
     * the dialog.
     */
    public void UpdateFolderList() {
    	folderArray = Utils.db.getAllFolderPos();
    	folderAdapter.swapData(folderArray, sFolderId);
    }
	
	//Tag Tab
	private void PagerTag(View view) {
		tagContainer = view.findViewById(R.id.tagContainerLayout);
		tag_icon = view.findViewById(R.id.dialog_tag_icon);
		tag_name = view.findViewById(R.id.dialog_tag_name);
		tag_edit = view.findViewById(R.id.dialog_tag_edit);
		tag_name.addTextChangedListener(new TagNameChangedListener(c));
		// The edit button opens tag management in the activity instead of adding a tag here.
		tag_edit.setOnClickListener(v -> startTagAddActivity());
		initTagContainer();
	}

	/**
	 * Treats two nulls as equal and compares element by element after sorting, so order is
	 * ignored; both lists are sorted in place, which reorders the caller's lists.
	 */
	private boolean equalLists(ArrayList<String> one, ArrayList<String> two){
        if (one == null && two == null){
            return true;
        } else if((one == null || two == null) || (one.size() != two.size())){
            return false;
        }

        Collections.sort(one);
        Collections.sort(two);
        return one.equals(two);
    }
	
	private void initTagContainer() {
		Utils.darkThemeTagColor(c);
    	setTagList();
    	selectedTagView();
		addTagMode();
    	tagContainer.setOnTagClickListener((position, text, tag_bg_color, tag_border_color) -> {
			tagView = tagContainer.getTagView(position);
			Utils.playAnimateButton(tagView);
			// A click toggles membership in tags: a selected tag returns to its own colors, and an
			// unselected one gets the shared selected colors.
			if(tags.contains(tagView.getText())) {
				String tagColor = tagView.getTagColor();
				// Color.parseColor reads eight hex digits as alpha followed by RGB, so each prefix
				// here sets the alpha over the tag's own RGB.
				tagView.setTagColorInvalidate(Color.parseColor("#"+Utils._BG_ALPHA+tagColor), Color.parseColor("#CC"+tagColor), Color.parseColor("#"+Utils._BLACK));
				tags.remove(tagView.getText());
			} else {
				tagView.setTagColorInvalidate(Color.parseColor("#"+Utils._SELECTED), Color.parseColor("#"+Utils._BD_SELECTED), Color.parseColor("#"+Utils._WHITE));
				tags.add(tagView.getText());
			}
		});
    }
	
	/**
	 * Builds three parallel lists in the database order, so index i of names, colors and images
	 * all describe the same tag.
	 */
	private void setTagList() {
    	ArrayList<Tag> tag = Utils.db.getAllTagPos();
    	List<String> tagNames = new ArrayList<String>();
        for(Tag t : tag){
        	tagNames.add(t.getName());
        }

        List<int[]> tagColors = new ArrayList<>();
		for(Tag t : tag){
			String tagColor = t.getColor();
			tagColors.add(new int[]{Color.parseColor("#"+Utils._BG_ALPHA+tagColor), Color.parseColor("#CC"+tagColor), Color.parseColor("#"+Utils._BLACK)});
		}

		List<String> tagImages = new ArrayList<String>();
		for(Tag t : tag){
			tagImages.add(t.getImage());
		}

        // Replacing the tags rebuilds the views, so callers run selectedTagView afterwards to show
        // the selection again.
        tagContainer.setTags(tagNames, tagColors, tagImages);
    }

	private void selectedTagView() {
		// Matches by displayed text, so a tag in tags whose name is not in the container stays
		// unmarked.
		if(tags.isEmpty()) return;
		for(int i=0; i<tagContainer.getChildViews().size(); i++){
			TagView tagView = tagContainer.getTagView(i);
			if(tags.contains(tagView.getText())){
				tagView.setTagColorInvalidate(Color.parseColor("#"+Utils._SELECTED), Color.parseColor("#"+Utils._BD_SELECTED), Color.parseColor("#"+Utils._WHITE));
			}
		}
	}
    
    private void addTagMode() {
		// Each call resets the new-tag color to the default before the icon is tinted.
		sColor = "F54D40";
    	enableImeOptions(); //default
    	tag_name.setOnEditorActionListener((v, actionId, event) -> {
			switch (actionId) {
				case EditorInfo.IME_ACTION_DONE:
					saveAddTag();
					return true;
			}
			return false;
		});
    	tag_icon.setColorFilter(Color.parseColor("#"+sColor), PorterDuff.Mode.SRC_IN);
		tag_icon.setOnClickListener(v -> {
			TagColorDialog dialog = new TagColorDialog(c, sColor);
			// An empty result from the color dialog leaves the current color unchanged.
			dialog.setOnDismissListener(dialogInterface -> {
				String color = dialog.selectedTagColor();
				setDialogTagColor(color);
			});
			dialog.show();
		});
    }
    
    private void setDialogTagColor(String selectedColor) {
    	if(!TextUtils.isEmpty(selectedColor)) {
    		tag_icon.setColorFilter(Color.parseColor("#"+selectedColor),PorterDuff.Mode.SRC_IN);
    		sColor = selectedColor;
    	}
    }
    
    private void startTagAddActivity() {
		((ViviAddActivity)c).startTagAddActivity();
		// Switches to a holding animation, so the sheet does not play its exit animation while the
		// activity opens another screen.
		this.getWindow().setWindowAnimations(R.style.BottomPagerAnimationHold);
	}
    
    private void saveAddTag() {
    	// All whitespace is removed for the duplicate check, so "my tag" and "mytag" count as the
    	// same name.
    	String tag = tag_name.getText().toString().trim().replaceAll("\\p{Space}" ,"");
    	if(tag.length() > 0) {
    		ArrayList<Tag> tagArray = Utils.db.getAllTagPos();
            for (Tag t : tagArray) {
            	String eTag = t.getName().replaceAll("\\p{Space}" ,"");
                if (eTag.equals(tag)) {
                	Utils.ShowToast(c, c.getString(R.string.memo_050));
                    return;
                }
            }
            // The tag is stored with only the ends trimmed, so inner spaces are kept in the saved
            // name.
            CreateTagAction();
           
            setTagList();
            selectedTagView();
            findViewById(R.id.dialog_layout).invalidate();
            tag_name.setText("");
    	} else {
    		Utils.ShowToast(c, c.getString(R.string.memo_053));
    	}
    }
    
    private void CreateTagAction() {
		Tag t = new Tag();
		t.setName(tag_name.getText().toString().trim());
		t.setColor(sColor);
		// The position equals the current tag count, which places the new tag last.
		t.setPosition(tagContainer.getChildViews().size());
		Utils.db.CreateTag(t);
    }
    
    public void updateTagList() {
    	setTagList();
    	// Drops selected names that no longer exist after the reload, for example a tag deleted
    	// elsewhere.
    	tags.retainAll(tagContainer.getTags());
		selectedTagView();
    }
    
    private void enableImeOptions() {
    	tag_name.setImeOptions(EditorInfo.IME_ACTION_DONE);
    	tag_name.setRawInputType(InputType.TYPE_CLASS_TEXT);
    }

	@Override
	public void onClick(View view) {
		Utils.playAnimateButton(view);
		if (view.getId() == R.id.positive) {
			// Rounds the dial to whole units before the integer math; 375 gives hour 2, or 14 with
			// PM selected, and minute (375 - 300) * 10 / 25 = 30.
			int time =  (int) Math.round(circleTimer.getCurrentTime());
			boolean pm = togglePm.isSelected();
			int hour = pm ? time/150 + 12 : time/150;
			int minute = (time - (time/150)*150)*10/25;
			String timeValue = Utils.doubleString(hour) + ":" + Utils.doubleString(minute);

			//default
			if (timeValue.equals(todayTimeFormat())) timeValue = "";

			((ViviAddActivity)c).SetDialogDateData(selectedDate, timeValue);

			//folder
			sFolderId = folderAdapter.getSelectedFolderId();
			// Folder and tag changes are reported only when they differ from the values at open
			// time, while the date and time are always sent.
			if(mFolderId != sFolderId) {
				((ViviAddActivity)c).SetDialogFolderData(sFolderId);
			}

			//tag
			if(!equalLists(tags, mTags)) {
				((ViviAddActivity)c).SetDialogTagData(tags);
			}
		}

        // Stops the ticking before dismissing so that no later tick touches the dial.
        cancelTimer();
		mHandler.removeCallbacks(mUpdateTimeTask);

		dismiss();
	}
	
	private class TabPagerAdapter extends PagerAdapter{

		private LayoutInflater mInflater;
		
		private TabPagerAdapter(Context c){
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public boolean isViewFromObject(View v, Object o) {
			// instantiateItem returns the page view itself as its key, so identity with the view
			// is enough.
			return v.equals(o);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position){
			View view = null;
			switch(position){
			case 0://Folder
				// Each page's setup method runs as its view is created and assigns the dialog
				// fields for that page.
				view = mInflater.inflate(R.layout.vivi_bottom_folder, null);
				PagerFolder(view);
				break;
			case 1://Calendar
				view = mInflater.inflate(R.layout.vivi_bottom_calendar, null);
				PagerCalendar(view);
				break;
			case 2://Time
				view = mInflater.inflate(R.layout.vivi_bottom_time, null);
				PagerTime(view);
				break;
			case 3://Tag
				view = mInflater.inflate(R.layout.vivi_bottom_tag, null);
				PagerTag(view);
				break;
			}
			// The view is added to the container before it is returned, as PagerAdapter requires.
			container.addView(view);
			return view;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object){
			container.removeView((View)object);
		}
	}
	
	public class TagNameChangedListener implements TextWatcher{
    	Context c;
    	
    	public TagNameChangedListener(Context cxt) {
    		c = cxt;
    	}
    	
		@Override
		public void afterTextChanged(Editable arg0) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Shows the edit button the first time characters are inserted; nothing here hides it
			// again when the text is cleared.
			if(count > 0){
				if(tag_edit.getVisibility() != View.VISIBLE){
					tag_edit.setVisibility(View.VISIBLE);
					Utils.playAnimateButton(tag_edit);
				}
			}
		}
		
    }
}
