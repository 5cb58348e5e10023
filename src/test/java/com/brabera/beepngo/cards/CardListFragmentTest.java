/*
 * Checks the cards tab list and the main screen's nearby section. The sort test runs in
 * CardsTestSupport's host activity, which adds the card list fragment the way the main screen
 * does. The nearby test simulates a device location, syncs retailers and offers, and then launches
 * MainActivity through the app's launcher intent. setUp resets the listed singletons and signs in
 * before each test.
 */
package com.brabera.beepngo.cards;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brabera.beepngo.R;
import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.geofence.GeofenceReminderTest;
import com.brabera.beepngo.login.LoginPrefs;
import com.brabera.beepngo.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CardListFragmentTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        CardsTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        StandInBackend.signInAnonymously(app);
        CardsTestSupport.runSyncs(app);
    }

    @Test
    public void sortByTypePutsGiftCardsBeforeOtherCards() throws Exception {
        // Type 2 is a gift card and type 3 an other card; the names run against the type order, so
        // sorting by name and sorting by type give opposite orders.
        CardsTestSupport.savedCard(app, 2, "Zebra zoo", "Z-1");
        CardsTestSupport.savedCard(app, 3, "Apple club", "A-1");
        CardsTestSupport.CardsTabHost host = Robolectric.buildActivity(CardsTestSupport.CardsTabHost.class).setup().get();
        // Before any sort is chosen the list is in name order, "Apple club" then "Zebra zoo".
        assertEquals(Arrays.asList("Apple club", "Zebra zoo"), CardsTestSupport.listedCardNames(host));

        shadowOf(host).clickMenuItem(R.id.action_sort_by);
        // The sort menu opens a popup window, and the latest popup recorded by the application
        // shadow is that chooser.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.sort_by_type).performClick();
        RecyclerView list = host.findViewById(R.id.cards_recycler_view);
        // The result of waitFor is not asserted here; a timeout surfaces as a failed order check
        // on the next line.
        CardsTestSupport.waitFor(() -> list.getLayoutManager().getClass() == LinearLayoutManager.class && list.getAdapter().getItemCount() > 2);
        assertEquals(Arrays.asList("Zebra zoo", "Apple club"), CardsTestSupport.listedCardNames(host));
    }

    /** The device is by Corner Grocer's stores; Pine Pharmacy, about 85 km off, is past the strip's 8 km. */
    @Test
    public void nearbyStripShowsTheRetailerNearTheDeviceAndTheHeaderCountsItsOffers() throws Exception {
        // The app's singletons are reset before the location is simulated, so they are built again
        // under the new fix.
        StandInBackend.resetAppSingletons();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(GeofenceReminderTest.at(39.80, -89.64));
        CardsTestSupport.sync(app, "com.brabera.beepngo.ACTION_SYNC_RETAILERS");
        CardsTestSupport.sync(app, "com.brabera.beepngo.ACTION_SYNC_OFFERS");
        LoginPrefs.getInstance(app).setHasCompletedDemographics(true); // as the profile form leaves it

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        RecyclerView strip = main.findViewById(R.id.nearby_cards_stores_list);
        TextView header = main.findViewById(R.id.offer_header_text);
        // The header is awaited until it reads "3 offers nearby", the offer count of the one
        // retailer within range.
        CardsTestSupport.waitFor(() -> header.isShown() && header.getText().toString().equals("3 offers nearby"));
        CardsTestSupport.layout(strip);
        // After layout on the tall screen the strip holds exactly one row, the near retailer; the
        // far one is left out.
        assertEquals(1, strip.getChildCount());
        assertEquals("Corner Grocer", ((TextView) strip.getChildAt(0).findViewById(R.id.retailer_label)).getText().toString());
        assertEquals("3 offers nearby", header.getText().toString());
    }
}
