/*
 * Supplies strikethrough spans to the ARE_ABS_Toggle base: newSpan makes a new StrikethroughSpan,
 * and isStyleSpan recognises existing ones.
 */
package com.lornevel.lib.are.styles;

import android.text.style.StrikethroughSpan;
import android.widget.ImageView;

public class ARE_Strikethrough extends ARE_ABS_Toggle {

    public ARE_Strikethrough(ImageView imageView) {
        super(imageView);
    }

    @Override
    protected Object newSpan() {
        return new StrikethroughSpan();
    }

    @Override
    protected boolean isStyleSpan(Object span) {
        // The class is compared exactly, so subclasses of StrikethroughSpan are not taken as this
        // style, and null never matches.
        return span != null && span.getClass() == StrikethroughSpan.class;
    }
}
