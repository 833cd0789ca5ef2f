/*
 * Shows the folder list as a grid of covers and tracks which folder id is chosen. Each folder cell
 * loads its cover from a bundled drawable or, through Glide, from the cover directory, decoded at
 * the cell's size. Tapping a cell stores that folder's id and rebinds the folder cells to move the
 * mark. The trailing add cell calls ViviAddActivity.PagerAddFolder, and the cast there requires
 * the context to be that activity. swapData replaces the list and selection, and
 * getSelectedFolderId returns the current choice.
 */
package com.lornevel.diary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.lornevel.lib.slantedtextview.SlantedTextView;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;
import com.meg7.widget.SvgImageView;

import java.util.ArrayList;

/**
 * Folder choice grid of the entry properties sheet: one cell per folder (its cover with the name
 * on a slanted ribbon of its colour, the chosen one marked), plus a trailing cell that adds a
 * folder.
 */
public class BottomFolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Any position below items.size() is ITEM_TYPE; the single position after it is ADD_TYPE.
     */
    private static final int ITEM_TYPE = 1, ADD_TYPE = 2;
    private final Context context;
    private final RequestManager glide;
    private ArrayList<Folder> items;
    /**
     * Holds a folder id, not a position, so the mark stays with its folder when the list is
     * replaced.
     */
    private int selectedFolderId;
    /**
     * Cell width in pixels: the screen width minus 48dp, split three ways. For example, a 1080 px
     * screen at density 3 gives (1080 - 144) / 3 = 312, so each cover is 312 x 249.
     */
    private final int itemWidth;

    public BottomFolderAdapter(Context context, RequestManager glide, ArrayList<Folder> items, int selectedFolderId) {
        this.context = context;
        this.glide = glide;
        this.items = items;
        this.selectedFolderId = selectedFolderId;
        // Three columns across the sheet, each cell a 5:4 cover.
        itemWidth = (Utils.SCREEN_WIDTH - Utils.dp2px(48)) / 3;
    }

    @Override
    public int getItemViewType(int position) {
        return position == items.size() ? ADD_TYPE : ITEM_TYPE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == ADD_TYPE) {
            return new AddViewHolder(inflater.inflate(R.layout.vivi_bottom_color_add, parent, false));
        }
        return new ItemViewHolder(inflater.inflate(R.layout.vivi_bottom_folder_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The add cell has nothing to bind; its click is wired in AddViewHolder.
        if (!(holder instanceof ItemViewHolder)) return;
        ItemViewHolder h = (ItemViewHolder) holder;
        Folder folder = items.get(position);
        // Bundled covers are named "album..."; any other name is a file in DIRECTORY_COVER.
        String image = folder.getImage() == null ? "" : folder.getImage();
        if (image.startsWith("album")) {
            // Clears any Glide request still attached to this recycled view, so a late file load
            // cannot replace the bundled drawable.
            glide.clear(h.cover);
            // The drawable is found by its name at run time, so the folder only needs to store the
            // name.
            h.cover.setImageResource(context.getResources().getIdentifier(image, "drawable", context.getPackageName()));
        } else {
            // Decoded as a bitmap at the cover's 5:4 size; album_01 is shown if the file can't be
            // loaded.
            glide.asBitmap()
                    .load(PathUtils.DIRECTORY_COVER + image)
                    .apply(new RequestOptions().override(itemWidth, itemWidth * 4 / 5).error(R.drawable.album_01))
                    .into(h.cover);
        }
        h.name.setText(folder.getName());
        h.name.setTypeface(Utils.appTypeface);
        h.name.setSlantedBackgroundColor(Utils.getAlbumColor(folder.getColor()));
        // Only the folder whose id matches gets the mark; if no id matches, no cell is marked.
        h.selected.setVisibility(folder.getId() == selectedFolderId ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size() + 1;
    }

    public int getSelectedFolderId() {
        return selectedFolderId;
    }

    /**
     * Replaces the list and the selection together, then redraws every cell, the add cell
     * included.
     */
    public void swapData(ArrayList<Folder> items, int selectedFolderId) {
        this.items = items;
        this.selectedFolderId = selectedFolderId;
        notifyDataSetChanged();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        final SvgImageView cover;
        final ImageView selected;
        final SlantedTextView name;

        ItemViewHolder(View view) {
            super(view);
            cover = view.findViewById(R.id.svgView);
            selected = view.findViewById(R.id.selectedView);
            name = view.findViewById(R.id.slantView);
            // Sizes are set once per holder because every cell has the same width. The name ribbon
            // is a square 4/9 of that width, for example 138 px when the width is 312.
            cover.setLayoutParams(new FrameLayout.LayoutParams(itemWidth, itemWidth * 4 / 5));
            name.setLayoutParams(new FrameLayout.LayoutParams(itemWidth * 4 / 9, itemWidth * 4 / 9));
            view.setOnClickListener(v -> {
                int pos = getAbsoluteAdapterPosition();
                // Ignores taps on a holder that has no adapter position, such as one being
                // removed.
                if (pos == RecyclerView.NO_POSITION) return;
                Utils.playAnimateButton(v);
                selectedFolderId = items.get(pos).getId();
                // Rebinds only the folder cells, not the add cell, so both the old mark and the
                // new mark update.
                notifyItemRangeChanged(0, items.size());
            });
        }
    }

    private class AddViewHolder extends RecyclerView.ViewHolder {

        AddViewHolder(View view) {
            super(view);
            // Uses the cover height as a minimum, so the add cell lines up with the folder cells
            // in its row.
            view.setMinimumHeight(itemWidth * 4 / 5);
            view.setOnClickListener(v -> {
                Utils.playAnimateButton(v);
                ((ViviAddActivity) context).PagerAddFolder();
            });
        }
    }
}
