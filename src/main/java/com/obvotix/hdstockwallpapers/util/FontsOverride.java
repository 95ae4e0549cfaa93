/*
 * Replaces one of Typeface's static font fields by reflection with a font loaded from assets.
 * Later reads of that constant then get the asset font.
 */
package com.obvotix.hdstockwallpapers.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

public class FontsOverride {

    /**
     * Replaces the Typeface constant named staticTypefaceFieldName (DEFAULT, SERIF...) with the
     * font in the given asset.
     */
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        try {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (Exception e) {
            // Any failure, such as a missing asset or an unknown field name, is logged, and the
            // typeface keeps its old value.
            Log.e("FontsOverride", "Cannot set " + staticTypefaceFieldName + " to " + fontAssetName, e);
        }
    }
}
