/*
 * Places a RecyclerView's cards from one float, scrollOffset: divided by the unit of card height
 * plus gap, its whole part is the focused position and the remainder a 0..1 fraction that slides
 * cards from the column into the pile. fill detaches every card and lays the visible ones out
 * again on each layout and scroll, then reports a changed focus to the listener. The card height
 * is measured once from position 0 and spaces every card. A scrollToPosition before that
 * measurement is kept in pendingPosition and applied in onLayoutChildren.
 */
package com.lornevel.lib.focuslayoutmanager;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical card stack with a focused card: the cards before the focused one pile up at the top
 * as up to maxLayerCount layers (each layerPadding higher and a little smaller, the deepest fading
 * out), the focused card and those after it follow in a column normalViewGap apart. Scrolling
 * moves the focus; with isAutoSelect the stack settles on the nearest card when scrolling stops.
 * Only the top focus orientation (FOCUS_TOP) is provided.
 */
public class FocusLayoutManager extends RecyclerView.LayoutManager {

    /**
     * The only value the constructor accepts as focus orientation.
     */
    public static final int FOCUS_TOP = 3;

    public interface OnFocusChangeListener {
        void onFocusChanged(int focusedPosition, int lastFocusedPosition);
    }

    private final int layerPadding;
    private final int normalViewGap;
    private final boolean autoSelect;
    private final int maxLayerCount;
    private final OnFocusChangeListener focusChangeListener;

    /**
     * Pixels scrolled along the stack, clamped to 0..maxOffset by layout and scrolling; 0 focuses
     * the first card.
     */
    private float scrollOffset;
    /**
     * 0 until the first layout, and read as not measured yet.
     */
    private int itemHeight;
    private int focusedPosition;
    private int pendingPosition = -1;
    private RecyclerView recyclerView;

    private FocusLayoutManager(Builder builder) {
        if (builder.focusOrientation != FOCUS_TOP)
            throw new IllegalArgumentException("only FOCUS_TOP is supported");
        layerPadding = builder.layerPadding;
        normalViewGap = builder.normalViewGap;
        autoSelect = builder.isAutoSelect;
        maxLayerCount = Math.max(1, builder.maxLayerCount);
        focusChangeListener = builder.onFocusChangeListener;
    }

    public static class Builder {
        private int layerPadding, normalViewGap, maxLayerCount = 3;
        private int focusOrientation = FOCUS_TOP;
        private boolean isAutoSelect = true;
        private OnFocusChangeListener onFocusChangeListener;

        public Builder layerPadding(int px) {
            layerPadding = px;
            return this;
        }

        public Builder normalViewGap(int px) {
            normalViewGap = px;
            return this;
        }

        public Builder focusOrientation(int orientation) {
            focusOrientation = orientation;
            return this;
        }

        public Builder isAutoSelect(boolean autoSelect) {
            isAutoSelect = autoSelect;
            return this;
        }

        public Builder maxLayerCount(int count) {
            maxLayerCount = count;
            return this;
        }

        public Builder setOnFocusChangeListener(OnFocusChangeListener listener) {
            onFocusChangeListener = listener;
            return this;
        }

        public FocusLayoutManager build() {
            return new FocusLayoutManager(this);
        }
    }

    public int getFocusedPosition() {
        return focusedPosition;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = view;
    }

    private int unit() {
        return itemHeight + normalViewGap;
    }

