package com.lornevel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.lornevel.vivibook.R;

/** The import help: which folder to pick and what the import adds. */
public class SettingsInfoImport extends Dialog {

    public SettingsInfoImport(Context context) {
        super(context, R.style.Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_info_import);
        findViewById(R.id.info_import_ok).setOnClickListener(v -> dismiss());
    }
}
