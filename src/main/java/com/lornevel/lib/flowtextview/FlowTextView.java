/*
 * Lays its text out as line records placed around the visible children's boxes and draws those
 * records in onDraw. For each line-height band, layoutText finds the free horizontal gaps, takes
 * the widest and fits as many characters as it can, breaking at the last space or at a newline. It
 * runs in onMeasure to size the view to the text and again in onLayout, which asks for another
 * pass whenever the text height changed. Setters that change metrics request a new layout; a
 * colour change only redraws.
 */
package com.lornevel.lib.flowtextview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A RelativeLayout that draws its text around its child views: each line uses the widest free
 * stretch left beside the children that overlap it vertically, and lines are broken at spaces
 * where possible.
 */
public class FlowTextView extends RelativeLayout {

    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";
    /**
     * Each record holds x, baseline, and start and end character indices, the indices stored as
     * floats.
     */
    private final List<float[]> lines = new ArrayList<>(); // x, baseline, start, end
    private int textHeight;

    public FlowTextView(Context context) {
        this(context, null);
    }

    public FlowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint.setColor(Color.rgb(0x42, 0x42, 0x42));
        paint.setTextSize(15 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setText(CharSequence text) {
        this.text = text == null ? "" : text;
        requestLayout();
        invalidate();
    }

    public CharSequence getText() {
        return text;
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setTextSize(float px) {
        paint.setTextSize(px);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // Children are measured by RelativeLayout; their boxes are known after layout, so lay the
        // text out against their measured sizes in a first pass and again after onLayout.
        layoutText(width);
        // The view is at least tall enough for the text plus bottom padding, unless the height is
        // exact.
        int height = Math.max(getMeasuredHeight(), textHeight + getPaddingBottom());
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
            height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int before = textHeight;
        layoutText(r - l);
        // Posted rather than called during layout; another pass is asked for only when the text
        // height changed.
        if (before != textHeight) post(this::requestLayout);
    }

    private void layoutText(int width) {
        lines.clear();
        List<Rect> obstacles = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            obstacles.add(new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom()));
        }
        float lineHeight = paint.getFontSpacing();
        float top = getPaddingTop();
        int left = getPaddingLeft(), right = width - getPaddingRight();
        String s = text.toString();
        int pos = 0;
        int guard = 0;
        while (pos < s.length() && guard++ < 10000) {
            // The free stretch for this line: the widest gap between overlapping children.
            int x0 = left, x1 = right;
            List<int[]> gaps = new ArrayList<>();
            gaps.add(new int[]{left, right});
            for (Rect o : obstacles) {
                // Only children overlapping this band, from top to top + lineHeight, cut the gaps.
                if (o.bottom <= top || o.top >= top + lineHeight) continue;
                List<int[]> next = new ArrayList<>();
                for (int[] g : gaps) {
                    if (o.right <= g[0] || o.left >= g[1]) next.add(g);
                    else {
                        // A child splits each gap it overlaps; gap 0..300 with a child at 100..180
                        // leaves 0..100 and 180..300, and the widest, 180..300, is used.
                        if (o.left > g[0]) next.add(new int[]{g[0], o.left});
                        if (o.right < g[1]) next.add(new int[]{o.right, g[1]});
                    }
                }
                gaps = next;
            }
            int best = -1;
            for (int[] g : gaps) if (g[1] - g[0] > best) {
                best = g[1] - g[0];
                x0 = g[0];
                x1 = g[1];
            }
            if (best < paint.getTextSize()) { // no room beside the children: skip the line
                top += lineHeight;
                continue;
            }
            int newline = s.indexOf('\n', pos);
            int limit = newline < 0 ? s.length() : newline;
            // breakText counts the characters from pos that fit the gap width, stopping at the
            // line's newline or the end of the text.
            int count = paint.breakText(s, pos, limit, true, x1 - x0, null);
            // At least one character always advances pos; on an empty line, where pos sits on a
            // newline, end takes that newline, which onDraw strips.
            int end = pos + Math.max(1, count);
            if (end < limit) {
                // If the line is cut mid-text, end moves back past the last space at or before it,
                // so the space stays on this line; a line with no space after pos is cut where it
                // fit.
                int space = s.lastIndexOf(' ', end);
                if (space > pos) end = space + 1;
            }
            lines.add(new float[]{x0, top - paint.ascent(), pos, end});
            pos = end;
            // Step over the newline that ended this line so the next line starts after it.
            if (pos == limit && newline >= 0) pos++;
            top += lineHeight;
        }
        // Bottom of the last band, skipped bands included, already counting the top padding.
        textHeight = (int) Math.ceil(top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String s = text.toString();
        for (float[] line : lines) {
            int start = (int) line[2], end = (int) line[3];
            String part = s.substring(start, end).replace("\n", "");
            canvas.drawText(part, line[0], line[1], paint);
        }
    }
}
