package com.lornevel.lib.slantedtextview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

/**
 * A corner ribbon: a right triangle of the background colour filling the view's top-left half,
 * with the text written along the slant, shortened with an ellipsis when it does not fit.
 */
public class SlantedTextView extends View {
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private String text = "";

    public SlantedTextView(Context context) {
        this(context, null);
    }

    public SlantedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setColor(Color.GRAY);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        invalidate();
    }

    public void setSlantedBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        path.reset();
        path.moveTo(0, 0);
        path.lineTo(w, 0);
        path.lineTo(0, h);
        path.close();
        canvas.drawPath(path, backgroundPaint);

        // The text runs along a line parallel to the slant, a quarter of the way in from it.
        float diagonal = (float) Math.hypot(w, h);
        float band = w * h / diagonal / 2f;
        textPaint.setTextSize(Math.max(1f, band * 0.45f));
        float lineLength = diagonal * 0.5f;
        CharSequence shown = TextUtils.ellipsize(text, new android.text.TextPaint(textPaint), lineLength, TextUtils.TruncateAt.END);
        canvas.save();
        canvas.translate(w * 0.32f, h * 0.32f);
        canvas.rotate((float) -Math.toDegrees(Math.atan2(h, w)));
        canvas.drawText(shown, 0, shown.length(), 0, -(textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
        canvas.restore();
    }
}
