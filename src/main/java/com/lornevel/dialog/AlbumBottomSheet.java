/*
 * Lets the user pick any number of albums from a bottom sheet and reports the choice after it
 * closes. Every folder is read from the database into a three-column grid inside a ViewPager tab,
 * and folders whose IDs appear in the list passed in start ticked. Taps toggle entries in one
 * SparseBooleanArray that the sheet and its adapter share, keyed by adapter position. Either
 * button records which one was pressed and dismisses, after which callers read btnPos() and
 * getMultipleAlbumIDs(). While the sheet is dragged, the button bar's top margin is recomputed so
 * the bar slides from the peek line down to the screen bottom.
 */
package com.lornevel.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.lornevel.lib.slantedtextview.SlantedTextView;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.meg7.widget.SvgImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlbumBottomSheet extends BottomSheetDialog implements View.OnClickListener {
    private Context context;
    /**
     * Album IDs to show as already selected; they are read only when an adapter is built, and
     * later taps do not update this list.
     */
    private ArrayList<Integer> multipleAlbumIDs;
    private String negativeStr, positiveStr;

    private RelativeLayout bottomSheet;
    private FrameLayout sheetButton;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private RecyclerView albumList;

    private BottomAlbumAdapter albumAdapter;
    /**
     * Selection keyed by adapter position that holds only true entries, because deselecting
     * deletes the key; it lives on the sheet, so every adapter built for a page adds its
     * preselected positions to the same map.
     */
    private SparseBooleanArray selectedItemIds = new SparseBooleanArray();

    /**
     * 0 until a button is tapped, then 1 for negative and 2 for positive; it stays 0 if the sheet
     * is closed any other way.
     */
    private int btnPos = 0;

    private ArrayList<Folder> albumArray = new ArrayList<>();

    public AlbumBottomSheet(Context context, ArrayList<Integer> multipleAlbumIDs, String negativeStr, String positiveStr) {
        super(context, R.style.BottomDialog);

        this.context = context;
        this.multipleAlbumIDs = multipleAlbumIDs;
        this.negativeStr = negativeStr;
        this.positiveStr = positiveStr;
    }

    /**
     * The views must be found before setupRatio, which sizes bottomSheet and positions
     * sheetButton; initUI then fills the pager.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.darkThemeNavigationBarColor(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vivi_bottom_sheet);
        getWindow().setWindowAnimations(R.style.BottomPagerAnimation);

        findViews();
        setupRatio();

        initUI();
    }

    /**
     * Stretches the sheet to the full screen height, pins the button bar just above the bottom of
     * the peek area, and keeps the bar moving with the sheet as it is dragged.
     */
    private void setupRatio() {
        ViewGroup.LayoutParams flp = bottomSheet.getLayoutParams();
        flp.height = Utils.SCREEN_HEIGHT;
        final int imgViewHeight = flp.height;

        int peekHeight = Utils.dp2px(560);
        final int buttonHeight = Utils.dp2px(62);
        // The bar starts one button height above the peek line plus an 8 dp gap: if dp2px gives
        // 560, 62 and 8, startY is 560 - 62 + 8 = 506.
        final int BUTTON_MARGIN_STATE = peekHeight - buttonHeight;
        final int OFF_SET_Y = Utils.dp2px(8);
        final int startY = BUTTON_MARGIN_STATE + OFF_SET_Y;

        final RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) sheetButton.getLayoutParams();
        rl.topMargin = startY;
        sheetButton.setLayoutParams(rl);

        // With gesture insets ignored, the system gesture area is not added to the peek height, so
        // the collapsed sheet shows exactly the 560 dp set next.
        getBehavior().setGestureInsetBottomIgnored(true);
        getBehavior().setPeekHeight(peekHeight);
        getBehavior().addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // Move the button from its collapsed position towards the bottom edge as the sheet expands
                if (slideOffset > 0) {
                    // Linear interpolation from startY to the sheet height minus the bar: with a
                    // 2000 px sheet, a 62 px bar and startY 506, offset 0.5 gives 1432 * 0.5 + 506
                    // = 1222 and offset 1 gives 1938. Zero or negative offsets, seen while moving
                    // toward hidden, keep the bar at startY.
                    rl.topMargin = (int) ((imgViewHeight - buttonHeight - startY) * slideOffset + startY);
                } else {
                    rl.topMargin = startY;
                }
                sheetButton.setLayoutParams(rl);
            }
        });
    }

    private void findViews() {
        bottomSheet = findViewById(R.id.bottomSheet);

        sheetButton = findViewById(R.id.sheet_button);

        tabLayout = findViewById(R.id.sheet_tabLayout);
        viewPager = findViewById(R.id.sheet_pager);

        TextView negative = findViewById(R.id.negative);
        TextView positive = findViewById(R.id.positive);

        // A null or empty label keeps the text already set in the layout.
        if (!TextUtils.isEmpty(negativeStr)) {
            negative.setText(negativeStr);
        }
        if (!TextUtils.isEmpty(positiveStr)) {
            positive.setText(positiveStr);
        }

        negative.setOnClickListener(this);
        positive.setOnClickListener(this);
    }

    /**
     * Only the first tab gets a title and the app typeface here; a second tab, present for premium
     * users, is left without a title set by this code.
     */
    private void initUI() {
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(context);
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);
        TabLayout.Tab tabOne = tabLayout.getTabAt(0);
        tabOne.setText(context.getString(R.string.todo_032));
        Utils.setTabTypeface(tabOne, Utils.appTypeface);
    }


    /**
     * Every page inflates the same folder grid; the page count is 2 for premium users and 1
     * otherwise.
     */
    private class TabPagerAdapter extends PagerAdapter {
        private LayoutInflater mInflater;

        private TabPagerAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return (Utils.isPremium()) ? 2 : 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view.equals(obj);
        }

        /**
         * Inflates without a parent so the pager can attach the view itself; each page built
         * rebinds the sheet's albumList and albumAdapter fields, so those fields refer to the page
         * instantiated last.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = mInflater.inflate(R.layout.vivi_bottom_folder, null);
            PagerFolder(view);

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    private void PagerFolder(View view) {
        albumList = view.findViewById(R.id.bottom_folderList);

        initAlbum();
    }

    /**
     * Reloads folders from the database each time, so the grid reflects the current folder table;
     * the new adapter re-marks preselected IDs in the shared selection map.
     */
    private void initAlbum() {
        albumArray = Utils.db.getAllFolderPos();
        albumList.setHasFixedSize(true);
        albumList.setLayoutManager(new GridLayoutManager(context, 3));
        albumAdapter = new BottomAlbumAdapter(context, Glide.with(context), albumArray);
        albumList.setAdapter(albumAdapter);
    }

    private boolean equalLists(ArrayList<String> one, ArrayList<String> two) {
        if (one == null && two == null) {
            return true;
        }

        if ((one == null || two == null) || one.size() != two.size()) {
            return false;
        }

        Collections.sort(one);
        Collections.sort(two);
        return one.equals(two);
    }


    /**
     * The listener is attached only to negative and positive, so btnPos always ends as 1 or 2 here
     * before the sheet is dismissed.
     */
    @Override
    public void onClick(View v) {
        Utils.playAnimateButton(v);

        switch (v.getId()) {
            case R.id.negative: {
                btnPos = 1;
                break;
            }
            case R.id.positive: {
                btnPos = 2;
                break;
            }
        }
        dismiss();
    }

    /**
     * Maps each ticked adapter position to its folder's ID in ascending position order, because
     * SparseBooleanArray keeps its keys sorted. If positions 0 and 3 are ticked, it returns the
     * IDs of items 0 and 3. Entries come only from an adapter, so if no page was ever built the
     * map is empty and an empty list is returned.
     */
    public ArrayList<Integer> getMultipleAlbumIDs() {
        ArrayList<Integer> selectedItems = new ArrayList<>();
        for (int i = 0; i < selectedItemIds.size(); i++) {
            if (selectedItemIds.valueAt(i)) {
                selectedItems.add(albumAdapter.getItem(selectedItemIds.keyAt(i)).getId());
            }
        }
        return selectedItems;
    }

    public int btnPos() {
        return btnPos;
    }

    /**
     * Binds folders to grid cells and reads and writes the enclosing sheet's selection map, so
     * ticks survive when cells are recycled.
     */
    class BottomAlbumAdapter extends RecyclerView.Adapter<BottomAlbumAdapter.ItemViewHolder> {
        private Context context;
        private RequestManager glide;
        private ArrayList<Folder> items;
        private int itemWidth;

        public BottomAlbumAdapter(Context context, RequestManager glide, ArrayList<Folder> items) {
            this.context = context;
            this.glide = glide;
            this.items = items;

            initSelectedItemIds();

            // Three equal columns after subtracting dimen_80: a 1080 px screen with 240 px for
            // that dimension gives 840 / 3 = 280 px per cell.
            itemWidth = (Utils.SCREEN_WIDTH - context.getResources().getDimensionPixelSize(R.dimen.dimen_80)) / 3;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vivi_bottom_folder_item, parent, false);

            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            Folder item = items.get(position);

            // An image name starting with album is a bundled drawable name resolved by identifier;
            // any other name is a file under the cover directory, loaded through Glide.
            if (item.getImage().startsWith("album")) {
                // Cancels any Glide load still pending on a recycled holder, so that load cannot
                // later replace the drawable set below.
                glide.clear(holder.svgView);
                int resId = context.getResources().getIdentifier(item.getImage(), "drawable", context.getPackageName());
                holder.svgView.setImageResource(resId);
            } else {
                String cropPath = PathUtils.DIRECTORY_COVER + item.getImage();

                // Decodes the image at the cell size, 280 x 224 for a 280 px cell, and shows
                // album_01 if the file cannot be loaded.
                glide.asBitmap()
                        .load(cropPath)
                        .apply(new RequestOptions().override(itemWidth, itemWidth * 4 / 5).error(R.drawable.album_01))
                        .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                        .into(holder.svgView);
            }

            holder.slantView.setText(item.getName());
            holder.slantView.setTypeface(Utils.appTypeface);
            holder.slantView.setSlantedBackgroundColor(Utils.getAlbumColor(item.getColor()));

            // The tick is read from the shared map by position, so a cell must be rebound whenever
            // its entry in the map changes.
            holder.selectedView.setVisibility(selectedItemIds.get(position) ? View.VISIBLE : View.GONE);
        }

        /**
         * A selection payload refreshes only the tick without reloading the image; any other
         * payload does nothing, and an empty payload list means a full bind.
         */
        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position, List<Object> payloads) {
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position);
            } else {
                for (Object payload : payloads) {
                    if (payload instanceof String && TextUtils.equals((String) payload, "selection")) {
                        holder.selectedView.setVisibility(selectedItemIds.get(position) ? View.VISIBLE : View.GONE);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public Folder getItem(int position) {
            return items.get(position);
        }

        public ArrayList<Folder> getItems() {
            return items;
        }

        public void setItems(ArrayList<Folder> items) {
            this.items = items;
        }

        public void addItem(int insertIdx, Folder item) {
            items.add(insertIdx, item);
            notifyItemInserted(insertIdx);
        }

        public void clearItemList() {
            items.clear();
            notifyDataSetChanged();
        }

        /**
         * Flips the tick at one position; selectView stores true or deletes the key, then rebinds
         * that cell.
         */
        public void toggleSelection(int position) {
            selectView(position, !selectedItemIds.get(position));
        }

        public void selectView(int position, boolean value) {
            if (value) {
                selectedItemIds.put(position, value);
            } else {
                selectedItemIds.delete(position);
            }
            notifyItemChanged(position);
        }

        /**
         * Marks each position whose folder ID appears in multipleAlbumIDs; duplicate IDs just set
         * the same key again. Because it runs in the constructor, the map is filled before the
         * first bind.
         */
        public void initSelectedItemIds() {
            for (int i = 0; i < items.size(); i++) {
                for (int k = 0; k < multipleAlbumIDs.size(); k++) {
                    if (items.get(i).getId() == multipleAlbumIDs.get(k)) {
                        selectedItemIds.put(i, true);
                    }
                }
            }
        }

        private class ItemViewHolder extends RecyclerView.ViewHolder {
            SvgImageView svgView;
            SlantedTextView slantView;
            ImageView selectedView;

            private ItemViewHolder(View itemView) {
                super(itemView);

                svgView = itemView.findViewById(R.id.svgView);
                slantView = itemView.findViewById(R.id.slantView);
                selectedView = itemView.findViewById(R.id.selectedView);

                // The image takes 4/5 of the cell width as its height, and the slanted label is a
                // square 4/9 of the width: for 280 px that is 280 x 224 and, after integer
                // division, 124 x 124.
                FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(itemWidth, itemWidth * 4 / 5);
                svgView.setLayoutParams(params1);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(itemWidth * 4 / 9, itemWidth * 4 / 9);
                slantView.setLayoutParams(params);

                // A tap toggles the cell at the holder's current adapter position, not the
                // position it was first bound at.
                itemView.setOnClickListener(view -> {
                    Utils.playAnimateButton(view);

                    toggleSelection(getAbsoluteAdapterPosition());
                });
            }
        }
    }
}
