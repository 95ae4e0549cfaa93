/*
 * Builds the rows of a navigation drawer list from a list of DrawerListModel items, each row
 * showing a title and a counter. getView inflates a fresh row on every call. It colours the row by
 * two things: whether the owning activity's mDrawerList has that position checked, and the theme
 * value from ApplyTheme. The context passed in must be a MainActivity, because getView casts it to
 * read the checked state.
 */
package com.obvotix.hdstockwallpapers.fragment.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obvotix.hdstockwallpapers.MainActivity;
import com.obvotix.hdstockwallpapers.R;
import com.obvotix.hdstockwallpapers.util.ApplyTheme;

import java.util.List;

/**
 * Rows come from the same list that is handed to ArrayAdapter, so both index items by the same
 * position.
 */
public class DrawerListAdapter extends ArrayAdapter<DrawerListModel> {
    private final Context context;
    private final List<DrawerListModel> modelsArrayList;

    DisplayImageOptions options;

    public DrawerListAdapter(Context context, List<DrawerListModel> modelsArrayList) {
        super(context, R.layout.activity_drawer_list_item, modelsArrayList);
        this.context = context;
        this.modelsArrayList = modelsArrayList;
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.back_material_dark) // resource or drawable
                .showImageForEmptyUri(R.drawable.app_image_holder) // resource or drawable
                .showImageOnFail(R.drawable.app_image_holder)  // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    @NonNull
    public View getView(final int position, View convertView, ViewGroup parent) {

        // 1. Create inflater
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 2. Get rowView from inflater
        View rowView = inflater.inflate(R.layout.activity_drawer_list_item, parent, false);

        // 3. Get item, title & counter views from the rowView
        RelativeLayout itemView = (RelativeLayout) rowView.findViewById(R.id.drawer_item);
        TextView titleView = (TextView) rowView.findViewById(R.id.item_title);
        TextView counterView = (TextView) rowView.findViewById(R.id.item_counter);
        int theme = ApplyTheme.getTheme(context);

        // The checked state is read from the activity's list at bind time, so a row only changes
        // colour when it is drawn again. A context that is not a MainActivity throws
        // ClassCastException here.
        if (((MainActivity) this.context).mDrawerList.isItemChecked(position)) {

            // 4. Change selected item title textColor & background
            titleView.setTextColor(getContext().getResources().getColor(R.color.accent));
            counterView.setTextColor(getContext().getResources().getColor(R.color.accent));

            // Theme values 0 and 2 get the dark selected background and any other value gets the
            // light one. The single | evaluates both comparisons but gives the same result as ||.
            if (theme == 2 | theme == 0)
                itemView.setBackgroundColor(getContext().getResources().getColor(R.color.drawer_selected_dark));
            else
                itemView.setBackgroundColor(getContext().getResources().getColor(R.color.drawer_selected_light));
        } else {

            // Unchecked rows are always transparent. Their text is black for theme 0 or 2 and
            // white otherwise, the reverse of the checked branch's background choice.
            if (theme == 2 | theme == 0) {
                itemView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
                titleView.setTextColor(getContext().getResources().getColor(R.color.black));
                counterView.setTextColor(getContext().getResources().getColor(R.color.black));
            } else {
                itemView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
                titleView.setTextColor(getContext().getResources().getColor(R.color.white));
                counterView.setTextColor(getContext().getResources().getColor(R.color.white));
            }

        }

        // Title and counter both come from the item at this position in the list given to the
        // constructor.
        titleView.setText(modelsArrayList.get(position).getTitle());
        counterView.setText(modelsArrayList.get(position).getCounter());

        // 5. return rowView
        return rowView;
    }
}
