package com.lornevel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lornevel.vivibook.R;

/**
 * The entry text size, 12 to 20 sp, with a sample line shown at the chosen size. OK closes it
 * with isOk() true and getFontSize() the size.
 */
public class FontSizeDialog extends Dialog {

    private static final int MIN = 12, MAX = 20;
    private int fontSize;
    private boolean ok;

    public FontSizeDialog(Context context, int fontSize) {
        super(context, R.style.Dialog);
        this.fontSize = Math.max(MIN, Math.min(MAX, fontSize));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_settings_slider);
        ((TextView) findViewById(R.id.slider_title)).setText(R.string.memo_settings_022);
        TextView value = findViewById(R.id.slider_value);
        TextView preview = findViewById(R.id.slider_preview);
        SeekBar seek = findViewById(R.id.slider_seek);
        seek.setMax(MAX - MIN);
        seek.setProgress(fontSize - MIN);
        show(value, preview);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                fontSize = MIN + progress;
                show(value, preview);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        findViewById(R.id.slider_cancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.slider_ok).setOnClickListener(v -> {
            ok = true;
            dismiss();
        });
    }

    private void show(TextView value, TextView preview) {
        value.setText(String.valueOf(fontSize));
        preview.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
    }

    public boolean isOk() {
        return ok;
    }

    public int getFontSize() {
        return fontSize;
    }
}
