/*
 * Holds a menu entry's label, image resource id, url, selected flag, type code and limitHost
 * string. The string getters return "" in place of null.
 */
package com.valleno.core.bean;

/**
 * One entry of the "more" menu; type 0 is usable, 1 disabled.
 */
public class VideoMoreBean {
    private String name;
    private int image;
    private String url;
    private boolean select;
    /**
     * Defaults to 0, so an entry never given a type counts as usable.
     */
    private int type;
    /**
     * Kept as a string and read back as "" when unset.
     */
    private String limitHost;

    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public String getUrl() {
        return url == null ? "" : url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLimitHost() {
        return limitHost == null ? "" : limitHost;
    }

    public void setLimitHost(String limitHost) {
        this.limitHost = limitHost;
    }
}
