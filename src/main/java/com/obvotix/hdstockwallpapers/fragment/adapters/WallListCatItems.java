package com.obvotix.hdstockwallpapers.fragment.adapters;

/**
 * Wallpaper Category List Item
 */
public class WallListCatItems {
    /**
     * Holds one category row. WallCatAdapter reads the title and the thumbnail URL.
     */
    private String mTitle;
    private String mThumbUrl;
    private int mSize;

    /**
     * WallListCat Constructor
     *
     * @param title    Title of Category
     * @param size     Quantity of Wallpaper for Category
     * @param thumbUrl URL for Category thumb
     */
    public WallListCatItems(String title, int size, String thumbUrl) {
        // The constructor takes title, size, thumbUrl, in that order, so the count sits between
        // the two strings.
        this.mTitle = title;
        this.mThumbUrl = thumbUrl;
        this.mSize = size;
    }


    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getThumbURL() {
        return mThumbUrl;
    }

    public void setThumbURL(String url) {
        this.mThumbUrl = url;
    }

    public int getSize() {
        return mSize;
    }

    public void setSize(int size) {
        this.mSize = size;
    }


}
