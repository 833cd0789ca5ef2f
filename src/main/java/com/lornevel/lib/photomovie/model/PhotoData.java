package com.lornevel.lib.photomovie.model;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * One photo of a movie: where it is, its caption and, once loaded, its bitmap.
 */
public abstract class PhotoData {
    public static final int STATE_ERROR = -1;
    /** The photo is a file on the device. */
    public static final int STATE_LOCAL = 2;
    public static final int STATE_BITMAP_LOADED = 3;

    protected final Context mContext;
    protected final String mUri;
    protected final PhotoInfo mPhotoInfo;
    protected volatile int mState;
    protected volatile Bitmap mBitmap;

    public PhotoData(Context context, String uri, int state, PhotoInfo photoInfo) {
        mContext = context;
        mUri = uri;
        mState = state;
        mPhotoInfo = photoInfo;
    }

    public String getUri() {
        return mUri;
    }

    public int getState() {
        return mState;
    }

    public PhotoInfo getPhotoInfo() {
        return mPhotoInfo;
    }

    public String getDescription() {
        return mPhotoInfo == null ? null : mPhotoInfo.description;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Loads the bitmap scaled down by halves until its longer side is at most maxSize pixels;
     * runs off the main thread.
     * Returns whether a bitmap is available.
     */
    public abstract boolean loadBitmap(int maxSize);
}
