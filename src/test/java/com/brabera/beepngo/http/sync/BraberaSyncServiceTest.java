package com.brabera.beepngo.http.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.protocol.BraberaRestApiFactory;
import com.brabera.beepngo.provider.BeepNGoProviderContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BraberaSyncServiceTest {

    private Application app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        StandInBackend.resetSingletons("com.brabera.beepngo.bus.BusProvider", "com.brabera.beepngo.user.UserManager",
                "com.brabera.beepngo.login.LoginPrefs", "com.brabera.beepngo.device.DeviceManager",
                "com.brabera.beepngo.EnvironmentManager", "com.brabera.beepngo.http.sync.SyncManager",
                "com.brabera.beepngo.sync.TimestampsManager");
        server = StandInBackend.server();
        app = RuntimeEnvironment.getApplication();
    }

    /** Runs every sync request the app has started, as the service does, until none is left. */
    private void runSyncs() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (BraberaSyncService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.setupService(BraberaSyncService.class).processIntent(intent);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** The values of one column of a table or view, sorted. */
    private List<String> values(Uri uri, String column) {
        List<String> out = new ArrayList<>();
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
        String cardId = BraberaRestApiFactory.getInstance(app).uploadCard(card, null, null).getId();

        runSyncs();

        // the third retailer has no card, is no favourite and its only offer has expired, so the offer sync drops it
        assertEquals(Arrays.asList("r1", "r2"), values(BeepNGoProviderContract.RetailerTable.CONTENT_URI, "server_id"));
        assertEquals(Arrays.asList("1", "2", "3"), values(BeepNGoProviderContract.CategoryTable.CONTENT_URI, "server_id"));
        assertEquals(Arrays.asList("o1", "o2"), values(BeepNGoProviderContract.OfferTable.CONTENT_URI, "offer_id"));
        assertEquals(Arrays.asList(cardId), values(BeepNGoProviderContract.CardTable.CONTENT_URI, "server_id"));
    }
}
