/*
 * Reads the source and output paths from the launching intent and decodes the source downsampled
 * and upright. The current picture is kept in one bitmap field. Each edit button builds a new
 * bitmap from that field, and apply swaps it in and marks the photo as edited, so edits stack.
 * Apply then returns the paths unchanged, or writes the bitmap to the output path first. A missing
 * or unreadable source, or a failed write, ends the screen with RESULT_CANCELED.
 */
package com.lornevel.lib.ananas.editimage;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;

import com.lornevel.lib.bitmap.BitmapUtils;
import com.lornevel.vivibook.BaseActivity;
import com.lornevel.vivibook.R;

import java.io.File;

/**
 * The photo editor: rotates, mirrors or turns the photo to black and white. Apply writes the
 * edited photo to the output path and returns source_path, output_path and is_image_edited
 * (true once an edit was applied); cancel returns nothing.
 */
public class EditImageActivity extends BaseActivity {
    public static final String SOURCE_PATH = "source_path";
    public static final String OUTPUT_PATH = "output_path";
    public static final String FORCE_PORTRAIT = "force_portrait";
    public static final String IS_IMAGE_EDITED = "is_image_edited";
    /**
     * Longest side allowed after decoding, reached by halving the sample size.
     */
    private static final int MAX_SIZE = 2048;

    private ImageView imageView;
    private Bitmap bitmap;
    private String sourcePath, outputPath;
    /**
     * Set by the first applied edit and never cleared, so undoing by hand still counts as edited.
     */
    private boolean edited;

    /**
     * Only launches the given intent; the context argument is not used.
     */
    public static void start(ActivityResultLauncher<Intent> launcher, Intent intent, Activity context) {
        launcher.launch(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_image_activity);
        Intent intent = getIntent();
        sourcePath = intent.getStringExtra(SOURCE_PATH);
        outputPath = intent.getStringExtra(OUTPUT_PATH);
        // Only an intent that carries the flag as true locks the screen to portrait.
        if (intent.getBooleanExtra(FORCE_PORTRAIT, false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        imageView = findViewById(R.id.edit_image);
        bitmap = loadBitmap(sourcePath);
        // Finishes before any button is wired, so the handlers can assume a bitmap.
        if (bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        imageView.setImageBitmap(bitmap);

        findViewById(R.id.edit_rotate_left).setOnClickListener(v -> apply(transform(-90, false)));
        findViewById(R.id.edit_rotate_right).setOnClickListener(v -> apply(transform(90, false)));
        findViewById(R.id.edit_flip).setOnClickListener(v -> apply(transform(0, true)));
        findViewById(R.id.edit_mono).setOnClickListener(v -> apply(mono()));
        findViewById(R.id.edit_cancel).setOnClickListener(v -> finish());
        findViewById(R.id.edit_apply).setOnClickListener(v -> save());
    }

    private static Bitmap loadBitmap(String path) {
        // A null path or one that is not a regular file is treated like an undecodable image.
        if (path == null || !new File(path).isFile()) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the size, so the sample size can be chosen before pixels are
        // loaded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // For a 5000 by 3000 photo the size goes 1, 2, 4 (5000/2 = 2500 is still too big), giving
        // about 1250 by 750.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) return null;
        // Photos stored sideways in EXIF are turned upright first.
        int degrees = BitmapUtils.GetExifOrientation(path);
        if (degrees == 0) return decoded;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering smooths the rotated pixels; a 90-degree turn swaps width and height.
        return Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
    }

    private Bitmap transform(float degrees, boolean mirror) {
        Matrix matrix = new Matrix();
        // The mirror is applied before the rotation; the flip button passes 0 degrees, so only the
        // mirror applies.
        if (mirror) matrix.postScale(-1, 1);
        matrix.postRotate(degrees);
        // Builds a new bitmap each time; the field is replaced only when apply receives it.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private Bitmap mono() {
        // Draws onto a fresh ARGB_8888 bitmap of the same size.
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 turns every colour into its grey level.
        matrix.setSaturation(0);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(out).drawBitmap(bitmap, 0, 0, paint);
        return out;
    }

    private void apply(Bitmap result) {
        bitmap = result;
        edited = true;
        imageView.setImageBitmap(bitmap);
    }

    private void save() {
        // With no edit, it returns OK and both paths but does not write the output file.
        if (!edited) {
            Intent data = new Intent();
            data.putExtra(SOURCE_PATH, sourcePath);
            data.putExtra(OUTPUT_PATH, outputPath);
            data.putExtra(IS_IMAGE_EDITED, false);
            setResult(RESULT_OK, data);
            finish();
            return;
        }
        // A failed write ends the screen as cancelled with no data.
        if (!BitmapUtils.saveBitmap(bitmap, new File(outputPath))) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent data = new Intent();
        data.putExtra(SOURCE_PATH, sourcePath);
        data.putExtra(OUTPUT_PATH, outputPath);
        data.putExtra(IS_IMAGE_EDITED, true);
        setResult(RESULT_OK, data);
        finish();
    }
}
