package com.lornevel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.lornevel.vivibook.R;

/**
 * Asks for a name: mode 0 the PDF file name, mode 1 the PDF folder name. After it is dismissed,
 * isOK() tells whether the user confirmed and getValidFileName() gives the name as a safe file name.
 */
public class InputDialog extends Dialog {

    private final String initialText;
    private final int mode;
    private boolean ok;
    private EditText input;

    public InputDialog(Context context, String initialText, int mode) {
        super(context, R.style.Dialog);
        this.initialText = initialText;
        this.mode = mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_dialog);
        ((TextView) findViewById(R.id.input_title)).setText(mode == 0 ? R.string.data_input_file : R.string.data_input_folder);
        input = findViewById(R.id.input_text);
        input.setText(initialText);
        input.setSelection(input.getText().length());
        findViewById(R.id.negative).setOnClickListener(v -> dismiss());
        findViewById(R.id.positive).setOnClickListener(v -> {
            if (getValidFileName().isEmpty()) {
                input.setError(getContext().getString(R.string.data_input_empty));
                return;
            }
            ok = true;
            dismiss();
        });
    }

    public boolean isOK() {
        return ok;
    }

    /** The typed name, trimmed, with the characters that file names cannot hold replaced by "_". */
    public String getValidFileName() {
        String name = input == null ? initialText : input.getText().toString();
        return name.trim().replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", "_");
    }
}
