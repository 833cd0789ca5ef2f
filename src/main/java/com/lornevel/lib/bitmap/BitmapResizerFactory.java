/*
 * Decodes an image from a file path or a content Uri in two passes. A bounds-only decode reads the
 * size, prepare picks the sample size, and a second decode reads the sampled pixels. finish then
 * applies one matrix that scales down to fit maxWidth x maxHeight and, when asked, rotates by the
 * EXIF orientation, recycling the intermediate bitmap. Inputs that cannot be read give null.
 */
package com.lornevel.lib.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a picture no larger than it has to be: sampled down while decoding, then scaled to fit
 * within maxWidth x maxHeight (never up).
 */
public class BitmapResizerFactory {

    /**
     * Only static helpers, so no instances.
     */
    private BitmapResizerFactory() {
    }

    /**
     * @param filter smooth the final scaling
     * @param rotate turn the picture upright by its EXIF orientation
     * @return null when the file cannot be decoded
     */
    public static Bitmap scaleDownBitmap(String path, int maxWidth, int maxHeight, Bitmap.Config config,
                                         boolean filter, boolean rotate) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Non-positive bounds mean the header could not be decoded, so the full decode is skipped.
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        prepare(options, maxWidth, maxHeight, config);
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // GetExifOrientation gives 0 when the tag is missing or the file cannot be read, which
        // leaves the picture unturned.
        return finish(bitmap, maxWidth, maxHeight, filter, rotate ? BitmapUtils.GetExifOrientation(path) : 0);
    }

    /** The same for a content Uri. */
    public static Bitmap scaleDownBitmap(Context context, Uri uri, int maxWidth, int maxHeight, Bitmap.Config config,
                                         boolean filter, boolean rotate) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Each pass opens a fresh stream, because decoding consumes the stream and it is not
            // rewound.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            if (options.outWidth <= 0 || options.outHeight <= 0) return null;
            prepare(options, maxWidth, maxHeight, config);
            Bitmap bitmap;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            int degrees = 0;
            if (rotate) {
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    // Only the three plain rotations are mapped; mirrored orientations and a
                    // missing tag leave 0.
                    switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                        case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
                        case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
                        case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
                    }
                }
            }
            return finish(bitmap, maxWidth, maxHeight, filter, degrees);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    private static void prepare(BitmapFactory.Options options, int maxWidth, int maxHeight, Bitmap.Config config) {
        int sample = 1;
        // Doubles the sample while one more halving would still leave both sides at or above the
        // target, so the decoded image is never smaller than asked. Example: 4000x3000 toward
        // 1000x1000 gives 2000x1500 at 2; at 4 it would be 1000x750, which fails on height, so the
        // sample stays 2.
        while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        // The bounds-only flag must be cleared, or the second decode would again return no pixels.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        options.inPreferredConfig = config;
    }

    private static Bitmap finish(Bitmap bitmap, int maxWidth, int maxHeight, boolean filter, int degrees) {
        if (bitmap == null) return null;
        // The factor fits both sides and is capped at 1, so small images are never enlarged.
        // Example: 2000x1500 into 1000x1000 gives min(0.5, 0.667) = 0.5.
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        // When nothing needs changing, the decoded bitmap is returned as is, with no copy.
        if (scale >= 1f && degrees == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // The fit is computed on the unrotated size, so after a 90 or 270 turn the width is
        // bounded by maxHeight and the height by maxWidth.
        if (degrees != 0) matrix.postRotate(degrees);
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, filter);
        // The source is recycled only when createBitmap produced a different object; the caller
        // gets only the result.
        if (result != bitmap) bitmap.recycle();
        return result;
    }
}
