/*
 * Holds one photo's id, path and caption plus the column span, row span and position the mosaic
 * uses. The Parcel constructor and writeToParcel move all six fields, with CREATOR rebuilding an
 * image from a Parcel.
 */
package com.lornevel.photos.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lornevel.lib.asymmetricgridview.AsymmetricItem;

/**
 * One photo tile: the file path, its caption and its span in the photo mosaic.
 */
public class ItemImage implements AsymmetricItem {

    private final int id;
    private final String path;
    private final String caption;
    /**
     * Spans start at 1, so an image left as it is becomes a 1x1 tile; a 2x2 tile needs both
     * setters called with 2.
     */
    private int columnSpan = 1;
    private int rowSpan = 1;
    private int position;

    public ItemImage(int id, String path, String caption) {
        this.id = id;
        this.path = path;
        this.caption = caption;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A new field must go at the
     * same spot in both methods.
     */
    protected ItemImage(Parcel in) {
        id = in.readInt();
        path = in.readString();
        caption = in.readString();
        columnSpan = in.readInt();
        rowSpan = in.readInt();
        position = in.readInt();
    }

    public int getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getCaption() {
        return caption;
    }

    @Override
    public int getColumnSpan() {
        return columnSpan;
    }

    public void setColumnSpan(int columnSpan) {
        this.columnSpan = columnSpan;
    }

    @Override
    public int getRowSpan() {
        return rowSpan;
    }

    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(path);
        dest.writeString(caption);
        dest.writeInt(columnSpan);
        dest.writeInt(rowSpan);
        dest.writeInt(position);
    }

    /**
     * Parcel finds the class's public static CREATOR to rebuild objects, including arrays through
     * newArray.
     */
    public static final Creator<ItemImage> CREATOR = new Creator<ItemImage>() {
        @Override
        public ItemImage createFromParcel(Parcel in) {
            return new ItemImage(in);
        }

        @Override
        public ItemImage[] newArray(int size) {
            return new ItemImage[size];
        }
    };
}
