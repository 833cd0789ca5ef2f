package com.lornevel.sqlite.table;

/**
 * A settings row of the cover table with a fixed id: 1 the profile (avatar file, nickname), 2 the
 * login background file, 3 the memo backgrounds ("―"-joined images, "―"-joined colours), 4 the fonts
 * ("―"-joined names in the name field).
 */
public class Cover {

    private final int id;
    private String image;
    private String name;

    public Cover(int id, String image, String name) {
        this.id = id;
        this.image = image;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
