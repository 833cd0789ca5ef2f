/*
 * Draws its bubbles itself on a single View rather than with child views. Each bitmap is cropped
 * to a circle with a BitmapShader scaled to cover the diameter, and circle centres advance by
 * step(), which is half a diameter plus the optional offset. Bitmaps beyond the peek limit are not
 * stored but raise the count, and setBubblePeek moves already stored extras into the count as
 * well. onMeasure uses the same step, so the measured width matches what onDraw paints.
 */
package com.lornevel.lib.bubbles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of round tag pictures that overlap like a stack of bubbles, optionally followed by a
 * round "+N" count. Bubbles may be added at any time (for example as images finish loading).
 * <ul>
 * <li>bubble size: the diameter of each bubble, in px;</li>
 * <li>bubble peek: the most bubbles drawn; further ones are added to the count;</li>
 * <li>bubble offset: with useBubbleOffset, the extra gap between overlapping bubbles, in px, so
 * the stack does not look crowded. Without it each bubble covers half of the one before.</li>
 * </ul>
 */
public class BubbleLayout extends View {
    /**
     * Only the bitmaps actually drawn, in left-to-right order.
     */
    private final List<Bitmap> bubbles = new ArrayList<>();
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint countPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private boolean useBubbleOffset;
    /**
     * Diameter in px until setBubbleSize changes it.
     */
    private int bubbleSize = 60;
    /**
     * MAX_VALUE means every added bitmap is stored.
     */
    private int bubblePeek = Integer.MAX_VALUE;
    private int bubbleOffset;
    /**
     * The number shown as "+N"; addBubble and setBubblePeek raise it for bitmaps over the peek.
     */
    private int count;

    public BubbleLayout(Context context) {
        this(context, null);
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.GRAY);
        countPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    public void setUseBubbleOffset(boolean use) {
        useBubbleOffset = use;
        requestLayout();
    }

    public void setBubbleSize(int px) {
        bubbleSize = px;
        requestLayout();
    }

    public void setBubblePeek(int maxBubbles) {
        bubblePeek = maxBubbles;
        // Trailing bubbles are dropped and counted one by one. The isEmpty check ends the loop for
        // a negative peek, after every stored bubble has become part of the count.
        while (bubbles.size() > bubblePeek && !bubbles.isEmpty()) {
            bubbles.remove(bubbles.size() - 1);
            count++;
        }
        requestLayout();
        invalidate();
    }

    public void setBubbleOffset(int px) {
        bubbleOffset = px;
        requestLayout();
    }

    public void setBubbleBorderWidth(int px) {
        borderPaint.setStrokeWidth(px);
        invalidate();
    }

    public void setBubbleBorderColorResource(int colorRes) {
        borderPaint.setColor(ContextCompat.getColor(getContext(), colorRes));
        invalidate();
    }

    public void setBubbleTextColorResource(int colorRes) {
        textPaint.setColor(ContextCompat.getColor(getContext(), colorRes));
        invalidate();
    }

    public void addBubble(Bitmap bitmap) {
        // A null bitmap is ignored and is not counted either.
        if (bitmap == null) return;
        // Once the peek is reached, the bitmap is not kept; only the count grows.
        if (bubbles.size() >= bubblePeek) {
            count++;
        } else {
            bubbles.add(bitmap);
        }
        requestLayout();
        invalidate();
    }

    /** Shows "+count" after the bubbles; 0 or less hides it. */
    public void addCountView(int count) {
        // This replaces the current count, including any overflow that addBubble or setBubblePeek
        // added; negative values become 0.
        this.count = Math.max(0, count);
        requestLayout();
        invalidate();
    }

    private int step() {
        // Example: size 60 gives a step of 30, or 40 with useBubbleOffset and an offset of 10.
        return bubbleSize / 2 + (useBubbleOffset ? bubbleOffset : 0);
    }

    private int itemCount() {
        // The "+N" circle takes one more slot after the bitmaps.
        return bubbles.size() + (count > 0 ? 1 : 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int n = itemCount();
        // n items need n-1 steps plus one full diameter. Example: 3 bitmaps and a count with size
        // 60 and step 30 give 30*3+60 = 150.
        int w = n == 0 ? 0 : step() * (n - 1) + bubbleSize;
        setMeasuredDimension(resolveSize(w + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(bubbleSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = bubbleSize / 2f;
        // The radius shrinks by half the stroke width, so the border stays inside the bubble's
        // square.
        float inner = r - borderPaint.getStrokeWidth() / 2f;
        float cy = getPaddingTop() + r;
        float cx = getPaddingLeft() + r;
        for (Bitmap bitmap : bubbles) {
            // Recycled bitmaps are skipped without advancing cx, so the bubbles after them close
            // the gap while the measured width still counts them.
            if (bitmap.isRecycled()) continue;
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Scaling by the shorter side makes the picture cover the whole circle. Example:
            // 120x80 at size 60 gives 0.75, or 90x60, cropped at the sides.
            float scale = (float) bubbleSize / Math.min(bitmap.getWidth(), bitmap.getHeight());
            matrix.setScale(scale, scale);
            // Centres the scaled picture on the bubble, so the crop is taken from the middle.
            matrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
            shader.setLocalMatrix(matrix);
            imagePaint.setShader(shader);
            canvas.drawCircle(cx, cy, inner, imagePaint);
            canvas.drawCircle(cx, cy, inner, borderPaint);
            cx += step();
        }
        if (count > 0) {
            canvas.drawCircle(cx, cy, inner, countPaint);
            canvas.drawCircle(cx, cy, inner, borderPaint);
            String text = "+" + count;
            // Labels longer than three characters, from "+100" on, use smaller text so they fit in
            // the circle.
            textPaint.setTextSize(bubbleSize * (text.length() > 3 ? 0.3f : 0.4f));
            // The baseline is shifted by half of ascent plus descent, so the text is centred on cy
            // vertically.
            canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
        }
    }
}
