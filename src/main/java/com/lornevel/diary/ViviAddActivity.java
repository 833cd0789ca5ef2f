/*
 * Activity for viewing and editing diary memos in a rich-text editor hosted by a swipeable pager.
 * In view mode the pager shows a list of memos; in edit mode it shows one page for a new or
 * existing memo. The header (folder badge, day and date, favorite, tag dots) is kept in fields
 * such as sFolderID, sDate, sTime, tags, sBgName and sFontName, and is saved to the database only
 * on save. While editing, a timer writes the unsaved state every 15 seconds to the "savedState"
 * preferences, and initUI replays that state on the next launch. Picker, editor and permission
 * results come back through onActivityResult and onRequestPermissionsResult, and file copying runs
 * in background tasks.
 */
package com.lornevel.diary;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lornevel.dialog.CustomDialog;
import com.lornevel.dialog.LinkDialog;
import com.lornevel.folder.FolderAddActivity;
import com.lornevel.lib.CircleImageView;
import com.lornevel.lib.ananas.editimage.EditImageActivity;
import com.lornevel.lib.ananas.editimage.ImageEditorIntentBuilder;
import com.lornevel.lib.are.AREditText;
import com.lornevel.lib.are.colorpicker.ColorPickerView;
import com.lornevel.lib.are.styles.toolbar.ARE_Toolbar;
import com.lornevel.lib.bitmap.BitmapUtils;
import com.lornevel.lib.bubbles.BubbleLayout;
import com.lornevel.lib.loadingview.CircularLoadingView;
import com.lornevel.lib.oblique.ObliqueView;
import com.lornevel.lib.richeditor.RichTextEditor;
import com.lornevel.lib.slantedtextview.SlantedTextView;
import com.lornevel.photo.PhotoFullScreenActivity;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.sqlite.table.Tag;
import com.lornevel.tag.TagAddActivity;
import com.lornevel.utils.AsyncTaskExecutorService;
import com.lornevel.utils.DateUtils;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.PermissionUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.BaseActivity;
import com.lornevel.vivibook.PuzzleActivity;
import com.lornevel.vivibook.R;
import com.lornevel.vivibook.TemplateActivity;
import com.google.android.material.snackbar.Snackbar;
import com.warkiz.widget.IndicatorSeekBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity showing information about memo. This Class takes array list of
 * memos and shows them in a view pager.
 */
public class ViviAddActivity extends BaseActivity {

	/**
	 * Root layout; makeStatusBarTransparent pads it by the status bar height so content starts
	 * below the bar.
	 */
	RelativeLayout container;
	SwipeViewPager rPager;
	rMemoAdapter rAdapter;
	/**
	 * Points at the editor of whichever page was inflated or looked up last, so code that needs
	 * the visible page calls FindEditor or FindTagViewRMemo first. Offscreen pages also run
	 * instantiateItem, so it can point at a neighbouring page.
	 */
	RichTextEditor editor;
	boolean isUpdateFolder;
	View toolBar, header_block;
	CircularLoadingView loading;
	/**
	 * is0pos makes the first page run pageSelectedAction from instantiateItem when the pager
	 * starts at item 0. isFinishing stops savedMemoTempData from writing once nfinish has run.
	 */
	boolean is0pos, isFinishing;
	/**
	 * True while the toolbar shows edit actions; it decides what every toolbar button does and
	 * whether the autosave timer runs.
	 */
	public boolean editMode;
	ARE_Toolbar editorBar;
	CustomDialog mCustomDialog;
	SlantedTextView slantedFolder;
	BottomSheet bottomSheet;
	BottomPager bottomPager;
	Snackbar snackbar;
	ActionMode mActionMode;
	/**
	 * Shared "savedState" preferences plus one editor kept for the activity's whole life;
	 * savedMemoTempData, savedMemoState and clearSaved all write through the same editor.
	 */
	SharedPreferences saved;
	SharedPreferences.Editor edit;
	ImageView background, tempBackground;
	ImageView favorite, action_02, action_03, action_04, action_05;
	TextView day, date, action_01;
	LinearLayout tagContainer;
	ColorPickerView txtColorBar;
	IndicatorSeekBar fontSizeSeekBar;
	ActivityResultLauncher<Intent> editResultLauncher;
	/**
	 * Uris from the last gallery result. SetPhotoView reads this field on its background thread,
	 * so it must not be replaced while that task runs.
	 */
	public ArrayList<Uri> mSelection = new ArrayList<>();

	/**
	 * mTags holds the tags as stored in the database and is the baseline for change detection;
	 * tags holds the tags being edited and is what gets saved.
	 */
	ArrayList<String> mTags = new ArrayList<>();
	ArrayList<Memo> mMemoArray = new ArrayList<Memo>();

	Handler mHandler = new Handler();
	/**
	 * HTML body built by editor.buildEditData(); save paths and isEqualsData read this field, so
	 * it must be rebuilt before they run.
	 */
	String dataStr = "";
	Memo mMemo;
	Timer mTimer;
	/**
	 * Page mode: 0 is a new memo, 1 is viewing stored memos, 10 restores autosaved state for a new
	 * memo, and 11 restores autosaved edits of memo memoId (see savedMemoTempData).
	 */
	public int mode;
	/**
	 * mFolderID is the memo's stored folder and sFolderID the folder chosen in the editor; they
	 * differ only after a change. folderId is the folder passed by the caller, or -1.
	 */
	int mFolderID, sFolderID, folderId = -1;
	int position;
	long memoId = 0;
	long infoId = -1;
	/**
	 * sDate is "yyyy-MM-dd" and sTime is "HH:mm"; empty values fall back to the current date or
	 * time when saving.
	 */
	String searchInput = "", sDate = "", sTime = "";
	/**
	 * "Default" stands for the built-in font and is stored as an empty string (see savedFontName).
	 */
	String sFontName = "Default";
	String sBgName = Utils.HEX_TRANSPARENT;
	ArrayList<String> tags = new ArrayList<>();
	boolean isUpdateView;
	boolean isShareIntent;
	View fontSizeBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The calls below depend on order: preferences and views must exist before initUI reads
		// saved state and builds pages, and the toolbar views must be bound before any mode switch
		// changes them.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.vivi_add_activity);

