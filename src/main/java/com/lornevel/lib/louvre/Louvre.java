package com.lornevel.lib.louvre;

import android.app.Activity;

import com.lornevel.lib.louvre.home.GalleryActivity;

/**
 * Builder that opens the photo picker (GalleryActivity) for a result. The chosen Uris come back
 * in the result intent under "extra.SELECTION".
 */
public class Louvre {

    private final Activity activity;
    private int requestCode;
    private int maxSelection;

    private Louvre(Activity activity) {
        this.activity = activity;
    }

    public static Louvre init(Activity activity) {
        return new Louvre(activity);
    }

    public Louvre setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public Louvre setMaxSelection(int maxSelection) {
        this.maxSelection = maxSelection;
        return this;
    }

    public void open() {
        GalleryActivity.startActivity(activity, requestCode, maxSelection, null);
    }
}
