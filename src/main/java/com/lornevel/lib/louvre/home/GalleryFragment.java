/*
 * One RecyclerView switches between albums and photos through viewType. The adapter reads viewType
 * for the item type and for the item count, so every switch sets viewType, re-queries MediaStore
 * into buckets or media, changes the span count and refreshes through showList. The selection list
 * lasts across album changes and keeps Uris in the order they were chosen; the grid shows each
 * selected photo's 1-based place in it. The methods that switch views use layoutManager,
 * recyclerView and emptyView, so they need onCreateView to have run.
 */
package com.lornevel.lib.louvre.home;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lornevel.vivibook.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The picker's grid. It lists the device's images through MediaStore, either as albums
 * (buckets, view type 0) or as the photos of one bucket (view type 1; bucket 0 = all photos).
 * Tapping a photo selects or unselects it, up to the maximum.
 * <p>
 * Orders: photos 1 = newest first, 2 = oldest first; buckets 1 = by name, 2 = most photos
 * first.
 */
public class GalleryFragment extends Fragment {

    /**
     * onBucketClick is reported both when the albums are shown and when a bucket's photos open;
     * the viewType argument tells the two apart. A tap on a full selection reports
     * onMaxSelectionReached, while addSelection reports onWillExceedMaxSelection.
     */
    public interface Callbacks {
        void onBucketClick(long bucketId, int viewType);

        void onSelectionUpdated(int selectionCount);

        void onMaxSelectionReached();

        void onWillExceedMaxSelection();
    }

    private static final int VIEW_TYPE_BUCKETS = 0;
    private static final int VIEW_TYPE_MEDIA = 1;
    /**
     * Id 0 is the "all photos" entry that queryBuckets adds; queryMedia treats it as "no bucket
     * filter".
     */
    private static final long ALL_MEDIA_BUCKET_ID = 0;

    public int mediaColumns = 4;
    public int bucketColumns = 3;
    private int mediaOrder = 1;
    private int bucketOrder = 1;

    private int maxSelection = 10;
    /**
     * Order matters: a Uri's index in this list is the number shown on its thumbnail.
     */
    private final ArrayList<Uri> selection = new ArrayList<>();
    /**
     * MIME type values, bound as arguments in a MIME_TYPE IN (...) condition; null or empty means
     * no filter.
     */
    private String[] mediaTypeFilter;

    private Callbacks callbacks;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private TextView emptyView;
    private int viewType = VIEW_TYPE_BUCKETS;
    private long currentBucketId = ALL_MEDIA_BUCKET_ID;

    private final List<Bucket> buckets = new ArrayList<>();
    private final List<Uri> media = new ArrayList<>();
    private final GridAdapter adapter = new GridAdapter();

    /**
     * Because rows arrive newest first, cover is the newest image of its bucket.
     */
    private static class Bucket {
        long id;
        String name;
        Uri cover;
        int count;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement Callbacks leaves callbacks null, and every event is then
        // dropped.
        if (context instanceof Callbacks) {
            callbacks = (Callbacks) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_fragment, container, false);
        recyclerView = view.findViewById(R.id.gallery_list);
        emptyView = view.findViewById(R.id.gallery_empty);
        // The grid starts with bucket columns because viewType starts as VIEW_TYPE_BUCKETS.
        layoutManager = new GridLayoutManager(getContext(), bucketColumns);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        return view;
    }

    public void setMaxSelection(int maxSelection) {
        this.maxSelection = maxSelection;
    }

