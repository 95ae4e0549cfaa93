/*
 * Serializable category node: an id, a name and the wallpapers in that category, stored and
 * restored as a unit.
 */
package com.obvotix.hdstockwallpapers.core;

import java.io.Serializable;
import java.util.ArrayList;

public class NodeCategory implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Node ID.
     */
    public int _id;

    /**
     * Node name.
     */
    public String name;

    /**
     * Node wallpaperList.
     */
    public ArrayList<NodeWallpaper> wallpaperList;

}
