/*
 * Shows wallpapers as cards and lets a long press set one as the device wallpaper. Binding loads
 * the thumbnail, then shows the name and tints a bar with the thumbnail's vibrant colour; a tap
 * passes the position to the OnTapListener. A long press loads the full image at node.url behind a
 * cancellable dialog. On success the bitmap goes into loadedBitmap, and startImageTask creates an
 * ImageTask that calls WallpaperManager.setBitmap in the background and then shows a Snackbar. The
 * context must be a MainActivity, and MainActivity.activity must be set, because dialogs,
 * Snackbars and the wallpaper manager all rely on them.
 */
package com.obvotix.hdstockwallpapers.fragment.adapters;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.appodeal.ads.Appodeal;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obvotix.hdstockwallpapers.MainActivity;
import com.obvotix.hdstockwallpapers.R;
import com.obvotix.hdstockwallpapers.ThemeApp;
import com.obvotix.hdstockwallpapers.core.NodeWallpaper;
import com.obvotix.hdstockwallpapers.fragment.WallpaperCatFrag;
import com.obvotix.hdstockwallpapers.util.ApplyTheme;
import com.obvotix.hdstockwallpapers.util.Colors;
import com.obvotix.hdstockwallpapers.util.Utils;

import java.io.IOException;
import java.util.List;

/**
 * Wallpaper List Adapter
 */
public class WallListAdapter extends RecyclerView.Adapter<WallListAdapter.ViewHolder> {


    /**
     * Used to build dialogs, read the theme and strings, and cast to MainActivity for the
     * isFinishing checks.
     */
    Context context;
    private final String TAG = "WallListAdapter";
    /**
     * Indexed by adapter position. Its size is the item count.
     */
    private final List<NodeWallpaper> rowItem;
    private OnTapListener onTapListener;
    /**
     * Highest position animated so far. The value -1 lets position 0 fade in.
     */
    private int lastPosition = -1;
    /**
     * The last full-size image loaded by a long press. Each ImageTask takes it when created, so
     * overlapping long presses apply their own images.
     */
    private Bitmap loadedBitmap;
    /**
     * Holds the task from the most recent startImageTask call. The cancel button in an apply
     * dialog cancels the task held here.
     */
    ImageTask mImageTask;


    /**
     * WallList Adapter Constructor
     *
     * @param context  Context of current activity
     * @param rowItems rowItem ArrayList
     */
    public WallListAdapter(Context context, List<NodeWallpaper> rowItems) {
        this.context = context;
        rowItem = rowItems;
    }


