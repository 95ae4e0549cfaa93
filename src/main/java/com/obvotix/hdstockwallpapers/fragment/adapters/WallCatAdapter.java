/*
 * Shows one RecyclerView list that mixes wallpaper category cards with native ads. getItemViewType
 * picks a row type from the class of each list element, and onCreateViewHolder inflates the
 * matching layout. onBindViewHolder then casts the element again and fills the holder. Ads are
 * handed to the ad view. Categories get their title, a card colour from the theme, and a thumbnail
 * loaded asynchronously behind a spinner, and each new position fades in once. Taps on category
 * rows log an event and pass the bound position to the OnTapListener set through setOnTapListener.
 */
package com.obvotix.hdstockwallpapers.fragment.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appodeal.ads.NativeAd;
import com.appodeal.ads.native_ad.views.NativeAdViewAppWall;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.firebase.crash.FirebaseCrash;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obvotix.hdstockwallpapers.MainActivity;
import com.obvotix.hdstockwallpapers.R;
import com.obvotix.hdstockwallpapers.util.Colors;

import java.util.List;

/**
 * Wallpaper Categories (WallCat) Adapter, with native ads mixed into the list
 */
public class WallCatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row type ids. An element of any class other than NativeAd is treated as a category (see
     * getItemViewType).
     */
    private static final int NATIVE_EXPRESS_AD_VIEW_TYPE = 1;
    private static final int WALL_CAT_VIEW_TYPE = 2;
    /**
     * Used for theme colours and cast to MainActivity when inflation runs out of memory, so it
     * must be a MainActivity.
     */
    Context context;
    private final String TAG = "WallCatAdapter";
    /**
     * Holds the caller's list itself. Its elements are expected to be WallListCatItems or
     * NativeAd.
     */
    private final List<Object> mRecyclerViewItems;
    private OnTapListener onTapListener;
    /**
     * Highest position animated so far. Starting at -1 lets position 0 animate on its first load.
     */
    private int lastPosition = -1;

    /**
     * WallCat Adapter Constructor
     *
     * @param context           Context of current activity
     * @param recyclerViewItems mRecyclerViewItems List for Object (categories and ads)
     */
    public WallCatAdapter(Context context, List recyclerViewItems) {
        // The raw List parameter is assigned to a List<Object> without a check, so element types
        // are only tested later, in getItemViewType.
        this.context = context;
        mRecyclerViewItems = recyclerViewItems;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The type is recomputed from the element at this position. It matches the holder's type
        // as long as the list has not changed since the holder was created.
        int viewType = getItemViewType(position);
        switch (viewType) {
            case NATIVE_EXPRESS_AD_VIEW_TYPE:
                Log.d(TAG, "NATIVE_EXPRESS_AD_VIEW_TYPE");
                NativeExpressAdViewHolder nativeExpressHolder = (NativeExpressAdViewHolder) holder;
                // The ad object is set on the ad view each time the row is bound, including when a
                // recycled holder is reused.
                NativeAd adView = (NativeAd) mRecyclerViewItems.get(position);
                nativeExpressHolder.nativeAdView.setNativeAd(adView);
                break;
            case WALL_CAT_VIEW_TYPE:

                Log.d(TAG, "WALL_CAT_VIEW_TYPE");
                final WallCatViewHolder wallCatViewHolder = (WallCatViewHolder) holder;
                // Any element that is not a NativeAd reaches this branch, and the cast requires a
                // WallListCatItems.
                final WallListCatItems wallListCatItem = (WallListCatItems) mRecyclerViewItems.get(position);


                // The card colour is read from the current theme attribute on every bind, so
                // recycled cards follow the active theme.
                wallCatViewHolder.cardView.setCardBackgroundColor(
                        Colors.getThemeColor(context, R.attr.app_card_background));

                final ImageLoader imageLoader = ImageLoader.getInstance();
                wallCatViewHolder.catTitle.setText(wallListCatItem.getTitle());

                try {
                    // The loader ties the URL to this ImageView. The listener shows the spinner at
                    // the start, hides it on success or failure, and triggers the fade-in only on
                    // success.
                    imageLoader.displayImage(wallListCatItem.getThumbURL(), wallCatViewHolder.imageView, new SimpleImageLoadingListener() {


                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            Log.i(TAG, "onLoadingStarted");

                            wallCatViewHolder.progress.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            Log.i(TAG, "onLoadingFailed");
                            Log.i(TAG, failReason.getType().name());
                            wallCatViewHolder.progress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            Log.i(TAG, "onLoadingComplete");
                            wallCatViewHolder.progress.setVisibility(View.GONE);
                            // position is the value captured when the row was bound, so the
                            // fade-in check uses that index.
                            setAnimation(wallCatViewHolder.cardView, position);
                        }

                    });
                } catch (OutOfMemoryError e) {
                    // If starting the load runs out of memory, the adapter asks for garbage
                    // collection, reports the error to FirebaseCrash, and hides the spinner so the
                    // row does not spin forever.
                    System.gc();
                    FirebaseCrash.log("Out of memory exception");
                    FirebaseCrash.report(e);
                    wallCatViewHolder.progress.setVisibility(View.GONE);
                }


                // A new listener is set on every bind and replaces the one the recycled view held
                // for its previous position.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        // With no listener set, a tap does nothing and no event is logged.
                        if (onTapListener != null) {
                            // Log a "view_item" event for the tapped category
                            MainActivity.logEvents(WallCatAdapter.class.getSimpleName(), wallListCatItem.getTitle(), "view_item");
                            // The listener receives the position captured at bind time, which
                            // indexes mRecyclerViewItems, ads included.
                            onTapListener.onTapView(position);
                        } else {
                            return;
                        }


                    }
                });

                break;
        }
    }

    /**
     * Since lastPosition only grows, each position fades in at most once per adapter. For example,
     * with rows 0 to 5 already loaded, lastPosition is 5, so binding row 2 again while scrolling
     * up plays no animation.
     */
    private void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            YoYo.with(Techniques.FadeIn)
                    .duration(500)
                    .playOn(viewToAnimate);
            lastPosition = position;
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case WALL_CAT_VIEW_TYPE:

                View menuItemLayoutView = null;
                try {
                    // On OutOfMemoryError the error is reported and the activity is told to
                    // recreate itself.
                    menuItemLayoutView = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.fragment_wall_cat_list_item, viewGroup, false);
                } catch (OutOfMemoryError e) {
                    System.gc();
                    FirebaseCrash.report(e);
                    FirebaseCrash.log("Out of memory exception");
                    ((MainActivity) context).recreate();
                }
                viewHolder = new WallCatViewHolder(menuItemLayoutView);
                break;

            case NATIVE_EXPRESS_AD_VIEW_TYPE:
            // Any type id other than WALL_CAT_VIEW_TYPE gets the ad container layout.
            default:
                View nativeExpressLayoutView = LayoutInflater.from(
                        viewGroup.getContext()).inflate(R.layout.native_express_ad_container,
                        viewGroup, false);
                viewHolder = new NativeExpressAdViewHolder(nativeExpressLayoutView);

                break;
        }
        return viewHolder;
    }

    /**
     * Determines the view type for the given position.
     */
    @Override
    public int getItemViewType(int position) {
        // The decision rests on the element's class. NativeAd gives type 1, and WallListCatItems
        // or anything else gives type 2.
        Object recyclerViewItem = mRecyclerViewItems.get(position);
        if (recyclerViewItem instanceof WallListCatItems) {
            return WALL_CAT_VIEW_TYPE;
        } else if (recyclerViewItem instanceof NativeAd) {
            return NATIVE_EXPRESS_AD_VIEW_TYPE;
        }
        return WALL_CAT_VIEW_TYPE;
    }


    @Override
    public int getItemCount() {
        // The count includes both category and ad entries.
        return mRecyclerViewItems.size();
    }

    public void setOnTapListener(OnTapListener onTapListener) {
        this.onTapListener = onTapListener;
    }

    /**
     * WallCat Adapter View Holder Class Extends RecyclerView View Holder Class
     */
    public static class WallCatViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progress;
        ImageView imageView;
        CardView cardView;
        TextView catTitle;

        /**
         * Child views are looked up once per inflated row and then reused on every bind.
         */
        public WallCatViewHolder(View itemView) {
            super(itemView);
            progress = (ProgressBar) itemView.findViewById(R.id.progress);
            imageView = (ImageView) itemView.findViewById(R.id.wall_image);
            cardView = (CardView) itemView.findViewById(R.id.cardview);
            catTitle = (TextView) itemView.findViewById(R.id.cat_text);
        }
    }

    /**
     * View holder for a native ad item.
     */
    public static class NativeExpressAdViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        NativeAdViewAppWall nativeAdView;

        /**
         * Finds the card and the ad view inside the native_express_ad_container layout.
         */
        NativeExpressAdViewHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.ad_card_view);
            nativeAdView = (NativeAdViewAppWall) view.findViewById(R.id.native_ad_view_news_feed);
        }

    }


}
