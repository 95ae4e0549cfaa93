/*
 * Binds SkuUi items to sku_item rows and reuses a recycled row when the list passes one in.
 */
package com.obvotix.hdstockwallpapers.billing;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvotix.hdstockwallpapers.R;

/**
 * One row a SKU: its icon, title and price, or that it is bought.
 */
public class SkusAdapter extends ArrayAdapter<SkuUi> {

    public SkusAdapter(Context context) {
        super(context, R.layout.sku_item);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.sku_item, parent, false);
        // Icon, title and price are all set on each call, so a recycled row keeps nothing from its
        // earlier item. A purchased SKU shows the sku_purchased string in place of its price.
        SkuUi skuUi = getItem(position);
        ((ImageView) view.findViewById(R.id.sku_icon)).setImageResource(SkuUi.getIconResId(skuUi.sku.id));
        ((TextView) view.findViewById(R.id.sku_title)).setText(SkuUi.getTitle(skuUi.sku));
        ((TextView) view.findViewById(R.id.sku_price)).setText(
                skuUi.isPurchased() ? getContext().getString(R.string.sku_purchased) : skuUi.sku.price);
        return view;
    }
}
