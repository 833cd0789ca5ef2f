/*
 * Splits the width inside the padding into one equal cell per palette entry and draws each swatch
 * centred in its cell. Touch uses the same division to map x to a swatch index. The checked index,
 * which draws the grey ring, is changed by setColor, setCheckedBlackColor and taps. Of these, only
 * a tap notifies the listener.
 */
package com.lornevel.lib.are.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The text colour palette: one row of round swatches. The first swatch is the plain text colour
 * ("black"), which setBlackColor changes (white in templates that put captions on a photo).
 * Tapping a swatch checks it and reports its colour to the listener.
 */
public class ColorPickerView extends View {
    private static final int BLACK = 0xFF333333;
    /**
     * Not a constant array: slot 0 is replaced by setBlackColor.
     */
    private final int[] colors = {BLACK, 0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5, 0xFF2196F3,
            0xFF009688, 0xFF4CAF50, 0xFFCDDC39, 0xFFFFC107, 0xFFFF9800, 0xFF795548, 0xFF9E9E9E};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    /**
     * Index into colors; -1 means no ring is drawn.
     */
    private int checked = 0;
    private ColorPickerListener listener;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
    }

    public void setColorPickerListener(ColorPickerListener listener) {
        this.listener = listener;
    }

    /** Checks the swatch of this colour; a colour not in the palette leaves none checked. */
    public void setColor(int color) {
        checked = -1;
        for (int i = 0; i < colors.length; i++) {
            // Both sides get full alpha, so colours that differ only in alpha still match.
            if ((colors[i] | 0xFF000000) == (color | 0xFF000000)) {
                checked = i;
                break;
            }
        }
        invalidate();
    }

    public void setCheckedBlackColor() {
        checked = 0;
        invalidate();
    }

    public void setBlackColor(int textColor) {
        // Changes what swatch 0 draws and reports, but leaves the checked index as it is.
        colors[0] = textColor;
        invalidate();
    }

    private float cellSize() {
        // Example: width 1300 with no padding and 13 colours gives 100 px cells.
        return (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / colors.length;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is 48 dp plus vertical padding; the width simply takes the size the parent
        // offers.
        int wanted = (int) (48 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = cellSize();
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The 6 dp inset leaves room for the ring drawn 3 dp outside the swatch.
        float radius = Math.min(cell, getHeight()) / 2f - 6 * density;
        for (int i = 0; i < colors.length; i++) {
            float cx = getPaddingLeft() + cell * i + cell / 2;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(colors[i]);
            canvas.drawCircle(cx, cy, radius, paint);
            if (i == checked) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2 * density);
                paint.setColor(Color.GRAY);
                canvas.drawCircle(cx, cy, radius + 3 * density, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // With 100 px cells, x = 250 gives index 2; the max avoids dividing by zero when the
            // width is 0.
            int i = (int) ((event.getX() - getPaddingLeft()) / Math.max(1f, cellSize()));
            if (i >= 0 && i < colors.length) {
                checked = i;
                invalidate();
                performClick();
                if (listener != null) listener.onPickColor(colors[i]);
            }
        }
        // Claiming every event, including the down, is what lets the up event arrive here.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
