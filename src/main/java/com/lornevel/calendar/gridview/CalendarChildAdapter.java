/*
 * Binds one entry's photos into tiles: each getView reuses or inflates calendar_child_item, tints
 * the tile background with the folder colour, loads the photo with Glide, and sets the caption. A
 * tap hands the whole list and the tapped position to CalendarActivity.fullscreenPhotoView, and
 * only when the adapter's context is that activity.
 */
package com.lornevel.calendar.gridview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lornevel.calendar.CalendarActivity;
import com.lornevel.photos.model.ItemImage;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.vivibook.R;

import java.util.ArrayList;

/**
 * The photo tiles of one entry in the calendar's photo mosaic; a tap opens the entry's photos in
 * the pager dialog at the tapped photo.
 */
public class CalendarChildAdapter extends ArrayAdapter<ItemImage> {
    private final Context mCon;
    private final ArrayList<ItemImage> mImages;
    private final Folder mFolder;
    /**
     * Passed through unchanged to fullscreenPhotoView.
     */
    private final String mMemoColor;
    private final Typeface mTypeface;

    public CalendarChildAdapter(Context context, ArrayList<ItemImage> images, Folder folder, String memoColor, Typeface typeface) {
        super(context, 0, images);
        mCon = context;
        mImages = images;
        mFolder = folder;
        mMemoColor = memoColor;
        mTypeface = typeface;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Recycled views keep their earlier contents, so every field below is set again on each
        // call.
        View v = convertView != null ? convertView
                : LayoutInflater.from(mCon).inflate(R.layout.calendar_child_item, parent, false);
        ItemImage item = mImages.get(position);

        ImageView image = v.findViewById(R.id.child_image);
        // Every tile of this adapter uses the same folder. A colour that is empty or cannot be
        // parsed leaves the layout's background.
        if (mFolder != null && !TextUtils.isEmpty(mFolder.getColor())) {
            try {
                image.setBackgroundColor(Color.parseColor(mFolder.getColor()));
            } catch (IllegalArgumentException ignored) {
                // not a colour: keep the layout's background
            }
        }
        Glide.with(mCon).load(item.getPath()).apply(new RequestOptions().centerCrop()).into(image);

        TextView caption = v.findViewById(R.id.child_caption);
        caption.setTypeface(mTypeface);
        caption.setText(item.getCaption());
        // Empty or null captions are hidden so they take no space in the tile.
        caption.setVisibility(TextUtils.isEmpty(item.getCaption()) ? View.GONE : View.VISIBLE);

        // The listener is replaced on each bind, so a recycled view reports its current position.
        // Nothing happens if the context is not a CalendarActivity.
        v.setOnClickListener(view -> {
            if (mCon instanceof CalendarActivity)
                ((CalendarActivity) mCon).fullscreenPhotoView(position, mImages, mMemoColor);
        });
        return v;
    }
}
