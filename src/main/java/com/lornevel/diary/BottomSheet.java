/*
 * Shows a bottom-sheet dialog with a tab pager for choosing a memo background (an image grid and a
 * color grid) and, for premium users, a font list. Background choices are read from and written
 * back to cover record 3, and fonts to cover record 4, as "―"-joined names; entries whose files no
 * longer exist are dropped on load. Confirming takes the selected image, or else the selected
 * color, and the selected font, and hands any that changed to the owning ViviAddActivity. The
 * context is always cast to ViviAddActivity, so the sheet must be opened from one.
 */
package com.lornevel.diary;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import biz.laenger.android.vpbs.BottomSheetUtils;

import com.bumptech.glide.Glide;
import com.lornevel.dialog.TextColorDialog;
import com.lornevel.folder.helper.SimpleItemTouchHelperCallback;
import com.lornevel.lib.errorview.ErrorView;
import com.lornevel.sqlite.table.Cover;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class BottomSheet extends BottomSheetDialog
        implements BottomBgAdapter.OnStartDragListener, BottomColorAdapter.OnStartDragListener,
        BottomFontAdapter.OnStartDragListener, View.OnClickListener {

    private Context context;
    private RelativeLayout bottomSheet;
    private FrameLayout sheetButton;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private RecyclerView bgList, colorList, fontList;
    private CheckBox fontCheck;
    private BottomBgAdapter bgAdapter;
    private BottomColorAdapter colorAdapter;
    private BottomFontAdapter fontAdapter;
    private ItemTouchHelper mItemTouchHelper;
    private ItemTouchHelper mItemTouchHelper2;
    private ItemTouchHelper mItemTouchHelper3;
    private ErrorView fontEmptyView;
    /**
     * Set only by the positive button, so callers can tell a confirm from a cancel or outside
     * dismiss through isOK().
     */
    private boolean isOK;
    /**
     * Starts from the "bgFontPosition" preference and picks the tab shown first.
     */
    private int tabPosition;
    /**
     * The s-names start as the values passed in and are replaced with the user's choice on
     * confirm; the m-names keep the passed-in values so onClick can skip unchanged ones.
     */
    private String sBgName, sFontName, mBgName, mFontName;

    private ArrayList<String> bgArray = new ArrayList<String>();
    private ArrayList<String> colorArray = new ArrayList<String>();
    private ArrayList<String> fontArray = new ArrayList<String>();

    public BottomSheet(Context context, String bgName, String fontName) {
        super(context, R.style.BottomDialog);
        this.context = context;
        this.sBgName = bgName;
        this.sFontName = fontName;
        tabPosition = Utils.pref.getInt("bgFontPosition", 0);
        this.mBgName = bgName;
        this.mFontName = fontName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Called ahead of super.onCreate, so it runs before the dialog builds its own window
        // content.
        Utils.darkThemeNavigationBarColor(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vivi_bottom_sheet);
        getWindow().setWindowAnimations(R.style.BottomPagerAnimation);

        // Must run before setupRatio and initUI, which use bottomSheet, sheetButton, tabLayout and
        // viewPager.
        findViews();

        setupRatio();

        initUI();
    }

    private void setupRatio() {
        // The sheet is sized to the full screen height, while the collapsed peek shows only 560dp
        // of it.
        ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
        params.height = Utils.SCREEN_HEIGHT;
        final int screenHeight = params.height;

        int dpHeight = Utils.dp2px(560);
        int buttonHeight = Utils.dp2px(62);
        // Places the button so its bottom edge meets the bottom of the peeked area: with 560dp
        // peek and a 62dp button it starts 498dp from the top.
        final int marginTop = dpHeight - buttonHeight + Utils.dp2px(0);

        final RelativeLayout.LayoutParams button = (RelativeLayout.LayoutParams) sheetButton.getLayoutParams();
        button.topMargin = marginTop;
        sheetButton.setLayoutParams(button);

        getBehavior().setGestureInsetBottomIgnored(true);
        getBehavior().setPeekHeight(dpHeight);
        getBehavior().addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View view, int i) {
            }

            @Override
            public void onSlide(View view, float v) {
                // keep the button pinned to the bottom of the visible sheet while it slides
                if (v > 0) {
                    // Interpolates linearly from marginTop toward screenHeight - buttonHeight as
                    // the slide offset goes from 0 to 1. Example with 2000px screen and density 2:
                    // marginTop = 1120 - 124 = 996, end = 1876, and at v = 0.5 the margin is 996 +
                    // 880 * 0.5 = 1436.
                    button.topMargin = (int) (marginTop + ((screenHeight - buttonHeight) - marginTop) * v);
                } else {
                    // Negative offsets mean the sheet is moving below its peek height, so the
                    // button stays at its collapsed position.
                    button.topMargin = marginTop;
                }
                sheetButton.setLayoutParams(button);
            }
        });
    }

    private void findViews() {
        bottomSheet = findViewById(R.id.bottomSheet);
        sheetButton = findViewById(R.id.sheet_button);
        tabLayout = findViewById(R.id.sheet_tabLayout);
        viewPager = findViewById(R.id.sheet_pager);

        findViewById(R.id.positive).setOnClickListener(this);
        findViewById(R.id.negative).setOnClickListener(this);
    }

    private void initUI() {
        TabPagerAdapter mAdapter = new TabPagerAdapter(context);
        viewPager.setAdapter(mAdapter);
        // Set before the TabLayout is linked, so the tabs pick up the saved page; ViewPager clamps
        // the index when it is beyond the page count.
        viewPager.setCurrentItem(tabPosition, false);

        tabLayout.setupWithViewPager(viewPager);
        BottomSheetUtils.setupViewPager(viewPager);

        TabLayout.Tab tab = tabLayout.getTabAt(0);
        tab.setText(context.getString(R.string.vivi_060));
        Utils.setTabTypeface(tab, Utils.appTypeface);

        // A second tab exists only when getCount returns 2, which uses the same premium check, so
        // getTabAt(1) is only reached when that tab is there.
        if (Utils.isPremium()) {
            tab = tabLayout.getTabAt(1);
            tab.setText(context.getString(R.string.vivi_061));
            Utils.setTabTypeface(tab, Utils.appTypeface);
        }

        Utils.tabSelectedListener(tabLayout);
    }

    /**
     * Builds the background page; called from instantiateItem for page 0.
     */
    private void PagerBackground(View rv) {
        bgList = rv.findViewById(R.id.bg_recyclerView);
        colorList = rv.findViewById(R.id.color_recyclerView);

        rv.findViewById(R.id.bg_edit).setOnClickListener(v -> bgAdapter.toggleEditMode());

        rv.findViewById(R.id.color_edit).setOnClickListener(v -> colorAdapter.toggleEditMode());

        // stored values are joined with "―"
        Cover cover = Utils.db.getCover(3);
        if (cover != null) {
            String image = cover.getImage();
            if (!TextUtils.isEmpty(image)) {
                // Names starting with "bg" are kept without a file check; any other name is kept
                // only if its file exists under the cover directory.
                for (String a : image.split("―")) {
                    if (a.startsWith("bg")) {
                        bgArray.add(a);
                        continue;
                    }
                    if (PathUtils.fileExists(PathUtils.DIRECTORY_COVER + a))
                        bgArray.add(a);
                }
            }
            String name = cover.getName();
            if (!TextUtils.isEmpty(name))
                Collections.addAll(colorArray, name.split("―"));
        } else {
            // First run: the record is created with the six built-in names and the color resource
            // array, and the lists are filled from the same strings.
            String a = drawableBgStr();
            String b = defaultColorStr();
            cover = new Cover(3, a, b);
            Utils.db.CreateCover(cover);
            Collections.addAll(bgArray, a.split("―"));
            Collections.addAll(colorArray, b.split("―"));
        }

        // Both adapters get this sheet as their drag listener and callback target, and the
        // original background name to mark the current choice.
        bgAdapter = new BottomBgAdapter(context, this, this, Glide.with(context), bgArray, sBgName);
        bgList.setHasFixedSize(true);
        bgList.setNestedScrollingEnabled(false);
        // Five columns for background images; the color grid below uses six.
        GridLayoutManager manager = new GridLayoutManager(context, 5);
        bgList.setLayoutManager(manager);
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(bgAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(bgList);
        bgList.setAdapter(bgAdapter);

        colorAdapter = new BottomColorAdapter(context, this, this, colorArray, sBgName);
        colorList.setHasFixedSize(true);
        colorList.setNestedScrollingEnabled(false);
        GridLayoutManager manager2 = new GridLayoutManager(context, 6);
        colorList.setLayoutManager(manager2);
        ItemTouchHelper.Callback callback2 = new SimpleItemTouchHelperCallback(colorAdapter);
        mItemTouchHelper2 = new ItemTouchHelper(callback2);
        mItemTouchHelper2.attachToRecyclerView(colorList);
        colorList.setAdapter(colorAdapter);
    }

    private String drawableBgStr() {
        StringBuilder builder = new StringBuilder();
        // Produces "bg_01―bg_02―bg_03―bg_04―bg_05―bg_06"; the two-digit form only holds while the
        // count stays at most 9.
        for (int i = 1; i <= 6; i++) {
            if (builder.length() > 0) {
                builder.append("―");
            }
            builder.append("bg_0").append(i);
        }
        return builder.toString();
    }

    private String defaultColorStr() {
        StringBuilder builder = new StringBuilder();
        for (String a : context.getResources().getStringArray(R.array.bg_colors)) {
            if (builder.length() > 0) {
                builder.append("―");
            }
            builder.append(a);
        }
        return builder.toString();
    }

    private boolean equalLists(ArrayList<String> a, ArrayList<String> b) {
        if (a == null && b == null) {
            return true;
        }
        if ((a == null || b == null) || (a.size() != b.size())) {
            return false;
        }
        Collections.sort(a);
        Collections.sort(b);
        return a.equals(b);
    }

    /**
     * Changes the image selection only while one is set, so passing "" clears an image choice
     * after a color is picked without marking an image when none was selected.
     */
    public void bgSelectedView(String bgName) {
        if (!bgAdapter.getSelectedBgName().isEmpty()) {
            bgAdapter.setSelectedBgName(bgName);
        }
    }

    /**
     * Mirror of bgSelectedView for the color grid; addCustomBgs passes "" to clear the color
     * choice.
     */
    public void colorSelectedView(String hex) {
        if (!colorAdapter.getSelectedBgColor().isEmpty()) {
            colorAdapter.setSelectedBgColor(hex);
        }
    }

    public void customColorPicker() {
        TextColorDialog textColorDialog = new TextColorDialog(context, 11);
        textColorDialog.setOnDismissListener(dialog -> {
            if (textColorDialog.isOK()) {
                String hex = textColorDialog.getRecentColor();
                // Inserts the new color just before the adapter's last item, then clears any image
                // selection so the color is what confirm will use.
                colorAdapter.addItem(colorAdapter.getItemCount() - 1, hex);
                bgSelectedView("");
            }
        });
        textColorDialog.show();
    }

    public void setDefaultBgColor() {
        colorAdapter.setSelectedBgColor(Utils.HEX_TRANSPARENT);
    }

    public void addCustomBgs(ArrayList<String> s) {
        bgAdapter.addItems(s);
        colorSelectedView("");
    }

    /**
     * Writes the current order of both grids back to record 3; if that record is missing, nothing
     * is saved.
     */
    public void saveBackground() {
        String a = bgAdapter.saveBgStr();
        String b = colorAdapter.saveColorStr();
        Cover cover = Utils.db.getCover(3);
        if (cover != null) {
            cover.setImage(a);
            cover.setName(b);
            Utils.db.updateCover(cover);
        }
    }

    public void saveUserFont() {
        // Does nothing when the font list was never built (non-premium or no fonts found).
        if (fontAdapter != null) {
            String a = fontAdapter.saveFontStr();
            Cover cover = Utils.db.getCover(4);
            if (cover == null) {
                cover = new Cover(4, "", a);
                Utils.db.CreateCover(cover);
            } else {
                cover.setName(a);
                Utils.db.updateCover(cover);
            }
        }
    }

    /**
     * Builds the font page; called from instantiateItem for page 1.
     */
    private void PagerFont(View rv) {
        fontList = rv.findViewById(R.id.font_list);
        fontEmptyView = rv.findViewById(R.id.font_empty);

        // Edit mode is cleared before the activity opens its file picker, whose results come back
        // through safAddFont.
        rv.findViewById(R.id.font_add).setOnClickListener(v -> {
            if (fontAdapter != null) {
                fontAdapter.clearEditMode();
            }
            ((ViviAddActivity) context).selectSafFile();
        });

        rv.findViewById(R.id.font_edit).setOnClickListener(v -> {
            if (fontAdapter != null) {
                fontAdapter.toggleEditMode();
            }
        });

        fontCheck = rv.findViewById(R.id.font_check);

        // The keep-font checkbox is enabled only in activity modes 0 and 10 and saves its state to
        // "keepUserFont" on each change.
        if (((ViviAddActivity) context).mode == 0 || ((ViviAddActivity) context).mode == 10) {
            fontCheck.setChecked(Utils.pref.getBoolean("keepUserFont", false));
            fontCheck.setOnCheckedChangeListener((buttonView, isChecked) -> Utils.savePrefs("keepUserFont", isChecked));
            fontCheck.setEnabled(true);
        } else fontCheck.setEnabled(false);

        Cover cover = Utils.db.getCover(4);
        if (cover != null) {
            String name = cover.getName();
            if (!TextUtils.isEmpty(name)) {
                for (String a : name.split("―")) {
                    // "Default" has no file and is always kept; other names are kept only if the
                    // file is present in the font directory.
                    if (a.equals("Default")) {
                        fontArray.add(a);
                        continue;
                    }
                    if (PathUtils.fileExists(PathUtils.DIRECTORY_FONT + a)) {
                        fontArray.add(a);
                    }
                }
            }
        }

        // With no fonts, the adapter stays null and the empty view shows instead of the list.
        if (!fontArray.isEmpty()) {
            setFontList();
        } else {
            fontList.setVisibility(View.GONE);
            fontEmptyView.setVisibility(View.VISIBLE);
            fontCheck.setEnabled(false);
        }
    }

    private void setFontList() {
        fontAdapter = new BottomFontAdapter(context, this, fontArray, sFontName);
        fontList.setHasFixedSize(true);
        fontList.setNestedScrollingEnabled(false);
        fontList.setLayoutManager(new LinearLayoutManager(context));
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(fontAdapter);
        mItemTouchHelper3 = new ItemTouchHelper(callback);
        mItemTouchHelper3.attachToRecyclerView(fontList);
        fontList.setAdapter(fontAdapter);
    }

    /**
     * Builds the adapter the first time fonts appear, otherwise refreshes it, then syncs the empty
     * view and checkbox.
     */
    private void updateFontList() {
        if (fontAdapter != null) {
            fontAdapter.notifyDataSetChanged();
        } else setFontList();
        emptyFontList();
    }

    private void emptyFontList() {
        boolean a = fontArray.isEmpty();
        fontEmptyView.setVisibility(a ? View.VISIBLE : View.GONE);
        fontList.setVisibility(a ? View.GONE : View.VISIBLE);
        fontCheck.setEnabled(!a);
    }

    private void populateFileList(File folder) {
        File[] files = folder.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (!file.isDirectory()) {
                    fileList2Array(file);
                }
            }
        }
    }

    private void fileList2Array(File f) {
        if (f == null) {
            return;
        }

        String name = f.getName();
        try {
            if (PathUtils.getExtension(name).equalsIgnoreCase(".ttf") ||
                    PathUtils.getExtension(name).equalsIgnoreCase(".otf")) {
                fontArray.add(name);
            }
        } catch (StringIndexOutOfBoundsException ignored) {
        }
    }

    private void sortFontArray(ArrayList<String> fileArray) {
        Collections.sort(fileArray, (lhs, rhs) -> lhs.compareToIgnoreCase(rhs));
    }

    /**
     * Adds only names not already present, then makes sure "Default" is first. Example: an empty
     * list given ["a.ttf"] becomes ["Default", "a.ttf"].
     */
    public void safAddFont(ArrayList<String> array) {
        for (String a : array) {
            if (!fontArray.contains(a)) {
                fontArray.add(a);
            }
        }
        if (!fontArray.isEmpty()) {
            if (fontArray.indexOf("Default") == -1)
                fontArray.add(0, "Default");
            updateFontList();
        }
    }

    /**
     * Pages are plain views: instantiateItem returns the inflated view itself, which is why
     * isViewFromObject compares the view with the object.
     */
    private class TabPagerAdapter extends PagerAdapter {
        private LayoutInflater mInflater;

        private TabPagerAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            return Utils.isPremium() ? 2 : 1;
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            return v.equals(o);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = null;
            switch (position) {
                case 0:
                    // Inflated without a parent and then added to the container by hand, as
                    // PagerAdapter requires.
                    v = mInflater.inflate(R.layout.vivi_bottom_bg, null);
                    PagerBackground(v);
                    break;
                case 1:
                    v = mInflater.inflate(R.layout.vivi_bottom_font, null);
                    PagerFont(v);
                    break;
            }
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder vh) {
        mItemTouchHelper.startDrag(vh);
        mItemTouchHelper2.startDrag(vh);
        if (mItemTouchHelper3 != null) {
            mItemTouchHelper3.startDrag(vh);
        }
    }

    /**
     * Both buttons play the animation and dismiss; only the positive one applies the choice and
     * sets isOK.
     */
    @Override
    public void onClick(View v) {
        Utils.playAnimateButton(v);
        if (v.getId() == R.id.positive) {
            // An empty image selection falls back to the selected color. Example: no image chosen
            // and color "#FFFFFF" selected gives sBgName "#FFFFFF", applied only if it differs
            // from the starting name.
            sBgName = bgAdapter.getSelectedBgName();
            if (sBgName.isEmpty()) {
                sBgName = colorAdapter.getSelectedBgColor();
            }
            if (!sBgName.isEmpty() && !sBgName.equals(mBgName)) {
                ((ViviAddActivity) context).changeBackground(sBgName);
            }

            if (Utils.isPremium()) {
                if (fontAdapter != null) {
                    sFontName = fontAdapter.getSelectedFontName();
                    if (!sFontName.equals(mFontName)) {
                        ((ViviAddActivity) context).setDialogTypeface(sFontName);
                    }
                    // The chosen font is saved to "userFont" even when it matches the starting
                    // one.
                    Utils.savePrefs("userFont", sFontName);
                }
            }

            isOK = true;
        }
        dismiss();
    }

    public boolean isOK() {
        return isOK;
    }

    public int getTabPosition() {
        // Before the views exist, reports the tab read from preferences.
        return viewPager != null ? viewPager.getCurrentItem() : tabPosition;
    }
}
