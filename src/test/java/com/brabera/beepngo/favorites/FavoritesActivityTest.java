/*
 * Drives the favourites screen under Robolectric against the backend that StandInBackend starts.
 * The test refreshes the stores fragment and runs the retailer sync that the refresh started. It
 * then clicks the row titled Corner Grocer and waits for the first tab to count one favourite.
 * Finally it runs the favourites sync and checks the server's retailer list. runStartedService
 * joins these steps, because Robolectric only records the services the app starts, so the test has
 * to pick each one out and run it.
 */
package com.brabera.beepngo.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brabera.beepngo.R;
import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.http.sync.BraberaSyncService;
import com.brabera.beepngo.protocol.BraberaRestApiFactory;
import com.brabera.beepngo.protocol.RetailerData;
import com.brabera.beepngo.sync.FavoritesSyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // The reset comes first, so the server and the anonymous sign-in that follow set up the
        // state each test starts from.
        StandInBackend.resetAppSingletons();
        StandInBackend.server();
        app = RuntimeEnvironment.getApplication();
        StandInBackend.signInAnonymously(app);
    }

    /** Runs the service the app started last with this class (and action, when given), through its handler. */
    private void runStartedService(Class<? extends Service> type, String action) throws Exception {
        // A one-slot array lets the lambda store the match, since locals it captures must be
        // effectively final.
        final Intent[] found = new Intent[1];
        StandInBackend.waitFor(() -> {
            // Each check drains the started-service queue until a match turns up. Intents that
            // don't match are taken off the queue and dropped, so they can't be picked up by a
            // later call.
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedService()) != null; ) {
                // Matches on the component's class name, and on the action only when one is given;
                // a null action accepts any start of that service.
                found[0] = type.getName().equals(i.getComponent().getClassName())
                        && (action == null || action.equals(i.getAction())) ? i : null;
            }
            return found[0] != null;
        });
        Intent intent = found[0];
        // The service handles the intent through StandInBackend and is destroyed straight after,
        // so it doesn't outlive this step.
        StandInBackend.process(type, intent).onDestroy();
    }

    @Test
    public void favouritingAStoreShowsInTheCountAndOnTheServerAfterSync() throws Exception {
        FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class,
                FavoritesActivity.createIntent(app, 0)).setup().get();
        // Idling the main looper runs the work queued by setup, so the fragment is attached before
        // the next line reads it.
        shadowOf(Looper.getMainLooper()).idle();
        // The first fragment in the manager is taken to be the stores list.
        FavoritesStoreFragment stores = (FavoritesStoreFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // Refreshing makes the app start a retailer sync, which the next line finds and runs.
        stores.onRefresh();
        runStartedService(BraberaSyncService.class, "com.brabera.beepngo.ACTION_SYNC_RETAILERS");
        final ListView list = stores.listView;
        // Once the sync has filled the list it should hold two retailers.
        StandInBackend.waitFor(() -> list.getCount() == 2);

        int row = 0;
        // Builds each row's view to read its title, stopping at Corner Grocer, because the test
        // doesn't fix the row order.
        while (!"Corner Grocer".contentEquals(((TextView) list.getAdapter().getView(row, null, list)
                .findViewById(R.id.text1)).getText())) {
            row++;
        }
        // The click goes to a row view the adapter has just built, so it relies on a click
        // listener set on the row itself rather than on the list's item-click listener.
        list.getAdapter().getView(row, null, list).performClick();

        final TabLayout.Tab tab = ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(0);
        // The tab title carries the favourite count, so Stores (1) shows the click was recorded
        // locally.
        StandInBackend.waitFor(() -> "Stores (1)".contentEquals(tab.getText()));
        // A null action accepts whichever start of the favourites sync service is found.
        runStartedService(FavoritesSyncService.class, null);
        boolean favourite = false;
        // Reads the retailers back from the server through the REST API; the test expects the
        // favourited retailer to have id r1.
        for (RetailerData r : BraberaRestApiFactory.getInstance(app).getRetailers()) {
            favourite |= "r1".equals(r.getId()) && r.getIsFavorite();
        }
        assertTrue(favourite);
    }
}
