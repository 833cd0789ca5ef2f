/*
 * Binds folders to RecyclerView cells, each showing a cover image, a slanted name label, and
 * either a memo-count badge or, in edit mode, an edit overlay. Item ids come from folder ids, and
 * the folder with id 1 is marked unclassified and never offers a delete button. Edit-mode, count
 * and transition changes arrive as string payloads, so the partial bind updates only the affected
 * views. Drag reordering comes through onItemMove, which rearranges the list, rewrites every
 * folder's position in Utils.db and notifies the move. Taps on a cell or its buttons go to the
 * hosting ViviBookActivity.
 */
package com.lornevel.folder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.lornevel.folder.helper.ItemTouchHelperAdapter;
import com.lornevel.folder.helper.ItemTouchHelperViewHolder;
import com.lornevel.lib.slantedtextview.SlantedTextView;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;
import com.lornevel.vivibook.ViviBookActivity;
import com.meg7.widget.SvgImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderListAdapter extends RecyclerView.Adapter<FolderListAdapter.ItemViewHolder>
        implements ItemTouchHelperAdapter {

    /**
     * Must be a ViviBookActivity, because the click handlers cast it to forward taps.
     */
    private final Context c;
    /**
     * Stored by reference, so clearItemList and onItemMove change the list object the caller
     * passed in.
     */
    private ArrayList<Folder> items;
    private RequestManager glide;

    private int itemWidth, pos;
    /**
     * Flipped by toggleEditMode and reset by swapData. It decides whether a cell shows the count
     * badge or the edit overlay.
     */
    private boolean editMode;

    private final OnStartDragListener dragStartListener;

    public interface OnStartDragListener {
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }

    public FolderListAdapter(Context c, final OnStartDragListener dragStartListener, RequestManager glide, ArrayList<Folder> items) {
        this.c = c;
        this.dragStartListener = dragStartListener;
        this.glide = glide;
        this.items = items;
        // Stable ids need getItemId to be unique per item, and folder ids provide that.
        setHasStableIds(true);

        // Cell width is half the screen width after subtracting dimen_60; for example, a 1080 px
        // screen and a 60 px dimension give 510 px.
        itemWidth = (Utils.SCREEN_WIDTH - c.getResources().getDimensionPixelSize(R.dimen.dimen_60)) / 2;
    }

    @NonNull
    @Override
    public FolderListAdapter.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, final int position) {
        final Folder album = items.get(position);
        RequestBuilder<Bitmap> request;

        // Bundled covers (names starting with "album") are set directly. Clearing Glide first
        // cancels any load still pending for this recycled view, so that load can't overwrite the
        // drawable.
        if (album.getImage().startsWith("album")) {
            glide.clear(holder.svgView);
            int idRes = c.getResources().getIdentifier(album.getImage(), "drawable", c.getPackageName());
            holder.svgView.setImageResource(idRes);
        } else {
            String path = PathUtils.DIRECTORY_COVER + album.getImage();
            request = glide.asBitmap().load(path);

            // File covers decode at the cell size (width by 4/5 of the width), fade in, and fall
            // back to the first bundled cover on error.
            request.apply(new RequestOptions()
                    .override(itemWidth, itemWidth * 4 / 5)
                    .error(R.drawable.album_01))
                    .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                    .into(holder.svgView);
        }

        holder.slantView.setText(album.getName());
        holder.slantView.setTypeface(Utils.appTypeface);
        holder.slantView.setSlantedBackgroundColor(Utils.getAlbumColor(album.getColor()));

        // Folder id 1 shows the unclassified label and, in edit mode, hides its delete button.
        holder.unclass.setVisibility(album.getId() == 1 ? View.VISIBLE : View.GONE);
        if (editMode) {
            holder.value.setVisibility(View.GONE);
            holder.editContainer.setVisibility(View.VISIBLE);
            holder.deleteBtn.setVisibility(album.getId() != 1 ? View.VISIBLE : View.GONE);
        } else {
            // The memo count is queried from the database on every full bind.
            int folderCount = Utils.db.getAllMemoCountByFolder(album.getId());
            // The badge grows with the number of digits: 7 uses dimen_24, 42 uses dimen_28 and 150
            // uses dimen_32.
            int size = folderCount >= 100 ? c.getResources().getDimensionPixelSize(R.dimen.dimen_32) :
                    folderCount >= 10 ? c.getResources().getDimensionPixelSize(R.dimen.dimen_28) :
                    c.getResources().getDimensionPixelSize(R.dimen.dimen_24);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
            // Anchored to the bottom-end corner with dimen_8 margins.
            lp.gravity = Gravity.END | Gravity.BOTTOM;
            lp.setMargins(0, 0, c.getResources().getDimensionPixelSize(R.dimen.dimen_8),
                    c.getResources().getDimensionPixelSize(R.dimen.dimen_8));

            holder.value.setLayoutParams(lp);
            holder.value.setText(String.valueOf(folderCount));
            holder.value.setVisibility(View.VISIBLE);
            holder.editContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position, @NonNull List<Object> payloads) {
        // No payload means a full rebind.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            // Only String payloads are handled and others are ignored; several can arrive together
            // and are applied in order.
            for (Object payload : payloads) {
                if (payload instanceof String) {
                    String change = (String) payload;

                    if (TextUtils.equals(change, "editMode")) {
                        if (editMode) {
                            holder.value.setVisibility(View.GONE);
                            holder.deleteBtn.setVisibility(items.get(position).getId() != 1 ? View.VISIBLE : View.GONE);
                            holder.editContainer.setVisibility(View.VISIBLE);
                            // Entering edit mode hides the badge at once and grows the overlay in.
                            holder.editContainer.startAnimation(AnimationUtils.loadAnimation(c, R.anim.grow_from_bottomright_to_topleft));
                        } else {
                            Animation anim = AnimationUtils.loadAnimation(c, R.anim.shrink_from_topleft_to_bottomright);
                            anim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // The badge reappears only after the shrink finishes, so it
                                    // doesn't overlap the leaving overlay.
                                    holder.value.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                            holder.editContainer.setVisibility(View.GONE);
                            holder.editContainer.startAnimation(anim);
                        }
                    } else if (TextUtils.equals(change, "count")) {
                        // Refreshes only the badge size and number, leaving the images alone, with
                        // the same sizing rule as the full bind.
                        Folder album = items.get(position);

                        int folderCount = Utils.db.getAllMemoCountByFolder(album.getId());
                        int size = folderCount >= 100 ? c.getResources().getDimensionPixelSize(R.dimen.dimen_32) :
                                folderCount >= 10 ? c.getResources().getDimensionPixelSize(R.dimen.dimen_28) :
                                c.getResources().getDimensionPixelSize(R.dimen.dimen_24);

                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
                        lp.gravity = Gravity.END | Gravity.BOTTOM;
                        lp.setMargins(0, 0, c.getResources().getDimensionPixelSize(R.dimen.dimen_8),
                                c.getResources().getDimensionPixelSize(R.dimen.dimen_8));

                        holder.value.setLayoutParams(lp);
                        holder.value.setText(String.valueOf(folderCount));
                    } else {
                        if (TextUtils.equals(change, "transition")) {
                            // Restores the label, badge and unclassified tag that the cell's click
                            // handler hid.
                            holder.slantView.setVisibility(View.VISIBLE);
                            holder.value.setVisibility(View.VISIBLE);
                            holder.unclass.setVisibility(items.get(position).getId() == 1 ? View.VISIBLE : View.GONE);
                        }
                    }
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

    @Override
    public long getItemId(int position) {
        // Folder ids serve as the stable item ids.
        return getItem(position).getId();
    }

    public void swapData(ArrayList<Folder> list) {
        // New data always leaves edit mode, and every cell is rebound.
        editMode = false;
        setItems(list);
        notifyDataSetChanged();
    }

    public void setItems(ArrayList<Folder> list) {
        // Does not notify; callers must refresh the view themselves.
        this.items = list;
    }

    public void addItem(int position, Folder item) {
        items.add(position, item);
        notifyItemInserted(position);
    }

    public void clearItemList() {
        // Empties the shared list in place.
        items.clear();
        notifyDataSetChanged();
    }

    public void toggleEditMode() {
        editMode = !editMode;
        // Every cell gets the "editMode" payload, so the partial bind animates instead of
        // redrawing the whole cell.
        notifyItemRangeChanged(0, getItemCount(), "editMode");
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void updateCountChanged() {
        // Sends the "count" payload to all cells so their badges refresh after memo counts change.
        notifyItemRangeChanged(0, getItemCount(), "count");
    }

    /* ============================================
     * Implement ItemTouchHelperAdapter
     * =========================================== */

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Adjacent swaps shift every item in between by one, so moving 0 to 3 turns [A,B,C,D] into
        // [B,C,D,A], which matches what notifyItemMoved expects.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }

        // Renumbers all folders 0..n-1 in list order and writes each one, so a single move step
        // costs n database updates.
        int i = 0;
        for (Folder f : items) {
            f.setPosition(i++);
            Utils.db.updateFolder(f);
        }

        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {

    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

        private SvgImageView svgView;
        private SlantedTextView slantView;
        private TextView unclass, value;
        private ImageView editBtn, deleteBtn;
        private RelativeLayout editContainer;

        public ItemViewHolder(View view) {
            super(view);
            svgView = view.findViewById(R.id.svgView);
            slantView = view.findViewById(R.id.slantView);
            unclass = view.findViewById(R.id.folder_unclassified);
            value = view.findViewById(R.id.folder_value);
            editContainer = view.findViewById(R.id.edit_container);
            editBtn = view.findViewById(R.id.editBtn);
            deleteBtn = view.findViewById(R.id.deleteBtn);

            // The cover is itemWidth wide and 4/5 of that tall, and the label is a square 4/9 of
            // itemWidth; for example, 510 px gives 510×408 and 226×226.
            svgView.setLayoutParams(new FrameLayout.LayoutParams(itemWidth, itemWidth * 4 / 5));
            slantView.setLayoutParams(new FrameLayout.LayoutParams(itemWidth * 4 / 9, itemWidth * 4 / 9));

            itemView.setOnClickListener(v -> {
                int pos = getAbsoluteAdapterPosition();
                // NO_POSITION means the holder is detached or its position is pending, so the tap
                // is dropped.
                if (pos == RecyclerView.NO_POSITION) return;
                Folder album = items.get(pos);
                ((ViviBookActivity) c).FolderListItemClick(svgView, album, pos);
                // The label, badge and unclassified tag stay hidden until a "transition" payload
                // restores them.
                slantView.setVisibility(View.GONE);
                value.setVisibility(View.GONE);
                unclass.setVisibility(View.GONE);
            });

            itemView.setOnLongClickListener(v -> {
                // A long press hands this holder to the listener to start a drag; returning true
                // consumes it, so no click follows.
                dragStartListener.onStartDrag(this);
                return true;
            });

            editBtn.setOnClickListener(v -> {
                int pos = getAbsoluteAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                Folder album = items.get(pos);
                ((ViviBookActivity) c).FolderEditItemClick(album, pos);
            });

            deleteBtn.setOnClickListener(v -> {
                int pos = getAbsoluteAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                Folder album = items.get(pos);
                ((ViviBookActivity) c).FolderDeleteItemClick(album);
            });
        }

        @Override
        public void onItemSelected() {
            // While the item is dragged, the cover is tinted by multiplying with primary_t80.
            svgView.setColorFilter(ContextCompat.getColor(c, R.color.primary_t80), PorterDuff.Mode.MULTIPLY);
        }

        @Override
        public void onItemClear() {
            // Removes the drag tint when the item is released.
            svgView.clearColorFilter();
        }
    }
}
