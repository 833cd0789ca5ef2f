/*
 * Holds one memo row in mutable fields, each with a getter and setter, so code can fill a Memo
 * field by field and read it back; every String field starts as "" and both int fields start at 0,
 * so a new Memo returns no null unless a setter is given one.
 */
package com.lornevel.sqlite.table;

/**
 * One diary entry, a row of the memo table. The folder a memo belongs to is kept in the database
 * only (see ViviDBHelper.getMemoFolder / updateMemoFolder).
 */
public class Memo {

    /**
     * Stays 0 from the no-argument constructor until setId assigns the row id.
     */
    private int id;
    /**
     * created and edited are plain strings; nothing here parses or compares them.
     */
    private String created = "";
    private String edited = "";
    private String title = "";
    private String html = "";
    private String note = "";
    private String image = "";
    private String tag = "";
    private String color = "";
    private String font = "";
    /**
     * favorite and trashed are plain ints with no range check here.
     */
    private int favorite;
    private int trashed;

    /**
     * The only constructor, so every value arrives through the setters.
     */
    public Memo() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getEdited() {
        return edited;
    }

    public void setEdited(String edited) {
        this.edited = edited;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHtml() {
        return html;
    }

    /**
     * Stored as given with no check or trimming, like every setter here.
     */
    public void setHtml(String html) {
        this.html = html;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public int getFavorite() {
        return favorite;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public int getTrashed() {
        return trashed;
    }

    public void setTrashed(int trashed) {
        this.trashed = trashed;
    }
}
