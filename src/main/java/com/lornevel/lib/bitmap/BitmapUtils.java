package com.lornevel.lib.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies picked images into the app's folders. Still images are decoded upright (EXIF rotation
 * applied), scaled down so that the long side is at most MAX_SIDE px and written as JPEG;
 * their EXIF dates, place and camera are kept. GIFs are copied byte for byte so that they keep moving.
 */
public class BitmapUtils {
    private static final int MAX_SIDE = 2048;
    private static final int JPEG_QUALITY = 90;
    private static final String[] EXIF_TAGS = {ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_DATETIME_DIGITIZED, ExifInterface.TAG_OFFSET_TIME_ORIGINAL, ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL, ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF, ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_GPS_TIMESTAMP};

    private BitmapUtils() {
    }

    /** Writes the image at src to dst as an upright JPEG. Returns false when src cannot be read or dst written. */
    public static boolean saveBitmapImage(String src, String dst) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return false;

        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2;
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(src, options);
        if (bitmap == null) return false;

        Matrix matrix = new Matrix();
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        matrix.postScale(scale, scale);
        matrix.postRotate(GetExifOrientation(src));
        Bitmap upright = matrix.isIdentity() ? bitmap
                : Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        boolean saved = saveBitmap(upright, new File(dst));
        if (upright != bitmap) upright.recycle();
        bitmap.recycle();
        if (saved) copyExif(src, dst);
        return saved;
    }

    /** Carries the source's dates, place and camera over to the copy, whose pixels are already upright. */
    private static void copyExif(String src, String dst) {
        try {
            ExifInterface from = new ExifInterface(src);
            ExifInterface to = new ExifInterface(dst);
            for (String tag : EXIF_TAGS) {
                String value = from.getAttribute(tag);
                if (value != null) to.setAttribute(tag, value);
            }
            to.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            to.saveAttributes();
        } catch (IOException ignored) {
            // the copy stays without tags
        }
    }

    /** Copies the file at src to dst unchanged. */
    public static boolean saveGifImage(String src, String dst) {
        File out = new File(dst);
        if (out.getParentFile() != null) out.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(src); OutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) os.write(buffer, 0, n);
            return true;
        } catch (IOException e) {
            out.delete();
            return false;
        }
    }

    /** Writes bitmap to file as JPEG. */
    public static boolean saveBitmap(Bitmap bitmap, File file) {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os);
        } catch (IOException e) {
            file.delete();
            return false;
        }
    }

    /** The rotation in degrees (0, 90, 180 or 270) that the file's EXIF orientation asks for. */
    public static int GetExifOrientation(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /** The height that the upright image at path has when shown width px wide; width when it cannot be read. */
    public static int getBitmapHeight(String path, int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return width;
        int orientation = GetExifOrientation(path);
        boolean turned = orientation == 90 || orientation == 270;
        int w = turned ? options.outHeight : options.outWidth;
        int h = turned ? options.outWidth : options.outHeight;
        return Math.round((float) width * h / w);
    }
}
