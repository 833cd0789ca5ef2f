/*
 * Draws a gradient bar with a round thumb and turns touches into a progress value from 0 to 1.
 * onTouchEvent sets progress and reports to the listener. onDraw paints the bar and thumb from the
 * same progress and colour run. colorUnderThumb blends the two neighbouring colours of the run for
 * that progress. A press reports start of tracking and a release or cancel reports its stop, with
 * each press and move also reporting the new colour.
 */
package com.lornevel.lib.seekbarcolorpicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal bar painted with a run of colours (the hue circle unless setColors gives others)
 * and a round thumb. Touching or sliding along the bar picks the colour under the thumb, blended
 * between the two nearest colours of the run, and reports it to the listener.
 */
public class SeekBarColorPicker extends View {

    public interface OnColorPickerChangeListener {
        void onColorChanged(SeekBarColorPicker picker, int color);

        void onStartTrackingTouch(SeekBarColorPicker picker);

        void onStopTrackingTouch(SeekBarColorPicker picker);
    }

    /**
     * The first and last stops are equal, so the run closes on itself at both ends of the bar.
     */
    private static final int[] HUES = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF,
            0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private int[] colors = HUES;
    /**
     * Fraction of the track from left to right; the thumb starts in the middle.
     */
    private float progress = 0.5f;
    private OnColorPickerChangeListener listener;

    public SeekBarColorPicker(Context context) {
        this(context, null);
    }

    public SeekBarColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbBorder.setStyle(Paint.Style.STROKE);
        thumbBorder.setColor(Color.WHITE);
    }

    public void setColors(int[] colors) {
        // Copies the array so later changes by the caller don't show. A single colour is doubled
        // so colorUnderThumb always has two neighbours to blend. An empty array throws at
        // colors[0].
        this.colors = colors.length > 1 ? colors.clone() : new int[]{colors[0], colors[0]};
        invalidate();
    }

    public void setOnColorPickerChangeListener(OnColorPickerChangeListener listener) {
        this.listener = listener;
    }

    /** The colour under the thumb. */
    private int colorUnderThumb() {
        // With the 7 HUES, progress 0.5 gives pos 3.0, so i 3 and f 0, which is colors[3];
        // progress 1 gives pos 6, i is capped at 5 and f is 1, which is colors[6].
        float pos = progress * (colors.length - 1);
        int i = Math.min((int) pos, colors.length - 2);
        float f = pos - i;
        int a = colors[i], b = colors[i + 1];
        // Each channel, alpha included, moves linearly from a to b by the fraction f.
        return Color.argb(Math.round(Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * f),
                Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * f),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * f),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * f));
    }

    private float thumbRadius() {
        return getHeight() / 2f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default height is 28dp; resolveSize lets an exact or smaller height from the parent
        // override it.
        int h = Math.round(28 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(h, heightMeasureSpec));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float r = thumbRadius();
        // The thumb centre travels from r to getWidth() - r so the thumb never leaves the view; a
        // view no wider than the thumb ignores touches.
        float width = getWidth() - 2 * r;
        if (width <= 0) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture while the thumb is
                // dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onStartTrackingTouch(this);
                // fall through
            case MotionEvent.ACTION_MOVE:
                // For example, with width 300 and r 14, a touch at x 164 gives (164 - 14) / 300 =
                // 0.5; touches beyond either end clamp to 0 or 1.
                progress = Math.max(0f, Math.min(1f, (event.getX() - r) / width));
                invalidate();
                if (listener != null) listener.onColorChanged(this, colorUnderThumb());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) listener.onStopTrackingTouch(this);
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = thumbRadius();
        float h = r / 2f;
        // The bar spans the same r to width - r range as the touch mapping, so the thumb sits
        // where the finger is; its height is half the thumb radius.
        bar.set(r, getHeight() / 2f - h / 2f, getWidth() - r, getHeight() / 2f + h / 2f);
        // The gradient is rebuilt each draw so size and setColors changes show. Null positions
        // space the colours evenly, matching the even split in colorUnderThumb.
        barPaint.setShader(new LinearGradient(bar.left, 0, bar.right, 0, colors, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(bar, h / 2f, h / 2f, barPaint);
        float cx = bar.left + progress * bar.width();
        thumbPaint.setColor(colorUnderThumb());
        thumbBorder.setStrokeWidth(r / 5f);
        // Drawn at 0.8r with a stroke of r/5, the white ring reaches 0.9r and stays inside the
        // view's height.
        canvas.drawCircle(cx, getHeight() / 2f, r * 0.8f, thumbPaint);
        canvas.drawCircle(cx, getHeight() / 2f, r * 0.8f, thumbBorder);
    }
}
