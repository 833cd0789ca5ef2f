package com.lornevel.dialog.popupwindows;

import android.app.Activity;

import com.lornevel.vivibook.R;

/** Sort order (1 by name, 2 most photos first) and column count of the album grid. */
public class PopupGalleryFolder extends PopupGallerySort {

    public PopupGalleryFolder(Activity activity, int orderBy, int columns) {
        super(activity, orderBy, columns, R.string.hub_gallery_albums, R.string.hub_gallery_by_name,
                R.string.hub_gallery_by_count, new int[]{2, 3, 4});
    }

    public int getBucketOrderBy() {
        return orderBy;
    }

    public int getBucketColumns() {
        return columns;
    }
}
