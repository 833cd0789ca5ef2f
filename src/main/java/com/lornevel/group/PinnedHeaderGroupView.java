/*
 * A RecyclerView that draws one extra header view over its rows, supplied by a
 * PinnedHeaderInterface set through setPinnedHeaderInterface. The header is requested at the first
 * visible position in each of onMeasure, onLayout and dispatchDraw: measuring records its size,
 * layout places it at the top, and drawing, done after the rows, positions it from the state the
 * interface reports. Without an interface set, it behaves as a plain RecyclerView.
 */
package com.lornevel.group;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PinnedHeaderGroupView extends RecyclerView {
    private PinnedHeaderGroupView.PinnedHeaderInterface pinnedHeaderInterface;

    /**
     * Cached from the last measure pass; layout and draw use them instead of measuring the header
     * again.
     */
    private int mHeaderViewWidth;
    private int mHeaderViewHeight;

    public PinnedHeaderGroupView(Context context) {
        super(context);
    }

    public PinnedHeaderGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderGroupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface PinnedHeaderInterface {
        /**
         * The values returned by getPinnedHeaderState and switched on in dispatchDraw.
         */
        int PINNED_HEADER_VISIBLE = 0;
        int PINNED_HEADER_HIDDEN = 1;
        int PINNED_HEADER_PUSHED_UP = 2;

        View getPinnedHeaderView(int position);

        int getPinnedHeaderState(int position);
    }

    public void setPinnedHeaderInterface(PinnedHeaderGroupView.PinnedHeaderInterface pinnedHeaderInterface) {
        this.pinnedHeaderInterface = pinnedHeaderInterface;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (pinnedHeaderInterface != null) {
            View pinnedHeaderView = pinnedHeaderInterface.getPinnedHeaderView(getFirstVisiblePosition());
            if (pinnedHeaderView != null) {
                // The header is measured with the same specs as this view, so its width follows
                // the list's width constraint.
                measureChild(pinnedHeaderView, widthMeasureSpec, heightMeasureSpec);
                mHeaderViewWidth = pinnedHeaderView.getMeasuredWidth();
                mHeaderViewHeight = pinnedHeaderView.getMeasuredHeight();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pinnedHeaderInterface != null) {
            View pinnedHeaderView = pinnedHeaderInterface.getPinnedHeaderView(getFirstVisiblePosition());
            if (pinnedHeaderView != null) {
                pinnedHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing after super puts the header on top of the rows that were just drawn.
        super.dispatchDraw(canvas);
        if (pinnedHeaderInterface != null) {
            int mHeaderViewPosition = getFirstVisiblePosition();
            View pinnedHeaderView = pinnedHeaderInterface.getPinnedHeaderView(mHeaderViewPosition);
            if (pinnedHeaderView != null) {
                int headerState = pinnedHeaderInterface.getPinnedHeaderState(mHeaderViewPosition);
                switch (headerState) {
                    case PinnedHeaderInterface.PINNED_HEADER_VISIBLE:
                        pinnedHeaderView.setVisibility(View.VISIBLE);
                        pinnedHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
                        drawChild(canvas, pinnedHeaderView, getDrawingTime());
                        break;

                    case PinnedHeaderInterface.PINNED_HEADER_PUSHED_UP:
                        pinnedHeaderView.setVisibility(View.VISIBLE);
                        View firstView = getChildAt(0);
                        if (firstView != null) {
                            // Example: header height 60 and first row bottom at 40 gives childTop
                            // -20, so the header is drawn from -20 to 40 and appears pushed up by
                            // the row; once the bottom is above 60 it stays at the top.
                            int bottom = firstView.getTop() + firstView.getHeight();
                            if (bottom <= pinnedHeaderView.getHeight()) {
                                int childTop = bottom - pinnedHeaderView.getHeight();
                                pinnedHeaderView.layout(0, childTop, mHeaderViewWidth, childTop + mHeaderViewHeight);
                            } else {
                                pinnedHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
                            }
                            drawChild(canvas, pinnedHeaderView, getDrawingTime());
                        }
                        break;

                    case PinnedHeaderInterface.PINNED_HEADER_HIDDEN:
                        pinnedHeaderView.setVisibility(View.GONE);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private int getFirstVisiblePosition() {
        try {
            // Falls back to 0 when there is no layout manager or it is not a LinearLayoutManager.
            return ((LinearLayoutManager) this.getLayoutManager()).findFirstVisibleItemPosition();
        } catch (Exception e) {
            return 0;
        }
    }
}
