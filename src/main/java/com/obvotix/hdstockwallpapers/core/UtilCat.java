/*
 * Keeps process-wide static caches of wallpaper categories, drawer items and category summaries,
 * each loaded lazily from Paper storage on first read. When a read throws, the error goes to
 * FirebaseCrash and the cache becomes an empty list, so the getters return an empty list instead
 * of null after a failure. setValue for categories rebuilds the summaries and writes them back to
 * storage. Also checks whether external storage can be read or written.
 */
package com.obvotix.hdstockwallpapers.core;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;
import com.obvotix.hdstockwallpapers.MainActivity;
import com.obvotix.hdstockwallpapers.fragment.adapters.DrawerListModel;
import com.obvotix.hdstockwallpapers.fragment.adapters.WallListCatItems;

import io.paperdb.Paper;
import io.paperdb.PaperDbException;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class UtilCat {


    static final String TAG = "UtilCat";

    public static ArrayList<NodeCategory> mDataCat;

    public static ArrayList<NodeCategory> getValue(Context context) {


        try {

            // A cache loaded once is reused; later changes come only through setValue.
            if(mDataCat == null) {

                mDataCat = Paper.book().read(MainActivity.PPR_ALL_WALLPAPERS_KEY, new ArrayList<NodeCategory>());

            }
        }catch(Exception e){

             // In case for some reason we can't get the data out!
             FirebaseCrash.report(e);

            mDataCat = new ArrayList<>();

        }

        return mDataCat;
    }

    public static List<DrawerListModel> mDrawerListItems;

    public static void setValue(List<DrawerListModel> newValue) {
        mDrawerListItems = newValue;
    }

    public static List<DrawerListModel> getDrawerItems(Context context) {


        try{

            if(mDrawerListItems == null){
                mDrawerListItems = Paper.book().read(MainActivity.PPR_DRAWER_ITEMS_KEY, new ArrayList<DrawerListModel>());
            }
        } catch(Exception e){
            FirebaseCrash.report(e);
            mDrawerListItems = new ArrayList<>();
        }

        return mDrawerListItems;
    }

    /**
     * Replaces the category cache and rebuilds the summaries. Each category must have at least one
     * wallpaper, since get(0) on an empty list throws. A null list clears the category cache and
     * leaves the summaries unchanged.
     */
    public static void setValue(ArrayList<NodeCategory> newValue, Context context) {
        Log.i(TAG, "setValue");
        mDataCat = newValue;

        if (mDataCat != null) {
            mDataCats = new ArrayList<>();


            for (int i = 0; i < mDataCat.size(); i++) {

                List<NodeWallpaper> coverItem = mDataCat.get(i).wallpaperList;

                String coverUrl =  coverItem.get(0).coverUrl;

                // A summary keeps the category name, its wallpaper count and the first wallpaper's
                // cover URL; for example, a category with 12 wallpapers gives count 12.
                WallListCatItems listItem = new WallListCatItems(mDataCat.get(i).name, mDataCat.get(i).wallpaperList.size(), coverUrl);

                mDataCats.add(listItem);
            }

              try {

              Paper.book().write(MainActivity.PPR_WALLPAPERS_ITEMS_KEY, mDataCats);

              }catch(PaperDbException e){

              // A failed write is only logged; the summaries in memory stay in use for this
              // process.
              FirebaseCrash.log("Couldn't create Paper directory for PPR_WALLPAPERS_ITEMS_KEY");

              }
        }
    }

    public static List<WallListCatItems> mDataCats;

    public static List<WallListCatItems> getWallCats(Context context) {

        try{

            if(mDataCats == null) {
                mDataCats = Paper.book().read(MainActivity.PPR_WALLPAPERS_ITEMS_KEY, new ArrayList<WallListCatItems>());
            }
        }catch (Exception e){

            FirebaseCrash.report(e);

            mDataCats = new ArrayList<>();
        }

        return mDataCats;
    }


    /**
     * Returns a random index from 0 to size minus one; an empty list throws
     * IllegalArgumentException from nextInt.
     */
    static int getRandomCover(List<NodeWallpaper> coverItem) {

        Random rand = new Random();

        return rand.nextInt(coverItem.size());

    }

    public static boolean isExternalStorageWritable() {

        String state = Environment.getExternalStorageState();

        // Writable only when storage is fully mounted; read-only mounting gives false here but
        // true for reading.
        return Environment.MEDIA_MOUNTED.equals(state);

    }


    /* Checks if external storage is available to at least read */

    public static boolean isExternalStorageReadable() {

        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state) ||

                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

    }
}
