/*
 * Shows a plain dialog in the app's Dialog style whose content is inflated from the dialog_ad
 * layout in onCreate; the activity passed to the constructor serves as the dialog's context and is
 * also kept in a field.
 */
package com.lornevel.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lornevel.vivibook.R;

public class AdDialog extends Dialog {
    private Activity activity;
    private TextView positive;

    public AdDialog(Activity a) {
        super(a, R.style.Dialog);
        this.activity = a;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ad);
    }

    private void setAdLoadView() {
        findViewById(R.id.ad_info_view).setVisibility(View.VISIBLE);
        findViewById(R.id.ad_info_prev).setVisibility(View.GONE);

        positive.setVisibility(View.VISIBLE);
    }
}
