package com.lornevel.lib.errorview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The empty state of a list: a centred grey message, shown or hidden by its screen.
 * The message comes from the layout's android:text.
 */
public class ErrorView extends TextView {

    public ErrorView(Context context) {
        this(context, null);
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }
}
