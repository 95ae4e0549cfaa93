/*
 * Turns the manifest JSON into NodeCategory lists for the wallpaper screens and into drawer rows
 * with per-category counts. Both walks go through categories() and wallpapers(), which turn a null
 * manifest or an absent array into an empty array. In that case either method returns an empty
 * list instead of failing. Absent string fields come back from optString with its default.
 */
package com.obvotix.hdstockwallpapers.core;

import com.obvotix.hdstockwallpapers.fragment.adapters.DrawerListModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the wallpaper manifest:
 * {"categories": [{"id": 1, "name": "...", "wallpapers": [{"name": "...", "author": "...",
 * "url": "...", "thumb": "...", "cover": "..."}]}]}. A missing array reads as empty.
 */
public class ManifestParser {

    public ArrayList<NodeCategory> getResults(JSONObject manifest) {
        ArrayList<NodeCategory> categories = new ArrayList<>();
        JSONArray array = categories(manifest);
        for (int i = 0; i < array.length(); i++) {
            JSONObject category = array.optJSONObject(i);
            NodeCategory node = new NodeCategory();
            // A category with no id takes its position in the array, so the third one gets 2.
            node._id = category.optInt("id", i);
            node.name = category.optString("name");
            node.wallpaperList = new ArrayList<>();
            JSONArray wallpapers = wallpapers(category);
            for (int j = 0; j < wallpapers.length(); j++) {
                JSONObject wallpaper = wallpapers.optJSONObject(j);
                NodeWallpaper item = new NodeWallpaper();
                item.name = wallpaper.optString("name");
                item.author = wallpaper.optString("author");
                item.url = wallpaper.optString("url");
                // The image fallbacks chain: thumb defaults to url, and cover defaults to thumb.
                // An entry with only url "u" therefore gets "u" for all three.
                item.thumbUrl = wallpaper.optString("thumb", item.url);
                item.coverUrl = wallpaper.optString("cover", item.thumbUrl);
                node.wallpaperList.add(item);
            }
            categories.add(node);
        }
        return categories;
    }

    /**
     * One drawer item per category, in the manifest's order.
     */
    public ArrayList<DrawerListModel> getDrawerItems(JSONObject manifest) {
        ArrayList<DrawerListModel> items = new ArrayList<>();
        JSONArray array = categories(manifest);
        for (int i = 0; i < array.length(); i++) {
            JSONObject category = array.optJSONObject(i);
            // The counter is the wallpaper count as text, for example "12" for twelve entries.
            items.add(new DrawerListModel(category.optString("name"),
                    String.valueOf(wallpapers(category).length())));
        }
        return items;
    }

    private static JSONArray categories(JSONObject manifest) {
        // A null manifest and a manifest with no categories array both give an empty array, so the
        // loops run zero times.
        JSONArray array = manifest == null ? null : manifest.optJSONArray("categories");
        return array == null ? new JSONArray() : array;
    }

    private static JSONArray wallpapers(JSONObject category) {
        JSONArray array = category.optJSONArray("wallpapers");
        return array == null ? new JSONArray() : array;
    }
}