    private float maxOffset() {
        // The offset at which the last card is focused; 5 cards 200 tall with gap 20 give 4 * 220
        // = 880.
        return Math.max(0, (getItemCount() - 1) * unit());
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            scrollOffset = 0;
            return;
        }
        if (itemHeight == 0) {
            View first = recycler.getViewForPosition(0);
            measureChildWithMargins(first, 0, 0);
            itemHeight = getDecoratedMeasuredHeight(first);
            // Returned to the recycler, since fill fetches its views afresh.
            recycler.recycleView(first);
        }
        if (pendingPosition >= 0) {
            scrollOffset = pendingPosition * unit();
            pendingPosition = -1;
        }
        // Clamps an offset left too large after items were removed.
        scrollOffset = Math.min(scrollOffset, maxOffset());
        fill(recycler);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getItemCount() == 0 || itemHeight == 0) return 0;
        // consumed is the distance actually moved, so an offset of 870 with max 880 and dy 30
        // consumes 10 and RecyclerView sees the rest as unused.
        float target = Math.max(0, Math.min(maxOffset(), scrollOffset + dy));
        int consumed = (int) (target - scrollOffset);
        scrollOffset = target;
        fill(recycler);
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        // Before the first layout the card height is unknown; the position is applied then.
        if (itemHeight == 0) pendingPosition = Math.max(0, position);
        scrollOffset = Math.max(0, position) * unit();
        requestLayout();
    }

    @Override
    public void onScrollStateChanged(int state) {
        if (state == RecyclerView.SCROLL_STATE_IDLE && autoSelect && recyclerView != null && unit() > 0) {
            // Settles on the nearest card: offset 330 with unit 220 rounds 1.5 up to 2 and scrolls
            // by 110; once there the distance is 0, so no further scroll starts.
            int nearest = Math.round(scrollOffset / unit());
            int distance = (int) (nearest * unit() - scrollOffset);
            if (distance != 0) recyclerView.smoothScrollBy(0, distance);
        }
    }

    private void fill(RecyclerView.Recycler recycler) {
        detachAndScrapAttachedViews(recycler);
        int unit = unit();
        // Offset 330 with unit 220 gives focused 1 and fraction 0.5.
        int focused = unit == 0 ? 0 : (int) (scrollOffset / unit);
        float fraction = unit == 0 ? 0 : (scrollOffset - focused * unit) / unit;
        // Leaves room above the focused card for the full pile of layers.
        int baseTop = getPaddingTop() + maxLayerCount * layerPadding;

        int firstShown = Math.max(0, focused - maxLayerCount);
        for (int i = firstShown; i < getItemCount(); i++) {
            float top, scale = 1f, alpha = 1f;
            if (i <= focused) {
                // Depth 0 is in place; the focused card already has depth fraction, so at 0.5 it
                // rises half a layerPadding and scales to 0.97.
                float depth = (focused - i) + fraction;
                if (depth > maxLayerCount) continue;
                top = baseTop - depth * layerPadding;
                scale = 1f - 0.06f * depth;
                // Only the deepest layer fades: with maxLayerCount 3, depth 2.5 gives alpha 0.5.
                if (depth > maxLayerCount - 1) alpha = maxLayerCount - depth;
            } else {
                // Later cards follow in the column, moved up by the same fraction of a unit.
                top = baseTop + (i - focused - fraction) * unit;
                // Tops only grow from here, so the first card below the view ends the loop.
                if (top > getHeight()) break;
            }
            View view = recycler.getViewForPosition(i);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int width = getDecoratedMeasuredWidth(view);
            int left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - width) / 2;
            layoutDecoratedWithMargins(view, left, (int) top, left + width, (int) top + getDecoratedMeasuredHeight(view));
            view.setPivotX(width / 2f);
            // Pivot at top centre so scaled cards shrink toward their top edge.
            view.setPivotY(0);
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setAlpha(alpha);
        }
        // Scrapped views that were not laid out again go back to the recycler.
        recycleScrap(recycler);

        if (focused != focusedPosition) {
            int last = focusedPosition;
            focusedPosition = focused;
            if (focusChangeListener != null) focusChangeListener.onFocusChanged(focused, last);
        }
    }

    private void recycleScrap(RecyclerView.Recycler recycler) {
        for (RecyclerView.ViewHolder holder : new java.util.ArrayList<>(recycler.getScrapList()))
            recycler.recycleView(holder.itemView);
    }
}
