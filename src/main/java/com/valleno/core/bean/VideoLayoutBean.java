/*
 * Holds a layout row's image resource id, label and selected flag. getName returns "" in place of
 * null, and the int and boolean fields stay 0 and false until set.
 */
package com.valleno.core.bean;

/**
 * One row of the layout dialog: its picture and name.
 */
public class VideoLayoutBean {
    private int image;
    private String name;
    private boolean select;

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
