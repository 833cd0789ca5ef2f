package com.lornevel.lib.photomovie.model;

/**
 * Extra text shown with a photo; description is its caption.
 */
public class PhotoInfo {
    public String description;
}
