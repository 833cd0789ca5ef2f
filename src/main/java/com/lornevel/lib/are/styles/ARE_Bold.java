/*
 * A bold toggle that adds StyleSpan(BOLD) spans and counts only spans whose style is exactly BOLD,
 * so a BOLD_ITALIC span is not treated as bold here.
 */
package com.lornevel.lib.are.styles;

import android.graphics.Typeface;
import android.text.style.StyleSpan;
import android.widget.ImageView;

public class ARE_Bold extends ARE_ABS_Toggle {

    public ARE_Bold(ImageView imageView) {
        super(imageView);
    }

    @Override
    protected Object newSpan() {
        return new StyleSpan(Typeface.BOLD);
    }

    @Override
    protected boolean isStyleSpan(Object span) {
        return span instanceof StyleSpan && ((StyleSpan) span).getStyle() == Typeface.BOLD;
    }
}
