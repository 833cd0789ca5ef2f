package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.base.R;

/**
 * STAND-IN for Google Play services' availability check (the real one verifies Google's signature
 * on the Play services package, which no device here has). Play services count as available when
 * the device has the package com.google.android.gms installed and enabled. The rest is served
 * (GoogleApiAvailabilityLight). Only the members the app calls are here.
 */
public class GoogleApiAvailability extends GoogleApiAvailabilityLight {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    @Override
    public int isGooglePlayServicesAvailable(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return info.enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    /** A dialog telling what is wrong, whose button opens the Play Store page of Play services. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        boolean missing = errorCode == ConnectionResult.SERVICE_MISSING;
        return new AlertDialog.Builder(activity)
                .setTitle(missing ? R.string.common_google_play_services_install_title : R.string.common_google_play_services_enable_title)
                .setMessage(activity.getString(missing ? R.string.common_google_play_services_install_text : R.string.common_google_play_services_enable_text,
                        activity.getApplicationInfo().loadLabel(activity.getPackageManager())))
                .setPositiveButton(missing ? R.string.common_google_play_services_install_button : R.string.common_google_play_services_enable_button,
                        (d, w) -> activity.startActivityForResult(getErrorResolutionIntent(activity, errorCode, "d"), requestCode))
                .create();
    }
}
