/*
 * Checks global search over synced data. The test uploads a card to the server and asks
 * SyncManager for card and offer syncs. It runs each sync that starts through BraberaSyncService,
 * then types queries into the SearchView and waits for the matching titles. A query that matches
 * the card's retailer name must list the card. A word from an offer title must list only that
 * offer. runSync runs the service start the app queued, and titles reads every row's title from
 * the adapter.
 */
package com.brabera.beepngo.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.brabera.beepngo.R;
import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.http.sync.BraberaSyncService;
import com.brabera.beepngo.http.sync.SyncManager;
import com.brabera.beepngo.protocol.BraberaRestApiFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GlobalSearchActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        StandInBackend.resetAppSingletons();
        StandInBackend.server();
        app = RuntimeEnvironment.getApplication();
        StandInBackend.signInAnonymously(app);
    }

    /** Runs the sync the app asked for with this action, through the sync service's handler. */
    private void runSync(String action) {
        Intent intent;
        do {
            // Skips started services until one carries the given action.
            intent = shadowOf(app).getNextStartedService();
        } while (!action.equals(intent.getAction()));
        // The service handles the intent through StandInBackend and is destroyed straight after.
        StandInBackend.process(BraberaSyncService.class, intent).onDestroy();
    }

    /** The titles the result rows show: retailers, then cards, then offers. */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built fresh through the adapter, so the titles reflect the adapter's
            // current data.
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text_search_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void searchWordFindsCardByRetailerNameAndOfferByTitleWord() throws Exception {
        Map<String, String> card = new HashMap<>();
        // The keys are the upload's field names. The query grocer matches the retailer name, not
        // the card name.
        card.put("cardName", "Club card");
        card.put("retailerName", "Corner Grocer");
        card.put("cardNumber", "4455");
        BraberaRestApiFactory.getInstance(app).uploadCard(card, null, null);
        // Card sync runs under the checkout action, offer sync under the offers action; each start
        // is run before the next sync is asked for.
        SyncManager.getInstance(app).syncCards(true);
        runSync("com.brabera.beepngo.ACTION_SYNC_CHECKOUT");
        SyncManager.getInstance(app).syncOffers(true);
        runSync("com.brabera.beepngo.ACTION_SYNC_OFFERS");

        GlobalSearchActivity activity = Robolectric.buildActivity(GlobalSearchActivity.class,
                new Intent(app, GlobalSearchActivity.class)).setup().get();
        SearchView searchView = (SearchView) activity.findViewById(R.id.search_view);
        // Passing false submits nothing, so the screen is expected to search as the text changes.
        searchView.setQuery("grocer", false);
        final ListView list = (ListView) activity.findViewById(R.id.list_global_search);
        StandInBackend.waitFor(() -> titles(list).contains("Club card"));

        searchView.setQuery("vitamin", false);
        // The exact single-item list shows vitamin matches only the offer, not the card.
        StandInBackend.waitFor(() -> titles(list).equals(Collections.singletonList("15% off vitamins")));
    }
}
