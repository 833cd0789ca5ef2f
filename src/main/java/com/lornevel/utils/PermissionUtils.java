package com.lornevel.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks. Each check* returns true when the permission is granted; otherwise it
 * asks for it with the caller's request code and returns false, and the caller retries in
 * onRequestPermissionsResult.
 */
public class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean check(Activity activity, int requestCode, String permission) {
        if (hasPermission(activity, permission)) return true;
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }

    public static boolean checkImagePermission(Activity activity, int requestCode) {
        return check(activity, requestCode, Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean checkAudioPermission(Activity activity, int requestCode) {
        return check(activity, requestCode, Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Writing needs a permission only before scoped storage (API 29). */
    public static boolean checkWritePermission(Activity activity, int requestCode) {
        return Build.VERSION.SDK_INT >= 29 || check(activity, requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean checkAccountPermission(Activity activity, int requestCode) {
        return check(activity, requestCode, Manifest.permission.GET_ACCOUNTS);
    }

    /** Photo location (EXIF GPS) is withheld without it from API 29 on. */
    public static boolean checkMediaLocationPermission(Activity activity, int requestCode) {
        return Build.VERSION.SDK_INT < 29 || check(activity, requestCode, Manifest.permission.ACCESS_MEDIA_LOCATION);
    }
}
