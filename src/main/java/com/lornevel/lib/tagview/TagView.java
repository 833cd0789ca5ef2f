package com.lornevel.lib.tagview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.Locale;

/**
 * One tag chip: its name on a rounded box with a fill, a border and a text colour. It remembers
 * the tag's own colour (six hex digits, taken from the border colour it was created with) and its
 * picture's file name, whatever colours it is later redrawn with.
 */
public class TagView extends View {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final String text;
    private final String tagColor;
    private final String imageName;
    private final int padding;

    TagView(Context context, String text, int[] colors, String imageName) {
        super(context);
        this.text = text;
        this.imageName = imageName == null ? "" : imageName;
        this.tagColor = String.format(Locale.US, "%06X", colors[1] & 0xFFFFFF);
        float density = getResources().getDisplayMetrics().density;
        padding = Math.round(12 * density);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.CENTER);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(Math.max(1f, density));
        setTagColorInvalidate(colors[0], colors[1], colors[2]);
        setClickable(true);
    }

    public String getText() {
        return text;
    }

    /** The tag's colour as six hex digits, such as "F54D40". */
    public String getTagColor() {
        return tagColor;
    }

    public String getImageName() {
        return imageName;
    }

    public void setTagColorInvalidate(int background, int border, int textColor) {
        fillPaint.setColor(background);
        borderPaint.setColor(border);
        textPaint.setColor(textColor);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = Math.round(textPaint.measureText(text)) + 2 * padding;
        int h = Math.round(textPaint.getFontSpacing()) + padding;
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = borderPaint.getStrokeWidth() / 2f;
        box.set(inset, inset, getWidth() - inset, getHeight() - inset);
        float radius = box.height() / 2f;
        canvas.drawRoundRect(box, radius, radius, fillPaint);
        canvas.drawRoundRect(box, radius, radius, borderPaint);
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
    }
}
