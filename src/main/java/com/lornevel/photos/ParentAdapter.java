/*
 * Binds a RecyclerView of photo groups. Each row shows an ItemList's date and name and hands its
 * images to an AsymmetricGridView through a TileAdapter, which loads each tile with Glide. Each
 * TileAdapter knows where its row's first photo sits in the page-wide photo list. A tap therefore
 * passes that offset plus the tile's position, together with allPaths, to
 * ViviBookActivity.fullscreenPhotoView. Taps work only when the context is a ViviBookActivity,
 * since getView casts it.
 */
package com.lornevel.photos;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lornevel.lib.asymmetricgridview.AsymmetricGridView;
import com.lornevel.lib.asymmetricgridview.AsymmetricGridViewAdapter;
import com.lornevel.photos.model.ItemImage;
import com.lornevel.photos.model.ItemList;
import com.lornevel.vivibook.R;
import com.lornevel.vivibook.ViviBookActivity;

import java.util.ArrayList;

/**
 * The Photos page: one row per entry (its date and title over a 4-column mosaic of its photos,
 * 1x1 and 2x2 tiles). A tap on a photo opens all photos of the page full screen at that photo.
 */
public class ParentAdapter extends RecyclerView.Adapter<ParentAdapter.ViewHolder> {

    private final Context context;
    /**
     * Not copied. swapData swaps the reference, and edits to the caller's list show at the next
     * bind.
     */
    private ArrayList<ItemList> items;

    public ParentAdapter(Context context, ArrayList<ItemList> items) {
        this.context = context;
        this.items = items;
        // Stable ids come from getItemId, so each memo id may appear only once in items.
        setHasStableIds(true);
    }

    public void swapData(ArrayList<ItemList> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Two rows with the same memo id would share an id, which stable ids do not allow.
        return items.get(position).getMemoId();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.photos_parent_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ItemList item = items.get(position);
        holder.date.setText(item.getDate());
        holder.title.setText(item.getItemName());
        int first = 0;
        // The offset is the number of photos in all earlier rows. With rows of 3 and 5 photos, row
        // 2 starts at 8, so its third tile opens index 10 of allPaths.
        for (int i = 0; i < position; i++) first += items.get(i).getImages().size();
        // A fresh tile adapter on every bind, carrying this row's images and offset.
        holder.grid.setAdapter(new AsymmetricGridViewAdapter(context, holder.grid, new TileAdapter(item.getImages(), first)));
    }

    /** Paths of all photos on the page, in page order. */
    private ArrayList<String> allPaths() {
        ArrayList<String> paths = new ArrayList<>();
        for (ItemList list : items)
            for (ItemImage image : list.getImages()) paths.add(image.getPath());
        return paths;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView date, title;
        final AsymmetricGridView grid;

        ViewHolder(View v) {
            super(v);
            date = v.findViewById(R.id.photos_date);
            title = v.findViewById(R.id.photos_title);
            grid = v.findViewById(R.id.photos_grid);
            // Set once per holder, since every row uses the same 4-column grid and spacing.
            grid.setRequestedColumnCount(4);
            grid.setRequestedHorizontalSpacing(context.getResources().getDimensionPixelSize(R.dimen.dimen_4));
        }
    }

    private class TileAdapter extends BaseAdapter {
        private final ArrayList<ItemImage> images;
        /**
         * Index of this row's first photo in allPaths.
         */
        private final int first;

        TileAdapter(ArrayList<ItemImage> images, int first) {
            this.images = images;
            this.first = first;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public ItemImage getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The photo's own id, used as the grid item id.
            return images.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Ignores convertView and builds a new ImageView on every call.
            ImageView view = new ImageView(context);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // This grey shows while Glide loads and behind any transparent parts of the photo;
            // album_01 replaces a photo that fails to load.
            view.setBackgroundColor(0xFFEEEEEE);
            Glide.with(context).load(images.get(position).getPath())
                    .apply(new RequestOptions().centerCrop().error(R.drawable.album_01)).into(view);
            // allPaths is rebuilt from the current items on each tap, so it uses the same order
            // that first was counted in.
            view.setOnClickListener(v -> ((ViviBookActivity) context).fullscreenPhotoView(first + position, allPaths(), v));
            return view;
        }
    }
}
