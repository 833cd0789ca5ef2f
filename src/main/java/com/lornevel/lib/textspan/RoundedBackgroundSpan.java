/*
 * A ReplacementSpan that keeps the text's normal width and line metrics and, when drawn, paints a
 * rounded box of the background colour over the full line height before drawing the text on it in
 * the text colour.
 */
package com.lornevel.lib.textspan;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/** Marks a found search word: the text drawn in a text colour on a rounded box of a background colour. */
public class RoundedBackgroundSpan extends ReplacementSpan {
    private final int backgroundColor;
    private final int textColor;

    public RoundedBackgroundSpan(int backgroundColor, int textColor) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            // Copies the paint's own metrics so the span leaves the line height unchanged.
            paint.getFontMetricsInt(fm);
        }
        return Math.round(paint.measureText(text, start, end));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        float width = paint.measureText(text, start, end);
        // The paint is shared with the rest of the layout, so its colour is saved here and
        // restored after drawing.
        int color = paint.getColor();
        paint.setColor(backgroundColor);
        // The corner radius is a quarter of the line height; a 40px line gives 10px corners.
        float radius = (bottom - top) / 4f;
        canvas.drawRoundRect(new RectF(x, top, x + width, bottom), radius, radius, paint);
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x, y, paint);
        paint.setColor(color);
    }
}
