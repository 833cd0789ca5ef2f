package com.lornevel.lib.imagepicker.camera;

import android.content.Context;
import android.content.pm.PackageManager;

public class CameraHelper {

    private CameraHelper() {
    }

    /** True when the device has a camera. */
    public static boolean checkCameraAvailability(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }
}
