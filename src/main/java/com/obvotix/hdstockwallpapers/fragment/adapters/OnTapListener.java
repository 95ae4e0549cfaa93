/*
 * Callback that receives the adapter position of a tapped row.
 */
package com.obvotix.hdstockwallpapers.fragment.adapters;

public interface OnTapListener {

    void onTapView(int pos);
}
