package com.lornevel.sqlite.table;

/**
 * A tag, a row of the tag table. Memos name their tags in Memo.tag as "―a―b―". The colour is six hex
 * digits without '#'; the image is a file name in PathUtils.DIRECTORY_COVER or "".
 */
public class Tag {

    private int id;
    private String name = "";
    private String color = "";
    private String image = "";
    private int position;

    public Tag() {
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
