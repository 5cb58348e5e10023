/*
 * Checks that an offer clipped while offline is sent to the server once a connectivity broadcast
 * arrives. The test signs in, loads offer o2 from the API into the content provider through the
 * converter and batch that the sync path also uses, and then sets only the local clip columns on
 * that row. Delivering CONNECTIVITY_ACTION has to start OfflineOfferClippingSyncService. The test
 * runs that request itself, then checks both the server's copy and the local row.
 */
package com.brabera.beepngo.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.protocol.BraberaRestApi;
import com.brabera.beepngo.protocol.BraberaRestApiFactory;
import com.brabera.beepngo.protocol.responsehandler.OfferProtocolToDatabaseConverter;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.sync.OfflineOfferClippingSyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NetworkReceiverTest {

    @Test
    public void connectivityBroadcastRunsThePendingOfflineClipSync() throws Exception {
        StandInBackend.resetAppSingletons();
        StandInBackend.server();
        Application app = RuntimeEnvironment.getApplication();
        StandInBackend.signInAnonymously(app);
        BraberaRestApi api = BraberaRestApiFactory.getInstance(app);
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // The row for o2 must exist before the update below, because that update matches on
        // offer_id and would change nothing in an empty table.
        OfferProtocolToDatabaseConverter.processOfferData(app, ops, api.getOfferDetails("o2", null, null), null);
        app.getContentResolver().applyBatch(BeepNGoProviderContract.AUTHORITY, ops);
        // Saved while offline, as NonMemberOfferClippingAsyncTaskFragment records it.
        ContentValues clip = new ContentValues();
        clip.put("local_user_clipped", true);
        // The clip time is stored in seconds: milliseconds divided by 1000.
        clip.put("local_clipped_time", System.currentTimeMillis() / 1000);
        app.getContentResolver().update(BeepNGoProviderContract.OfferTable.CONTENT_URI, clip, "offer_id=?", new String[]{"o2"});

        StandInBackend.deliver(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent started;
        // The broadcast can start other services as well, so the queue is drained until the
        // offline clip sync request comes up.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!OfflineOfferClippingSyncService.class.getName().equals(started.getComponent().getClassName()));
        // Robolectric only records a started service, so the test runs its intent here to do the
        // work.
        StandInBackend.process(OfflineOfferClippingSyncService.class, started);

        assertTrue(api.getOfferDetails("o2", null, null).getUserClipped());
        Cursor offer = app.getContentResolver().query(BeepNGoProviderContract.OfferTable.CONTENT_URI,
                new String[]{"user_clipped", "local_user_clipped"}, "offer_id=?", new String[]{"o2"}, null);
        offer.moveToFirst();
        // After the sync, user_clipped holds the server's clipped state (1) and local_user_clipped
        // is back to NULL, so no clip is left pending.
        assertEquals(1, offer.getInt(0));
        assertTrue(offer.isNull(1));
        offer.close();
    }
}
