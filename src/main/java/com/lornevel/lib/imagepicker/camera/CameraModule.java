package com.lornevel.lib.imagepicker.camera;

import android.content.Context;
import android.content.Intent;

/**
 * Takes a photo through the camera app: getCameraIntent prepares the file the shot goes to (null
 * when no camera app can take it), getImage reports that file once the camera app returned.
 */
public interface CameraModule {

    interface OnImageReadyListener {
        void onImageReady(String imagePath);
    }

    Intent getCameraIntent(Context context);

    void getImage(Context context, Intent intent, OnImageReadyListener imageReadyListener);
}