    @Override
    public WallListAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View itemLayoutView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.fragment_wall_list_item, null);

        return new WallListAdapter.ViewHolder(itemLayoutView);
    }


    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int i) {

        // The listener is replaced on every bind and passes the position captured for this bind.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (onTapListener != null) {
                    onTapListener.onTapView(i);
                } else {
                    return;
                }

            }
        });

        // node is captured by the long-press and thumbnail callbacks, so they act on the item
        // bound at this time.
        final NodeWallpaper node = rowItem.get(i);
        final ImageLoader imageLoader = ImageLoader.getInstance();
        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            // The download dialog belongs to this row's listener. It is created in
            // onLoadingStarted and dismissed when the load fails or completes.
            MaterialDialog dialog;

            @Override
            public boolean onLongClick(View v) {
                // loadImage has no target view. The listener receives the full-size bitmap, which
                // is then applied as the wallpaper.
                imageLoader.loadImage(node.url, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                         /* Set Loading Dialog */
                        dialog = new MaterialDialog.Builder(context)
                                .title(context.getString(R.string.wallpaper_dialog_downloading))
                                .negativeText(context.getString(R.string.cancel))
                                .customView(R.layout.dialog_loading, false)
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onNegative(MaterialDialog dialog) {
                                        // Cancels this request only: loadImage's target is a
                                        // NonViewAware, whose id is its URI's hash.
                                        imageLoader.cancelDisplayTask(new NonViewAware(imageUri, new ImageSize(0, 0), ViewScaleType.CROP));
                                        // Closes the download dialog straight away. The cancelled
                                        // load reports through onLoadingCancelled, which does
                                        // nothing.
                                        dialog.dismiss();
                                    }
                                })
                                .theme(getDialogTheme())
                                .build();

                        dialog.show();
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        Log.i(TAG, failReason.getType().name());
                        // The dialog is dismissed only while the activity is not finishing. The
                        // error Snackbar is shown either way.
                        if (!((MainActivity) context).isFinishing()) {
                            dialog.dismiss();
                        }
                        Snackbar.make(MainActivity.activity.findViewById(android.R.id.content),
                                context.getString(R.string.wallpaper_error), Snackbar.LENGTH_LONG).show();
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Must be stored before startImageTask, because the new ImageTask reads
                        // loadedBitmap when it is constructed.
                        loadedBitmap = loadedImage;
                        if (!((MainActivity) context).isFinishing()) {
                            dialog.dismiss();
                        }
                        startImageTask(node);
                    }

                    // Reached after the dialog's cancel button. That button has already dismissed
                    // the dialog, so nothing is left to do.
                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        });

        viewHolder.cardView.setCardBackgroundColor(Colors.getThemeColor(context, R.attr.app_card_background));
        // On API 19 and below the card corners are made square by setting the radius to 0.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
            viewHolder.cardView.setRadius(0);

        // The title is set only after the thumbnail loads successfully. A recycled row drops the
        // previous item's title and bar color first.
        viewHolder.textView.setText(null);
        viewHolder.wallbar.setBackgroundColor(Color.TRANSPARENT);
        imageLoader.displayImage(node.thumbUrl, viewHolder.imageView,
                new SimpleImageLoadingListener() {


                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                        // Shown while the thumbnail loads and hidden in both outcomes.
                        viewHolder.progress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        viewHolder.progress.setVisibility(View.GONE);
                        Log.i(TAG, failReason.getType().name());
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        Log.i(TAG, imageUri);
                        viewHolder.progress.setVisibility(View.GONE);
                        viewHolder.textView.setText(node.name);
                        // The palette is computed off the main thread. Without a vibrant swatch,
                        // the bar stays transparent.
                        Palette.generateAsync(loadedImage, new Palette.PaletteAsyncListener() {
                            @Override
                            public void onGenerated(Palette palette) {
                                Palette.Swatch vibrant = palette.getVibrantSwatch();
                                if (vibrant != null) {
                                    viewHolder.wallbar.setBackgroundColor(vibrant.getRgb());
                                }
                            }
                        });
                        // Only positions past lastPosition fade in, as with the other adapter.
                        setAnimation(viewHolder.imageView, i);
                    }

                });
    }


    /**
     * Positions fade in once, in increasing order. With lastPosition at 7, binding position 3 is
     * skipped and binding position 8 animates and sets lastPosition to 8.
     */
    private void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            YoYo.with(Techniques.FadeInUp)
                    .duration(500)
                    .playOn(viewToAnimate);
            lastPosition = position;
        }
    }


    /**
     * An AsyncTask can run only once, so each apply builds a new ImageTask and replaces
     * mImageTask.
     */
    public void startImageTask(NodeWallpaper node) {
        mImageTask = new ImageTask(node);
        mImageTask.execute();
    }

    /**
     * An inner class, so it can read loadedBitmap, context and mImageTask from the adapter.
     */
    class ImageTask extends AsyncTask<Void, Void, Void> {
        MaterialDialog dialog;
        NodeWallpaper nodeWallpaper;
        Bitmap bitmap = loadedBitmap;
        /**
         * Stays null when setBitmap succeeds, and onPostExecute uses it to choose the Snackbar
         * message.
         */
        IOException error;

        public ImageTask(NodeWallpaper node) {
            this.nodeWallpaper = node;
        }

        @Override
        protected void onPreExecute() {
            // The apply dialog is built only for a MainActivity that is not finishing. Otherwise
            // the task runs with dialog still null, which the null checks below allow for.
            if (context != null && context instanceof MainActivity) {
                if (!((MainActivity) context).isFinishing()) {
                    dialog = new MaterialDialog.Builder(context)
                            .title(context.getString(R.string.wallpaper_dialog_apply))
                            .negativeText(context.getString(R.string.cancel))
                            .customView(R.layout.dialog_loading, false)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    // A cancelled AsyncTask skips onPostExecute, so no Snackbar
                                    // appears. This button dismisses the dialog instead.
                                    mImageTask.cancel(true);
                                    dialog.dismiss();
                                }
                            })
                            .theme(getDialogTheme())
                            .build();
                }
            }
            if (dialog != null)
                dialog.show();

        }

        @Override
        protected void onPostExecute(Void unused) {
            // Runs on the main thread after doInBackground, so it can touch the dialog and the
            // Snackbar.
            if (dialog != null)
                dialog.dismiss();
            // The Snackbar is anchored to the content view of MainActivity.activity, and the
            // wallpaper name is formatted into the message, or the error is shown.
            Snackbar.make(MainActivity.activity.findViewById(android.R.id.content), error != null ? context.getString(R.string.wallpaper_error) : String.format(context.getString(R.string.applied_wallpaper), nodeWallpaper.name)
                    , Snackbar.LENGTH_LONG).show();

            PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean(ThemeApp.ENABLE_MOBILE_ADS, true);
            if (false) {
                showInterstitial();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // setBitmap runs here, off the main thread, because writing a full-size wallpaper can
            // take a while. An IOException is kept for onPostExecute.
            WallpaperManager wpManager = WallpaperManager.getInstance(
                    MainActivity.activity);
            try {
                wpManager.setBitmap(bitmap);
            } catch (IOException e) {
                error = e;
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Theme value 0 gives light dialogs and any other value gives dark ones. Both the download
     * dialog and the apply dialog use it.
     */
    private Theme getDialogTheme() {
        int theme = ApplyTheme.getTheme(context);
        return theme == 0 ? Theme.LIGHT : Theme.DARK;

    }

    @Override
    public int getItemCount() {
        // One card per wallpaper in the list.
        return rowItem.size();
    }

    public void setOnTapListener(OnTapListener onTapListener) {
        this.onTapListener = onTapListener;
    }


    /**
     * Shows an Interstitial Ad when a full screen ad is due.
     */
    private void showInterstitial() {

        if (WallpaperCatFrag.isShowFullScreenAd()) {
            Utils.info(TAG, "Showing an Interstitial via APPO_DEAl.");
            Utils.info(TAG, "Showing an Interstitial Ad for " + WallpaperCatFrag.INTERSTITIAL_AD_COUNT + " times");
            Appodeal.show((Activity) context, 1);
        }


    }

    /**
     * WallList Adapter View Holder Class
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;

        /**
         * textView shows the wallpaper name. wallbar is only given a background colour, taken from
         * the palette.
         */
        TextView textView, wallbar;

        ProgressBar progress;
        CardView cardView;

        /**
         * Child views are looked up once per inflated row.
         */
        public ViewHolder(View itemView) {

            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.wall_image);
            textView = (TextView) itemView.findViewById(R.id.wall_title);
            wallbar = (TextView) itemView.findViewById(R.id.wall_bar);
            progress = (ProgressBar) itemView.findViewById(R.id.progress);
            cardView = (CardView) itemView.findViewById(R.id.cardview1);
        }
    }
}
