package com.lornevel.photos.model;

import java.util.ArrayList;

/**
 * One entry's group of photos: the entry id, a date text, a name (a title or a folder id) and
 * the photo tiles.
 */
public class ItemList {

    private final int memoId;
    private final String date;
    private final String itemName;
    private final ArrayList<ItemImage> images;

    public ItemList(int memoId, String date, String itemName, ArrayList<ItemImage> images) {
        this.memoId = memoId;
        this.date = date;
        this.itemName = itemName;
        this.images = images;
    }

    public int getMemoId() {
        return memoId;
    }

    public String getDate() {
        return date;
    }

    public String getItemName() {
        return itemName;
    }

    public ArrayList<ItemImage> getImages() {
        return images;
    }
}
