/*
 * Checks that ManifestParser turns small JSON manifests into NodeCategory lists and
 * DrawerListModel rows. It also checks that UtilCat's getters give empty lists when both their
 * static fields and the Paper store are empty.
 */
package com.obvotix.hdstockwallpapers.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvotix.hdstockwallpapers.ThemeApp;
import com.obvotix.hdstockwallpapers.fragment.adapters.DrawerListModel;

import io.paperdb.Paper;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManifestParserTest {

    @Test
    public void parsesCategoriesAndOneDrawerItemEachInOrder() throws Exception {
        // The second category has no id and no wallpapers key, so the parser's defaults are
        // tested.
        JSONObject manifest = new JSONObject("{\"categories\":["
                + "{\"id\":7,\"name\":\"Sea\",\"wallpapers\":[{\"name\":\"Wave\",\"author\":\"Ida\",\"url\":\"u\",\"thumb\":\"t\"}]},"
                + "{\"name\":\"Empty\"}]}");
        ArrayList<NodeCategory> categories = new ManifestParser().getResults(manifest);
        ArrayList<DrawerListModel> drawer = new ManifestParser().getDrawerItems(manifest);

        assertEquals(7, categories.get(0)._id);
        NodeWallpaper wave = categories.get(0).wallpaperList.get(0);
        // With no cover key in the JSON, coverUrl takes the thumb value "t".
        assertEquals("Wave|Ida|u|t|t", wave.name + "|" + wave.author + "|" + wave.url + "|" + wave.thumbUrl + "|" + wave.coverUrl);
        assertEquals(1, categories.get(1)._id);
        assertTrue(categories.get(1).wallpaperList.isEmpty());
        assertEquals("Sea", drawer.get(0).getTitle());
        // Each drawer counter is the category's wallpaper count as a string: "1" for Sea and "0"
        // for Empty.
        assertEquals("1", drawer.get(0).getCounter());
        assertEquals("0", drawer.get(1).getCounter());
    }

    @Test
    public void aManifestWithoutCategoriesGivesEmptyLists() throws Exception {
        assertTrue(new ManifestParser().getResults(new JSONObject("{\"wallpapers\":[]}")).isEmpty());
        // A null manifest is accepted and gives an empty drawer list.
        assertTrue(new ManifestParser().getDrawerItems(null).isEmpty());
    }

    @Test
    public void anEmptyCacheReadsAsEmptyLists() {
        Paper.init(ThemeApp.getAppContext());
        // The store is wiped and the static caches nulled, so the getters cannot answer from lists
        // left by an earlier test.
        Paper.book().destroy();
        UtilCat.mDataCat = null;
        UtilCat.mDataCats = null;
        UtilCat.mDrawerListItems = null;
        assertTrue(UtilCat.getValue(ThemeApp.getAppContext()).isEmpty());
        assertTrue(UtilCat.getWallCats(ThemeApp.getAppContext()).isEmpty());
        assertTrue(UtilCat.getDrawerItems(ThemeApp.getAppContext()).isEmpty());
    }
}