    public void setSelection(List<Uri> uris) {
        selection.clear();
        if (uris != null) {
            for (Uri uri : uris) {
                // Duplicates are dropped and the list is cut at maxSelection in input order, so
                // setMaxSelection should come first. With a maximum of 2, [a, a, b, c] becomes [a,
                // b]. No callback is fired.
                if (!selection.contains(uri) && selection.size() < maxSelection) selection.add(uri);
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void setMediaTypeFilter(String[] mediaTypeFilter) {
        this.mediaTypeFilter = mediaTypeFilter;
    }

    public void initOrderBy(int bucketOrder, int mediaOrder) {
        this.bucketOrder = bucketOrder;
        this.mediaOrder = mediaOrder;
    }

    public void initColumns(int bucketColumns, int mediaColumns) {
        this.bucketColumns = bucketColumns;
        this.mediaColumns = mediaColumns;
    }

    public int getViewType() {
        return viewType;
    }

    public ArrayList<Uri> getSelection() {
        // This returns the fragment's own list rather than a copy, so later selection changes show
        // up in it.
        return selection;
    }

    /** Adds a Uri (a camera shot) to the selection, unless the selection is full. */
    public void addSelection(Uri uri) {
        // A duplicate is ignored without any callback.
        if (selection.contains(uri)) return;
        if (selection.size() >= maxSelection) {
            if (callbacks != null) callbacks.onWillExceedMaxSelection();
            return;
        }
        selection.add(uri);
        adapter.notifyDataSetChanged();
        if (callbacks != null) callbacks.onSelectionUpdated(selection.size());
    }

    /** Shows the album grid. */
    public void loadBuckets() {
        viewType = VIEW_TYPE_BUCKETS;
        queryBuckets();
        layoutManager.setSpanCount(bucketColumns);
        showList(buckets.isEmpty());
        // Reports currentBucketId, the last bucket opened, or 0 if none was opened.
        if (callbacks != null) callbacks.onBucketClick(currentBucketId, VIEW_TYPE_BUCKETS);
    }

    /** Shows the photos of one bucket; 0 = all photos. */
    public void onBucketClick(long bucketId) {
        viewType = VIEW_TYPE_MEDIA;
        currentBucketId = bucketId;
        // Queries before setting the span count and refreshing, so the adapter counts the new
        // rows.
        queryMedia(bucketId);
        layoutManager.setSpanCount(mediaColumns);
        showList(media.isEmpty());
        // The scroll goes back to the top, since the old offset belonged to the previous list.
        recyclerView.scrollToPosition(0);
        if (callbacks != null) callbacks.onBucketClick(bucketId, VIEW_TYPE_MEDIA);
    }

    public void mediaOrderBy(long bucketId, int order) {
        mediaOrder = order;
        onBucketClick(bucketId);
    }

    public void mediaColumns(int columns) {
        mediaColumns = columns;
        // While albums are shown, the value is only stored; onBucketClick applies it when a bucket
        // opens.
        if (viewType == VIEW_TYPE_MEDIA) {
            layoutManager.setSpanCount(columns);
            adapter.notifyDataSetChanged();
        }
    }

    public void bucketOrderBy(int order) {
        bucketOrder = order;
        // While photos are shown, the order is only stored; the next bucket query uses it.
        if (viewType == VIEW_TYPE_BUCKETS) {
            loadBuckets();
        }
    }

    public void bucketColumns(int columns) {
        bucketColumns = columns;
        if (viewType == VIEW_TYPE_BUCKETS) {
            layoutManager.setSpanCount(columns);
            adapter.notifyDataSetChanged();
        }
    }

    /** From the photos of a bucket back to the albums: true. In the albums: false. */
    public boolean onBackPressed() {
        // Unlike loadBuckets, this does not report onBucketClick.
        if (viewType == VIEW_TYPE_MEDIA) {
            viewType = VIEW_TYPE_BUCKETS;
            queryBuckets();
            layoutManager.setSpanCount(bucketColumns);
            showList(buckets.isEmpty());
            return true;
        }
        return false;
    }

    private void showList(boolean empty) {
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    // ------------------------------------------------------------------ MediaStore

    private String filterSelection() {
        if (mediaTypeFilter == null || mediaTypeFilter.length == 0) return null;
        String[] marks = new String[mediaTypeFilter.length];
        java.util.Arrays.fill(marks, "?");
        // For a filter of two types, this builds "mime_type IN (?,?)"; the values themselves are
        // passed as arguments.
        return MediaStore.Images.Media.MIME_TYPE + " IN (" + TextUtils.join(",", marks) + ")";
    }

    private Cursor query(String selectionSql, String[] args, String order) {
        Context context = getContext();
        // Returns null when the fragment is detached, and callers treat null as no rows.
        if (context == null) return null;
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED};
        try {
            return context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, selectionSql, args, order);
        } catch (SecurityException e) {
            return null;
        }
    }

    private void queryMedia(long bucketId) {
        media.clear();
        List<String> args = new ArrayList<>();
        String filter = filterSelection();
        // Filter values go in first and the bucket id last, matching the order of the ? marks in
        // sql.
        if (filter != null) java.util.Collections.addAll(args, mediaTypeFilter);
        String sql = filter;
        if (bucketId != ALL_MEDIA_BUCKET_ID) {
            // With two filter types and bucket 123, this gives "mime_type IN (?,?) AND
            // bucket_id=?" with arguments [type1, type2, "123"].
            sql = (sql == null ? "" : sql + " AND ") + MediaStore.Images.Media.BUCKET_ID + "=?";
            args.add(String.valueOf(bucketId));
        }
        // Order 2 sorts oldest first; any other value sorts newest first.
        String order = MediaStore.Images.Media.DATE_ADDED + (mediaOrder == 2 ? " ASC" : " DESC");
        // try-with-resources closes the cursor and skips closing when query returned null.
        try (Cursor c = query(sql, args.toArray(new String[0]), order)) {
            if (c == null) return;
            int idCol = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            while (c.moveToNext()) {
                media.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(idCol)));
            }
        }
    }

