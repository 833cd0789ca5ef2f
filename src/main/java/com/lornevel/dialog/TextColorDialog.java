/*
 * color holds the current pick as an ARGB int from construction on. The wheel's listener updates
 * it together with the preview and the hex label, and getRecentColor formats it. Only the positive
 * button sets isOK and stores the hex in pref recentColor, so a cancel leaves the pref and isOK
 * untouched, while getRecentColor still gives the last wheel position.
 */
package com.lornevel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lornevel.lib.colorpickerview.ColorPickerView;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import java.util.Locale;

/**
 * Picks a custom colour on a colour wheel, starting from the last colour picked (pref
 * "recentColor"). After dismissal the caller reads isOK and getRecentColor ("#RRGGBB").
 */
public class TextColorDialog extends Dialog {
    private final int mode;
    private boolean isOK;
    private int color;

    /** mode 11: a background colour for an entry. */
    public TextColorDialog(Context context, int mode) {
        super(context);
        this.mode = mode;
        this.color = Color.parseColor(Utils.pref.getString("recentColor", "#FFB74D"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_text_color);
        if (getWindow() != null) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ColorPickerView picker = findViewById(R.id.color_picker);
        View preview = findViewById(R.id.color_preview);
        TextView hexText = findViewById(R.id.color_hex);
        // Attached before the first setColor so that any callback it triggers already fills the
        // preview and hex text.
        picker.setOnColorChangedListener(c -> {
            color = c;
            preview.setBackgroundColor(c);
            hexText.setText(getRecentColor());
        });
        picker.setColor(color, true);

        findViewById(R.id.negative).setOnClickListener(v -> dismiss());
        findViewById(R.id.positive).setOnClickListener(v -> {
            isOK = true;
            Utils.savePrefs("recentColor", getRecentColor());
            dismiss();
        });
    }

    public boolean isOK() {
        return isOK;
    }

    public String getRecentColor() {
        // Drops the alpha byte and pads to six hex digits, e.g. 0xFF0000FF becomes "#0000FF".
        return String.format(Locale.US, "#%06X", 0xFFFFFF & color);
    }
}
