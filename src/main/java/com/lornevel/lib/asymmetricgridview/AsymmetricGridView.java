/*
 * Lays out adapter views as square tiles that can span several columns and rows. populate rebuilds
 * all children when the adapter is set, when its data changes, or when the column count changes
 * with an adapter present. For each item it reads the spans, lets findSpot pick the first free
 * block, marks that block in an occupancy grid, and records the position in cells at the same
 * index as the child. onMeasure and onLayout then size and place child i from cells.get(i), using
 * one square cell size derived from the width.
 */
package com.lornevel.lib.asymmetricgridview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of square cells whose tiles may span several columns and rows (1x1, 2x2...). Tiles are
 * placed in adapter order, each at the first free spot that holds it, row by row.
 */
public class AsymmetricGridView extends ViewGroup {

    /**
     * The setter never lets this drop below 1, so cellSize never divides by zero.
     */
    private int requestedColumnCount = 2;
    /**
     * Used as the gap between rows as well as between columns.
     */
    private int requestedHorizontalSpacing;
    private ListAdapter adapter;
    /**
     * Parallel to the children: cells.get(i) describes getChildAt(i), because populate adds both
     * in the same loop.
     */
    private final List<int[]> cells = new ArrayList<>(); // column, row, columnSpan, rowSpan per child

    /**
     * Any data change discards every view and places every tile again from the top.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public AsymmetricGridView(Context context) {
        super(context);
    }

    public AsymmetricGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRequestedColumnCount(int count) {
        // Values below 1 become 1. The placement is rebuilt because column spans are clamped to
        // this count.
        requestedColumnCount = Math.max(1, count);
        if (adapter != null) populate();
        requestLayout();
    }

    public int getColumnCount() {
        return requestedColumnCount;
    }

    public void setRequestedHorizontalSpacing(int spacing) {
        requestedHorizontalSpacing = spacing;
        requestLayout();
    }

    public void setAdapter(ListAdapter adapter) {
        // The old adapter is unregistered first, so its later changes no longer repopulate this
        // grid.
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        // Passing null also comes here, which empties the grid.
        populate();
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    private void populate() {
        removeAllViews();
        cells.clear();
        // Without an adapter the grid stays empty after clearing.
        if (adapter == null) return;

        // Occupancy grid with one boolean row per grid row, true where a tile already sits;
        // findSpot adds rows as needed.
        List<boolean[]> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            int colSpan = 1, rowSpan = 1;
            Object item = adapter.getItem(i);
            if (item instanceof AsymmetricItem) {
                // The column span is clamped to 1..column count, so every tile fits across the
                // grid; the row span is only raised to at least 1. Items that are not
                // AsymmetricItem stay 1x1.
                colSpan = Math.min(requestedColumnCount, Math.max(1, ((AsymmetricItem) item).getColumnSpan()));
                rowSpan = Math.max(1, ((AsymmetricItem) item).getRowSpan());
            }
            int[] spot = findSpot(rows, colSpan, rowSpan);
            // Marks every cell of the chosen block as taken, so later tiles flow around it.
            for (int r = spot[1]; r < spot[1] + rowSpan; r++)
                for (int c = spot[0]; c < spot[0] + colSpan; c++) rows.get(r)[c] = true;
            cells.add(new int[]{spot[0], spot[1], colSpan, rowSpan});
            // No recycled view is offered, so the adapter must build a view for each position on
            // every populate.
            addView(adapter.getView(i, null, this));
        }
        requestLayout();
        invalidate();
    }

    /**
     * Returns {column, row} of the first position, scanning rows downward and columns left to
     * right, where the whole colSpan x rowSpan block is free. The outer loop has no bound; it ends
     * because new rows start empty and colSpan never exceeds the column count. Example: with 2
     * columns and a 1x1 tile at (0,0), a 2x2 tile fails at (0,0), (1,0) is too narrow, and it
     * lands at (0,1).
     */
    private int[] findSpot(List<boolean[]> rows, int colSpan, int rowSpan) {
        for (int r = 0; ; r++) {
            for (int c = 0; c + colSpan <= requestedColumnCount; c++) {
                boolean free = true;
                // Rows are appended before they are read, so a block reaching below the current
                // bottom counts as free.
                for (int rr = r; rr < r + rowSpan && free; rr++) {
                    while (rows.size() <= rr) rows.add(new boolean[requestedColumnCount]);
                    for (int cc = c; cc < c + colSpan; cc++)
                        if (rows.get(rr)[cc]) {
                            free = false;
                            break;
                        }
                }
                if (free) return new int[]{c, r};
            }
        }
    }

    /** Number of rows the placed tiles use. */
    public int getRowCount() {
        int count = 0;
        // The bottom edge of a tile is its row plus its row span, and the largest one wins.
        for (int[] cell : cells) count = Math.max(count, cell[1] + cell[3]);
        return count;
    }

    private int cellSize(int width) {
        int inner = width - getPaddingLeft() - getPaddingRight();
        // Width left after padding and the column gaps, split evenly. Example: inner width 300,
        // gap 10 and 3 columns give (300-20)/3 = 93. It is clamped at 0 for narrow views.
        return Math.max(0, (inner - requestedHorizontalSpacing * (requestedColumnCount - 1)) / requestedColumnCount);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cell = cellSize(width);
        int gap = requestedHorizontalSpacing;
        for (int i = 0; i < getChildCount() && i < cells.size(); i++) {
            int[] c = cells.get(i);
            // A tile spanning n cells also covers the n-1 gaps inside it. Example: 2 cells of 93
            // with gap 10 give 196.
            int w = cell * c[2] + gap * (c[2] - 1);
            int h = cell * c[3] + gap * (c[3] - 1);
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
        int rows = getRowCount();
        // Rows times the cell size plus one gap between each pair of rows; resolveSize may still
        // cap this by the parent's spec.
        int height = getPaddingTop() + getPaddingBottom() + rows * cell + Math.max(0, rows - 1) * gap;
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The cell size is recomputed from the laid-out width; it matches measurement when the
        // parent keeps the measured width.
        int cell = cellSize(r - l);
        int gap = requestedHorizontalSpacing;
        for (int i = 0; i < getChildCount() && i < cells.size(); i++) {
            int[] c = cells.get(i);
            // Each column or row step is one cell plus one gap.
            int left = getPaddingLeft() + c[0] * (cell + gap);
            int top = getPaddingTop() + c[1] * (cell + gap);
            View child = getChildAt(i);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }
}
