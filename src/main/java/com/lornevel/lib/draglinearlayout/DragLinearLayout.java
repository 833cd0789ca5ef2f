package com.lornevel.lib.draglinearlayout;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import androidx.core.widget.NestedScrollView;

import java.util.HashSet;
import java.util.Set;

/**
 * A vertical LinearLayout whose drag views can be reordered: pressing a block's handle and moving
 * the finger carries the block along, and it trades places with a neighbouring drag view once it
 * passes that neighbour's middle. Views added with plain addView stay where they are. While a
 * block is dragged, the container scroll view does not scroll and scrolls when the finger nears
 * its edges.
 */
public class DragLinearLayout extends LinearLayout {
    private final Set<View> dragViews = new HashSet<>();
    private NestedScrollView containerScrollView;
    private View draggedView;
    private float lastRawY;

    public DragLinearLayout(Context context) {
        this(context, null);
    }

    public DragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setContainerScrollView(NestedScrollView scrollView) {
        containerScrollView = scrollView;
    }

    /** Adds child at index (-1 or past the end appends); dragHandle starts its drag. */
    @SuppressLint("ClickableViewAccessibility")
    public void addDragView(View child, View dragHandle, int index) {
        if (index < 0 || index > getChildCount()) {
            addView(child);
        } else {
            addView(child, index);
        }
        dragViews.add(child);
        dragHandle.setOnTouchListener((v, event) -> onHandleTouch(child, event));
    }

    @Override
    public void removeView(View view) {
        dragViews.remove(view);
        super.removeView(view);
    }

    private boolean onHandleTouch(View child, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (indexOfChild(child) < 0) return false;
                draggedView = child;
                lastRawY = event.getRawY();
                getParent().requestDisallowInterceptTouchEvent(true);
                child.setAlpha(0.7f);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggedView != child) return false;
                float dy = event.getRawY() - lastRawY;
                child.setTranslationY(child.getTranslationY() + dy);
                lastRawY = event.getRawY();
                swapIfPassed(child);
                autoScroll(event.getRawY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (draggedView == child) {
                    child.setTranslationY(0);
                    child.setAlpha(1f);
                    draggedView = null;
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
        }
        return false;
    }

    private void swapIfPassed(View child) {
        if (isLayoutRequested()) return; // positions are stale until the last move is laid out
        int index = indexOfChild(child);
        float top = child.getTop() + child.getTranslationY();
        float bottom = top + child.getHeight();
        View above = index > 0 ? getChildAt(index - 1) : null;
        View below = index < getChildCount() - 1 ? getChildAt(index + 1) : null;
        if (below != null && dragViews.contains(below) && bottom > below.getTop() + below.getHeight() / 2f) {
            moveChild(child, index + 1, -below.getHeight());
        } else if (above != null && dragViews.contains(above) && top < above.getTop() + above.getHeight() / 2f) {
            moveChild(child, index - 1, above.getHeight());
        }
    }

    /** Puts child at newIndex and keeps it under the finger by shifting its translation. */
    private void moveChild(View child, int newIndex, int shift) {
        LayoutTransition transition = getLayoutTransition();
        setLayoutTransition(null);
        super.removeView(child);
        addView(child, newIndex);
        setLayoutTransition(transition);
        child.setTranslationY(child.getTranslationY() + shift);
    }

    private void autoScroll(float rawY) {
        if (containerScrollView == null) return;
        int[] loc = new int[2];
        containerScrollView.getLocationOnScreen(loc);
        int edge = containerScrollView.getHeight() / 8;
        int scrollBefore = containerScrollView.getScrollY();
        if (rawY < loc[1] + edge) {
            containerScrollView.scrollBy(0, -edge / 4);
        } else if (rawY > loc[1] + containerScrollView.getHeight() - edge) {
            containerScrollView.scrollBy(0, edge / 4);
        }
        int scrolled = containerScrollView.getScrollY() - scrollBefore;
        if (scrolled != 0 && draggedView != null) {
            draggedView.setTranslationY(draggedView.getTranslationY() + scrolled);
        }
    }
}
