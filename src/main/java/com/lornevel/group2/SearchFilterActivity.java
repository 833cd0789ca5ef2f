/*
 * Lets the user combine a text query with tag, folder, background, color, font and favorite
 * filters, and lists the memos that match. onCreate fills each filter section from stored tags,
 * folders and cover rows, and each section's adapter keeps its own selection list. applyFilter
 * passes the trimmed query, those selections, the AND/OR tag operator and the favorite state to
 * Utils.db.fetchMemoByFilter. It then swaps the filter panel for the result list or the empty
 * view. Back press or clearing the query returns to the panel, and back on the panel closes the
 * screen; a result opened and returned with RESULT_OK reruns the search.
 */
package com.lornevel.group2;

import static com.lornevel.utils.PathUtils.DIRECTORY_COVER;
import static com.lornevel.utils.PathUtils.DIRECTORY_FONT;
import static com.lornevel.utils.PathUtils.fileExists;
import static com.lornevel.utils.Utils.SCREEN_WIDTH;
import static com.lornevel.utils.Utils.dp2px;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.lornevel.diary.ViviAddActivity;
import com.lornevel.lib.CircleImageView;
import com.lornevel.lib.errorview.ErrorView;
import com.lornevel.lib.imagepicker.widget.GridSpacingItemDecoration;
import com.lornevel.lib.slantedtextview.SlantedTextView;
import com.lornevel.lib.tagview.TagContainerLayout;
import com.lornevel.lib.tagview.TagView;
import com.lornevel.sqlite.table.Cover;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.sqlite.table.Tag;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.BaseActivity;
import com.lornevel.vivibook.R;
import com.meg7.widget.SvgImageView;

import eu.davidea.flipview.FlipView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The screen has two modes: the filter panel (filterLayout) and the results (searchList or
 * searchEmpty). After showFilterLayout, or applyFilter followed by emptySearch, only one of the
 * panel, the list or the empty view is visible.
 */
public class SearchFilterActivity extends BaseActivity {

    /**
     * Its visibility acts as the screen's mode flag. The search icon, the favorite flip and the
     * back press each check it to decide whether to search, close, or return to the panel.
     */
    private NestedScrollView filterLayout;

    private EditText search_input;
    private ImageView search_icon;
    private FlipView search_favorite;
    private ErrorView searchEmpty;
    private RecyclerView searchList;
    private SearchAdapter searchAdapter;
    /**
     * Holds the last query result. Each applyFilter replaces it, and SearchListItemClick receives
     * the list the adapter shows.
     */
    private ArrayList<Memo> searchArray = new ArrayList<>();

    private TextView tag_or, tag_and;
    private TagContainerLayout tagContainer;
    private TagView tagView;
    /**
     * Holds the display texts of the selected tags, in tap order. applyFilter passes this list
     * object itself, and unSelectedTagView replaces it with a new empty list rather than clearing
     * it.
     */
    private ArrayList<String> tags = new ArrayList<>();

    private RecyclerView folderList;
    private FolderAdapter folderAdapter;
    private ArrayList<Folder> folderArray = new ArrayList<>();

    private RecyclerView bgList;
    private BgAdapter bgAdapter;
    /**
     * Background entries from cover row 3. Names starting with "bg" are drawable resource names;
     * any other entry is a file name under DIRECTORY_COVER.
     */
    private ArrayList<String> bgArray = new ArrayList<>();

    private RecyclerView colorList;
    private ColorAdapter colorAdapter;
    /**
     * Background color strings from cover row 3, in stored order.
     */
    private ArrayList<String> colorArray = new ArrayList<>();

    private RecyclerView fontList;
    private FontAdapter fontAdapter;
    /**
     * Font entries from cover row 4: either the literal "Default" or a file name under
     * DIRECTORY_FONT.
     */
    private ArrayList<String> fontArray = new ArrayList<>();

