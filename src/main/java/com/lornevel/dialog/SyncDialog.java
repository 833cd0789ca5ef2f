package com.lornevel.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lornevel.vivibook.R;

/**
 * The Drive sync dialog. Type 1 asks what to do when the chosen account already has backups:
 * getSync() is 1 to back this device up over Drive, 2 to restore this device from Drive; its
 * right button runs the caller's set listener. Type 3 is a notice (duplicate Drive folders) whose
 * one button runs the dismiss listener.
 */
public class SyncDialog extends Dialog {

    private final int type;
    private final String title, message;
    private final View.OnClickListener dismissListener, setListener;
    private RadioGroup radioGroup;

    public SyncDialog(Activity activity, int type, String title, String message,
                      View.OnClickListener dismissListener, View.OnClickListener setListener) {
        super(activity);
        this.type = type;
        this.title = title;
        this.message = message;
        this.dismissListener = dismissListener;
        this.setListener = setListener;
    }

    public SyncDialog(Activity activity, int type, String title, String message, View.OnClickListener dismissListener) {
        this(activity, type, title, message, dismissListener, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sync_dialog);
        if (getWindow() != null) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        ((TextView) findViewById(R.id.dialog_message)).setText(message);
        radioGroup = findViewById(R.id.sync_radio);
        TextView left = findViewById(R.id.dialog_left);
        TextView right = findViewById(R.id.dialog_right);
        if (type == 1) {
            left.setText(R.string.dialog_01);
            left.setOnClickListener(dismissListener);
            right.setText(R.string.dialog_11);
            right.setOnClickListener(setListener);
        } else {
            radioGroup.setVisibility(View.GONE);
            left.setVisibility(View.GONE);
            right.setText(R.string.dialog_08);
            right.setOnClickListener(dismissListener);
        }
    }

    /** 1 = back up over Drive, 2 = restore from Drive. */
    public int getSync() {
        return radioGroup.getCheckedRadioButtonId() == R.id.sync_radio_restore ? 2 : 1;
    }
}
