package com.obvotix.hdstockwallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.obvotix.hdstockwallpapers.fragment.WallpaperCatFrag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void firstRunDownloadsAndShowsTheCategories() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor("the category list", () ->
                activity.getSupportFragmentManager().findFragmentByTag(WallpaperCatFrag.FRAG_TAG) != null);
        TestSupport.waitFor("the cards", () -> {
            RecyclerView list = activity.findViewById(R.id.recycler_view);
            return list != null && list.getAdapter() != null && list.getChildCount() == 3;
        });
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals("Nature", ((TextView) list.getChildAt(0).findViewById(R.id.cat_text)).getText().toString());
        assertEquals(3, activity.mDrawerList.getAdapter().getCount());
        assertEquals("Categories", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
    }
}
