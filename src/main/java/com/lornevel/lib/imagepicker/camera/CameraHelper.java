package com.lornevel.lib.imagepicker.camera;

import android.content.Context;
import android.content.pm.PackageManager;

import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

public class CameraHelper {

    private CameraHelper() {
    }

    /** True when the device has a camera; otherwise tells the user so. */
    public static boolean checkCameraAvailability(Context context) {
        boolean available = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        if (!available) {
            Utils.ShowToast(context, context.getString(R.string.diary_32));
        }
        return available;
    }
}
