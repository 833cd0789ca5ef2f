/*
 * Arranges up to four square-cropped pictures or colour fills inside one box. The four ImageView
 * cells are created once and reused. setImagePaths decides how many are visible, loads each path
 * with Glide or paints it with a colour, and then asks for a new layout. onMeasure and onLayout
 * both take each cell's rectangle from cell(), so a cell's measured size matches the bounds it is
 * laid out in. Cells beyond count are GONE, and both passes skip them.
 */
package com.lornevel.lib.gridimageview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/**
 * Shows up to four pictures of an entry in one square: one fills it, two stand side by side,
 * three are one tall picture beside two stacked ones, four make a 2x2 grid. An entry without
 * photos passes colour strings ("#RRGGBB") instead of paths; those cells are filled with the
 * colour.
 */
public class GridImageView extends ViewGroup {
    private static final int MAX = 4;
    private final ImageView[] cells = new ImageView[MAX];
    private int count;
    /**
     * Two density-independent pixels between cells, rounded to whole pixels.
     */
    private final int gap;

    public GridImageView(Context context) {
        this(context, null);
    }

    public GridImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = Math.round(2 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < MAX; i++) {
            cells[i] = new ImageView(context);
            cells[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Each cell takes its pressed and selected state from this view, so state drawables
            // react to taps on the whole grid.
            cells[i].setDuplicateParentStateEnabled(true);
            addView(cells[i]);
        }
    }

    public void setImagePaths(String[] paths) {
        // Paths beyond the fourth are ignored; an empty array hides every cell.
        count = Math.min(MAX, paths.length);
        for (int i = 0; i < MAX; i++) {
            ImageView cell = cells[i];
            cell.setVisibility(i < count ? View.VISIBLE : View.GONE);
            if (i >= count) {
                // Clearing cancels any Glide request still pending for a hidden cell, so it cannot
                // fill that cell later.
                Glide.with(getContext()).clear(cell);
                continue;
            }
            String path = paths[i];
            if (path != null && path.startsWith("#")) {
                // The cell is cleared first so that an earlier load into this reused cell cannot
                // later cover the colour. The drawable is removed so that the background colour
                // shows through.
                Glide.with(getContext()).clear(cell);
                cell.setImageDrawable(null);
                cell.setBackgroundColor(parseColor(path));
            } else {
                // The light grey background shows until Glide delivers the picture.
                cell.setBackgroundColor(Color.LTGRAY);
                Glide.with(getContext()).load(path).apply(new RequestOptions().centerCrop()).into(cell);
            }
        }
        requestLayout();
    }

    private static int parseColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            // A string that cannot be parsed, such as "#12", falls back to light grey instead of
            // throwing.
            return Color.LTGRAY;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : w;
        setMeasuredDimension(w, h);
        for (int i = 0; i < count; i++) {
            int[] r = cell(i, w, h);
            // Each visible cell is told its exact rectangle size, so the cells fill their slots as
            // laid out.
            cells[i].measure(MeasureSpec.makeMeasureSpec(r[2] - r[0], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(r[3] - r[1], MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < count; i++) {
            // r - l and b - t are this view's own width and height, the same values onMeasure
            // passed to cell().
            int[] c = cell(i, r - l, b - t);
            cells[i].layout(c[0], c[1], c[2], c[3]);
        }
    }

    /** {left, top, right, bottom} of cell i among count cells in a w x h square. */
    private int[] cell(int i, int w, int h) {
        // For w = 101 and gap = 2: halfW = 49 and right = 52, so the cells span 0–49 and 52–101.
        // An odd leftover pixel widens the gap to 3 and keeps both halves equal.
        int halfW = (w - gap) / 2, halfH = (h - gap) / 2;
        int right = w - halfW, bottom = h - halfH;
        // count 0 never reaches this switch, because both callers loop only over the visible
        // cells.
        switch (count) {
            case 1:
                return new int[]{0, 0, w, h};
            case 2:
                return i == 0 ? new int[]{0, 0, halfW, h} : new int[]{right, 0, w, h};
            case 3:
                if (i == 0) return new int[]{0, 0, halfW, h};
                return i == 1 ? new int[]{right, 0, w, halfH} : new int[]{right, bottom, w, h};
            default:
                // In the 2x2 case, even indices take the left column and indices 0–1 take the top
                // row; for example, i = 3 lands at right, bottom.
                int x = i % 2 == 0 ? 0 : right, y = i < 2 ? 0 : bottom;
                return new int[]{x, y, x + halfW, y + halfH};
        }
    }
}
