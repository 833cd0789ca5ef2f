package com.lornevel.lib.zip.leo618;

/** Progress of a ZipManager job, called on the main thread. */
public interface IZipCallback {

    void onStart();

    /** percentDone goes from 0 to 100. */
    void onProgress(int percentDone);

    void onFinish(boolean success);
}
