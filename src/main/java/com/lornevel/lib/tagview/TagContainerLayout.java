/*
 * A ViewGroup that builds TagView chips from parallel lists and flows them left to right, starting
 * a new row when the next chip would pass the available width. onMeasure and onLayout walk the
 * children with the same wrap rule and spacing, so the measured size matches where the chips are
 * placed. Each chip's View tag holds its index at creation; removeTag renumbers the chips after a
 * removed one, and isChangePosition compares the tags with the shown order. A click reports the
 * chip's current child index, not its tag.
 */
package com.lornevel.lib.tagview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays tag chips out in rows, wrapping to a new row when one is full. Each chip's View tag is its
 * Integer position; a tap on a chip reports its position, name, colour and picture.
 */
public class TagContainerLayout extends ViewGroup {

    public interface OnTagClickListener {
        void onTagClick(int position, String text, String tagColor, String image);
    }

    private OnTagClickListener listener;
    /**
     * Gap in pixels between chips in a row and between rows, from 8dp.
     */
    private final int spacing;

    public TagContainerLayout(Context context) {
        this(context, null);
    }

    public TagContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = Math.round(8 * getResources().getDisplayMetrics().density);
    }

    /** Replaces the chips: names, their {fill, border, text} colours and picture file names. */
    public void setTags(List<String> names, List<int[]> colors, List<String> images) {
        removeAllViews();
        // The names list sets the chip count, so colors needs at least as many entries; images may
        // be null or shorter, and a missing picture becomes an empty name.
        for (int i = 0; i < names.size(); i++) {
            TagView tagView = new TagView(getContext(), names.get(i), colors.get(i),
                    images != null && i < images.size() ? images.get(i) : "");
            tagView.setTag(i);
            tagView.setOnClickListener(v -> {
                if (listener != null) {
                    TagView t = (TagView) v;
                    // The current child index is reported, so it stays right after chips are
                    // removed or moved.
                    listener.onTagClick(indexOfChild(v), t.getText(), t.getTagColor(), t.getImageName());
                }
            });
            addView(tagView);
        }
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        this.listener = listener;
    }

    public TagView getTagView(int position) {
        return (TagView) getChildAt(position);
    }

    /** A new list of the chips in their shown order. */
    public List<View> getChildViews() {
        List<View> views = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) views.add(getChildAt(i));
        return views;
    }

    public List<String> getTags() {
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) tags.add(getTagView(i).getText());
        return tags;
    }

    /** Removes the chip at position; the chips after it move up one place. */
    public void removeTag(int position) {
        removeViewAt(position);
        // Only chips from position on are renumbered; for example tags 0,1,2,3 with 1 removed
        // become 0,1,2.
        for (int i = position; i < getChildCount(); i++) getChildAt(i).setTag(i);
    }

    /** Whether some chip's position (its View tag) no longer matches where it is shown. */
    public boolean isChangePosition() {
        for (int i = 0; i < getChildCount(); i++) {
            // A missing or non-Integer tag also counts as a change.
            if (!Integer.valueOf(i).equals(getChildAt(i).getTag())) return true;
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit nothing wraps and all chips share one row.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowHeight = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each chip may be at most the row width and takes whatever height it needs.
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, maxWidth), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // x already includes the spacing after the previous chip. With maxWidth 300, spacing 8
            // and chips 120, 120, 100, x is 256 before the third chip and 356 would pass 300, so
            // it wraps. The x > 0 check keeps a chip wider than a row from leaving an empty row
            // above it.
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                x = 0;
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth() + spacing;
            // Subtracting the trailing spacing keeps the row width from counting a gap after its
            // last chip.
            widest = Math.max(widest, x - spacing);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // The height is the top of the last row plus that row's tallest chip.
        setMeasuredDimension(resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Uses the final bounds, so rows break where onMeasure broke them only if the width
        // matches what was measured.
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // The same wrap rule as in onMeasure, applied to the chips' measured sizes.
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + w, getPaddingTop() + y + h);
            x += w + spacing;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
