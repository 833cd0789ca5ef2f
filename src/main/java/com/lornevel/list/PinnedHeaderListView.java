/*
 * Extends RecyclerView to draw a header view pinned over the top of the list, supplied through
 * PinnedHeaderInterface for the first visible position. The header is never added as a child:
 * onMeasure sizes it, onLayout places it at the origin, and dispatchDraw paints it with drawChild
 * after the items so it sits above them. The interface's state for that position chooses whether
 * the header is drawn in place, slid upward by the first row, or hidden. Without an interface the
 * view behaves like a plain RecyclerView.
 */
package com.lornevel.list;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PinnedHeaderListView extends RecyclerView {

    /**
     * Cached in onMeasure and reused by onLayout and dispatchDraw; both stay 0 until a non-null
     * header has been measured.
     */
    private int mHeaderViewWidth, mHeaderViewHeight;
    private PinnedHeaderInterface pinnedHeaderInterface;

    public interface PinnedHeaderInterface {

        int PINNED_HEADER_HIDDEN = 1;
        int PINNED_HEADER_PUSHED_UP = 2;
        int PINNED_HEADER_VISIBLE = 0;

        /**
         * Called in measure, layout and draw, so it should return the same view for a position
         * rather than inflating a new one each time.
         */
        View getPinnedHeaderView(int position);
        /**
         * @param position the position of the first visible item in the list
         * @return one of PINNED_HEADER_HIDDEN, PINNED_HEADER_VISIBLE or
         *         PINNED_HEADER_PUSHED_UP
         */
        int getPinnedHeaderState(int position);
    }

    /**
     * May be set after the view is attached; the header appears from the next measure or draw
     * pass.
     */
    public void setPinnedHeaderInterface(PinnedHeaderInterface pinnedHeaderInterface) {
        this.pinnedHeaderInterface = pinnedHeaderInterface;
    }

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (pinnedHeaderInterface != null) {
            View headerView = pinnedHeaderInterface.getPinnedHeaderView(getFirstVisiblePosition());
            if (headerView != null) {
                // Measured with the list's own specs, so the header can be at most as wide and
                // tall as the list.
                measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
                mHeaderViewWidth = headerView.getMeasuredWidth();
                mHeaderViewHeight = headerView.getMeasuredHeight();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pinnedHeaderInterface != null) {
            View headerView = pinnedHeaderInterface.getPinnedHeaderView(getFirstVisiblePosition());
            if (headerView != null) {
                // Placed at the top-left corner with its cached size.
                headerView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The children are drawn first so the header is painted on top of them.
        super.dispatchDraw(canvas);
        if (pinnedHeaderInterface != null) {
            int firstVisiblePosition = getFirstVisiblePosition();
            View headerView = pinnedHeaderInterface.getPinnedHeaderView(firstVisiblePosition);
            if (headerView != null) {
                switch (pinnedHeaderInterface.getPinnedHeaderState(firstVisiblePosition)) {
                    case PinnedHeaderInterface.PINNED_HEADER_VISIBLE:
                        headerView.setVisibility(VISIBLE);
                        headerView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
                        drawChild(canvas, headerView, getDrawingTime());
                        break;

                    case PinnedHeaderInterface.PINNED_HEADER_PUSHED_UP:
                        headerView.setVisibility(VISIBLE);
                        View firstView = getChildAt(0);
                        if (firstView != null) {
                            // Example: header 40 high, first row top -25 and height 50 gives
                            // bottom 25; since 25 <= 40 the offset is -15 and the header spans -15
                            // to 25, so its bottom follows the row's bottom as the row scrolls
                            // away.
                            int bottom = firstView.getTop() + firstView.getHeight();
                            if (bottom <= headerView.getHeight()) {
                                int offset = bottom - headerView.getHeight();
                                headerView.layout(0, offset, mHeaderViewWidth, offset + mHeaderViewHeight);
                            } else {
                                headerView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
                            }
                            drawChild(canvas, headerView, getDrawingTime());
                        }
                        break;

                    case PinnedHeaderInterface.PINNED_HEADER_HIDDEN:
                        // Hidden headers are only set to GONE and not drawn; the cached size is
                        // kept for when they show again.
                        headerView.setVisibility(GONE);
                        break;
                }
            }
        }
    }

    /**
     * Returns 0 when there is no layout manager or it is not a LinearLayoutManager, since the
     * failed cast or null access is caught; with an empty list the call itself returns
     * RecyclerView.NO_POSITION, which is passed on to the interface unchanged.
     */
    private int getFirstVisiblePosition() {
        try {
            return ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
        } catch (Exception nullPointerException) {
            return 0;
        }
    }
}
