/*
 * Builds one collage bitmap from the photos whose file paths arrive in the intent, and lets the
 * user change its column count and save it. Each photo is decoded once into photos, downsampled
 * and turned upright by its EXIF orientation. drawCollage redraws collage from photos and columns
 * on every layout change, and save writes whatever collage holds at that moment. If no path
 * decodes, the activity finishes before any view is wired.
 */
package com.lornevel.vivibook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornevel.lib.bitmap.BitmapUtils;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * The collage maker: lays the photos of "collage_path" out in one square-celled image (one to
 * three columns, the layout button cycles them), shows it, and on save writes it to
 * DIRECTORY_PHOTO and returns its file name as "saveName".
 */
public class PuzzleActivity extends BaseActivity {
    private static final int WIDTH = 1600;
    private static final int GAP = 12;

    private final ArrayList<Bitmap> photos = new ArrayList<>();
    private ImageView preview;
    private Bitmap collage;
    private int columns;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.puzzle_activity);
        preview = findViewById(R.id.puzzle_preview);

        ArrayList<String> paths = getIntent().getStringArrayListExtra("collage_path");
        if (paths != null) {
            for (String path : paths) {
                Bitmap bitmap = decode(path, WIDTH / 2);
                if (bitmap != null) photos.add(bitmap);
            }
        }
        if (photos.isEmpty()) {
            finish();
            return;
        }
        // One photo gets one column, two to four get two, five or more get three.
        columns = photos.size() == 1 ? 1 : photos.size() <= 4 ? 2 : 3;
        drawCollage();

        TextView layoutBtn = findViewById(R.id.puzzle_layout);
        layoutBtn.setOnClickListener(v -> {
            // Cycles through 1 to min(3, photo count): two photos toggle 1→2→1, five go 1→2→3→1,
            // and one photo stays at 1.
            columns = columns % Math.min(3, photos.size()) + 1;
            drawCollage();
        });
        findViewById(R.id.puzzle_cancel).setOnClickListener(v -> finish());
        findViewById(R.id.puzzle_save).setOnClickListener(v -> save());
    }

    private static Bitmap decode(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size while the shorter side would still be at least size after
        // halving; 3000x4000 with size 800 stops at 2, giving a 1500-pixel short side. A failed
        // bounds read leaves outWidth negative, so the loop never runs.
        while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // The EXIF rotation is read only when decoding succeeded, so a null bitmap is returned as
        // is.
        int degrees = bitmap == null ? 0 : BitmapUtils.GetExifOrientation(path);
        if (degrees == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Square cells, filled row by row, each photo centre-cropped; the last row is centred. */
    private void drawCollage() {
        int rows = (photos.size() + columns - 1) / columns;
        // Two columns give (1600 - 36) / 2 = 782-pixel cells, and the height grows with the rows.
        int cell = (WIDTH - GAP * (columns + 1)) / columns;
        collage = Bitmap.createBitmap(WIDTH, rows * cell + GAP * (rows + 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(collage);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (int i = 0; i < photos.size(); i++) {
            int row = i / columns, col = i % columns;
            int inRow = Math.min(columns, photos.size() - row * columns);
            // With three 517-pixel columns and two photos in the last row, (1600 - 1034 - 12) / 2
            // = 277 is that row's left margin.
            int left = (WIDTH - inRow * cell - (inRow - 1) * GAP) / 2 + col * (cell + GAP);
            int top = GAP + row * (cell + GAP);
            Bitmap photo = photos.get(i);
            int side = Math.min(photo.getWidth(), photo.getHeight());
            // Takes the centred square of the shorter side, so a landscape photo loses equal
            // strips on its left and right.
            int x = (photo.getWidth() - side) / 2, y = (photo.getHeight() - side) / 2;
            canvas.drawBitmap(photo, new Rect(x, y, x + side, y + side), new Rect(left, top, left + cell, top + cell), paint);
        }
        preview.setImageBitmap(collage);
    }

    private void save() {
        PathUtils.createDirectory(PathUtils.DIRECTORY_PHOTO);
        String name = Utils.getTime() + "_0.jpg";
        // When saving fails, no result is set, so the caller gets RESULT_CANCELED.
        if (BitmapUtils.saveBitmap(collage, new File(PathUtils.DIRECTORY_PHOTO + name))) {
            Intent intent = new Intent();
            intent.putExtra("saveName", name);
            setResult(RESULT_OK, intent);
        }
        finish();
    }
}
