/*
 * A ReplacementSpan that draws its text as a chip using its own text size, colour and typeface on
 * a copy of the layout's paint, with an optional background drawable behind it. getSize and draw
 * both get the width from chipWidth with the same paint settings, so the space kept on the line
 * equals the chip drawn. The setters return this for chaining and take effect at the next measure
 * and draw.
 */
package com.lornevel.lib.textspan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

/**
 * Draws its text as a chip: the background drawable behind the text, at least width pixels
 * wide, with padding pixels added around the text.
 */
public class TextTagSpan extends ReplacementSpan {

    private final int width, padding;
    private Typeface typeface;
    private int textColor = 0xFF000000;
    private int textSize;
    private Drawable background;

    public TextTagSpan(Context context, int width, int padding) {
        this.width = width;
        this.padding = padding;
        // Default text size is 14sp converted to pixels.
        this.textSize = Math.round(14 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public TextTagSpan setTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    public TextTagSpan setTextColor(int color) {
        this.textColor = color;
        return this;
    }

    public TextTagSpan setTextSize(int size) {
        this.textSize = size;
        return this;
    }

    public TextTagSpan setBackground(Drawable background) {
        this.background = background;
        return this;
    }

    private Paint tagPaint(Paint paint) {
        // A copy, so the paint shared with the rest of the text keeps its size, colour and
        // typeface.
        Paint p = new Paint(paint);
        p.setTextSize(textSize);
        p.setColor(textColor);
        if (typeface != null) p.setTypeface(typeface);
        return p;
    }

    private int chipWidth(Paint p, CharSequence text, int start, int end) {
        // Padding is added once in total and split across both sides by centring. With width 100
        // and padding 20, text 60 wide gives 100 and text 90 wide gives 110.
        return Math.max(width, Math.round(p.measureText(text, start, end)) + padding);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return chipWidth(tagPaint(paint), text, start, end);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Paint p = tagPaint(paint);
        int w = chipWidth(p, text, start, end);
        Paint.FontMetricsInt fm = p.getFontMetricsInt();
        int textHeight = fm.descent - fm.ascent;
        // Text height plus half the padding, capped at the line height; text 40 high with padding
        // 20 gives 50, or 45 on a 45px line.
        int chipHeight = Math.min(bottom - top, textHeight + padding / 2);
        // Centres the chip vertically in the line.
        int chipTop = top + (bottom - top - chipHeight) / 2;
        if (background != null) {
            background.setBounds(Math.round(x), chipTop, Math.round(x) + w, chipTop + chipHeight);
            background.draw(canvas);
        }
        float textX = x + (w - p.measureText(text, start, end)) / 2f;
        // fm.ascent is negative, so subtracting it moves from the top of the centred text box down
        // to its baseline.
        float baseline = chipTop + (chipHeight - textHeight) / 2f - fm.ascent;
        canvas.drawText(text, start, end, textX, baseline, p);
    }
}
