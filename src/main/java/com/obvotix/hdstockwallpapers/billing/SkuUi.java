/*
 * Wraps a billing Sku together with an optional purchase token for display in the product list. It
 * also holds helpers that shorten a product title and map a product id to an icon.
 */
package com.obvotix.hdstockwallpapers.billing;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obvotix.hdstockwallpapers.R;

import org.solovyev.android.checkout.Sku;

public class SkuUi {


    public final Sku sku;
    @Nullable
    final String token;

    private SkuUi(Sku sku, @Nullable String token) {
        this.sku = sku;
        this.token = token;
    }

    @NonNull
    public static SkuUi create(Sku sku, @Nullable String token) {
        return new SkuUi(sku, token);
    }

    @NonNull
    public static String getTitle(@NonNull Sku sku) {
        final int start = sku.title.indexOf("(");
        if (start > 0) {
            if (sku.title.charAt(start - 1) == ' ') {
                return sku.title.substring(0, start - 1);
            } else {
                return sku.title.substring(0, start);
            }
        } else {
            return sku.title;
        }
    }


    /**
     * Maps a product id to its icon drawable; any id not listed gives 0, which is not a valid
     * resource id.
     */
    public static int getIconResId(@NonNull String sku) {
        int iconResId = 0;

        switch (sku) {
            case "premium":
                iconResId = R.drawable.premium_01;
                break;
            case "diamond":
                iconResId = R.drawable.premium_02;
                break;
            case "king":
                iconResId = R.drawable.premium_03;
                break;
            case "infinity":
                iconResId = R.drawable.premium_04;
                break;

        }


        return iconResId;
    }

    public boolean isPurchased() {
        return token != null;
    }
}
