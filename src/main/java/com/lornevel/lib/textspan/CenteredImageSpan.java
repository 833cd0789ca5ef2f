/*
 * An ImageSpan whose getSize widens the line's font metrics so the drawable fits when centred on
 * the middle of the text, and whose draw places it there. Both methods use the same centre, half
 * of descent plus ascent from the baseline.
 */
package com.lornevel.lib.textspan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An image span drawn centred on the text line instead of on its baseline.
 */
public class CenteredImageSpan extends ImageSpan {

    public CenteredImageSpan(Context context, int drawableRes) {
        super(context, drawableRes);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable drawable = getDrawable();
        if (fm != null) {
            Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
            // Ascent is negative, so the centre sits above the baseline; ascent -40 and descent 10
            // give -15.
            int textCenter = (pfm.descent + pfm.ascent) / 2;
            int half = drawable.getBounds().height() / 2;
            // With that text and an image 60 high, half is 30, so ascent becomes min(-40, -45) =
            // -45 and descent becomes max(10, 15) = 15; the text's own extent is never reduced.
            fm.ascent = Math.min(pfm.ascent, textCenter - half);
            fm.descent = Math.max(pfm.descent, textCenter + half);
            fm.top = fm.ascent;
            fm.bottom = fm.descent;
        }
        // The width taken on the line is the right edge of the drawable's bounds.
        return drawable.getBounds().right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // y is the baseline, so this puts the drawable's middle on the text's centre worked out in
        // getSize.
        int transY = y + (fm.descent + fm.ascent) / 2 - drawable.getBounds().height() / 2;
        canvas.save();
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
