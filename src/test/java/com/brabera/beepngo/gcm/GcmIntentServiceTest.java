/*
 * Delivers push intents for offers o1 and o2 and runs GcmIntentService on each. It then checks the
 * posted notification's title, that tapping it opens MainActivity, and that MainActivity forwards
 * to OfferDetailsActivity with o2's local row id. Each push carries the offer's full details as
 * JSON taken from the REST API. The final query reads o2's _id from the local offer table, so the
 * pushes must have left o2 stored there.
 */
package com.brabera.beepngo.gcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.main.MainActivity;
import com.brabera.beepngo.offers.OfferDetailsActivity;
import com.brabera.beepngo.protocol.BraberaRestApiFactory;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.sync.GsonHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        StandInBackend.resetAppSingletons();
        StandInBackend.server();
        app = RuntimeEnvironment.getApplication();
        StandInBackend.signInAnonymously(app);
    }

    @Test
    public void pushForAnOfferPostsNotificationWhoseTapOpensThatOffersDetails() throws Exception {
        // An earlier push for o1 is left untapped: the tap opens the latest push's offer.
        for (String offerId : new String[]{"o1", "o2"}) {
            // The push is addressed to the app's package as its category. Each push gets its own
            // notificationId, and actionType selects the offer-detail handling.
            Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                    .putExtra("notificationId", "n-" + offerId).putExtra("actionType", "offerDetail_v2")
                    .putExtra("offerId", offerId).putExtra("contentTitle", "New offer").putExtra("contentText", "15% off vitamins")
                    .putExtra("offerData", GsonHolder.getGson().toJson(BraberaRestApiFactory.getInstance(app).getOfferDetails(offerId, null, null)));
            // Delivering the push makes the app start GcmIntentService; the loop below skips any
            // other services queued ahead of it.
            StandInBackend.deliver(app, push);
            Intent started;
            do {
                started = shadowOf(app).getNextStartedService();
            } while (!GcmIntentService.class.getName().equals(started.getComponent().getClassName()));
            // The service is built and created, then given the intent directly through
            // processIntent, so the work runs on the test thread.
            Robolectric.buildService(GcmIntentService.class, started).create().get().processIntent(started);
        }

        // Reads the notification posted under id 0; the checks on o2 below rely on the later
        // push's notification being the one found there.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("New offer", shadowOf(notification).getContentTitle());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // Setup runs MainActivity through its lifecycle with the tap intent, which starts
        // OfferDetailsActivity; the loop skips any activities started before it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Intent details;
        do {
            details = shadowOf(main).getNextStartedActivity();
        } while (!OfferDetailsActivity.class.getName().equals(details.getComponent().getClassName()));
        Cursor offer = app.getContentResolver().query(BeepNGoProviderContract.OfferTable.CONTENT_URI, new String[]{"_id"},
                "offer_id=?", new String[]{"o2"}, null);
        offer.moveToFirst();
        // The -1 default makes a missing row_id extra fail against the real _id.
        assertEquals(offer.getLong(0), details.getLongExtra("row_id", -1));
        offer.close();
    }
}
