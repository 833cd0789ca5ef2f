/*
 * Builds the dialog from the text and listeners given to a constructor; onCreate binds them to
 * dialog_custom's views. The left button appears only when leftText is non-null. The right button
 * always shows and falls back to dismissing when no listener is given. The shorter constructors
 * funnel into the full one with nulls for the parts they leave out.
 */
package com.lornevel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lornevel.vivibook.R;

/**
 * The app's message dialog: a title, a message and one or two buttons. A button runs the
 * listener its caller gives; the callers dismiss the dialog themselves. The three-argument form
 * is a plain notice whose one button closes it.
 */
public class CustomDialog extends Dialog {

    private final String title, message, leftText, rightText;
    private final View.OnClickListener leftListener, rightListener;

    public CustomDialog(Context context, String title, String message, String leftText, String rightText,
                        View.OnClickListener leftListener, View.OnClickListener rightListener) {
        super(context);
        this.title = title;
        this.message = message;
        this.leftText = leftText;
        this.rightText = rightText;
        this.leftListener = leftListener;
        this.rightListener = rightListener;
    }

    public CustomDialog(Context context, String title, String message, String buttonText,
                        View.OnClickListener listener) {
        // Passes null as leftText, so only the right button shows, running listener.
        this(context, title, message, null, buttonText, null, listener);
    }

    public CustomDialog(Context context, String message, String buttonText) {
        // The empty title hides the title view, and the null listener makes the only button
        // dismiss.
        this(context, "", message, null, buttonText, null, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom);
        if (getWindow() != null) {
            // A transparent window lets the layout's own background shape show without the default
            // dialog frame.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView titleView = findViewById(R.id.dialog_title);
        TextView messageView = findViewById(R.id.dialog_message);
        TextView leftView = findViewById(R.id.dialog_left);
        TextView rightView = findViewById(R.id.dialog_right);

        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);

        // Only null hides the left button. An empty string still shows an empty button.
        if (leftText == null) {
            leftView.setVisibility(View.GONE);
        } else {
            leftView.setText(leftText);
            leftView.setOnClickListener(leftListener);
        }
        rightView.setText(rightText);
        // A null rightListener falls back to dismissing the dialog.
        rightView.setOnClickListener(rightListener != null ? rightListener : v -> dismiss());
    }
}
