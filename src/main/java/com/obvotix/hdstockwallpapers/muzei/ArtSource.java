/*
 * A Muzei art source that pools the wallpapers of every cached category, publishes one picked at
 * random and schedules the next update after the stored interval. Muzei calls onTryUpdate for
 * scheduled updates and for the next-artwork command that onCreate registers.
 */
package com.obvotix.hdstockwallpapers.muzei;

import android.content.Intent;
import android.net.Uri;

import com.google.android.apps.muzei.api.Artwork;
import com.google.android.apps.muzei.api.RemoteMuzeiArtSource;
import com.obvotix.hdstockwallpapers.core.NodeCategory;
import com.obvotix.hdstockwallpapers.core.NodeWallpaper;
import com.obvotix.hdstockwallpapers.core.UtilCat;
import com.obvotix.hdstockwallpapers.util.PrefHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Muzei art source: publishes a random wallpaper of the cached categories, then schedules the
 * next change after the interval chosen in MuzeiSettings.
 */
public class ArtSource extends RemoteMuzeiArtSource {

    private static final String SOURCE_NAME = "HDStockWallpapersArtSource";
    private final Random random = new Random();

    public ArtSource() {
        super(SOURCE_NAME);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Offers Muzei's built-in next-artwork command, which leads to another onTryUpdate.
        setUserCommands(BUILTIN_COMMAND_ID_NEXT_ARTWORK);
    }

    @Override
    protected void onTryUpdate(int reason) throws RetryException {
        List<NodeWallpaper> wallpapers = new ArrayList<>();
        ArrayList<NodeCategory> categories = UtilCat.getValue(this);
        if (categories != null) {
            for (NodeCategory category : categories) {
                // A category with no list is skipped instead of failing the update.
                if (category.wallpaperList != null) wallpapers.addAll(category.wallpaperList);
            }
        }
        if (wallpapers.isEmpty()) {
            // With nothing cached, RetryException asks Muzei to try the update again later.
            throw new RetryException();
        }
        // nextInt(size) gives 0 to size-1. Each pick is independent, so the same wallpaper can
        // come twice in a row.
        NodeWallpaper wallpaper = wallpapers.get(random.nextInt(wallpapers.size()));
        // The url serves as image, token and view link, so the published artwork is identified by
        // its url.
        publishArtwork(new Artwork.Builder()
                .title(wallpaper.name)
                .byline(wallpaper.author)
                .imageUri(Uri.parse(wallpaper.url))
                .token(wallpaper.url)
                .viewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(wallpaper.url)))
                .build());
        // The next change is timed from now; a 6-hour timer schedules it 21,600,000 ms later.
        scheduleUpdate(System.currentTimeMillis() + PrefHelper.getTimer(this));
    }
}
