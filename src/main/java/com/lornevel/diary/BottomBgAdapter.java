/*
 * Shows background choices as thumbnails, followed by one extra cell that opens the custom
 * background picker. Each entry in items is a name: names starting with "bg" are looked up as
 * drawable resources, and other names as files under the cover directory. The selected name
 * sBgName and the editMode flag are read by binding and changed by the holders' click handlers.
 * Changes to either are pushed as the string payloads "selection" or "editMode", so rows are
 * partly rebound without reloading their images. Drag reordering arrives through onItemMove, and
 * saveBgStr flattens the current order into one string.
 */
package com.lornevel.diary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.lornevel.folder.helper.ItemTouchHelperAdapter;
import com.lornevel.folder.helper.ItemTouchHelperViewHolder;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BottomBgAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {
    /**
     * ITEM_TYPE is used for each name, and ADD_TYPE for the single cell after the last name.
     */
    private static final int ITEM_TYPE = 1, ADD_TYPE = 2;
    private Context context;
    private final OnStartDragListener dragStartListener;
    private BottomSheet dialog;
    private RequestManager glide;
    private ArrayList<String> items;
    /**
     * Pixel width shared by the thumbnail requests and the add cell's margins; cell height is
     * always taken as 5/4 of it.
     */
    private int itemWidth;
    private boolean editMode;
    private String sBgName;

    public interface OnStartDragListener {
        void onStartDrag(RecyclerView.ViewHolder holder);
    }

    public BottomBgAdapter(Context context, OnStartDragListener dragStartListener, BottomSheet dialog, RequestManager glide, ArrayList<String> items, String bgName) {
        this.context = context;
        this.dragStartListener = dragStartListener;
        this.dialog = dialog;
        this.glide = glide;
        this.items = items;
        this.sBgName = bgName;

        // Screen width less dimen_70, split into five columns. For example, a 1080 px screen with
        // the dimension at 180 px gives 180 px cells, and thumbnails are requested at 180 by 225.
        itemWidth = (Utils.SCREEN_WIDTH - context.getResources().getDimensionPixelSize(R.dimen.dimen_70)) / 5;
    }

    @Override
    public int getItemViewType(int position) {
        // The position equal to items.size() is the add cell that getItemCount counts past the
        // list. With three names, positions 0 to 2 are ITEM_TYPE and 3 is ADD_TYPE.
        return items.size() == position ? ADD_TYPE : ITEM_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == ADD_TYPE) {
            View addView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.vivi_bottom_color_add, parent, false);
            return new ItemViewHolder2(addView);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.vivi_bottom_bg_item, parent, false);
            return new ItemViewHolder(view);
        }
    }

    /**
     * Full bind for a name row: it loads the thumbnail, sets the tick and delete icon from the
     * current mode, and clears any armed delete. The add cell needs nothing here.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (getItemViewType(position) == ITEM_TYPE) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            final String id = items.get(position);
            if (id.startsWith("bg")) {
                // getIdentifier resolves the name to a drawable id in the app package, and returns
                // 0 when no resource has that name.
                int imageResource = context.getResources().getIdentifier(id, "drawable", context.getPackageName());
                glide.asBitmap()
                        .load(imageResource)
                        .apply(new RequestOptions().override(itemWidth, itemWidth * 5 / 4))
                        .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                        .into(itemViewHolder.imageView);
            } else {
                // If the file cannot be loaded, bg_01 is shown in its place.
                String ss = PathUtils.DIRECTORY_COVER + id;
                glide.asBitmap()
                        .load(ss)
                        .apply(new RequestOptions().override(itemWidth, itemWidth * 5 / 4)
                                .error(R.drawable.bg_01))
                        .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                        .into(itemViewHolder.imageView);
            }

            // In edit mode the tick is hidden even on the selected name, so only delete icons
            // show.
            itemViewHolder.selectedView.setVisibility(!editMode && id.equals(sBgName) ? View.VISIBLE : View.GONE);
            itemViewHolder.deleteView.setVisibility(editMode ? View.VISIBLE : View.GONE);
            // A recycled holder may still be in the armed delete state, so it is reset here.
            itemViewHolder.resetDeleteView();
        }
    }

    /**
     * Partial bind. Empty payloads fall back to the full bind; otherwise only the "editMode" and
     * "selection" strings are acted on, which leaves the loaded image untouched.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position, @NonNull List<Object> payloads) {
        if (getItemViewType(position) == ITEM_TYPE) {
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position);
            } else {
                for (Object payload : payloads) {
                    if (payload instanceof String) {
                        if (TextUtils.equals((String) payload, "editMode")) {
                            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                            itemViewHolder.resetDeleteView();
                            // Entering edit mode hides the tick and zooms the delete icon in.
                            // Leaving restores the tick on the selected name and zooms the icon
                            // out.
                            if (editMode) {
                                itemViewHolder.selectedView.setVisibility(View.GONE);
                                itemViewHolder.deleteView.setVisibility(View.VISIBLE);
                                itemViewHolder.deleteView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.zoom_on_button));
                            } else {
                                itemViewHolder.selectedView.setVisibility(items.get(position).equals(sBgName) ?
                                        View.VISIBLE : View.GONE);
                                itemViewHolder.deleteView.setVisibility(View.GONE);
                                itemViewHolder.deleteView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.zoom_out_button));
                            }
                        } else if (TextUtils.equals((String) payload, "selection")) {
                            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                            String name = items.get(position);
                            itemViewHolder.selectedView.setVisibility(!editMode && name.equals(sBgName) ? View.VISIBLE : View.GONE);
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // One more than the names, for the add cell, so an empty list still shows one cell.
        return items.size() + 1;
    }

    /**
     * Returns the adapter's own list, so the caller's changes alter what is shown without any
     * notify call.
     */
    public ArrayList<String> getItems() {
        return items;
    }

    /**
     * Nothing is notified here; the caller must refresh the view.
     */
    public void setItems(ArrayList<String> items) {
        this.items = items;
    }

    /**
     * After inserting, the new name becomes the selection, which rebinds every name row with
     * "selection".
     */
    public void addItem(int position, String name) {
        items.add(position, name);
        notifyItemInserted(position);
        setSelectedBgName(name);
    }

    /**
     * Each name is appended and notified one at a time. The list must not be empty, since its
     * first name is selected afterward.
     */
    public void addItems(ArrayList<String> addItemList) {
        for (int i = 0; i < addItemList.size(); i++) {
            int position = items.size();
            items.add(position, addItemList.get(i));
            notifyItemInserted(position);
        }
        setSelectedBgName(addItemList.get(0));
    }

    /**
     * The name must be in the list, and sBgName must not be null. Removing the selected name
     * clears the selection and asks the sheet for its default background color.
     */
    public void removeItem(String name) {
        if (sBgName.equals(name)) {
            sBgName = "";
            dialog.setDefaultBgColor();
        }
        int position = items.indexOf(name);
        items.remove(position);
        notifyItemRemoved(position);
    }

    public void swapData(ArrayList<Folder> differentFolderList, int mSetFolderPosition) {

    }

    /**
     * Flips the mode and rebinds only the name rows with "editMode"; the add cell lies outside the
     * range.
     */
    public void toggleEditMode() {
        editMode = !editMode;
        notifyItemRangeChanged(0, items.size(), "editMode");
    }

    public boolean isEditMode() {
        return this.editMode;
    }

    /**
     * The add cell stays after clearing, because getItemCount adds one.
     */
    public void clearItemList() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Every name row is rebound with "selection", so the old tick hides and the new one shows.
     */
    public void setSelectedBgName(String bgName) {
        sBgName = bgName;
        notifyItemRangeChanged(0, items.size(), "selection");
    }

    public String getSelectedBgName() {
        return sBgName;
    }

    /**
     * Joins the non-empty names in their current order with U+2015 between them; the separator
     * goes only before the second and later names kept. For example, ["bg_01", "", "a.jpg"] gives
     * "bg_01―a.jpg".
     */
    public String saveBgStr() {
        StringBuilder bg = new StringBuilder();
        for (String str : items) {
            if (!TextUtils.isEmpty(str)) {
                if (bg.length() > 0)
                    bg.append("\u2015");
                bg.append(str);
            }
        }
        return bg.toString();
    }

    /**
     * Adjacent swaps shift every name in between by one place. Moving 0 to 2 in [A, B, C] gives
     * [B, C, A], followed by one notifyItemMoved.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {

    }

    /**
     * Holder for a name row: a tap selects it, a long press starts a drag, and deletion takes two
     * taps.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        ImageView imageView;
        ImageView selectedView;
        ImageView deleteView;
        /**
         * The layout's own delete drawable, kept so resetDeleteView can put it back after arming.
         */
        private Drawable deleteIcon;

        private ItemViewHolder(final View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.imageView);
            selectedView = itemView.findViewById(R.id.selectedView);
            deleteView = itemView.findViewById(R.id.deleteView);
            deleteIcon = deleteView.getDrawable();

            // Outside edit mode, a tap makes this row's name the selection, rebinds the ticks and
            // then calls the sheet's colorSelectedView with an empty string. In edit mode the tap
            // only animates.
            itemView.setOnClickListener(v -> {
                Utils.playAnimateButton(v);

                if (!editMode) {
                    sBgName = items.get(getAbsoluteAdapterPosition());
                    notifyItemRangeChanged(0, items.size(), "selection");
                    dialog.colorSelectedView("");
                }
            });

            // Dragging can start in either mode.
            itemView.setOnLongClickListener(v -> {
                dragStartListener.onStartDrag(this);
                return true;
            });

            // In edit mode the first tap arms the button by swapping in the selected icon and
            // marking it selected; a second tap on an armed button removes the name.
            deleteView.setOnClickListener(v -> {
                Utils.playAnimateButton(v);
                if (editMode) {
                    if (!deleteView.isSelected()) {
                        Animation animation = AnimationUtils.loadAnimation(context, R.anim.photo_fade_in);
                        deleteView.setImageResource(R.drawable.ic_photo_close_selected_s);
                        deleteView.setSelected(true);
                        deleteView.startAnimation(animation);
                    } else {
                        String sRemoveItem = items.get(getAbsoluteAdapterPosition());

                        removeItem(sRemoveItem);
                    }
                }
            });
        }

        /**
         * The icon is put back only when the button was armed.
         */
        private void resetDeleteView() {
            if (deleteView.isSelected()) {
                deleteView.setSelected(false);
                deleteView.setImageDrawable(deleteIcon);
            }
        }

        @Override
        public void onItemSelected() {

        }

        @Override
        public void onItemClear() {

        }
    }

    /**
     * Holder for the trailing add cell.
     */
    private class ItemViewHolder2 extends RecyclerView.ViewHolder {
        ImageView add;

        private ItemViewHolder2(@NonNull View itemView) {
            super(itemView);

            add = itemView.findViewById(R.id.color_add);

            // Centers the 44 dp icon in an itemWidth by 5/4 cell. With itemWidth 180 and dp2px(44)
            // returning 132, the side margins are 24 and the top and bottom margins are (225 -
            // 132) / 2 = 46.
            int childMargin = (itemWidth - Utils.dp2px(44)) / 2;
            int childTopBottomMargin = (itemWidth * 5 / 4 - Utils.dp2px(44)) / 2;
            ((FrameLayout.LayoutParams) add.getLayoutParams()).setMargins(childMargin, childTopBottomMargin, childMargin, childTopBottomMargin);

            itemView.setOnClickListener(v -> {
                Utils.playAnimateButton(v);

                // Edit mode is left before the picker opens. The context must be a
                // ViviAddActivity, or the cast fails.
                if (editMode)
                    toggleEditMode();

                ((ViviAddActivity) context).customBgPicker();
            });
        }
    }
}
