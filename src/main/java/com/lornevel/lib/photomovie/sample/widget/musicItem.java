package com.lornevel.lib.photomovie.sample.widget;

import android.net.Uri;

/**
 * A row of the music list: icon number (index), icon, name and the track's uri.
 */
public class musicItem {
    public int index;
    public int imgRes;
    public String name;
    public Uri uri;

    public musicItem(int imgRes, String name, Uri uri) {
        this(-1, imgRes, name, uri);
    }

    public musicItem(int index, int imgRes, String name, Uri uri) {
        this.index = index;
        this.imgRes = imgRes;
        this.name = name;
        this.uri = uri;
    }
}
