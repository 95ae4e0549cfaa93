/*
 * Robolectric tests for outgoing intents. The contact screen must send a chooser wrapping a mail
 * intent with the app's address, a fixed subject and the typed text. Its four link buttons and the
 * About fragment's four cards must each start a view intent with the expected data.
 * getNextStartedActivity removes the intent it returns, so each assertion sees only the intent
 * from the click just before it.
 */
package com.obvotix.hdstockwallpapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.obvotix.hdstockwallpapers.fragment.AboutFrag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ContactAndAboutTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from reset shared state.
        TestSupport.reset();
    }

    @Test
    public void contactSendsTheMessageByMailAndOpensTheLinks() throws Exception {
        MainActivity activity = MainActivityTest.startWithCategories();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_contact));
        // Runs the posted work so the contact screen is showing before its views are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) activity.findViewById(R.id.editText)).setText("Hello");
        activity.findViewById(R.id.fab_contact).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{activity.getString(R.string.app_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("HD Stock Wallpapers support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));

        // Parallel arrays: the button links[i] must open the address addresses[i].
        int[] links = {R.id.web_chrome, R.id.web_blog, R.id.social_gplus, R.id.social_twitter};
        int[] addresses = {R.string.app_website, R.string.app_blog, R.string.app_gplus, R.string.app_twitter};
        for (int i = 0; i < links.length; i++) {
            activity.findViewById(links[i]).performClick();
            assertEquals(activity.getString(addresses[i]), shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void aboutCardsOpenTheirLinks() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The theme is set before the fragment inflates, so its layout can resolve the app's theme
        // attributes.
        host.setTheme(R.style.AppTheme);
        // commitNow adds the fragment synchronously, so its cards can be found right after.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new AboutFrag()).commitNow();

        int[] cards = {R.id.cardview1, R.id.cardview2, R.id.cardview3, R.id.cardview4};
        String[] links = {"http://www.developer-blog.example/", "market://search?q=pub:SampleDev",
                "http://www.twitter.com/sampledev", "https://plus.google.com/+SampleDev/posts"};
        for (int i = 0; i < cards.length; i++) {
            host.findViewById(cards[i]).performClick();
            assertEquals(links[i], shadowOf(host).getNextStartedActivity().getDataString());
        }
    }
}
