package com.lornevel.lib.photomovie.util;

import android.util.Log;

/**
 * Error log of the movie library.
 */
public class MLog {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
