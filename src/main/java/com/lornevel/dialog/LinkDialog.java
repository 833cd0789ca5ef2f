/*
 * Collects a link's text and address through dialog_link. Only the OK button copies the trimmed
 * fields and sets isOK, so cancelling leaves the flag false and both getters returning "".
 */
package com.lornevel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;

import com.lornevel.vivibook.R;

/**
 * Asks for a link: the text to show and the address. After dismissal the caller reads isOK,
 * getName and getUrl.
 */
public class LinkDialog extends Dialog {
    private boolean isOK;
    /**
     * Start as "" so the getters never return null, even if the user cancels.
     */
    private String name = "", url = "";

    public LinkDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_link);
        // A transparent window lets the layout's own background show.
        if (getWindow() != null) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        EditText nameEdit = findViewById(R.id.link_name);
        EditText urlEdit = findViewById(R.id.link_url);
        findViewById(R.id.negative).setOnClickListener(v -> dismiss());
        findViewById(R.id.positive).setOnClickListener(v -> {
            // Trimmed but not validated, so either value may be empty.
            name = nameEdit.getText().toString().trim();
            url = urlEdit.getText().toString().trim();
            isOK = true;
            dismiss();
        });
    }

    public boolean isOK() {
        return isOK;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
