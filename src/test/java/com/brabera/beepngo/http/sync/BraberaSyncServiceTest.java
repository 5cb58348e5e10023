/*
 * Drives BraberaSyncService end to end against the BackendServer and checks what ends up in the
 * content provider. Each test signs in, which queues sync requests, and runSyncs then runs every
 * queued BraberaSyncService intent until the queue is empty. The values helper reads back one
 * column, sorted, so results compare as fixed lists. The last test rebuilds TimestampsManager to
 * act like a fresh process and waits on its executor. It checks that syncAll requests retailers
 * again only after the server has touched their timestamp.
 */
package com.brabera.beepngo.http.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.protocol.BraberaRestApiFactory;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.sync.TimestampsManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BraberaSyncServiceTest {

    /**
     * Shared by every test; set fresh in setUp.
     */
    private Application app;
    /**
     * The shared server; a test that points the app elsewhere must point it back here before it
     * ends.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // These managers are reset along with the app singletons so that each test starts without
        // the timestamps or geofence state that a previous test left behind.
        StandInBackend.resetAppSingletons("com.brabera.beepngo.sync.TimestampsManager",
                "com.brabera.beepngo.geofence.GeofenceManager",
                "com.brabera.beepngo.geofence.LocationServiceConnectionManager");
        server = StandInBackend.server();
        app = RuntimeEnvironment.getApplication();
    }

    /** Runs every sync request the app has started, as the service does, until none is left. */
    private void runSyncs() {
        // The queue is read again after each intent, so requests started while a sync runs are
        // also run; the loop stops once the queue returns null.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (BraberaSyncService.class.getName().equals(intent.getComponent().getClassName())) {
                // Intents for other services are dropped unrun. A fresh service instance is set up
                // for each sync intent.
                Robolectric.setupService(BraberaSyncService.class).processIntent(intent);
            }
            // Idling the main looper lets work that a sync posted there run, which may queue
            // further services before the next read.
            ShadowLooper.idleMainLooper();
        }
    }

    /** The values of one column of a table or view, sorted. */
    private List<String> values(Uri uri, String column) {
        List<String> out = new ArrayList<>();
        // The query orders by the same column, so for example offer ids come back as "local",
        // "o1", "o2", "o4", "voucher" in string order. The cursor is closed by try-with-resources.
        try (Cursor c = app.getContentResolver().query(uri, new String[]{column}, null, null, column)) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }

    @Test
    public void fullSyncAfterSignInFillsCatalogueAndCards() throws Exception {
        StandInBackend.signInAnonymously(app);
        Map<String, String> card = new HashMap<>();
        card.put("cardName", "Club");
        card.put("cardNumber", "123456");
        card.put("retailerId", "r1");
        // The card is uploaded before any sync runs, so the card sync has to fetch it from the
        // server; its server id is kept to compare against the local table.
        String cardId = BraberaRestApiFactory.getInstance(app).uploadCard(card, null, null).getId();

        runSyncs();

        // every retailer has a card program, so the offer sync keeps the third one although its only offer has expired
        assertEquals(Arrays.asList("r1", "r2", "r3"), values(BeepNGoProviderContract.RetailerTable.CONTENT_URI, "server_id"));
        assertEquals(Arrays.asList("1", "2", "3"), values(BeepNGoProviderContract.CategoryTable.CONTENT_URI, "server_id"));
        // Offer o3 is missing from this list although r3 is kept.
        assertEquals(Arrays.asList("o1", "o2", "o4"), values(BeepNGoProviderContract.OfferTable.CONTENT_URI, "offer_id"));
        assertEquals(Arrays.asList(cardId), values(BeepNGoProviderContract.CardTable.CONTENT_URI, "server_id"));
    }

    @Test
    public void localAndVoucherOffersWithAnUnknownRedeemActionAreStoredWithTheOthers() throws Exception {
        // The catalogue is edited before this server serves it: two copies of offers[1] are added,
        // each taking its type as its id. That makes the offer ids sort as "local", "o1", "o2",
        // "o4", "voucher".
        BackendServer own = StandInBackend.serverWith(catalogue -> {
            JsonArray offers = catalogue.getAsJsonArray("offers");
            for (String type : new String[]{"local", "voucher"}) {
                JsonObject offer = offers.get(1).getAsJsonObject().deepCopy(); // o2: no code, one retailer
                offer.addProperty("id", type);
                offer.addProperty("type", type);
                offer.getAsJsonObject("redeemAction").addProperty("action", "openInApp"); // not one the app knows
                offers.add(offer);
            }
        });
        // Everything below, sign-in included, talks to the edited server until the finally block
        // points back to the shared one and stops this one.
        StandInBackend.pointAt(own.baseUrl());
        try {
            StandInBackend.signInAnonymously(app);
            runSyncs();

            assertEquals(Arrays.asList("local", "o1", "o2", "o4", "voucher"), values(BeepNGoProviderContract.OfferTable.CONTENT_URI, "offer_id"));
        } finally {
            StandInBackend.pointAt(server.baseUrl());
            own.stop();
        }
    }

    @Test
    public void changedRetailersTimestampMakesTheNextSyncFetchThemAgain() throws Exception {
        StandInBackend.signInAnonymously(app);
        // Waits for the poll that TimestampsManager queues when it is created, so that the first
        // full sync starts from known timestamps.
        awaitTimestamps();
        runSyncs();

        // the app starts again (a new process): the timestamps are polled, and a sync fetches only what changed
        StandInBackend.resetSingletons("com.brabera.beepngo.sync.TimestampsManager");
        awaitTimestamps();
        SyncManager.getInstance(app).syncAll();
        // startedSyncs drains the queue, so the next check sees only the requests that the second
        // syncAll starts.
        assertFalse(startedSyncs().contains("com.brabera.beepngo.ACTION_SYNC_RETAILERS"));

        // Touching "retailers" on the server changes that timestamp, so the next poll should make
        // syncAll include ACTION_SYNC_RETAILERS.
        server.store.touch("retailers");
        StandInBackend.resetSingletons("com.brabera.beepngo.sync.TimestampsManager");
        awaitTimestamps();
        SyncManager.getInstance(app).syncAll();
        assertTrue(startedSyncs().contains("com.brabera.beepngo.ACTION_SYNC_RETAILERS"));
    }

    /** Waits for the timestamps poll that TimestampsManager queues when it is made. */
    private void awaitTimestamps() throws Exception {
        // The field name "executor" is read by reflection, so renaming it in TimestampsManager
        // breaks this helper.
        ScheduledExecutorService executor = ReflectionHelpers.getField(TimestampsManager.getInstance(app), "executor");
        // A no-op is submitted to the same executor and awaited for up to ten seconds. This relies
        // on queued tasks running in order, so the poll queued earlier finishes first; a slower
        // wait throws TimeoutException.
        executor.submit(() -> null).get(10, TimeUnit.SECONDS);
    }

    /** The actions of the sync requests started since the last look. */
    private List<String> startedSyncs() {
        List<String> actions = new ArrayList<>();
        // This collects the action of every started service, not only the sync ones, and empties
        // the queue as it reads.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
