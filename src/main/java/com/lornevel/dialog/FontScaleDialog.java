package com.lornevel.dialog;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import com.lornevel.vivibook.R;

/**
 * The app's text scale, 80 to 120 %, with a sample line scaled to match. OK closes it with
 * isOk() true and getFontScale() the scale (1.0 = 100 %).
 */
public class FontScaleDialog extends FontSizeDialog {

    public FontScaleDialog(Context context, float fontScale) {
        super(context, R.string.memo_settings_029, 80, 120, Math.round(fontScale * 100));
    }

    @Override
    protected void show(TextView valueView, TextView preview) {
        valueView.setText(value + " %");
        preview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15 * value / 100f);
    }

    public float getFontScale() {
        return value / 100f;
    }
}
