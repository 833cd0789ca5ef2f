package com.lornevel.lib.photomovie.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The photos of a movie, in the order they are shown.
 */
public class PhotoSource {
    private final List<PhotoData> mPhotoDatas;

    public PhotoSource(List<PhotoData> photoDatas) {
        mPhotoDatas = new ArrayList<>(photoDatas);
    }

    public int size() {
        return mPhotoDatas.size();
    }

    public PhotoData get(int index) {
        return mPhotoDatas.get(index);
    }

    public List<PhotoData> getSourceData() {
        return mPhotoDatas;
    }
}
