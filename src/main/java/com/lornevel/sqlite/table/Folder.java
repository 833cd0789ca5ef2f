package com.lornevel.sqlite.table;

/**
 * A folder (album) of memos, a row of the folder table. Folder 1 is the default folder. The image is
 * a bundled "album_NN" drawable name or a file name in PathUtils.DIRECTORY_COVER.
 */
public class Folder {

    private int id;
    private String name = "";
    private String color = "";
    private String image = "album_01";
    private int position;

    public Folder() {
    }

    public Folder(int id, String name, String color, int position) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.position = position;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** "#RRGGBB". */
    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