    private void queryBuckets() {
        buckets.clear();
        String filter = filterSelection();
        // LinkedHashMap keeps buckets in the order they were first seen until they are sorted
        // below.
        Map<Long, Bucket> map = new LinkedHashMap<>();
        int total = 0;
        Uri allCover = null;
        // Rows come newest first, so the first row of each bucket becomes its cover and the first
        // row overall becomes the "all" cover.
        try (Cursor c = query(filter, filter == null ? null : mediaTypeFilter,
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            if (c != null) {
                int idCol = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                int bucketCol = c.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
                int nameCol = c.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                while (c.moveToNext()) {
                    Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(idCol));
                    long id = c.getLong(bucketCol);
                    Bucket b = map.get(id);
                    if (b == null) {
                        b = new Bucket();
                        b.id = id;
                        b.name = c.getString(nameCol);
                        b.cover = uri;
                        map.put(id, b);
                    }
                    b.count++;
                    total++;
                    if (allCover == null) allCover = uri;
                }
            }
        }
        List<Bucket> list = new ArrayList<>(map.values());
        if (bucketOrder == 2) {
            // Sorts by photo count, highest first; List.sort is stable, so equal counts keep the
            // order they were first seen in.
            list.sort((a, b) -> Integer.compare(b.count, a.count));
        } else {
            // Compares names without regard to case; a null name compares as the string "null".
            list.sort((a, b) -> String.valueOf(a.name).toLowerCase(Locale.ROOT)
                    .compareTo(String.valueOf(b.name).toLowerCase(Locale.ROOT)));
        }
        // The "all" entry is added only when at least one image matched, and it always comes
        // first, outside the sort.
        if (total > 0) {
            Bucket all = new Bucket();
            all.id = ALL_MEDIA_BUCKET_ID;
            all.name = getString(R.string.hub_gallery_all);
            all.cover = allCover;
            all.count = total;
            buckets.add(all);
        }
        buckets.addAll(list);
    }

    // ------------------------------------------------------------------ grid

    private void onMediaClick(int position) {
        Uri uri = media.get(position);
        // Removing a Uri shifts the numbers of all later selections down by one.
        if (selection.contains(uri)) {
            selection.remove(uri);
        } else if (selection.size() >= maxSelection) {
            if (callbacks != null) callbacks.onMaxSelectionReached();
            return;
        } else {
            selection.add(uri);
        }
        adapter.notifyDataSetChanged();
        if (callbacks != null) callbacks.onSelectionUpdated(selection.size());
    }

    private static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name, count;

        Holder(View v) {
            super(v);
            image = v.findViewById(R.id.gallery_item_image);
            name = v.findViewById(R.id.gallery_item_name);
            count = v.findViewById(R.id.gallery_item_count);
        }
    }

    private class GridAdapter extends RecyclerView.Adapter<Holder> {

        @Override
        public int getItemViewType(int position) {
            return viewType;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            // The type is always the current viewType, so a refresh after a switch inflates the
            // matching item layout.
            int layout = type == VIEW_TYPE_MEDIA ? R.layout.gallery_item_media : R.layout.gallery_item_bucket;
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            // Cells are made square: in a 1080 px list with 4 columns, each image is 270 px tall.
            // Before the list has a width, the layout height is left as it is.
            int side = recyclerView.getWidth() / Math.max(1, layoutManager.getSpanCount());
            if (side > 0) holder.image.getLayoutParams().height = side;

            Uri uri;
            if (viewType == VIEW_TYPE_MEDIA) {
                uri = media.get(position);
                // A photo's index in the selection gives its number; the third selected shows "3".
                int index = selection.indexOf(uri);
                holder.count.setVisibility(index >= 0 ? View.VISIBLE : View.GONE);
                holder.count.setText(String.valueOf(index + 1));
                holder.image.setAlpha(index >= 0 ? 0.6f : 1f);
                holder.itemView.setSelected(index >= 0);
                // The position is read at click time, because the bound position may be out of
                // date after items change.
                holder.itemView.setOnClickListener(v -> onMediaClick(holder.getAdapterPosition()));
            } else {
                Bucket bucket = buckets.get(position);
                uri = bucket.cover;
                holder.name.setText(bucket.name);
                // In album cells, the count view shows how many photos the bucket holds.
                holder.count.setText(String.valueOf(bucket.count));
                holder.itemView.setOnClickListener(v -> onBucketClick(buckets.get(holder.getAdapterPosition()).id));
            }
            Glide.with(holder.image)
                    .load(uri)
                    .apply(new RequestOptions().centerCrop()
                            .placeholder(R.drawable.hub_gallery_placeholder)
                            .error(R.drawable.hub_gallery_placeholder))
                    .into(holder.image);
        }

        @Override
        public int getItemCount() {
            // Counts whichever list matches the current view.
            return viewType == VIEW_TYPE_MEDIA ? media.size() : buckets.size();
        }
    }
}
