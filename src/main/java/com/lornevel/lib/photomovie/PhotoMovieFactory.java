package com.lornevel.lib.photomovie;

import com.lornevel.lib.photomovie.model.PhotoSource;

/**
 * Builds a movie from photos with one of the transitions.
 */
public class PhotoMovieFactory {

    public enum PhotoMovieType {
        /** The next photo opens over the last one in four window strips. */
        WINDOW,
        /** The next photo fades in over the last one. */
        GRADIENT,
        /** Each photo zooms slowly and the next one slides in from the right. */
        SCALE_TRANS,
        /** The next photo opens from the centre while the last one fades away. */
        THAW,
        /** Each photo zooms in; the last one grows and fades off the next one. */
        SCALE,
        /** The other transitions take turns, one per photo change. */
        MIX
    }

    public static PhotoMovie generatePhotoMovie(PhotoSource photoSource, PhotoMovieType type) {
        return new PhotoMovie(photoSource, type);
    }
}
