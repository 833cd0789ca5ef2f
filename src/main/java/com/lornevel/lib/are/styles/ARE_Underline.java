/*
 * Supplies underline spans to the ARE_ABS_Toggle base: newSpan makes a new UnderlineSpan, and
 * isStyleSpan recognises existing ones.
 */
package com.lornevel.lib.are.styles;

import android.text.style.UnderlineSpan;
import android.widget.ImageView;

public class ARE_Underline extends ARE_ABS_Toggle {

    public ARE_Underline(ImageView imageView) {
        super(imageView);
    }

    @Override
    protected Object newSpan() {
        return new UnderlineSpan();
    }

    @Override
    protected boolean isStyleSpan(Object span) {
        // The class is compared exactly, so subclasses of UnderlineSpan are not taken as this
        // style, and null never matches.
        return span != null && span.getClass() == UnderlineSpan.class;
    }
}
