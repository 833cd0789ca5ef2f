package com.lornevel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lornevel.vivibook.R;

/**
 * The app's text scale, 80 to 120 %, with a sample line scaled to match. OK closes it with
 * isOk() true and getFontScale() the scale (1.0 = 100 %).
 */
public class FontScaleDialog extends Dialog {

    private static final int MIN = 80, MAX = 120;
    private int percent;
    private boolean ok;

    public FontScaleDialog(Context context, float fontScale) {
        super(context, R.style.Dialog);
        percent = Math.max(MIN, Math.min(MAX, Math.round(fontScale * 100)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_settings_slider);
        ((TextView) findViewById(R.id.slider_title)).setText(R.string.memo_settings_029);
        TextView value = findViewById(R.id.slider_value);
        TextView preview = findViewById(R.id.slider_preview);
        SeekBar seek = findViewById(R.id.slider_seek);
        seek.setMax(MAX - MIN);
        seek.setProgress(percent - MIN);
        show(value, preview);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                percent = MIN + progress;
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
        value.setText(percent + " %");
        preview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15 * percent / 100f);
    }

    public boolean isOk() {
        return ok;
    }

    public float getFontScale() {
        return percent / 100f;
    }
}
