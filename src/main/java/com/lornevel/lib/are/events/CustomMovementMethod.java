/*
 * Handles touches on an editor's text. When a finger lifts over a clickable span, that span's
 * click runs and the event is consumed. Every other event goes to the arrow-key movement
 * behaviour, so cursor placement and selection still work.
 */
package com.lornevel.lib.are.events;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Keeps the cursor keys and selection of an editable text, and opens a link (a ClickableSpan
 * such as AreUrlSpan) when it is tapped.
 */
public class CustomMovementMethod extends ArrowKeyMovementMethod {
    private static CustomMovementMethod sInstance;

    public static MovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new CustomMovementMethod();
        }
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Moves the touch point from view coordinates into layout coordinates by removing
            // padding and adding scroll, so the layout lookups below match the drawn text.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            if (layout != null) {
                int line = layout.getLineForVertical(y);
                // Past a line's right end, getOffsetForHorizontal would still give the last
                // offset, so taps in blank space after the text open no link.
                if (x <= layout.getLineRight(line)) {
                    int off = layout.getOffsetForHorizontal(line, x);
                    ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
                    if (links.length > 0) {
                        links[0].onClick(widget);
                        return true;
                    }
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