    /**
     * Set once a memo opened from the results comes back with RESULT_OK. onBackPressed then
     * returns RESULT_OK to the caller.
     */
    private boolean isUpdateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_filter_activity);

        // findViews must run first, because every later step uses the fields it assigns. The
        // listeners registered in initToolbar call applyFilter, which needs searchAdapter and
        // folderAdapter. Both are created further down in this method, before any user input can
        // reach those listeners.
        findViews();
        initToolbar();
        initSearchList();
        filterTagContainer();
        filterFolder();
        // filterBackground leaves bgAdapter or colorAdapter null when its list is empty, and
        // filterFont does the same for fontAdapter. That is why later code null-checks those three
        // but not folderAdapter.
        filterBackground();
        filterFont();
    }

    private void findViews() {
        search_input = findViewById(R.id.search_input);
        search_icon = findViewById(R.id.search_icon);
        search_favorite = findViewById(R.id.flipView);
        tag_or = findViewById(R.id.tag_or);
        tag_and = findViewById(R.id.tag_and);
        tagContainer = findViewById(R.id.tagContainerLayout);
        folderList = findViewById(R.id.folder_list);
        bgList = findViewById(R.id.bg_list);
        colorList = findViewById(R.id.color_list);
        fontList = findViewById(R.id.font_list);
        searchList = findViewById(R.id.searchList);
        searchEmpty = findViewById(R.id.search_empty);
        filterLayout = findViewById(R.id.filter_layout);
    }

    private void initToolbar() {
        // 검색어 변경 시
        search_input.addTextChangedListener(new AutoTextChangedListener(this));
        // Focus starts in the query field so typing can begin at once. requestFocus does not
        // change the text, so the watcher does not fire here.
        search_input.requestFocus();
        search_input.setOnEditorActionListener((v, actionId, event) -> {
            // IME_ACTION_SEARCH is the keyboard's search key. Consuming it keeps the
            // keyboard from handling the action further.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Reruns the search with the current text and the active filter selections. The
                // watcher reacts only to text changes, so this is how panel selections take effect
                // from the keyboard.
                applyFilter();
                return true;
            }
            return false;
        });

        // 검색어 입력 완료
        findViewById(R.id.search_icon).setOnClickListener(v -> {
            Utils.playAnimateButton(v);
            // The icon searches only while the panel is showing. From the results view, a tap just
            // plays the animation.
            if (filterLayout.getVisibility() == View.VISIBLE) {
                applyFilter();
            }
        });

        // 즐겨찾기
        search_favorite.setOnFlippingListener((view, newState) -> {
            // A flip refreshes the results only while they are on screen. In panel mode, the new
            // favorite state is picked up by the next applyFilter.
            if (filterLayout.getVisibility() != View.VISIBLE) {
                applyFilter();
            }
        });

        // 취소 버튼
        findViewById(R.id.negative).setOnClickListener(v -> {
            Utils.playAnimateButton(v);
            // 태그 선택 취소
            if (!tags.isEmpty()) {
                // Recoloring is skipped when no tag is selected.
                unSelectedTagView();
            }
            // 폴더 선택 취소
            if (folderAdapter.getSelectedCount() > 0) {
                folderAdapter.initSelection();
            }
            // 배경 그림 선택 취소
            if (bgAdapter != null && bgAdapter.getSelectedCount() > 0) {
                bgAdapter.initSelection();
            }
            // 배경색깔 선택 취소 (사진 선택과 독립)
            if (colorAdapter != null && colorAdapter.getSelectedCount() > 0) {
                colorAdapter.initSelection();
            }
            // 글꼴 선택 취소
            if (fontAdapter != null && fontAdapter.getSelectedCount() > 0) {
                fontAdapter.initSelection();
            }
            // TextView.setText notifies AutoTextChangedListener, which sees an empty query and
            // shows the filter panel.
            search_input.setText(""); // input 청소
            // 즐겨찾기 버튼이 켜져 있으면 꺼주기
            search_favorite.flipSilently(false);
        });

        // 적용 버튼
        findViewById(R.id.positive).setOnClickListener(v -> {
            Utils.playAnimateButton(v);
            // Unlike the search icon, this button applies the filter without checking which mode
            // is showing.
            applyFilter();
        });
    }

    private void showFilterLayout() {
        // Hides both result views so only the panel remains, then fades the panel in.
        searchList.setVisibility(View.GONE);
        searchEmpty.setVisibility(View.GONE);
        filterLayout.setVisibility(View.VISIBLE);
        filterLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bg_fade_in));
    }

    private void applyFilter() {
        // Surrounding whitespace is dropped. For example, "  cat " searches as "cat", and a query
        // of only spaces is passed as an empty string.
        String input = search_input.getText().toString().trim();
        applyFilter(input);
    }

    private void applyFilter(String input) {
        // The panel is hidden before querying. emptySearch then makes one of the two result views
        // visible.
        filterLayout.setVisibility(View.GONE);
        // Every argument is read live from the widgets: the folder, background, color and font
        // selection lists, the tags list, the favorite toggle's flipped state, and "OR" when
        // tag_or is selected or "AND" otherwise. bgAdapter and colorAdapter are null when
        // filterBackground had nothing to show, so empty lists are passed for them.
        searchArray = Utils.db.fetchMemoByFilter(
                                    input,
                                    folderAdapter.getSelectedItems(),
                                    tags,
                                    this.tag_or.isSelected() ? "OR" : "AND",
                                    bgAdapter == null ? new ArrayList<String>() : bgAdapter.getSelectedItems(),
                                    colorAdapter == null ? new ArrayList<String>() : colorAdapter.getSelectedItems(),
                                    fontAdapter == null ? null : fontAdapter.getSelectedItems(),
                                    search_favorite.isFlipped());
        // On an empty result, the adapter keeps its previous rows and only the empty view is
        // shown.
        if (searchArray.isEmpty()) {
            emptySearch(true);
        } else {
            // The adapter gets the query before the new rows. SearchListItemClick later reads this
            // same query back through getInput.
            searchAdapter.setInput(input);
            searchAdapter.swapData(searchArray);
            Utils.playLayoutAnimation(this, searchList, 1);
            emptySearch(false);
        }
    }

    private void emptySearch(boolean empty) {
        // The two views always get opposite visibility: true shows only searchEmpty, and false
        // shows only searchList.
        searchEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        searchList.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /*********************************** 검 색 결 과 ***********************************/
    private void initSearchList() {
        // With the item animator set to null, data changes redraw rows without RecyclerView's
        // default change animations.
        searchList.setHasFixedSize(true);
        searchList.setLayoutManager(new LinearLayoutManager(this));
        searchList.setItemAnimator(null);
        // The adapter starts with the rows from getAllMemoLimit(0). applyFilter later replaces
        // them through swapData.
        searchArray = Utils.db.getAllMemoLimit(0);
        searchAdapter = new SearchAdapter(this, Glide.with(this), searchArray);
        searchList.setAdapter(searchAdapter);
    }

    /*********************************** 태 그 필 터 ***********************************/
    private void filterTagContainer() {
        // OR 필터 연산자
        initTagOperator();
        // 모든 태그 가져오기
        List<Tag> tagList = Utils.db.getAllTagPos();
        // With no tags, the empty notice replaces the container. The method returns before the
        // click listener is attached, so tags stays empty and applyFilter passes no tags.
        if (tagList.isEmpty()) {
            findViewById(R.id.tag_empty).setVisibility(View.VISIBLE);
            tagContainer.setVisibility(View.GONE);
            return;
        }
        // 다크 테마 태그 색깔
        Utils.darkThemeTagColor(this);
        // 태그 추가하기
        setTagList(tagList);

        // 태그 클릭 시
        tagContainer.setOnTagClickListener((position, text, tagColor, image) -> {
            // 태그 색깔 변경하기
            tagView = tagContainer.getTagView(position);
            // Tapping a tag toggles its membership by display text. A selected tag gets its normal
            // colors back and is removed; an unselected one gets the selected colors and is
            // appended. Two tags with the same text would share one entry in tags.
            Utils.playAnimateButton(tagView);
            if (tags.contains(tagView.getText())) {
                // Normal colors are rebuilt from the tag's hex. For "FF8800", the border becomes
                // "#CC" + "FF8800", which is 0xCCFF8800, alpha 0xCC over that RGB. getTagColor
                // must return bare hex digits, or Color.parseColor throws
                // IllegalArgumentException.
                tagView.setTagColorInvalidate(Color.parseColor("#" + Utils._BG_ALPHA + tagView.getTagColor()),
                        Color.parseColor("#CC" + tagView.getTagColor()), Color.parseColor("#" + Utils._BLACK));
                tags.remove(tagView.getText());
            } else {
                tagView.setTagColorInvalidate(Color.parseColor("#" + Utils._SELECTED),
                        Color.parseColor("#" + Utils._BD_SELECTED), Color.parseColor("#" + Utils._WHITE));
                tags.add(tagView.getText());
            }
        });
    }

    // 태 그   디 스 플 레 이
    private void setTagList(List<Tag> list) {
        // Builds three lists, parallel by index: text, color triple and image. There is one entry
        // per Tag, in the order getAllTagPos returned them, and setTags receives all three
        // together, so they must keep the same length and order.
        List<String> UIText = new ArrayList<>();
        for (Tag txt : list) {
            UIText.add(txt.getName());
        }
        List<int[]> UIColor = new ArrayList<>();
        for (Tag color : list) {
            String bgcolor = color.getColor();
            // Each triple holds background, border and text color. The tap handler and
            // unSelectedTagView rebuild this pattern from getTagColor whenever a tag is
            // deselected.
            UIColor.add(new int[]{
                    Color.parseColor("#" + Utils._BG_ALPHA + bgcolor), // 뒷배경색
                    Color.parseColor("#CC" + bgcolor),                 // 윤곽선 색
                    Color.parseColor("#" + Utils._BLACK)               // 글자 색
            });
        }
        List<String> UIImage = new ArrayList<>();
        for (Tag image : list) {
            UIImage.add(image.getImage());
        }
        tagContainer.setTags(UIText, UIColor, UIImage);
    }

    // 태 그   색 깔   변 경
    private void selectedTagView() {
        // Returns early when nothing is selected. Otherwise it walks every child tag view and
        // paints those whose text is in tags with the selected colors, leaving the rest untouched.
        if (tags.isEmpty()) {
            return;
        }
        for (int i = 0; i < tagContainer.getChildViews().size(); i++) {
            TagView tagView = tagContainer.getTagView(i);
            if (tags.contains(tagView.getText())) {
                // 선택 시 선택된 색깔로 변경
                tagView.setTagColorInvalidate(Color.parseColor("#" + Utils._SELECTED),
                        Color.parseColor("#" + Utils._BD_SELECTED), Color.parseColor("#" + Utils._WHITE));
            }
        }
    }

    // 태 그   색 깔   초 기 화
    private void unSelectedTagView() {
        // Only views whose text is currently in tags are repainted. The list must therefore still
        // hold the old selection while this loop runs; it is replaced after the loop.
        for (int i=0; i<tagContainer.getChildViews().size(); i++) {
            TagView tagView = tagContainer.getTagView(i);
            if (tags.contains(tagView.getText())) {
                // 선택된 태그를 원래 색깔로 변경
                tagView.setTagColorInvalidate(Color.parseColor("#" + Utils._BG_ALPHA + tagView.getTagColor()),
                        Color.parseColor("#CC" + tagView.getTagColor()), Color.parseColor("#" + Utils._BLACK));
            }
        }
        // 선택된 태그 초기화
        tags = new ArrayList<>();
    }

    // 태 그   필 터   연 산 자
    private void initTagOperator() {
        // The saved flag means "OR is selected". With no saved value it reads false, so AND is the
        // default.
        boolean isUseOR = Utils.pref.getBoolean("tagOperator", false);
        // Both views are set from one flag, so exactly one of them starts selected.
        tag_or.setSelected(isUseOR);
        tag_and.setSelected(!isUseOR);
        tag_or.setOnClickListener(v -> {
            Utils.playAnimateButton(v);
            // Each tap flips the tapped view and sets the other to the opposite, so tapping an
            // already selected OR switches to AND. The value stored is always tag_or's state.
            tag_or.setSelected(!tag_or.isSelected());
            tag_and.setSelected(!tag_or.isSelected());
            Utils.savePrefs("tagOperator", tag_or.isSelected());
        });
        tag_and.setOnClickListener(v -> {
            Utils.playAnimateButton(v);
            // Mirrors the OR handler. Tapping AND while AND is selected turns it off and selects
            // OR, then saves tag_or's new state, which is true.
            tag_and.setSelected(!tag_and.isSelected());
            tag_or.setSelected(!tag_and.isSelected());
            Utils.savePrefs("tagOperator", tag_or.isSelected());
        });
    }

    /*********************************** 폴 더 필 터 ***********************************/
    private void filterFolder() {
        // Unlike the other sections, the folder adapter is created even for an empty list, so
        // folderAdapter is never null after onCreate.
        folderArray = Utils.db.getAllFolderPos();
        folderList.setHasFixedSize(true);
        folderList.setNestedScrollingEnabled(false);
        // Three columns, matching the divisor FolderAdapter uses for its cell width.
        folderList.setLayoutManager(new GridLayoutManager(this, 3));
        folderAdapter = new FolderAdapter(this, Glide.with(this), folderArray);
        folderList.setAdapter(folderAdapter);
    }

    /*********************************** 배 경 색 필 터 ***********************************/
    public void filterBackground() {
        // Cover row 3 stores the background choices. Its image field lists backgrounds and its
        // name field lists colors, each joined with U+2015.
        Cover cover = Utils.db.getCover(3);
        if (cover != null) {
            // 배경 그림
            String strImage = cover.getImage();
            if (!TextUtils.isEmpty(strImage)) {
                String[] images = strImage.split("\u2015");
                for (String item : images) {
                    // Entries starting with "bg" name built-in drawables and are kept without a
                    // file check. Any other entry is kept only if its file exists under
                    // DIRECTORY_COVER, so images whose files are gone drop out without notice.
                    if (item.startsWith("bg")) {
                        bgArray.add(item);
                        continue;
                    }
                    String BG_PATH = DIRECTORY_COVER + item;
                    if (fileExists(BG_PATH)) {
                        bgArray.add(item);
                    }
                }
            }
            // 배경 색깔
            String strColor = cover.getName();
            if (!TextUtils.isEmpty(strColor)) {
                String[] colors = strColor.split("\u2015");
                // Colors are added exactly as stored, with no check on their format.
                Collections.addAll(colorArray, colors);
            }
        } else {
            // When the row is missing, defaults are built and saved as a new row 3, so the next
            // visit reads them back. They are loaded into the lists without any file check.
            String strImage = drawableBgStr();
            String strColor = defaultColorStr(); // 기본 색깔 배열
            cover = new Cover(3, strImage, strColor);
            Utils.db.CreateCover(cover);
            String[] images = strImage.split("\u2015");
            Collections.addAll(bgArray, images);
            String[] colors = strColor.split("\u2015");
            Collections.addAll(colorArray, colors);
        }

        // If both lists are empty, the whole section is replaced by its empty notice, and
        // bgAdapter and colorAdapter stay null.
        if (bgArray.isEmpty() && colorArray.isEmpty()) {
            findViewById(R.id.bg_layout).setVisibility(View.GONE);
            findViewById(R.id.bg_empty).setVisibility(View.VISIBLE);
            return;
        }

        // Each list gets its own adapter only when it is non-empty. An empty list is hidden and
        // its adapter stays null, and applyFilter then passes an empty list for it.
        if (!bgArray.isEmpty()) {
            bgAdapter = new BgAdapter(this, Glide.with(this), bgArray);
            bgList.setHasFixedSize(true);
            bgList.setNestedScrollingEnabled(false);
            // Five columns here and six for colors, matching the divisors in the BgAdapter and
            // ColorAdapter cell widths.
            bgList.setLayoutManager(new GridLayoutManager(this, 5));
            bgList.setAdapter(bgAdapter);
        } else {
            bgList.setVisibility(View.GONE);
        }

        if (!colorArray.isEmpty()) {
            colorAdapter = new ColorAdapter(this, colorArray);
            colorList.setHasFixedSize(true);
            colorList.setNestedScrollingEnabled(false);
            colorList.setLayoutManager(new GridLayoutManager(this, 6));
            colorList.setAdapter(colorAdapter);
        } else {
            colorList.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the default list "bg_01―bg_02―…―bg_06". The separator goes before every entry except
     * the first, and the fixed "0" gives two-digit names for i from 1 to 6.
     */
    private String drawableBgStr() {
        // 6개 기본 배경 그림(drawable)
        StringBuilder drawable = new StringBuilder();
        for (int i=1; i<=6; i++) {
            if (drawable.length() > 0) {
                drawable.append("\u2015");
            }
            drawable.append("bg_0");
            drawable.append(i);
        }
        return drawable.toString();
    }

    private String defaultColorStr() {
        StringBuilder defaultColors = new StringBuilder();
        // Joins the R.array.bg_colors strings in array order with U+2015, the separator
        // filterBackground splits on. An empty array yields "".
        for (String color : getResources().getStringArray(R.array.bg_colors)) {
            if (defaultColors.length() > 0) {
                defaultColors.append("\u2015");
            }
            defaultColors.append(color);
        }
        return defaultColors.toString();
    }

    /*********************************** 글 꼴 필 터 ***********************************/
    private void filterFont() {
        // DB에 저장된 꾸미기 설정
        Cover cover = Utils.db.getCover(4);
        // 글꼴
        if (cover != null) {
            // Cover row 4 keeps the font entries in its name field, joined with U+2015. No default
            // row is created here, so a missing row leaves the section empty.
            String strImage = cover.getName();
            if (!TextUtils.isEmpty(strImage)) {
                String[] fonts = strImage.split("\u2015");
                for (String item : fonts) {
                    // "Default" is kept without a file check. Other entries need an existing file
                    // under DIRECTORY_FONT.
                    if (item.equals("Default")) {
                        fontArray.add(item);
                        continue;
                    }
                    String FONT_PATH = DIRECTORY_FONT + item;
                    if (fileExists(FONT_PATH)) {
                        fontArray.add(item);
                    }
                }
            }
        }
        // 글꼴 없는 경우
        if (fontArray.isEmpty()) {
            // Reached when row 4 is missing, empty, or lists only missing files. fontAdapter stays
            // null, and applyFilter then passes null for fonts.
            findViewById(R.id.font_empty).setVisibility(View.VISIBLE);
            fontList.setVisibility(View.GONE);
            return;
        }
        // 글꼴 리스트
        fontList.setHasFixedSize(true);
        fontList.setNestedScrollingEnabled(false);
        fontList.setLayoutManager(new GridLayoutManager(this, 2));
        // Two columns with 12dp spacing between them, converted to pixels by dp2px.
        fontList.addItemDecoration(new GridSpacingItemDecoration(2, dp2px(12f), false));
        fontAdapter = new FontAdapter(fontArray);
        fontList.setAdapter(fontAdapter);
    }
    /*********************************** 글 꼴 필 터    끝 ******************************/

    public void updateSearch() {
        // Reruns the current query and selections. The null check skips the rerun while
        // searchAdapter does not yet exist.
        if (searchAdapter != null) {
            applyFilter();
        }
    }

    // 검색결과 아이템 클릭 시 보기 화면 열기
    public void SearchListItemClick(ArrayList<Memo> mMemoArray, int position) {
        // The list the click came from is handed over through the static Utils.mMemoArray. Only
        // the index travels in the intent.
        Utils.mMemoArray = mMemoArray;
        Intent intent = new Intent(SearchFilterActivity.this, ViviAddActivity.class);
        intent.putExtra("memo_mode", 1);
        intent.putExtra("position", position);
        // The query that produced these results goes along under the key "input".
        intent.putExtra("input", searchAdapter.getInput());
        // The request code is Utils.RESULT_MEMO, which onActivityResult checks.
        Utils.callActivityForResult(this, intent, Utils.RESULT_MEMO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK reply to RESULT_MEMO that carries an intent refreshes the results. Cancels
        // and other requests leave them as they were.
        if (requestCode == Utils.RESULT_MEMO && resultCode == RESULT_OK && data != null) {
            updateSearch();
            isUpdateView = true;
        }
        // Cleared on every returning result, whatever the request or outcome.
        Utils.lockState2 = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResumeLockState(this);
    }

    @Override
    public void onBackPressed() {
        // Back works in two steps. From the results it first returns to the filter panel; only
        // from the panel does it close the screen, returning RESULT_OK with the launch intent if a
        // memo came back changed.
        if (filterLayout.getVisibility() == View.VISIBLE) {
            if (isUpdateView) {
                setResult(RESULT_OK, getIntent());
            }
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            showFilterLayout();
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.ItemViewHolder> {

        private ArrayList<Folder> items;
        private Context context;
        /**
         * Holds the chosen Folder objects, compared through Folder.equals. initSelection replaces
         * this list rather than clearing it.
         */
        private ArrayList<Folder> selectedItems = new ArrayList<>();
        private RequestManager glide;
        private int itemWidth;

        public FolderAdapter(Context context, RequestManager glide, ArrayList<Folder> items) {
            this.context = context;
            this.glide = glide;
            this.items = items;
            // The cell width is a third of the screen width after subtracting dimen_72. For
            // example, a 1080 px screen with a 216 px dimen gives 288 px, an image of 288 × 230
            // (1152/5, with integer division) and a label square of 128.
            itemWidth = (SCREEN_WIDTH - context.getResources().getDimensionPixelSize(R.dimen.dimen_72)) / 3;
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_folder_item, parent, false);
            return new ItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            Folder folder = items.get(position);
            // Images starting with "album" are drawable names resolved by getIdentifier. Glide is
            // cleared first so a load still pending for this recycled holder cannot overwrite the
            // resource image.
            if (folder.getImage().startsWith("album")) { // 기본 그림 album_
                glide.clear(holder.svgView);
                int resID = context.getResources().getIdentifier(folder.getImage(),
                        "drawable", context.getPackageName());
                holder.svgView.setImageResource(resID);
            } else { // 커버 폴더의 사진
                // Other images are files under DIRECTORY_COVER, decoded at the cell size. A failed
                // load shows album_01.
                String IMAGE = DIRECTORY_COVER + folder.getImage();
                glide.asBitmap()
                        .load(IMAGE)
                        .apply(new RequestOptions()
                                .override(itemWidth, itemWidth * 4 / 5)
                                .error(R.drawable.album_01))
                        .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                        .into(holder.svgView);
            }
            holder.slantView.setText(folder.getName());
            holder.slantView.setTypeface(Utils.appTypeface);
            holder.slantView.setSlantedBackgroundColor(Utils.getAlbumColor(folder.getColor()));

            // A full bind also sets the check mark from the current selection.
            holder.selectedView.setVisibility(getSelectedItems().contains(folder) ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position, @NonNull List<Object> payloads) {
            // A "selection" payload only updates the check mark, avoiding a new image load.
            // RecyclerView may merge several payloads, so each one is checked. Any other payload
            // changes nothing, and an empty payload list means a full bind.
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position);
            } else {
                for (Object payload : payloads) {
                    if (payload instanceof String && TextUtils.equals((String) payload, "selection")) {
                        Folder folder = items.get(position);
                        holder.selectedView.setVisibility(getSelectedItems().contains(folder) ? View.VISIBLE : View.GONE);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void initSelection() {
            selectedItems = new ArrayList<>();
            // Notifies every row with the "selection" payload, which hides all check marks without
            // reloading images.
            notifyItemRangeChanged(0, getItemCount(), "selection");
        }

        public void toggleSelection(int pos) {
            Folder folder = items.get(pos);
            selectView(pos, folder); // 폴더 선택하기
        }

        public void selectView(int pos, Folder folder) {
            // Toggling removes a folder that is already in the list and appends one that is not,
            // so each folder appears at most once. Only the changed row is rebound.
            if (selectedItems.contains(folder)) {
                selectedItems.remove(folder);
            } else {
                selectedItems.add(folder);
            }
            notifyItemChanged(pos, "selection");
        }

        public int getSelectedCount() {
            return selectedItems.size();
        }

        public ArrayList<Folder> getSelectedItems() {
            // Returns the live list, which applyFilter hands straight to the database query.
            return selectedItems;
        }

        @SuppressLint("ClickableViewAccessibility")
        private class ItemViewHolder extends RecyclerView.ViewHolder {

            SvgImageView svgView;
            SlantedTextView slantView;
            ImageView selectedView;

            private ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                svgView = itemView.findViewById(R.id.svgView);
                slantView = itemView.findViewById(R.id.slantView);
                selectedView = itemView.findViewById(R.id.selectedView);
                // Sizes are fixed when the holder is created, from the constructor's itemWidth:
                // the image is 4/5 of the width tall, and the label is a square 4/9 of the width.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(itemWidth, itemWidth * 4 / 5);
                svgView.setLayoutParams(lp);
                FrameLayout.LayoutParams lp_text = new FrameLayout.LayoutParams(itemWidth * 4 / 9, itemWidth * 4 / 9);
                slantView.setLayoutParams(lp_text);

                itemView.setOnClickListener(v -> {
                    Utils.playAnimateButton(v);
                    // The position is read at click time, so it reflects inserts and moves made
                    // after binding.
                    toggleSelection(getAbsoluteAdapterPosition());
                });
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public class BgAdapter extends RecyclerView.Adapter<BgAdapter.BgViewHolder> {

        private ArrayList<String> items, selectedItems = new ArrayList<>();
        private Context context;
        private RequestManager glide;
        private int itemWidth;

        public BgAdapter(Context context, RequestManager glide, ArrayList<String> items) {
            this.context = context;
            this.glide = glide;
            this.items = items;
            // The cell width is a fifth of the screen width after subtracting dimen_80, and the
            // height is width × 5/4. A 200 px cell, for example, is 250 px tall.
            itemWidth = (SCREEN_WIDTH - context.getResources().getDimensionPixelSize(R.dimen.dimen_80)) / 5;
        }

        @NonNull
        @Override
        public BgViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.vivi_bottom_bg_item, parent, false);
            return new BgViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull BgViewHolder holder, int position) {
            String bg = items.get(position);
            // "bg" entries are drawable names, and Glide loads the resource id looked up by name.
            // Other entries are cover files, with bg_01 shown on error.
            if (bg.startsWith("bg")) { // 기본 배경 그림 bg_
                int resID = context.getResources().getIdentifier(bg, "drawable", context.getPackageName());
                glide.asBitmap()
                        .load(resID)
                        .apply(new RequestOptions()
                                .override(itemWidth, itemWidth * 5 / 4))
                        .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                        .into(holder.imageView);
            } else {
                String IMAGE = DIRECTORY_COVER + bg;
                glide.asBitmap()
                        .load(IMAGE)
                        .apply(new RequestOptions()
                                .override(itemWidth, itemWidth * 5 / 4)
                                .error(R.drawable.bg_01))
                        .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                        .into(holder.imageView);
            }

            holder.selectedView.setVisibility(getSelectedItems().contains(bg) ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onBindViewHolder(@NonNull BgViewHolder holder, int position, @NonNull List<Object> payloads) {
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position);
            } else {
                for (Object payload : payloads) {
                    // Same payload rule as FolderAdapter: a "selection" payload refreshes only the
                    // check mark.
                    if (payload instanceof String && TextUtils.equals((String) payload, "selection")) {
                        String bg = items.get(position);
                        holder.selectedView.setVisibility(getSelectedItems().contains(bg) ? View.VISIBLE : View.GONE);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void initSelection() {
            selectedItems = new ArrayList<>();
            notifyItemRangeChanged(0, getItemCount(), "selection");
        }

        public void toggleSelection(int pos) {
            String bg = items.get(pos);
            selectView(pos, bg); // 배경 선택하기
        }

        public void selectView(int pos, String bg) {
            // Entries are compared by string value, so the list holds each entry at most once.
            if (selectedItems.contains(bg)) {
                selectedItems.remove(bg);
            } else {
                selectedItems.add(bg);
            }
            notifyItemChanged(pos, "selection");
        }

        public int getSelectedCount() {
            return selectedItems.size();
        }

        public ArrayList<String> getSelectedItems() {
            return selectedItems;
        }

        public class BgViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView, selectedView, deleteView;

            private BgViewHolder(@NonNull View itemView) {
                super(itemView);
                this.imageView = itemView.findViewById(R.id.imageView);
                this.selectedView = itemView.findViewById(R.id.selectedView);
                this.deleteView = itemView.findViewById(R.id.deleteView);

                itemView.setOnClickListener(v -> {
                    Utils.playAnimateButton(v);
                    toggleSelection(getAbsoluteAdapterPosition());
                });
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorViewHolder> {

        private ArrayList<String> items, selectedItems = new ArrayList<>();
        private Context context;
        private int itemWidth;

        public ColorAdapter(Context context, ArrayList<String> items) {
            this.context = context;
            this.items = items;
            // The cell width is a sixth of the screen width after subtracting dimen_90.
            // ColorViewHolder makes each swatch a square of this size.
            itemWidth = (SCREEN_WIDTH - context.getResources().getDimensionPixelSize(R.dimen.dimen_90)) / 6;
        }

        @NonNull
        @Override
        public ColorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.vivi_bottom_color_item, parent, false);
            return new ColorViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ColorViewHolder holder, int position) {
            String color = items.get(position);
            // 투명 선택 처리
            if (color.equals(Utils.HEX_TRANSPARENT)) {
                holder.imageView.setBackgroundResource(R.drawable.ic_color_trans);
            } else {
                holder.imageView.setSolidColor(color);
            }
            holder.selectedView.setVisibility(getSelectedItems().contains(color) ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onBindViewHolder(@NonNull ColorViewHolder holder, int position, @NonNull List<Object> payloads) {
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position);
            } else {
                for (Object payload : payloads) {
                    if (payload instanceof String && TextUtils.equals((String) payload, "selection")) {
                        String color = items.get(position);
                        holder.selectedView.setVisibility(getSelectedItems().contains(color) ? View.VISIBLE : View.GONE);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void initSelection() {
            selectedItems = new ArrayList<>();
            notifyItemRangeChanged(0, getItemCount(), "selection");
        }

        public void toggleSelection(int pos) {
            String color = items.get(pos);
            selectView(pos, color); // 색깔 선택하기
        }

        public void selectView(int pos, String color) {
            if (selectedItems.contains(color)) {
                selectedItems.remove(color);
            } else {
                selectedItems.add(color);
            }
            notifyItemChanged(pos, "selection");
        }

        public int getSelectedCount() {
            return selectedItems.size();
        }

        public ArrayList<String> getSelectedItems() {
            return selectedItems;
        }

        private class ColorViewHolder extends RecyclerView.ViewHolder {
            CircleImageView imageView;
            ImageView selectedView, deleteView;

            private ColorViewHolder(@NonNull View itemView) {
                super(itemView);
                this.imageView = itemView.findViewById(R.id.imageView);
                this.selectedView = itemView.findViewById(R.id.selectedView);
                this.deleteView = itemView.findViewById(R.id.deleteView);

                // The existing layout params are edited in place before the view is first laid
                // out, making the swatch an itemWidth square.
                FrameLayout.LayoutParams para = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                para.width = itemWidth;
                para.height = itemWidth;

                itemView.setOnClickListener(v -> {
                    Utils.playAnimateButton(v);
                    toggleSelection(getAbsoluteAdapterPosition());
                });
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontHolder> {

        private ArrayList<String> items;
        private ArrayList<String> selectedItems = new ArrayList<>();

        public FontAdapter(ArrayList<String> items) {
            this.items = items;
        }

        @NonNull
        @Override
        public FontHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated without a parent, so the root's layout_ attributes in search_font_item are
            // not applied.
            @SuppressLint("InflateParams") View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_font_item, null);
            return new FontHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull FontHolder holder, int position) {
            String font = items.get(position);
            // "Default" shows the diary_42 string in the system typeface.
            if (font.equals("Default")) {
                holder.fontName.setText(getString(R.string.diary_42));
                holder.fontName.setTypeface(Typeface.DEFAULT);
            } else {
                holder.fontName.setText(font);
                Typeface typeface = Typeface.DEFAULT;
                // A font file that is gone, or that makes Typeface.createFromFile throw, leaves
                // the name in the default typeface.
                if (new File(DIRECTORY_FONT + font).exists()) {
                    try {
                        typeface = Typeface.createFromFile(DIRECTORY_FONT + font);
                    } catch (Exception ignored) {
                    }
                }
                // font 설정
                holder.fontName.setTypeface(typeface);
            }
            // The selected state drives the row's look. The "selection" payload updates only this
            // state.
            holder.itemView.setSelected(getSelectedItems().contains(font));
        }

        @Override
        public void onBindViewHolder(@NonNull FontHolder holder, int position, @NonNull List<Object> payloads) {
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position);
            } else {
                for (Object payload : payloads) {
                    if (payload instanceof String && TextUtils.equals((String) payload, "selection")) {
                        String font = items.get(position);
                        holder.itemView.setSelected(getSelectedItems().contains(font));
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public String getItem(int i) {
            return items.get(i);
        }

        public void initSelection() {
            selectedItems = new ArrayList<>();
            notifyItemRangeChanged(0, getItemCount(), "selection");
        }

        public void toggleSelection(int pos) {
            String font = items.get(pos);
            selectView(pos, font); // 폰트 선택하기
        }

        public void selectView(int pos, String font) {
            if (selectedItems.contains(font)) {
                selectedItems.remove(font);
            } else {
                selectedItems.add(font);
            }
            notifyItemChanged(pos, "selection");
        }

        public int getSelectedCount() {
            return selectedItems.size();
        }

        public ArrayList<String> getSelectedItems() {
            return selectedItems;
        }

        @SuppressLint("ClickableViewAccessibility")
        private class FontHolder extends RecyclerView.ViewHolder {
            TextView fontName;

            private FontHolder(@NonNull View itemView) {
                super(itemView);
                fontName = itemView.findViewById(R.id.s_font_name);

                itemView.setOnClickListener(v -> {
                    Utils.playAnimateButton(v);
                    toggleSelection(getAbsoluteAdapterPosition());
                });
            }
        }
    }

    /**
     * Runs a search on each text change. Only onTextChanged does any work.
     */
    public class AutoTextChangedListener implements TextWatcher {

        Context context;

        public AutoTextChangedListener(Context context) {
            this.context = context;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // 검색창이 입력 중일 때
            String input = search_input.getText().toString().trim();

            if (TextUtils.isEmpty(input)) {
                showFilterLayout();
            } else {
                applyFilter(input);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
