/*
 * Holds the two strings of one drawer row. The fixed serialVersionUID keeps serialized forms
 * readable as long as the fields stay compatible.
 */
package com.obvotix.hdstockwallpapers.fragment.adapters;

import java.io.Serializable;

/**
 * One drawer row: a category's title and its wallpaper count.
 */
public class DrawerListModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    /**
     * This is already formatted text, such as "12", not a number.
     */
    private String counter;

    public DrawerListModel(String title, String counter) {
        this.title = title;
        this.counter = counter;
    }

    public String getTitle() {
        return title;
    }

    public String getCounter() {
        return counter;
    }
}
