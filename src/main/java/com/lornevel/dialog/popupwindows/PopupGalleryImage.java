package com.lornevel.dialog.popupwindows;

import android.app.Activity;

import com.lornevel.vivibook.R;

/** Sort order (1 newest first, 2 oldest first) and column count of the photo grid. */
public class PopupGalleryImage extends PopupGallerySort {

    public PopupGalleryImage(Activity activity, int orderBy, int columns) {
        super(activity, orderBy, columns, R.string.hub_gallery_photos, R.string.hub_gallery_newest,
                R.string.hub_gallery_oldest, new int[]{3, 4, 5, 6});
    }

    public int getMediaOrderBy() {
        return orderBy;
    }

    public int getMediaColumns() {
        return columns;
    }
}
