/*
 * Adds mSpace pixels after every RecyclerView item along its scroll axis, and also before the item
 * at adapter position 0, so the list gets a gap at both ends and one gap between neighbours.
 */
package com.lornevel.lib.photomovie.sample.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts a gap of the given pixels before the first item and after every item.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int mSpace;

    public SpaceItemDecoration(int space) {
        mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Treated as horizontal unless a layout manager is set and scrolls vertically.
        boolean horizontal = !(parent.getLayoutManager() != null && parent.getLayoutManager().canScrollVertically());
        boolean first = parent.getChildAdapterPosition(view) == 0;
        if (horizontal) {
            outRect.set(first ? mSpace : 0, 0, mSpace, 0);
        } else {
            outRect.set(0, first ? mSpace : 0, 0, mSpace);
        }
    }
}
