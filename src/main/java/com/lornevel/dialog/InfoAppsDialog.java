/*
 * Inflates dialog_info_apps, shows the app name with its version, and wires the rating, e-mail,
 * About and close entries. Each action entry dismisses the dialog first and then runs a Utils call
 * on the stored activity.
 */
package com.lornevel.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.lornevel.nav.InfoAboutActivity;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

/**
 * The info menu of the settings toolbar: the app's name and version, then rate the app (its store
 * page), contact support (e-mail) and About.
 */
public class InfoAppsDialog extends Dialog {

    private final Activity activity;

    public InfoAppsDialog(Context context) {
        super(context, R.style.Dialog);
        // The context must be an Activity; any other context fails here with ClassCastException.
        activity = (Activity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_info_apps);
        Activity c = activity;
        ((TextView) findViewById(R.id.info_version)).setText(c.getString(R.string.app_name) + "  v" + Utils.getVersionName(c));
        findViewById(R.id.info_rating).setOnClickListener(v -> {
            dismiss();
            Utils.goAppsPage(c);
        });
        findViewById(R.id.info_email).setOnClickListener(v -> {
            dismiss();
            Utils.sendEmail(c);
        });
        findViewById(R.id.info_about_item).setOnClickListener(v -> {
            dismiss();
            // Starts InfoAboutActivity through Utils with Utils.RESULT_NONE as the request code.
            Utils.callActivityForResult(c, new Intent(c, InfoAboutActivity.class), Utils.RESULT_NONE);
        });
        findViewById(R.id.info_close).setOnClickListener(v -> dismiss());
    }
}
