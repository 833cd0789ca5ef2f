/*
 * getCameraIntent and getImage share currentImagePath. The first stores the path of the file the
 * camera app is told to write, and the second takes that path and clears it. Each prepared path is
 * therefore handled at most once. A file that is still empty when getImage runs is deleted and not
 * reported.
 */
package com.lornevel.lib.imagepicker.camera;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.lornevel.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Sends the shot to a new JPEG file in the app's Pictures folder, shared with the camera app
 * through the app's FileProvider.
 */
public class DefaultCameraModule implements CameraModule {

    private String currentImagePath;

    @Override
    public Intent getCameraIntent(Context context) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no activity can handle the capture intent, null is returned before any folder or
        // path is prepared.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir returns null when shared storage is unavailable, so internal storage
        // is used instead.
        if (dir == null) dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        File file = new File(dir, name);
        currentImagePath = file.getAbsolutePath();

        Uri uri = Utils.getFileUri(context, file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // These flags let the camera app write the shot through the content Uri and read it back.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    @Override
    public void getImage(Context context, Intent intent, OnImageReadyListener imageReadyListener) {
        String path = currentImagePath;
        // The path is cleared before the checks, so a second call, or a call with no prepared
        // intent, reports nothing.
        currentImagePath = null;
        if (path == null) return;
        File file = new File(path);
        // File.length() is 0 both for a missing file and for an empty one; either way, nothing is
        // passed to the listener.
        if (file.length() == 0) {
            file.delete();
            return;
        }
        // Asks the media scanner to index the new file before the listener gets the path.
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
        imageReadyListener.onImageReady(path);
    }
}
