/*
 * Extends RecyclerView with hooks for a pinned section header: after each measure it asks a
 * supplied PinnedHeaderInterface for the header of the first visible position and records the
 * header's measured size, and after its children are drawn it asks again for that header and its
 * state. The first visible position is read from a StaggeredGridLayoutManager. Until
 * setPinnedHeaderInterface is called, both hooks do nothing.
 */
package com.lornevel.photo;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class PinnedHeaderGridView extends RecyclerView {
    /**
     * For a position, an implementation supplies the header view and one of the three state codes
     * declared below.
     */
    public interface PinnedHeaderInterface {
        int PINNED_HEADER_HIDDEN = 1;
        int PINNED_HEADER_PUSHED_UP = 2;
        int PINNED_HEADER_VISIBLE = 0;

        int getPinnedHeaderState(int pos);

        View getPinnedHeaderView(int pos);
    }

    private int mHeaderViewHeight;
    private int mHeaderViewWidth;
    private PinnedHeaderInterface pinnedHeaderInterface;

    public PinnedHeaderGridView(Context context) {
        super(context);
    }

    public PinnedHeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPinnedHeaderInterface(PinnedHeaderInterface pinnedHeaderInterface) {
        this.pinnedHeaderInterface = pinnedHeaderInterface;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.pinnedHeaderInterface != null) {
            View headerView = this.pinnedHeaderInterface.getPinnedHeaderView(getFirstVisiblePosition());
            if (headerView != null) {
                // The header is measured against this view's own specs, so its size follows the
                // list's available width.
                measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
                this.mHeaderViewWidth = headerView.getMeasuredWidth();
                this.mHeaderViewHeight = headerView.getMeasuredHeight();
            }
        }
    }

    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (this.pinnedHeaderInterface != null) {
            // Queried on every draw, so the header follows the first visible position as the list
            // scrolls.
            int position = getFirstVisiblePosition();
            View headerView = this.pinnedHeaderInterface.getPinnedHeaderView(position);
            if (headerView != null) {
                this.pinnedHeaderInterface.getPinnedHeaderState(position);
            }
        }
    }

    // smallest first-visible position over all spans; 0 if the layout manager is not staggered
    private int getFirstVisiblePosition() {
        try {
            StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) getLayoutManager();
            // Passing null lets the layout manager allocate one entry per span; any other layout
            // manager type fails the cast above and lands in the catch.
            int[] numbers = layoutManager.findFirstVisibleItemPositions(null);
            int min = numbers[0];
            for (int number : numbers) {
                if (min > number) {
                    min = number;
                }
            }
            return min;
        } catch (Exception e) {
            return 0;
        }
    }
}
