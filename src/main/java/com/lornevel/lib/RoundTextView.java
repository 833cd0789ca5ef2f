package com.lornevel.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view on a rounded box in a tag colour (six hex digits): setTagColor paints it solid, as
 * the colour button of the tag screen; setTagView paints it like a tag chip (a light fill of the
 * colour with a stronger border of it and dark text), as a preview of how a tag will look.
 */
public class RoundTextView extends AppCompatTextView {
    private final GradientDrawable box = new GradientDrawable();

    public RoundTextView(Context context) {
        this(context, null);
    }

    public RoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        box.setCornerRadius(100 * getResources().getDisplayMetrics().density);
        setBackground(box);
    }

    public void setTagColor(String hex6) {
        int color = Color.parseColor("#" + hex6);
        box.setColor(color);
        box.setStroke(0, Color.TRANSPARENT);
        invalidate();
    }

    public void setTagView(String hex6) {
        box.setColor(Color.parseColor("#33" + hex6));
        box.setStroke(Math.max(1, Math.round(getResources().getDisplayMetrics().density)), Color.parseColor("#CC" + hex6));
        setTextColor(0xFF424242);
        invalidate();
    }
}
