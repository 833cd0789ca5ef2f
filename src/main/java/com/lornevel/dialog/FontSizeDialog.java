/*
 * A slider dialog in which a zero-based SeekBar maps progress to value = min + progress. show()
 * renders the value and preview, and subclasses override it to change the display, as
 * FontScaleDialog does. Only the OK button sets ok, so callers read isOk() and then the value
 * after dismissal. Cancel leaves ok false even though value keeps the slider's last position.
 */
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

    private final int title, min, max;
    protected int value;
    private boolean ok;

    public FontSizeDialog(Context context, int fontSize) {
        this(context, R.string.memo_settings_022, 12, 20, fontSize);
    }

    /** A slider dialog from min to max, shared with FontScaleDialog. */
    protected FontSizeDialog(Context context, int title, int min, int max, int value) {
        super(context, R.style.Dialog);
        this.title = title;
        this.min = min;
        this.max = max;
        // Clamps out-of-range input into [min, max]: with 12 to 20, a size of 25 becomes 20.
        this.value = Math.max(min, Math.min(max, value));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_settings_slider);
        ((TextView) findViewById(R.id.slider_title)).setText(title);
        TextView valueView = findViewById(R.id.slider_value);
        TextView preview = findViewById(R.id.slider_preview);
        SeekBar seek = findViewById(R.id.slider_seek);
        // The SeekBar starts at zero, so the range is shifted down by min. For 12 to 20, max is 8
        // and a value of 15 is progress 3.
        seek.setMax(max - min);
        seek.setProgress(value - min);
        // Shows the initial value before any slider move; an overriding show runs here as well.
        show(valueView, preview);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                value = min + progress;
                show(valueView, preview);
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

    /**
     * The default display shows the raw number and the sample text at that many sp.
     */
    protected void show(TextView valueView, TextView preview) {
        valueView.setText(String.valueOf(value));
        preview.setTextSize(TypedValue.COMPLEX_UNIT_SP, value);
    }

    public boolean isOk() {
        return ok;
    }

    public int getFontSize() {
        return value;
    }
}