		makeStatusBarTransparent();
		initFileCount();
		initSavedPreferences();
		findViews();
		bindAreToolbar();
		initToolbar();
		initListener();
		initUI(savedInstanceState);
		darkThemeBackground();
		// registerForActivityResult has to run before the activity reaches STARTED, so the
		// editor-result launcher is registered here in onCreate.
		setupActivityResultLaunchers();
	}

	private void makeStatusBarTransparent() {
		// Lets content draw behind the status bar; the padding set below then puts the layout just
		// under it.
		Window w = getWindow();
		w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Dark status-bar icons are available only from API 23, so older devices get
			// full-screen layout without them.
			w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		} else {
			w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
		Utils.customStatusBarColor(this, R.color.transparent, false);

		container = findViewById(R.id.vivi_container);
		container.setPadding(0, Utils.getStatusBarHeight(this), 0, 0);
	}

	private void darkThemeBackground() {
		if (Utils.isDarkTheme(this)) {
			int color = Utils.pref.getInt("bgDark", 128);
			// Builds a grey multiplier with the same byte in each channel, so the pref should stay
			// in 0..255. For the default 128 the value is 0x808080, and every colour channel is
			// scaled by 128/255, about half brightness.
			background.setColorFilter(new LightingColorFilter(color+color*256+color*65536, 0));
		}
	}

	private void findViews() {
		rPager=findViewById(R.id.vivi_pager);
		editorBar =findViewById(R.id.vivi_editor_bar);
        txtColorBar=findViewById(R.id.vivi_txtColor_bar);
        fontSizeBar=findViewById(R.id.vivi_fontSize_bar);
		fontSizeSeekBar=findViewById(R.id.fontSize_seekBar);
		toolBar=findViewById(R.id.main_toolbar);
		slantedFolder=findViewById(R.id.vivi_folder);
		background=findViewById(R.id.vivi_background);
		tempBackground=findViewById(R.id.temp_background);
		header_block=findViewById(R.id.vivi_header_block);
		loading=findViewById(R.id.vivi_loading);
	}

	private void bindAreToolbar() {
		editorBar.bindAreToolbar(txtColorBar, fontSizeBar, fontSizeSeekBar);
	}

	/**
	 * Binds the five toolbar buttons. Each one does two jobs that depend on editMode, so
	 * viewMemoAction and editMemoAction only swap icons and text and never the listeners.
	 */
	public void initToolbar() {
		action_01 =  findViewById(R.id.toolbar_action_01);
		action_02 =  findViewById(R.id.toolbar_action_02);
		action_03 =  findViewById(R.id.toolbar_action_03);
		action_04 =  findViewById(R.id.toolbar_action_04);
		action_05 =  findViewById(R.id.toolbar_action_05);

		action_01.setOnClickListener(view -> {
			if (editMode) {
				onCheckedMemoAction();
			} else {
				EditMemo();
			}
		});

		action_02.setOnClickListener(view -> {
			if (editMode) {
				AddPhoto();
			} else {
				menuInfo();
			}
		});

		// In edit mode the text, collage and background actions run only when
		// Utils.clickInterval() allows it.
		action_03.setOnClickListener(view -> {
			if (editMode) {
				if (Utils.clickInterval()) {
					AddEditText();
				}
			} else {
				menuShare();
			}
		});

		action_04.setOnClickListener(view -> {
			if (editMode) {
				if (Utils.clickInterval()) {
					AddCollage();
				}
			} else {
				menuDelete();
			}
		});

		// This button has no view-mode action; viewMemoAction hides it.
		action_05.setOnClickListener(view -> {
			if (editMode) {
				if (Utils.clickInterval()) {
					OpenBottomSheet();
					showHideKeyboard(false);
				}
			}
		});
	}

	/**
	 * A recreated activity gets its memo back from the Bundle; a fresh start goes through the
	 * preference and intent path.
	 */
	private void initUI(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			restoreInstanceState(savedInstanceState);
		} else {
			initUI();
		}
	}

	private void initUI() {
		// Autosaved state takes priority over the intent, so an interrupted edit reopens in edit
		// mode with mode 10 or 11 and ignores the caller's extras.
		if (saved.contains("mode")) {
			mode = saved.getInt("mode", 10);
			rMemoPager(0);
			editMemoAction();
		} else {
			Intent intent = getIntent();
			mode = intent.getIntExtra("memo_mode", 0);
			folderId = intent.getIntExtra("memo_folder", -1);
			sDate = intent.getStringExtra("memo_date");
			// Every mode except 1 opens a single editable page. Mode 1 shows the shared
			// Utils.mMemoArray starting at "position", and "input" is a search term to highlight.
			if (mode != 1) {
				rMemoPager(0);
				editMemoAction();
			} else {
				position = intent.getIntExtra("position", 0);
				searchInput = intent.getStringExtra("input");
				mMemoArray = Utils.mMemoArray;

				rMemoPager(position);
				viewMemoAction();
			}
		}
	}

	public void initListener() {
		slantedFolder.setOnClickListener(v -> {
			if (Utils.clickInterval()) {
				OpenPager(0);
				showHideKeyboard(false);
			}
		});
	}

	public void rMemoPager(int pos) {
		// The pager reports a selection only when the current item changes, so starting at 0
		// raises no onPageSelected; is0pos lets instantiateItem run that step once instead.
		is0pos = pos == 0;
		rAdapter=new rMemoAdapter(this);
		rPager.setAdapter(rAdapter);
		rPager.addOnPageChangeListener(rAdapter);
		rPager.setCurrentItem(pos, false);
		// Keeps two pages on each side alive, up to five editors in total; menuInfo walks the same
		// ±2 range.
		rPager.setOffscreenPageLimit(2);
	}

	/**
	 * Create new memo in view pager
	 */
	public void NewMemo() {
		// Sets up the one page of a new memo: default background, font and folder, placeholder tag
		// dots, and the date from the intent or today. sFolderID starts equal to mFolderID so a
		// folder change can be detected later.
		initBgColor(Utils.HEX_TRANSPARENT); // default background
		sFontName=defaultFontName();
		Typeface typeface = Utils.getStringTypeface(sFontName);

		Folder folder =defaultFolder();
		setSlantedFolder(folder, typeface);
		mFolderID =folder.getId();
		sFolderID=mFolderID;

		initTagContainer();

		// A "memo_date" extra from the caller fixes the memo's day; otherwise today's day and date
		// are shown.
		if(!TextUtils.isEmpty(sDate)){
			initDate(sDate);
		}
		else {
			day.setText(getCurrentDay());
			day.setTextColor(Utils.getDayColor(this, ""));
			date.setText(monthDayFormat(getMemoDate()));
		}
		setDateTypeface(typeface);

		editor.setActivity(this);
		setUpAreToolbar();
		editor.setLastFocusEdit();
	}

	/**
	 * Show memo in view pager
	 *
	 * @param memo
	 *            The Information containing memo.
	 */
	public void ViewMemo(Memo memo) {
		// Fills a view-mode page from a stored memo. Only the date part of "edited" (before the
		// first whitespace) is used for the header.
		Typeface typeface = Utils.getStringTypeface(memo.getFont());
		setTagList(addTagString(memo.getTag()));
		initDate(memo.getEdited().split("\\s+")[0]);
		setDateTypeface(typeface);
		initFavorite(memo.getFavorite());
		editor.setTypeface(typeface);
		editor.setActivity(this);
		editor.restoreDecoData(memo.getHtml(), memo.getTitle(), false);
		editor.viewMode();

		// The search term only adds highlights; any failure is logged so the page still shows.
		if (!TextUtils.isEmpty(searchInput)) {
			try {
				editor.findAllMatches(searchInput);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Switches the current page to edit mode. FindTagViewRMemo runs first so every header field
	 * and the editor refer to the visible page and not to an offscreen neighbour.
	 */
	private void EditMemo() {
		if(mMemo!=null){
            FindTagViewRMemo();
			setMemoData();
			setUpAreToolbar();

			// RICH EDITOR
			editor.editMode();
			editMemoAction(); // set menu bar to edit mode
			toolbarFlipAnimation();
		}
	}

	/**
	 * Copies the stored memo into the editing fields. These values are the baseline that
	 * isEqualsData compares against.
	 */
	private void setMemoData(){
		mFolderID =Utils.db.getMemoFolder(mMemo.getId()).getId();
		sFolderID =mFolderID;

		String dateTime[] = mMemo.getEdited().split("\\s+");
		sDate = dateTime[0];
		// An "edited" value without a time part, such as just "yyyy-MM-dd", gets "00:00".
		try {
			sTime = dateTime[1];
		} catch (ArrayIndexOutOfBoundsException e) {
			sTime = "00:00";
		}

		// The stored tags go into mTags and a copy into tags, so edits to tags leave the baseline
		// alone.
		mTags =addTagString(mMemo.getTag());
		tags.clear();
		tags.addAll(mTags);
		sBgName=mMemo.getColor();
		sFontName =getFontName(mMemo.getFont());
	}

	private void setUpAreToolbar() {
        editor.setAREToolbar(editorBar);
        editorBar.getFontColorStyle().applyBlackColor();
    }

	private void toolbarFlipAnimation(){
		Animation toolbarAnim = AnimationUtils.loadAnimation(this, R.anim.grow_from_middle);
		toolBar.startAnimation(toolbarAnim);
	}

	/**
	 * Badge for a stored memo: its folder looked up by memo id, and the memo's font.
	 */
	private void setSlantedFolder(Memo memo){
		setSlantedFolder(Utils.db.getMemoFolder(memo.getId()), Utils.getStringTypeface(memo.getFont()));
	}

	private void setSlantedFolder(Folder folder, Typeface typeface){
		slantedFolder.setText(folder.getName());
		if (typeface != null) {
			slantedFolder.setTypeface(typeface);
		}
		slantedFolder.setSlantedBackgroundColor(Utils.getAlbumColor(folder.getColor()));
	}

	/**
	 * Sets the badge text and colour only when the folder object differs from the previous one.
	 * With a previous folder the colour fades between the two colours; without one it is set at
	 * once.
	 */
	private void setSlantedFolder(Folder previousFolder, Folder folder, Typeface typeface) {
		if (typeface != null) {
			slantedFolder.setTypeface(typeface);
		}
		if (folder != previousFolder) {
			slantedFolder.setText(folder.getName());
			int newColor = Utils.getAlbumColor(folder.getColor());
			if (previousFolder != null ) {
				int previousColor = Utils.getAlbumColor(previousFolder.getColor());
				transitionAnimation(previousColor, newColor);
			}else {
				slantedFolder.setSlantedBackgroundColor(newColor);
			}
		}
	}

	public void transitionAnimation(int previousColor, int newColor) {
		// ArgbEvaluator blends each ARGB channel over 200 ms, so the badge passes through
		// in-between colours rather than jumping.
		ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), previousColor, newColor);
		colorAnimation.setDuration(200);
		colorAnimation.addUpdateListener(animator -> slantedFolder.setSlantedBackgroundColor((Integer)animator.getAnimatedValue()));
		colorAnimation.start();
	}

	/**
	 * Chooses the folder for a new memo: the caller's folder, or else the saved "note_folderId"
	 * pref, or else the first folder by position.
	 */
	private Folder defaultFolder(){
		if(folderId!=-1){
			return Utils.db.getFolder(folderId);
		}else{
			// With no folders at all, a folder with id 1 is created and stored as the default, so
			// the lookups below find it.
			if(Utils.db.getAllFolderCount()==0){
				Folder folder = new Folder(1, getString(R.string.category_13), "#02B3E4", 0);
				Utils.db.CreateFolder(folder);
				Utils.savePrefs("note_folderId", 1);
			}

			int id = Utils.pref.getInt("note_folderId", 1);
			Folder folder = Utils.db.getFolder(id);
			if (folder != null) {
				return folder;
			} else {
				folder=Utils.db.getFirstFolderPos();
				return folder;
			}
		}
	}

	/**
	 * Both branches set the visibility at once and then run a 400 ms alpha animation towards that
	 * state.
	 */
	public void slantVisibility(boolean visible) {
		if (visible) {
			slantedFolder.setVisibility(View.VISIBLE);
			Utils.startAlphaAnimation(slantedFolder, 400L, View.VISIBLE);
		} else {
			slantedFolder.setVisibility(View.GONE);
			Utils.startAlphaAnimation(slantedFolder, 400L, View.GONE);
		}
	}

	/**
	 * Adds three fixed-colour placeholder dots, shown when a memo has no tags.
	 */
	private void initTagContainer(){
		int size=getResources().getDimensionPixelSize(R.dimen.dimen_8);
		int margin=getResources().getDimensionPixelSize(R.dimen.dimen_4);
		for(int i=0; i<3; i++){
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(margin, 0, margin, 0);
			CircleImageView circleImageView = new CircleImageView(this);
			circleImageView.setLayoutParams(params);
			circleImageView.setSolidColor("#D2D2D2");
			tagContainer.addView(circleImageView);
		}
	}

	/**
	 * dot grey_600
	 * text colorPrimary
	 **/
	private void setTagList(ArrayList<String> tags){
		// Draws the tag preview. When at least one tag has a cover image present on disk, it shows
		// image bubbles plus a count of the rest; otherwise it shows coloured dots, padded to at
		// least three.
		ArrayList<Tag> tagList=Utils.db.getAllTagPos();
		tagContainer.removeAllViews();

		// If tags is non-empty but the tag table is empty, this block is skipped and
		// emptyTagContainer adds nothing, so the container stays empty.
		if (!tagList.isEmpty() && !tags.isEmpty()) {
			BubbleLayout bubbleLayout = new BubbleLayout(this);
			bubbleLayout.setUseBubbleOffset(true);
			bubbleLayout.setBubbleSize(Utils.dp2px(30));
			bubbleLayout.setBubblePeek(10);
			bubbleLayout.setBubbleOffset(Utils.dp2px(6));
			bubbleLayout.setBubbleBorderWidth(Utils.dp2px(1));
			bubbleLayout.setBubbleBorderColorResource(R.color.grey_600);
			bubbleLayout.setBubbleTextColorResource(com.jaygoo.widget.R.color.colorPrimary);

			int count=0;
			for(Tag tag : tagList){
				if(tags.contains(tag.getName())){
					String imageName = tag.getImage();
					// count < 4 caps the bubbles at four. count goes up when the load is
					// requested, before the bitmap arrives, so the count view below is right even
					// if a load fails.
					if (!TextUtils.isEmpty(imageName) && PathUtils.fileExists(PathUtils.DIRECTORY_COVER + imageName) && count < 4) {
						Glide.with(this).asBitmap().load(PathUtils.DIRECTORY_COVER + tag.getImage())
								.apply(new RequestOptions().override(Utils.dp2px(32), Utils.dp2px(32)).centerCrop())
								.transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
								.into(new CustomTarget<Bitmap>() {
									@Override
									public void onLoadCleared(Drawable placeholder) {}
									@Override
									public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
										bubbleLayout.addBubble(resource);
									}
								});
						count++;
					}
				}
			}

			// Example: six tags, two of them with cover images. Two bubbles are requested, count
			// is 2, so moreTagCount = 6 - 2 = 4 and a "4" count view is added.
			if (count > 0) {
				int moreTagCount = tags.size() - count;
				if (moreTagCount > 0) {
					bubbleLayout.addCountView(moreTagCount);
				}
				tagContainer.addView(bubbleLayout);
				return;
			}

			int size=getResources().getDimensionPixelSize(R.dimen.dimen_10);
			int margin=getResources().getDimensionPixelSize(R.dimen.dimen_4);
			int count2 = 0;
			for(Tag tag : tagList){
				// Without images, at most five dots are drawn, in tag-table order, each filled
				// with "#CC" followed by the tag's stored colour.
				if(tags.contains(tag.getName()) && count2 < 5){
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
					params.setMargins(margin, 0, margin, 0);
					CircleImageView circleImageView = new CircleImageView(this);
					circleImageView.setLayoutParams(params);
					circleImageView.setSolidColor("#CC"+tag.getColor());
					tagContainer.addView(circleImageView);
					count2++;
				}
			}

			// Placeholders are inserted at index 0 so the real dots stay at the end. Example: one
			// matching tag gives count2 = 1, so two placeholders go in front; no matches gives
			// three.
			if(count2<3){
				int size2=getResources().getDimensionPixelSize(R.dimen.dimen_8);
				for(int i=0; i<3-count2; i++){
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size2, size2);
					params.setMargins(margin, 0, margin, 0);
					CircleImageView circleImageView = new CircleImageView(this);
					circleImageView.setLayoutParams(params);
					circleImageView.setSolidColor("#D2D2D2");
					tagContainer.addView(circleImageView, 0);
				}
			}

		}

		emptyTagContainer(tags);
	}

	private void emptyTagContainer(ArrayList<String> tags){
		if(tags.isEmpty()){
			initTagContainer();
		}
	}

	private ArrayList<String> addTagString(String tags){
		ArrayList<String> result = new ArrayList<>();
		if(!TextUtils.isEmpty(tags)){
			String[] array = tags.split("\u2015");
			int size=array.length;

			result.addAll(Arrays.asList(array).subList(1, size));
		}
		return result;
	}

	private String getSaveTagString(){
		if(tags.isEmpty()){
			return "";
		}else{
			StringBuilder result = new StringBuilder();
			for(String tag: tags){
				result.append("\u2015").append(tag);
			}
			result.append("\u2015");
			return result.toString();
		}
	}

	/**
	 * @param date day date Format(yyyy-MM-dd)
	 */
	private void initDate(String date) {
		day.setText(getMemoDay(date));
		day.setTextColor(Utils.getDayColor(this, date));
		this.date.setText(monthDayFormat(date));
	}

	/**
	 * Builds the "date time" value saved as the memo's edited stamp, filling an empty part from
	 * the clock; for example, an empty sDate with sTime "09:30" gives today's date plus " 09:30".
	 */
	private String getMemoDateTime() {
		String date, time;
		
		if(TextUtils.isEmpty(sDate)){
			date=getCurrentDateFormat();
		}
		else{
			date=sDate;
		}
		
		if(TextUtils.isEmpty(sTime)){
			time=getCurrentTimeFormat();
		}
		else{
			time=sTime;
		}
		
		return date + " " + time;
	}
	
	private String getMemoDate(){
		String date;
		if(TextUtils.isEmpty(sDate)){
			date=getCurrentDateFormat();
		}
		else{
			date=sDate;
		}
		
		return date; 
	}
	
	/**
	 * Returns a relative-day label. Both dates are parsed at midnight in yyyy-MM-dd, so the
	 * difference is a whole number of days; for example, three days ago gives difference 3 and the
	 * time_08 text formatted with 3.
	 */
	private String getBetweenday(String date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		String dateTime[] = date.split("\\s+");

		Date current = null;
		Date previous = null;
		try {
			current = sdf.parse(sdf.format(new Date()));
			previous = sdf.parse(dateTime[0]);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		long diff = current.getTime() - previous.getTime();
		// 1000 * 60 * 60 * 24 = 86,400,000 ms per day; integer division cuts off any remainder.
		int difference = (int) (diff / (1000 * 60 * 60 * 24)); // days

		String result = "";

		if (difference > 1) {
			result = String.format(Locale.US, getString(R.string.time_08),
					difference);
		} else if (difference == 1) {
			result = getString(R.string.time_10);
		} else if (difference == 0) {
			result = getString(R.string.time_11);
		} else if (difference == -1) {
			result = getString(R.string.time_12);
		} else if (difference < -1) {
			result = String.format(Locale.US, getString(R.string.time_09),
					difference * -1);
		}

		return result;
	}

	private void initFavorite(int pos) {
		favorite.setSelected(pos == 1);
	}

	/**
	 * An empty or null name is stored as Utils.HEX_TRANSPARENT, but the raw value is still passed
	 * on for display.
	 */
	private void initBgColor(String bg){
		sBgName= TextUtils.isEmpty(bg) ? Utils.HEX_TRANSPARENT : bg;
		setActionBgData(bg);
	}
	
	public void setActionBgData(String bg) {
		setActionBgData(background, bg);
	}

	/**
	 * Three background forms: a name starting with "bg" is a drawable resource name, a "#..."
	 * value is a colour (the transparent constant maps to the theme's vivi_background colour), and
	 * anything else is a file name in the cover directory loaded at screen size. Each form ends in
	 * the same fade-in.
	 */
	public void setActionBgData(ImageView iv, String bg) {
		if(bg.startsWith("bg")){
			int resId = getResources().getIdentifier(bg, "drawable", getPackageName());
			iv.setImageDrawable(ContextCompat.getDrawable(this, resId));
			backgroundAnimation();
		}else if(bg.startsWith("#")){
			if(bg.equals(Utils.HEX_TRANSPARENT)){
				iv.setImageDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.vivi_background)));
			}else{
				iv.setImageDrawable(new ColorDrawable(Color.parseColor(bg)));
			}
			backgroundAnimation();
		}else{
			Glide.with(this).asBitmap().load(PathUtils.DIRECTORY_COVER + bg)
					.apply(new RequestOptions().override(Utils.SCREEN_WIDTH, Utils.SCREEN_HEIGHT).centerCrop())
					.into(new CustomTarget<Bitmap>() {
						@Override
						public void onLoadCleared(Drawable placeholder) {}
						@Override
						public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
							iv.setImageDrawable(new BitmapDrawable(getResources(), resource));
							backgroundAnimation();
						}
					});
		}
	}

	/**
	 * Cross-fades backgrounds: the current drawable, or the theme colour when none is set, is
	 * copied to tempBackground underneath before the new one loads into background and fades in
	 * over it.
	 */
	public void changeBackground(String bg){
		sBgName =bg;
		Drawable drawable =background.getDrawable();
		if (drawable == null) {
			tempBackground.setImageDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.vivi_background)));
		} else {
			tempBackground.setImageDrawable(drawable);
		}
		setActionBgData(background, bg);
	}

	/**
	 * On animation end only tempBackground's background colour is cleared; its image drawable
	 * stays under the new background.
	 */
	private void backgroundAnimation(){
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.bg_fade_in);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				tempBackground.setBackgroundColor(Color.TRANSPARENT);
			}
		});
		background.startAnimation(animation);
	}

	/**
	 * Add photo files to the memo
	 */
	public void AddPhoto() {
		// If the permission check fails, the same request code comes back to
		// onRequestPermissionsResult, which calls this method again once permission is granted.
		// The gallery limit is the room left, so a free user (limit 10) with 7 images can pick 3.
		if(PermissionUtils.checkImagePermission(this, Utils.REQUEST_PICK_IMAGE)) {
			int size = editor.itemImageConCount();
			if (size < Utils.PHOTOCOUNT) {
				Utils.openGallery(this, Utils.PHOTOCOUNT - size);
			} else {
				Utils.ShowToast(this, String.format(Locale.US, getString(R.string.diary_21), Utils.PHOTOCOUNT));
			}
			showHideKeyboard(false);
		}
	}

	/**
	 * Add a photo in EditText
	 */
	public void addEditTextImage() {
		// Picks exactly one image, which goes into the focused text view instead of the photo
		// area; the same total image limit applies.
		if(PermissionUtils.checkImagePermission(this, Utils.REQUEST_EDITTEXT_IMAGE)) {
			int size = editor.itemImageConCount();

			if (size < Utils.PHOTOCOUNT) {
				Utils.openGallery(this, 1, Utils.REQUEST_EDITTEXT_IMAGE);
			} else {
				Utils.ShowToast(this, String.format(Locale.US, getString(R.string.diary_21), Utils.PHOTOCOUNT));
			}
			showHideKeyboard(false);
		}
	}

	/**
	 * Add multiple photo to the memo
	 */
	public void AddCollage() {
		if(PermissionUtils.checkImagePermission(this, Utils.REQUEST_PICK_COLLAGE)) {
			int size = editor.itemImageConCount();

			if (size < Utils.PHOTOCOUNT) {
				// A collage is picked from up to nine images. The result goes to the collage
				// screen (RESULT_PUZZLE) before anything is inserted.
				Utils.openGallery(this, 9, Utils.REQUEST_PICK_COLLAGE);
			} else {
				Utils.ShowToast(this, String.format(Locale.US, getString(R.string.diary_21), Utils.PHOTOCOUNT));
			}
			showHideKeyboard(false);
		}
	}

	public void AddEditText() {
		editor.insertEditView();
		showHideKeyboard(false);
	}

	/**
	 * savedFontName and getFontName convert between the "Default" UI name and the empty string
	 * stored in the database.
	 */
	private String savedFontName(String font){
		return font.equals("Default") ? "" : font;
	}

	private String getFontName(String font){
		return TextUtils.isEmpty(font) ? "Default" : font;
	}

	/**
	 * New memos use the user's last font only when the "keepUserFont" pref is on.
	 */
	public String defaultFontName(){
		boolean keepUserFont=Utils.pref.getBoolean("keepUserFont", false);
		return keepUserFont ? Utils.pref.getString("userFont", "Default") : "Default";
	}

    /**
     * Closes the colour palette and font-size picker before showing or hiding the editor bar, so
     * neither stays open on its own.
     */
    private void toggleRichEditor(boolean visible){
    	editorBar.hideColorPalette();
		editorBar.hideFontSizePicker();
        showHideEditorBar(visible);
    }

	private void showHideEditorBar(boolean visible) {
    	if(visible){
			editorBar.setVisibility(View.VISIBLE);
			Animation editorAnim = AnimationUtils.loadAnimation(this, R.anim.grow_from_center_to_outside);
			editorBar.startAnimation(editorAnim);
		}else{
			editorBar.setVisibility(View.GONE);
			Animation editorAnim = AnimationUtils.loadAnimation(this, R.anim.shrink_from_outside_to_center);
			editorBar.startAnimation(editorAnim);
		}
	}

	public String removeTag(String html) {
		// Removes anything shaped like <...>, so "<b>hi</b>" becomes "hi"; entities such as &nbsp;
		// stay.
		return html.replaceAll("<[^>]*>", "");
	}

	/**
	 * Toggles image info text, stores the choice in "image_info", and in view mode applies it to
	 * every live page: the current one and up to two on each side, matching the offscreen limit of
	 * 2.
	 */
	private void menuInfo() {
		action_02.setSelected(!action_02.isSelected());
		boolean visible=action_02.isSelected();
		Utils.savePrefs("image_info", visible);
		if(!editMode){
			int position=rAdapter.currentPosition();
			editor = rPager.findViewWithTag(position + "_editor");
			editor.showInfoText(visible);

			for(int i=-2; i<=2; i++){
				if(i!=0){
					RichTextEditor editor=rPager.findViewWithTag( position+i + "_editor");
					if(editor!=null){
						editor.showInfoText(visible);
					}
				}
			}
		}
	}

	/**
	 * Opens the full-screen viewer at the first media item of the visible page; nothing happens
	 * when the page has no media.
	 */
	public void menuViewPhoto() {
		FindEditor();
		ArrayList<String> photo=editor.itemMimeTypeMediaArray();
		if(!photo.isEmpty()){
			Intent intent = new Intent(this, PhotoFullScreenActivity.class);
			intent.putExtra("position", 0);
			intent.putStringArrayListExtra("photoArray", photo);
			Utils.callActivityForResult(this, intent, Utils.RESULT_NONE);
		}
	}

	private void openLinkDialog() {
		// The link is inserted only if the dialog reports OK when it is dismissed.
		LinkDialog linkDialog = new LinkDialog(this);
		linkDialog.setOnDismissListener(dialog ->{
			if(linkDialog.isOK()) {
				String name =linkDialog.getName();
				String link =linkDialog.getUrl();
				editor.insertLink(name, link);
			}
		});
		linkDialog.show();
	}

	/**
	 * Shares the visible memo: title as subject, note text as body, and photo files as content
	 * Uris. Zero images sends text/plain, one image uses ACTION_SEND with one stream, and more use
	 * ACTION_SEND_MULTIPLE.
	 */
	private void menuShare() {
		FindEditor();
		String title = editor.getTitleString();
		String content = editor.itemNoteString(1);
		ArrayList<Uri> uriList = new ArrayList<>();
		ArrayList<String> imageArrayList = editor.itemImageArray();

		if(!imageArrayList.isEmpty()){
			File file;
			for(String image : imageArrayList){
				file=new File(PathUtils.DIRECTORY_PHOTO + image);
				uriList.add(Utils.getFileUri(this, file));
			}
		}

		Intent intent = new Intent();
		if (!TextUtils.isEmpty(title)) {
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
		}
		if (!TextUtils.isEmpty(content)) {
			intent.putExtra(Intent.EXTRA_TEXT, content);
		}

		if (uriList.isEmpty()) {
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");
		} else if (uriList.size() == 1) {
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, uriList.get(0));
			intent.setType("image/*");
		} else {
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
			intent.setType("image/*");
		}

		// Lets the receiving app read the content Uris attached above.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		startActivity(Intent.createChooser(intent, getString(R.string.memo_042)));
		Utils.lockState2 = false;
	}

	/**
	 * The "note_delete" pref picks the dialog: permanent deletion through deleteClickListener, or
	 * moving to trash through trashClickListener.
	 */
	private void menuDelete() {
		boolean mCheck = Utils.pref.getBoolean("note_delete", false);

		if (mCheck) {
			mCustomDialog = new CustomDialog(this,
					getString(R.string.memo_021),
					getString(R.string.memo_022),
					getString(R.string.dialog_05),
					getString(R.string.dialog_01),
					deleteClickListener,
					dismissClickListener);

			mCustomDialog.show();
		} else {
			mCustomDialog = new CustomDialog(this,
					getString(R.string.memo_018),
					getString(R.string.memo_019),
					getString(R.string.memo_025),
					getString(R.string.dialog_01),
					trashClickListener,
					dismissClickListener);

			mCustomDialog.show();
		}
	}

	/**
	 * Handles clicks on the date, favorite and tag views of the memo header.
	 */
	public void memoItemClick(View view) {
		if(!Utils.clickInterval()){
			return;
		}
		int id = view.getId();
		if (id == R.id.memo_datetime) {
			OpenPager(1);
		} else if (id == R.id.memo_favorite) {
			favorite.startAnimation(AnimationUtils.loadAnimation(this, R.anim.zoom_on_button));
			favorite.setSelected(!favorite.isSelected());
		} else if (id == R.id.memo_tags) {
			OpenPager(3);
		}

		showHideKeyboard(false);
	}

	/**
	 * Opens the viewer at the tapped image, matched by the file name after the last "/"; if
	 * nothing matches it opens at 0.
	 */
	public void mediaItemClick(ObliqueView obliqueView) {
		FindEditor();
		ArrayList<String> photo=editor.itemMimeTypeMediaArray();
		if(!photo.isEmpty()){
			int pos=0;
			for(int i=0; i<photo.size(); i++){
				String item=photo.get(i);
				if(item.substring(item.lastIndexOf("/")+1).equals(obliqueView.getName())){
					pos=i;
					break;
				}
			}

			Intent intent = new Intent(this, PhotoFullScreenActivity.class);
			intent.putExtra("position", pos);
			intent.putStringArrayListExtra("photoArray", photo);
			Utils.callActivityForResult(this, intent, Utils.RESULT_NONE, obliqueView, "photos");
		}
	}

	/**
	 * Edit memo setting
	 */
	public void OpenBottomSheet() {
		// The sheet starts from the current background and font. On dismiss the background is
		// always saved, the user font only for premium users, and the open tab is stored for next
		// time.
		bottomSheet =new BottomSheet(this, sBgName, sFontName);
		bottomSheet.setOnDismissListener(dialog -> {
			bottomSheet.saveBackground();
			if(Utils.isPremium()){
				bottomSheet.saveUserFont();
			}
			Utils.savePrefs("bgFontPosition", bottomSheet.getTabPosition());
		});
		bottomSheet.show();
	}
	
	public void customBgPicker(){
		if(PermissionUtils.checkImagePermission(this, Utils.REQUEST_PICK_BACKGROUND)){
			// Background picks allow up to five images; CustomBgImages copies them in
			// onActivityResult.
			Utils.openGallery(this, 5, Utils.REQUEST_PICK_BACKGROUND);
		}
	}

	public void OpenPager(int posTab) {
		// The bottom pager gets the editing values (folder, date, time, tags) and reports choices
		// back through the SetDialog* methods.
		bottomPager =new BottomPager(this, posTab,
				sFolderID, sDate, sTime, tags);
		bottomPager.show();
	}

	/**
	 * Bottomsheet add category button click
	 */
	public void PagerAddFolder() {
		Intent intent = new Intent(this, FolderAddActivity.class);
		intent.putExtra("folder_mode", 0);
		Utils.callActivityForResult(this, intent, Utils.RESULT_FOLDER);
		// Switches the pager window to a hold animation so it stays in place while the folder
		// screen opens on top.
		bottomPager.getWindow().setWindowAnimations(R.style.BottomPagerAnimationHold);
	}

	/**
	 * Update categories in BottonSheet and view pager
	 */
	public void isUpdateFolder(){
		isUpdateFolder=true;
	}
	
	/**
	 * Set the category view to the category selected in the Bottomsheet
	 */
	public void SetDialogFolderData(int sFolderID) {
		// Changes only sFolderID; mFolderID keeps the stored folder so isEqualsData sees the
		// change.
		Folder folder = Utils.db.getFolder(sFolderID);
		slantedFolder.setText(folder.getName());
		slantedFolder.setSlantedBackgroundColor(Utils.getAlbumColor(folder.getColor()));

		this.sFolderID = sFolderID;
	}
	
	public void SetDialogTagData(ArrayList<String> tags){
		// Replaces the list object instead of copying it, so later changes the dialog makes to
		// that list show up here too.
		this.tags=tags;
		setTagList(tags);
	}
	
	public void SetDialogDateData(String date, String time) {
		sDate = date;
		sTime = time;
		initDate(date);
	}

	public void setDialogTypeface(String font){
		sFontName =font;
		Typeface typeface = Utils.getStringTypeface(font);
		editor.updateTypeface(typeface);
		slantedFolder.setTypeface(typeface);
		setDateTypeface(typeface);
	}

	public void setDateTypeface(Typeface typeface){
		day.setTypeface(typeface);
		date.setTypeface(typeface);
	}

	/**
	 * Permanent delete: the memo's files are removed before its row, the result is flagged for the
	 * caller, and the activity closes.
	 */
	private OnClickListener deleteClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mCustomDialog.dismiss();

			Utils.deleteMemoFiles(mMemo);

			Utils.db.deleteMemo(mMemo);
			Utils.ShowToast(ViviAddActivity.this, getString(R.string.file_05));
			isUpdateView = true;
			nfinish();
		}
	};

	/**
	 * Moves the memo to trash: trashed is set to 1 and created is reset to now before the update,
	 * then the activity closes with the update flag.
	 */
	private OnClickListener trashClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mCustomDialog.dismiss();
			mMemo.setCreated(Utils.createDate());
			mMemo.setTrashed(1);
			Utils.db.updateMemo(mMemo);
			Utils.ShowToast(ViviAddActivity.this, getString(R.string.memo_020));
			isUpdateView = true;
			nfinish();
		}
	};

	public OnClickListener dismissClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mCustomDialog.dismiss();
		}
	};

	/**
	 * Leaving a new memo without saving: files inserted in this session are deleted and the
	 * activity closes.
	 */
	public OnClickListener cancelSaveClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mCustomDialog.dismiss();
			editor.deleteInsertFiles();
			nfinish();
		}
	};

	/**
	 * Discarding edits to an existing memo: added files are deleted, then in modes 0 and 1 the
	 * page is rebuilt from the stored memo and returns to view mode; restored modes close instead.
	 */
	public OnClickListener doNotSaveClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mCustomDialog.dismiss();

			editor.deleteAddFiles();

			if(isRegularMode()) {
				editor.removeChildViews();
				ViewMemo(mMemo);
				setSlantedFolder(mMemo);
				initBgColor(mMemo.getColor());
				viewMemoAction();
				toolbarFlipAnimation();
			}else{
				nfinish();
			}
		}
	};

	private OnClickListener memoSaveClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mCustomDialog.dismiss();
			SaveMemoAction();
		}
	};

	protected void CreateMemoAction() {
		// Inserts a new row from the current editing state. The fresh id and reloaded memo become
		// mMemo, so later saves update this row instead of inserting again.
		Memo memo = new Memo();
		memo.setCreated(Utils.createDate());
		memo.setEdited(getMemoDateTime());
		memo.setHtml(dataStr);
		memo.setTitle(editor.getTitleHtml());
		memo.setNote(editor.itemNoteString(0));
		memo.setImage(editor.itemPhotoString());
		memo.setTag(getSaveTagString());
		memo.setColor(sBgName);
		memo.setFont(savedFontName(sFontName));
		memo.setFavorite(favorite.isSelected() ? 1 : 0);
		memo.setTrashed(0);

		memoId = Utils.db.CreateMemo(memo, sFolderID);
		mMemo = Utils.db.getMemo(memoId);

		Utils.ShowToast(this, getString(R.string.diary_07));

        // Runs after the insert so files not referenced by the saved content can be removed.
        editor.deleteUnusedFiles();
	}

	private void UpdateMemoAction() {
		// Writes the editing state into mMemo and updates it along with the chosen folder; trashed
		// is forced to 0.
		mMemo.setEdited(getMemoDateTime());
		mMemo.setHtml(dataStr);
		mMemo.setTitle(editor.getTitleHtml());
		mMemo.setNote(editor.itemNoteString(0));
		mMemo.setImage(editor.itemPhotoString());
		mMemo.setTag(getSaveTagString());
		mMemo.setColor(sBgName);
		mMemo.setFont(savedFontName(sFontName));
		mMemo.setFavorite(favorite.isSelected() ? 1 : 0);
		mMemo.setTrashed(0);

		Utils.db.updateMemo(mMemo, sFolderID);
		Utils.ShowToast(this, getString(R.string.diary_05));

        editor.deleteUnusedFiles();
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm"; on a parse error the calendar keeps the current time.
	 */
	private Calendar calendarFromFormat(String datetime){
		Calendar calendar = Calendar.getInstance();
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.US);
			calendar.setTime(sdf.parse(datetime));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return calendar;
	}

	/**
	 * With the "note_ask" pref on, back saves changes right away; with it off, the user is asked
	 * first.
	 */
	private void onMemoBackAction() {
		boolean alert = Utils.pref.getBoolean("note_ask", false);

		if (alert) {
			onCheckedMemoAction();
		} else {
			onCheckedBackAction();
		}
	}

	/**
	 * dataStr is rebuilt first because isEqualsData and the save paths read it. Existing memos
	 * (modes 1 and 11): unchanged goes back, emptied offers deletion, changed saves. New memos (0
	 * and 10): empty closes without saving, otherwise saves.
	 */
	private void onCheckedMemoAction() {
		dataStr = editor.buildEditData();
		if (mode == 11 || mode == 1) {
			if(isEqualsData()){
				onBackAction();
			}else if(isEmptyData()){
				showEmptyNoteDialog();
			}else {
				SaveMemoAction();
			}
		} else {
			if(isEmptyData()){
				nfinish();
			}else{
				SaveMemoAction();
			}
		}
	}

	/**
	 * Same decision as onCheckedMemoAction, except that a changed memo gets a save-or-discard
	 * dialog; existing and new memos use different discard listeners.
	 */
	private void onCheckedBackAction() {
		dataStr = editor.buildEditData();
		if (mode == 11 || mode == 1) {
			if(isEqualsData()){
				onBackAction();
			}else if(isEmptyData()){
				showEmptyNoteDialog();
			}else {
				mCustomDialog = new CustomDialog(this,
						getString(R.string.note_011),
						getString(R.string.note_010),
						getString(R.string.dialog_06),
						getString(R.string.dialog_07),
						doNotSaveClickListener,
						memoSaveClickListener);
				mCustomDialog.show();
			}
		} else {
			if(isEmptyData()){
				nfinish();
			}else{
				mCustomDialog = new CustomDialog(this,
						getString(R.string.note_009),
						getString(R.string.note_010),
						getString(R.string.dialog_06),
						getString(R.string.dialog_07),
						cancelSaveClickListener,
						memoSaveClickListener);
				mCustomDialog.show();
			}
		}
	}

	private void showEmptyNoteDialog(){
		mCustomDialog = new CustomDialog(this,
				getString(R.string.note_007),
				getString(R.string.memo_107),
				getString(R.string.dialog_05),
				getString(R.string.dialog_01),
				deleteClickListener,
				dismissClickListener);
		mCustomDialog.show();
	}

	private boolean isEmptyData() {
		return editor.isEmptyData();
	}

	/**
	 * Change detection for existing memos. Markup is compared with tags reduced to "<>" and "</>",
	 * colour declarations are compared as unordered lists, and then tags, folder, "date time",
	 * background, stored font name and favorite are checked; all must match.
	 */
	private boolean isEqualsData(){
		String updateData = editor.getTitleHtml() +" "+ dataStr;
		String data = mMemo.getTitle() +" "+ mMemo.getHtml();

		return replaceTag(updateData).equals(replaceTag(data))
				&& equalLists(getCssPatternArray(updateData), getCssPatternArray(data))
				&& equalLists(tags, mTags)
				&& sFolderID == mFolderID
				&& (sDate + " " + sTime).equals(mMemo.getEdited())
				&& sBgName.equals(mMemo.getColor())
                && savedFontName(sFontName).equals(mMemo.getFont())
				&& (favorite.isSelected() ? 1 : 0) == mMemo.getFavorite();
	}

	private boolean isEmptyHtmlText(String html) {
		if(TextUtils.isEmpty(html)) {
			return true;
		}

		// Any <img ... src=...> counts as content, so an image-only body is not empty.
		Pattern p=Pattern.compile("<img[^>]*src=[\"']([^\"^']*)");
		Matcher m=p.matcher(html);
		if (m.find()) {
			return false;
		}

		String text=html.replaceAll("<[^>]*>", "");
		text = text.replaceAll("&nbsp;", "");
		text = text.replaceAll("\\s", "");

		return TextUtils.isEmpty(text);
	}

	/**
	 * Reduces every opening tag with attributes to "<>" and every closing tag to "</>"; for
	 * example, "<span style=\"color:red;\">a</span>" becomes "<>a</>". Attribute changes are then
	 * caught only through getCssPatternArray.
	 */
	private String replaceTag(String html){
		html = html.replaceAll("<([a-zA-Z]+)(\\s[a-zA-Z]*=[^>]*)?(\\s)*>", "<>");
		html = html.replaceAll("</([a-zA-Z]+)?>", "</>");
		return html;
	}

	// only CSS color declarations (background, font)
	private ArrayList<String> getCssPatternArray(String html){
		ArrayList<String> result = new ArrayList<>();

		if(!TextUtils.isEmpty(html)){
			// Captures whole declarations such as "color: #fff;", including the "color:" part of
			// "background-color:".
			Pattern pattern=Pattern.compile("color\\s*:\\s*(\\S*);");
			Matcher m=pattern.matcher(html);
			while (m.find()) {
				result.add(m.group(0));
			}
		}
		return result;
	}

	/**
	 * Two nulls are equal and one null is not; otherwise sizes must match. Both lists are sorted
	 * in place before comparing, so order is ignored and the caller's lists come back sorted.
	 */
	private boolean equalLists(ArrayList<String> one, ArrayList<String> two){
		if (one == null && two == null){
			return true;
		}

		if((one == null || two == null) || (one.size() != two.size())){
			return false;
		}

		Collections.sort(one);
		Collections.sort(two);
		return one.equals(two);
	}

	/**
	 * Saves, flags the caller for a refresh, then leaves edit mode. A saved new memo in mode 0
	 * becomes mode 1 so back returns to viewing; restored modes 10 and 11 close through
	 * onBackAction.
	 */
	private void SaveMemoAction() {
		if (mode == 11 || mode == 1) {
			UpdateMemoAction();
		} else {
			CreateMemoAction();
		}

		isUpdateView = true;

		if(isRegularMode()){
			mode=1;
			infoId=-1;
			rAdapter.notifyDataSetChanged();
		}

		onBackAction();
	}

	private String createDateFormat() {
		// Today's date with "." separators, inserted into the memo_004 text.
		String date = DateUtils.format(-1, -1, -1, ".", true, false);
		return String.format(getString(R.string.memo_004), date);
	}

	private String monthDayFormat(String date){
		return DateUtils.formatMonthDay(date, ".");
	}

	private String infoDateFormat(String date){
		return DateUtils.formatDateTime(date, ".", true, true, true);
	}

	private String getCurrentDateFormat(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		return sdf.format(new Date());
	}

	private String getCurrentTimeFormat() {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
		return sdf.format(new Date());
	}

	private String getCurrentDay(){
		SimpleDateFormat sdf = new SimpleDateFormat("dd", Locale.US);
		return sdf.format(new Date());
	}

	private String getMemoDay(String date){
		// For a yyyy-MM-dd value this is the third dash-separated part, the day of the month;
		// empty input uses today's day.
		return !TextUtils.isEmpty(date) ? date.split("-")[2] : getCurrentDay();
	}

	private String timeViewFormat(){
		// Formats the current time as 12-hour with a lowercase marker.
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa", Locale.US);
		return sdf.format(new Date()).toLowerCase();
	}

	/**
	 * Turns 24-hour into 12-hour time: "14:05" is parsed, formatted as "02:05 PM" in Locale.US,
	 * and lowercased to "02:05 pm"; unparseable input gives "".
	 */
	private String timeViewFormat(String time){
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
		SimpleDateFormat sdf2 = new SimpleDateFormat("hh:mm aa", Locale.US);

		try {
			return sdf2.format(sdf.parse(time)).toLowerCase();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return "";
	}

	public void ScrollToTop(final ScrollView scrollView) {
		// Posting waits until layout has run, so the scroll is not overridden by a pending layout
		// pass.
		scrollView.post(() -> scrollView.scrollTo(0, 0));
	}

	public void ScrollToTop(final NestedScrollView scrollView) {
		scrollView.post(() -> scrollView.scrollTo(0, 0));
	}

	public void ScrollToY(final ScrollView scrollView, final ScrollView scrollView2) {
		scrollView.post(() -> scrollView.scrollTo(0, scrollView2.getScrollY()));
	}

	public void ScrollToRight(final HorizontalScrollView scrollView) {
		scrollView.post(() -> scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT));
	}

	public void ScrollToLeft(final HorizontalScrollView scrollView) {
		scrollView.post(() -> scrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT));
	}

	public void showHideKeyboard(boolean show) {
		// Uses the root view's window token, so the keyboard is hidden whichever view has focus.
		View view = findViewById(android.R.id.content).getRootView();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		if (imm != null) {
			if (show) {
				imm.showSoftInput(view, 0);
			} else {
				imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	/**
	 * Modes 0 and 1 come from the intent; 10 and 11 are restores from autosave and always close
	 * after saving or discarding.
	 */
	private boolean isRegularMode(){
		return mode == 0 || mode == 1;
	}

	public void selectSafFile() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		// Several documents may be picked; onActivityResult reads them from ClipData or, for a
		// single pick, from getData.
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		Utils.callActivityForResult(this, intent, Utils.REQUEST_SAF_FILE);
	}

	public void startTagAddActivity(){
		Intent intent = new Intent(this, TagAddActivity.class);
		intent.putExtra("mode", 0);
		Utils.callActivityForResult(this, intent, Utils.RESULT_TAG);
	}

	private void setupActivityResultLaunchers() {
		editResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(), result -> {
					if (result.getResultCode() == RESULT_OK) {
						Intent data = result.getData();
						handleEditorImage(data);
					}
				});
	}

	/**
	 * When the editor reports an edit, the image is replaced by file name only, so source and
	 * output must both be in the photo directory.
	 */
	private void handleEditorImage(Intent data){
		String filePath = data.getStringExtra("source_path");
		String saveFilePath = data.getStringExtra("output_path");
		boolean isImageEdit = data.getBooleanExtra("is_image_edited", false);

		if (isImageEdit && filePath != null && saveFilePath != null) {
			editor.replaceImage(new File(filePath).getName(), new File(saveFilePath).getName());
		}
	}

	/**
	 * The edited copy goes to a new timestamped file, and the original stays in place until
	 * handleEditorImage replaces the reference. Any failure building or starting the editor shows
	 * an error toast.
	 */
	public void editImageClick(ObliqueView view) {
		File file = createSaveFile();
		try {
			Intent intent = new ImageEditorIntentBuilder(this,
					PathUtils.DIRECTORY_PHOTO + view.getName(), file.getAbsolutePath())
					.forcePortrait(true)
					.build();
			EditImageActivity.start(editResultLauncher, intent, this);
			overridePendingTransition(R.anim.n_fade_in, R.anim.hold);
		} catch (Exception e) {
			Utils.ShowToast(this, getString(R.string.vivi_032));
		}
	}

	private File createSaveFile() {
		// Name is Utils.getTime() plus "_0.jpg", in the same photo directory the editor reads
		// from.
		String name = Utils.getTime() + "_" + "0" + ".jpg";
		String filePath = PathUtils.DIRECTORY_PHOTO + name;
		return new File(filePath);
	}

	public void startTemplateActivity(ObliqueView currentView, AREditText areEditText) {
		Intent intent = buildIntent(currentView.getName(), null, currentView.getTemplateNo(),
				currentView.getRatio(), null, areEditText.getHtml());

		Utils.callActivityForResult(this, intent, Utils.RESULT_LAYOUT);
	}

	public void startTemplateActivity(ObliqueView currentView, ObliqueView currentView2, AREditText areEditText) {
		Intent intent = buildIntent(currentView.getName(), currentView2.getName(), currentView.getTemplateNo(),
				currentView.getRatio(), currentView2.getRatio(), areEditText.getHtml());

		Utils.callActivityForResult(this, intent, Utils.RESULT_LAYOUT);
	}

	/**
	 * Both template screens send the same extras; name2 and ratio2 are null for single-image
	 * templates.
	 */
	private Intent buildIntent(String name1, String name2, int templateNo, String ratio1, String ratio2, String html) {
		Intent intent = new Intent(this, TemplateActivity.class);
		intent.putExtra("extra.NAME1", name1);
		intent.putExtra("extra.NAME2", name2);
		intent.putExtra("extra.TEMPLATE_NO", templateNo);
		intent.putExtra("extra.RATIO1", ratio1);
		intent.putExtra("extra.RATIO2", ratio2);
		intent.putExtra("extra.HTML", html);
		return intent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each case checks RESULT_OK and non-null data. Utils.lockState2 is cleared after every
		// result, including cancelled ones.
		switch (requestCode) {
			case Utils.REQUEST_PICK_BACKGROUND:
				if (resultCode == RESULT_OK && data != null) {
					PathUtils.createDirectory(PathUtils.DIRECTORY_COVER);
					ArrayList<Uri> uriArray = data.getParcelableArrayListExtra("extra.SELECTION");
					if (uriArray != null && !uriArray.isEmpty()) {
						new CustomBgImages(uriArray).execute();
					}
				}
				break;
			case Utils.REQUEST_PICK_IMAGE:
				if (resultCode == RESULT_OK && data != null) {
					PathUtils.createDirectory(PathUtils.DIRECTORY_PHOTO);
					// The selection is stored in the field because SetPhotoView reads mSelection
					// and not a parameter.
					mSelection = data.getParcelableArrayListExtra("extra.SELECTION");
					new SetPhotoView(loading).execute();
				}
				break;
			case Utils.REQUEST_EDITTEXT_IMAGE:
				if (resultCode == RESULT_OK && data != null) {
					PathUtils.createDirectory(PathUtils.DIRECTORY_PHOTO);
					mSelection = data.getParcelableArrayListExtra("extra.SELECTION");
					new SetPhotoView(loading, true).execute();
				}
				break;
			case Utils.REQUEST_PICK_COLLAGE:
				if (resultCode == RESULT_OK && data != null) {
					PathUtils.createDirectory(PathUtils.DIRECTORY_PHOTO);
					mSelection = data.getParcelableArrayListExtra("extra.SELECTION");
					// Collage images are resolved to file paths and passed to the puzzle screen;
					// Uris with no path are skipped, and nothing opens if none resolve.
					ArrayList<String> uriList = new ArrayList<>();
					for(int i=0; i<mSelection.size(); i++){
						String path = PathUtils.getPathFromUri(this, mSelection.get(i));
						if(!TextUtils.isEmpty(path)){
							uriList.add(path);
						}
					}
					if(!uriList.isEmpty()) {
						Intent intent = new Intent(this, PuzzleActivity.class);
						intent.putStringArrayListExtra("collage_path", uriList);
						Utils.callActivityForResult(this, intent, Utils.RESULT_PUZZLE);
					}
				}
				break;
			case Utils.RESULT_LAYOUT:
				if (resultCode == RESULT_OK && data != null) {
					int templateNo = data.getIntExtra("mTemplateNo", 1);
					String name1 = data.getStringExtra("mName1");
					String ratio1 = data.getStringExtra("mRatio1");

					// Templates numbered above 80 return a second image name and ratio; lower
					// numbers return one.
					if (templateNo > 80) {
						String name2 = data.getStringExtra("mName2");
						String ratio2 = data.getStringExtra("mRatio2");

						editor.replaceLayout(templateNo, name1, ratio1, name2, ratio2);
					} else {
						editor.replaceLayout(templateNo, name1, ratio1);
					}
				}
				break;
			case Utils.REQUEST_SAF_FILE:
				if (resultCode == RESULT_OK && data != null) {
					ArrayList<Uri> list = new ArrayList<>();
					ClipData clipData = data.getClipData();
					if(clipData == null) {
						list.add(data.getData());
					}else{
						for(int i=0; i<clipData.getItemCount(); i++){
							ClipData.Item item = clipData.getItemAt(i);
							list.add(item.getUri());
						}
					}
					new SetFileView(list).execute();
				}
				break;
			case Utils.RESULT_PUZZLE:
				if (resultCode == RESULT_OK && data != null) {
					String name = data.getStringExtra("saveName");
					if(!TextUtils.isEmpty(name)){
						ArrayList<String> imageArray = new ArrayList<>();
						imageArray.add(name);
						// The collage comes back as a single saved image name, inserted like a
						// normal photo after the empty placeholder is removed.
						editor.removeEmptyView();
						editor.insertImage(imageArray);
					}
				}
				break;
			case Utils.RESULT_TAG:
				if (resultCode == RESULT_OK && data != null) {
					if (bottomPager != null && bottomPager.isShowing()) {
						bottomPager.updateTagList();
					}
				}
				break;
			case Utils.RESULT_FOLDER:
				if (resultCode == RESULT_OK && data != null) {
					if (bottomPager != null) {
						bottomPager.UpdateFolderList();
					}
					isUpdateFolder = true;
				}
				break;
			default:
				break;
		}
		Utils.lockState2 = false;
	}

	/**
	 * Copies picked images into the photo directory in the background and inserts the new file
	 * names into the editor, either the photo area or the focused text view.
	 */
	public class SetPhotoView extends AsyncTaskExecutorService<String, Void, ArrayList<String>> {
		CircularLoadingView loading;
		ArrayList<String> imageArray = new ArrayList<>();
		boolean fromEditText;

		protected SetPhotoView(CircularLoadingView loading) {
			this.fromEditText = false;
			this.loading = loading;
		}

		protected SetPhotoView(CircularLoadingView loading, boolean fromEditText) {
			this.loading = loading;
			this.fromEditText = fromEditText;
		}

		@Override
		protected void onPreExecute() {
			// The empty placeholder is removed before copying; onPostExecute adds it back when
			// nothing was copied and the editor has no images.
			editor.removeEmptyView();
			loading.setVisibility(View.VISIBLE);
			loading.startAnim();
		}

		@Override
		protected ArrayList<String> doInBackground(final String arg) {
			String path, timeStamp, fileName, pos;
			for (int i = 0; i < mSelection.size(); i++) {
				path = PathUtils.getPathFromUri(ViviAddActivity.this, mSelection.get(i));

				if (!TextUtils.isEmpty(path)) {
					// The suffix is the selection index plus one, so a file name looks like
					// "<time>_3.jpg" for the third selection; skipped entries leave gaps in the
					// numbering.
					pos = "_" + (i+1);
					try {
						// GIFs keep their format; everything else is saved as JPEG.
						if (PathUtils.getExtension(path).equalsIgnoreCase(".gif")) {
							timeStamp = Utils.getTime();
							fileName = timeStamp + pos + ".gif";
							BitmapUtils.saveGifImage(path, PathUtils.DIRECTORY_PHOTO + fileName);
						} else {
							timeStamp = Utils.getTime();
							fileName = timeStamp + pos + ".jpg";
							BitmapUtils.saveBitmapImage(path, PathUtils.DIRECTORY_PHOTO + fileName);
						}
					} catch (StringIndexOutOfBoundsException e) {
						timeStamp = Utils.getTime();
						fileName = timeStamp + pos + ".jpg";
						BitmapUtils.saveBitmapImage(path, PathUtils.DIRECTORY_PHOTO + fileName);
					}
					imageArray.add(fileName);
				}
			}

			return imageArray;
		}

		@Override
		protected void onPostExecute(ArrayList<String> list) {
			loading.setVisibility(View.GONE);
			loading.stopAnim();

			if(!list.isEmpty()) {
				if(fromEditText) {
					editor.insertEditViewImage(list);
				}else{
					editor.insertImage(list);
				}
			}else{
				if(editor.itemImageArray().size()==0){
					editor.addEmptyView();
				}
			}
		}
	}

	/**
	 * Same copy loop as SetPhotoView but into the cover directory; results go to the bottom sheet
	 * only if it is still showing.
	 */
	public class CustomBgImages extends AsyncTaskExecutorService<String, Void, ArrayList<String>> {
		ArrayList<String> bgArray = new ArrayList<>();
		ArrayList<Uri> mSelection;

		protected CustomBgImages(ArrayList<Uri> mSelection) {
			this.mSelection = mSelection;
		}

		@Override
		protected ArrayList<String> doInBackground(final String arg) {
			String path, timeStamp, fileName, pos;
			for (int i = 0; i < mSelection.size(); i++) {
				path = PathUtils.getPathFromUri(ViviAddActivity.this, mSelection.get(i));

				if (!TextUtils.isEmpty(path)) {
					pos = "_" + (i+1);
					try {
						if (PathUtils.getExtension(path).equalsIgnoreCase(".gif")) {
							timeStamp = Utils.getTime();
							fileName = timeStamp + pos + ".gif";
							BitmapUtils.saveGifImage(path, PathUtils.DIRECTORY_COVER + fileName);
						} else {
							timeStamp = Utils.getTime();
							fileName = timeStamp + pos + ".jpg";
							BitmapUtils.saveBitmapImage(path, PathUtils.DIRECTORY_COVER + fileName);
						}
					} catch (StringIndexOutOfBoundsException e) {
						timeStamp = Utils.getTime();
						fileName = timeStamp + pos + ".jpg";
						BitmapUtils.saveBitmapImage(path, PathUtils.DIRECTORY_COVER + fileName);
					}
					bgArray.add(fileName);
				}
			}

			return bgArray;
		}

		@Override
		protected void onPreExecute() {}

		@Override
		protected void onPostExecute(ArrayList<String> list) {
			if(!list.isEmpty() && bottomSheet != null && bottomSheet.isShowing()){
				bottomSheet.addCustomBgs(list);
			}
		}
	}

	/**
	 * Copies picked .ttf and .otf documents into the font directory by display name and returns
	 * the copied names; other types are skipped.
	 */
	public class SetFileView extends AsyncTaskExecutorService<String, Void, ArrayList<String>> {
		ArrayList<String> fileArray = new ArrayList<>();
		ArrayList<Uri> uriList;

		protected SetFileView(ArrayList<Uri> uriList) {
			this.uriList = uriList;
		}

		@Override
		protected void onPreExecute() {}

		@Override
		protected ArrayList<String> doInBackground(final String arg) {
			try {
				String name, ext;
				for (Uri uri: uriList) {
					name = PathUtils.getFileName(ViviAddActivity.this, uri);
					ext = PathUtils.getExtension(name);
					if(ext.equalsIgnoreCase(".ttf") || ext.equalsIgnoreCase(".otf")) {
						File destination = new File(PathUtils.DIRECTORY_FONT, name);
						// Skips names whose canonical path leaves the font directory; for example,
						// "../x.ttf" resolves to the parent directory and fails the check.
						if (!isInFolder(new File(PathUtils.DIRECTORY_FONT), destination)) {
							continue;
						}

						ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
						FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());

						FileChannel src = null, dst = null;
						try {
							destination.createNewFile();
							src = fileInputStream.getChannel();
							dst = new FileOutputStream(destination).getChannel();
							src.transferTo(0, src.size(), dst);
						} catch (IOException e) {
							// An IOException while copying discards the whole result, including
							// fonts already copied, so the sheet is not updated.
							return null;
						} finally {
							try {
								if (src != null) {
									src.close();
								}
								if (dst != null) {
									dst.close();
								}
								fileInputStream.close();
								parcelFileDescriptor.close();
							} catch (IOException e) {}
						}

						fileArray.add(name);
					}
				}
				return fileArray;
			}catch (Exception e){
				return null;
			}
		}

		private boolean isInFolder(File folder, File file) throws IOException {
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			// The separator is appended to the base before the prefix test, so a sibling directory
			// like "fonts2" is not taken as inside "fonts".
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}

		@Override
		protected void onPostExecute(ArrayList<String> list) {
			if (list != null && !list.isEmpty() && bottomSheet != null && bottomSheet.isShowing()) {
				bottomSheet.safAddFont(list);
			}
		}
	}

	/**
	 * Preferences holding the temporarily saved edit state.
	 */
	public void initSavedPreferences(){
		saved = getSharedPreferences("savedState", MODE_PRIVATE);
		edit = saved.edit();
	}

	/**
	 * Timer scheduling that stores edited state
	 */
	public void scheduleTimerTask(){
		// Cancels any existing timer first, so repeated calls from onResume and editMemoAction
		// leave at most one running.
		cancelTimerTask();

		if (editMode) {
			TimerTask mTimerTask = new MemoTimerTask();
			mTimer = new Timer();
			// First run after 15 seconds, then every 15 seconds.
			mTimer.schedule(mTimerTask, 15000L, 15000L);
		}
	}

	public void cancelTimerTask(){
		if(mTimer!=null){
			mTimer.cancel();
			// Also removes a save already posted by the timer thread but not yet run on the main
			// thread.
			mHandler.removeCallbacks(mUpdateTimerTask);
			mTimer=null;
		}
	}

	public void clearSavedTimer() {
		clearSaved();
		cancelTimerTask();
	}

	private void clearSaved() {
		edit.clear();
		edit.apply();
	}

	/**
	 * The timer task posts this runnable to mHandler, so the save runs on the thread that created
	 * the activity and not on the timer's thread.
	 */
	public Runnable mUpdateTimerTask = this::savedMemoTempData;

	/**
	 * Temporary storage Data
	 */
	public void savedMemoTempData(){
		if(editMode && !isFinishing) {
			edit.clear();

			if (editor != null && !isEmptyData()) {
				dataStr = editor.buildEditData();

				// New memos are always stored as mode 10. Existing memos are stored as mode 11
				// with their id, and only when they differ from the database.
				if (mode != 1 && mode != 11) {
					edit.putInt("mode", 10);
					savedMemoState();
				} else if (mMemo != null && !isEqualsData()) {
					edit.putInt("mode", 11);
					edit.putInt("memoId", mMemo.getId());
					savedMemoState();
				}

			}
		}
	}

	public void savedMemoState() {
		edit.putString("date", sDate);
		edit.putString("time", sTime);
		edit.putString("title", editor.getTitleHtml());
		edit.putString("html", dataStr);
		edit.putInt("folderId", sFolderID);
		edit.putString("bgName", sBgName);
		edit.putString("font", sFontName);
		edit.putString("tag", getSaveTagString());
		edit.putInt("favorite", favorite.isSelected() ? 1 : 0);
		edit.apply();
	}

	/**
	 * Rebuilds an editable page from autosaved preferences. Mode 11 reloads the original memo as
	 * the comparison baseline and drops to mode 10 if that memo no longer exists.
	 */
	public void savedFields(){
		if(mode==11){
			mMemo =Utils.db.getMemo(saved.getInt("memoId", -1));
			if(mMemo!=null){
				mFolderID =Utils.db.getMemoFolder(mMemo.getId()).getId();
				mTags =addTagString(mMemo.getTag());
			}else{
				mode=10;
			}
		}

		// A saved folder id that no longer exists is replaced by defaultFolder below.
		sFolderID=saved.getInt("folderId", Utils.pref.getInt("note_folderId", 1));
		sDate=saved.getString("date", "");
		sTime=saved.getString("time", "");
		sBgName=saved.getString("bgName", Utils.HEX_TRANSPARENT);
		tags=addTagString(saved.getString("tag", ""));
		sFontName=saved.getString("font", "Default");

		Typeface typeface = Utils.getStringTypeface(sFontName);

		Folder folder =Utils.db.getFolder(sFolderID);
		if (folder == null) {
			folder = defaultFolder();
			sFolderID = folder.getId();
		}
		slantedFolder.setText(folder.getName());
		slantedFolder.setSlantedBackgroundColor(Color.parseColor(folder.getColor()));

		setActionBgData(sBgName);
		setTagList(tags);
		initDate(sDate);
		initFavorite(saved.getInt("favorite", 0));

		editor.setActivity(this);
		editor.updateTypeface(typeface);
		setUpAreToolbar();
		// With no saved HTML, mode 11 falls back to the stored memo's HTML.
		editor.restoreDecoData(saved.getString("html", mode==11 ? mMemo.getHtml() : ""), saved.getString("title", ""), true);
		editor.editMode();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mode == 1 && mMemo != null) {
			if (editMode) {
				if (editor != null) {
					dataStr = editor.buildEditData();
					if (isEqualsData()) {
						savedOutState(outState);
					}
				}
			}else {
				savedOutState(outState);
			}
		}
	}

	private void savedOutState(Bundle outState){
		outState.putLong("memoId", memoId);
	}

	/**
	 * A memo that still exists reopens alone in view mode; otherwise startup goes through initUI.
	 */
	protected void restoreInstanceState(Bundle savedInstanceState) {
		memoId = savedInstanceState.getLong("memoId", -1);
		mMemo = Utils.db.getMemo(memoId);

		if(mMemo!=null){
			mMemoArray.add(mMemo);
			mode = 1;

			rMemoPager(0);
			viewMemoAction();
		}else{
			initUI();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.onResumeLockState(this);
		scheduleTimerTask();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The timer is stopped before the final save so no scheduled save runs after it.
		cancelTimerTask();
		savedMemoTempData();
		FindEditor();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * When an action mode is open, only that mode is closed. Otherwise autosave is cleared and
	 * stopped, isFinishing blocks the save in onPause, and the result extras tell the caller what
	 * to reload.
	 */
	public void nfinish() {
		if(mActionMode!=null) {
			mActionMode.finish();
		}else{
			FindEditor();
			clearSavedTimer();
			isFinishing=true;
			if (isUpdateView || isUpdateFolder) {
				Intent intent = getIntent();
				intent.putExtra("isUpdateView", isUpdateView);
				intent.putExtra("isUpdateFolder", isUpdateFolder);
				setResult(RESULT_OK, intent);
			}
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	private void onBackAction(){
		// An open snackbar takes the first back action.
		if(snackbar!=null && snackbar.isShown()){
			snackbar.dismiss();
		}else{
			if(isRegularMode()){
				backAction();
			}else {
				nfinish();
			}
		}
	}

	private void backAction(){
		if(editMode){
			editor.removeEmptyEditText();
			editor.viewMode();
			viewMemoAction(); // set menu bar to viewing mode
			toolbarFlipAnimation();

			// Hides the keyboard after a 100 ms delay, after the switch to view mode has run.
			new Handler().postDelayed(() -> showHideKeyboard(false), 100);
		}
		else {
			nfinish();
		}
	}

	@Override
	public void onBackPressed() {
		if(editMode){
			onMemoBackAction();
		}
		else {
			nfinish();
		}
	}

	/**
	 * Stores the inflated page's views in the activity fields; SetTagViewRMemo then tags them with
	 * "<position>_" names so FindTagViewRMemo can find them again.
	 */
	private void FindViewRMemo(View v) {
		editor =  v.findViewById(R.id.richEditor);
		day =  v.findViewById(R.id.memo_day);
		date = v.findViewById(R.id.memo_date);
		favorite =  v.findViewById(R.id.memo_favorite);
		tagContainer =  v.findViewById(R.id.memo_tags);
	}

	/**
	 * Tags are unique per page position, for example "3_editor" and "3_day" for page 3.
	 */
	private void SetTagViewRMemo(int position) {
		editor.setTag(position + "_editor");
		day.setTag(position + "_day");
		date.setTag(position + "_date");
		favorite.setTag(position + "_favorite");
		tagContainer.setTag(position + "_tagContainer");
	}

	private void FindTagViewRMemo(){
		int position=rAdapter.currentPosition();
		editor = rPager.findViewWithTag(position + "_editor");

		day = rPager.findViewWithTag(position + "_day");
		date = rPager.findViewWithTag(position + "_date");
		favorite = rPager.findViewWithTag(position + "_favorite");
		tagContainer = rPager.findViewWithTag(position + "_tagContainer");
	}

	/**
	 * In edit mode the pager cannot swipe and editor already holds the page being edited, so only
	 * view mode looks it up again.
	 */
	public void FindEditor(){
		if(!editMode) {
			editor = rPager.findViewWithTag(rAdapter.currentPosition() + "_editor");
		}
	}

	/**
	 * Show action menu when memo is not updated
	 */
	public void viewMemoAction() {
		// View mode: swiping on, info state from the "image_info" pref, folder badge not
		// clickable, editor bar hidden, and autosave stopped and cleared.
		rPager.setPagingEnabled(true);
		action_01.setText(getString(R.string.vivi_010));
		action_02.setImageResource(R.drawable.ic_action_info_s);
		action_03.setImageResource(R.drawable.ic_action_share);
		action_04.setImageResource(R.drawable.ic_action_delete);
		action_05.setVisibility(View.GONE);

		boolean sharedInfo = Utils.pref.getBoolean("image_info", false);
		action_02.setSelected(sharedInfo);
		slantedFolder.setEnabled(false);
		header_block.setVisibility(View.VISIBLE);
        toggleRichEditor(false);
		editMode = false;
		clearSavedTimer();
	}

	/**
	 * Show action menu when memo is updated
	 */
	private void editMemoAction() {
		// Edit mode: swiping off so the edited page stays put, background action shown, header
		// block hidden, and the autosave timer started.
		rPager.setPagingEnabled(false);
		action_01.setText(getString(R.string.vivi_012));
		action_02.setImageResource(R.drawable.ic_action_add);
		action_03.setImageResource(R.drawable.ic_action_text);
		action_04.setImageResource(R.drawable.ic_action_collage);
		action_05.setImageResource(R.drawable.ic_action_bgcolor);
		action_05.setVisibility(View.VISIBLE);
		slantedFolder.setEnabled(true);
		header_block.setVisibility(View.GONE);
        toggleRichEditor(true);
		editMode = true;
		scheduleTimerTask();
	}

	private void initFileCount(){
		// Sets the shared image limit checked by AddPhoto, addEditTextImage and AddCollage.
		if(Utils.isPremium()){
			Utils.PHOTOCOUNT = 20;
		}else{
			Utils.PHOTOCOUNT=10;
		}
	}

	/**
	 * Pager adapter with one editor page per memo in mode 1, otherwise one page; it also listens
	 * for page changes to update the folder badge and background.
	 */
	public class rMemoAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener{
		LayoutInflater mInflater;
		int pos=0;
		int prevPos=-1;

		public rMemoAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mode == 1 ? mMemoArray.size() : 1;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {
			// Each page builds its content through the activity, which fills the page from mode: a
			// stored memo, autosaved state, or a new memo.
			View view = mInflater.inflate(R.layout.vivi_add_editor, null);
			FindViewRMemo(view);
			SetTagViewRMemo(position);

			switch (mode){
				case 1:
					Memo memo = mMemoArray.get(position);
					ViewMemo(memo);

					ScrollToTop(editor);

					if (is0pos) {
						pageSelectedAction(position);
						is0pos = false;
					}
					break;
				case 10:
				case 11:
					savedFields();
					break;
				default:
					NewMemo();
					break;
			}
			container.addView(view, 0);
			return view;
		}

		/**
		 * Removes the page view; the activity fields may still point at its views until the next
		 * lookup.
		 */
		@Override
		public void destroyItem(final ViewGroup container, final int position, final Object object) {
			container.removeView((View) object);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// prevPos is recorded only when a drag starts, so pageSelectedAction knows which page
			// the swipe left from.
			if(state== ViewPager.SCROLL_STATE_DRAGGING){
				prevPos=rPager.getCurrentItem();
			}
		}

		@Override
		public void onPageSelected(int position) {
			pageSelectedAction(position);
		}

		/**
		 * Updates the shared header for the selected memo. The first selection (prevPos -1) sets
		 * folder and background directly; later ones animate the folder colour and cross-fade the
		 * background only when the background string differs.
		 */
		private void pageSelectedAction(int position){
			pos = position;
			FindEditor();
			if(editor!=null) {
				if(editor.mIsSlantVisible) {
	   				slantedFolder.setVisibility(View.VISIBLE);
	   				Utils.startAlphaAnimation(slantedFolder, 0, View.VISIBLE);
	   			}else{
	   				slantedFolder.setVisibility(View.GONE);
	   				Utils.startAlphaAnimation(slantedFolder, 0, View.GONE);
	   			}
			}

			mMemo = mMemoArray.get(position);
			memoId = mMemo.getId();
			Folder folder =Utils.db.getMemoFolder(memoId);
			String htmlBg=mMemo.getColor();
			Typeface typeface =  Utils.getStringTypeface(mMemo.getFont());

			if (prevPos == -1) {
				setSlantedFolder(folder, typeface);
				setActionBgData(htmlBg);
			} else {
				Folder prevFolder=Utils.db.getMemoFolder(mMemoArray.get(prevPos).getId());
				setSlantedFolder(prevFolder, folder, typeface);
				if(!htmlBg.equals(mMemoArray.get(prevPos).getColor())){
					changeBackground(htmlBg);
				}
			}
		}

		private int currentPosition(){
			return pos;
		}
	}

	/**
	 * Runs on the Timer thread, so it posts the save to the handler instead of touching views
	 * itself.
	 */
	public class MemoTimerTask extends TimerTask {
		@Override
		public void run() {
			mHandler.post(mUpdateTimerTask);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Restarts the action that requested permission once the first permission is granted; a
		// denial does nothing.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case Utils.REQUEST_PICK_IMAGE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					AddPhoto();
				}
				break;
			case Utils.REQUEST_PICK_COLLAGE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					AddCollage();
				}
				break;
			case Utils.REQUEST_PICK_BACKGROUND:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					customBgPicker();
				}
				break;
			case Utils.REQUEST_EDITTEXT_IMAGE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					addEditTextImage();
				}
				break;
			default:
				break;
		}
	}
}
