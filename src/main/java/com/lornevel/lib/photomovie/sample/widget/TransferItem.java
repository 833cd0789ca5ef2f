package com.lornevel.lib.photomovie.sample.widget;

import com.lornevel.lib.photomovie.PhotoMovieFactory;

/**
 * A row of the transition list: icon, name and the movie type it builds.
 */
public class TransferItem {
    public int imgRes;
    public String name;
    public PhotoMovieFactory.PhotoMovieType type;

    public TransferItem(int imgRes, String name, PhotoMovieFactory.PhotoMovieType type) {
        this.imgRes = imgRes;
        this.name = name;
        this.type = type;
    }
}
