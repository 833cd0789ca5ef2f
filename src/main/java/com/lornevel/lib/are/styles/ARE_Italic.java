/*
 * Supplies italic spans to the ARE_ABS_Toggle base: newSpan makes a StyleSpan with style ITALIC,
 * and isStyleSpan matches only spans of that kind.
 */
package com.lornevel.lib.are.styles;

import android.graphics.Typeface;
import android.text.style.StyleSpan;
import android.widget.ImageView;

public class ARE_Italic extends ARE_ABS_Toggle {

    public ARE_Italic(ImageView imageView) {
        super(imageView);
    }

    @Override
    protected Object newSpan() {
        return new StyleSpan(Typeface.ITALIC);
    }

    @Override
    protected boolean isStyleSpan(Object span) {
        // The style must equal ITALIC exactly, so a BOLD_ITALIC StyleSpan does not match.
        return span instanceof StyleSpan && ((StyleSpan) span).getStyle() == Typeface.ITALIC;
    }
}
