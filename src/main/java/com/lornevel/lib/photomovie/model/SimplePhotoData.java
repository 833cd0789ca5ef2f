package com.lornevel.lib.photomovie.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.lornevel.lib.photomovie.util.MLog;

/**
 * A photo given as a plain file path, decoded scaled down and turned upright by its EXIF
 * orientation.
 */
public class SimplePhotoData extends PhotoData {

    public SimplePhotoData(Context context, String path, int state, PhotoInfo photoInfo) {
        super(context, path, state, photoInfo);
    }

    @Override
    public synchronized boolean loadBitmap(int maxSize) {
        if (mBitmap != null) {
            return true;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mUri, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > maxSize) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(mUri, options);
        if (bitmap == null) {
            MLog.e("SimplePhotoData", "cannot decode " + mUri);
            mState = STATE_ERROR;
            return false;
        }
        int degrees = 0;
        try {
            degrees = new ExifInterface(mUri).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            degrees = degrees == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : degrees == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : degrees == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (Exception e) {
            MLog.e("SimplePhotoData", "no exif in " + mUri);
        }
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        mBitmap = bitmap;
        mState = STATE_BITMAP_LOADED;
        return true;
    }
}
