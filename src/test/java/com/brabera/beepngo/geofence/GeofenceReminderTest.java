/*
 * Tests the card geofence flow under Robolectric: adding a fence on the map screen, listing and
 * deleting it, moving it, opening a fence that belongs to neither a card nor a retailer, and the
 * dwell reminder. Public static helpers grant location access, enable providers, make AsyncTask
 * work run inline, build fixes, insert cards and store fences. tearDown undoes the executor
 * override that setUpDevice installs. settle is the sync point after each action. Fences are
 * checked in RetailerLocationTable and in GeofenceManager, under a request id built from ids and
 * coordinates.
 */
package com.brabera.beepngo.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brabera.beepngo.R;
import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.settings.GeofenceListActivity;
import com.brabera.beepngo.cards.CardShortcutAuthActivity;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.user.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GeofenceReminderTest {
    /**
     * Every fence is placed at these store coordinates, and tests move relative to them in
     * degrees. One degree of latitude is about 111 km, so +0.0003 is about 33 m and +0.02 about
     * 2.2 km.
     */
    public static final double STORE_LAT = 40.7500, STORE_LNG = -73.9900;

    Application app;
    ShadowLocationManager locations;

    /** The app's background work runs inline; what it posts runs on the main looper. */
    public static ShadowLocationManager setUpDevice(Application app) {
        // Runs first, so per-app singletons start afresh for each test.
        StandInBackend.resetAppSingletons();
        // The override lasts until tearDown passes null, which undoes it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Fine and coarse location are granted so the app's location calls go through.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setLocationEnabled(true);
        // All three providers are enabled, so whichever one the app asks for is on.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            locations.setProviderEnabled(provider, true);
        }
        return locations;
    }

    public static Location at(double lat, double lng) {
        // The time and elapsed-realtime stamps are both set to now, so the fix is current on both
        // clocks.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(20f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Inserts a card row and returns its row id, parsed from the inserted URI. Every card made
     * here has geofence_all_locations set to 1.
     */
    public static long insertCard(Application app, String serverId, String name) {
        ContentValues card = new ContentValues();
        card.put("server_id", serverId);
        card.put("card_name", name);
        card.put("card_type", 1);
        card.put("geofence_all_locations", 1);
        return android.content.ContentUris.parseId(app.getContentResolver().insert(BeepNGoProviderContract.CardTable.CONTENT_URI, card));
    }

    /** Waits for the app's serial database writes and loaders, then runs what the main looper has. */
    public static void settle() throws InterruptedException {
        // Each round queues a marker on the serial executor and waits up to 5 s for it. That means
        // tasks queued before it have run. The sleep then gives other threads time to post, and
        // idle runs what they posted. Three rounds cover work that, once run, queues more work.
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            done.await(5, TimeUnit.SECONDS);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the notification requests the app sent to GeofenceIntentService, as the service does. */
    public static void runGeofenceService(Application app) {
        Intent intent;
        // Drains the whole started-service queue. Starts of other services are dropped, and each
        // GeofenceIntentService intent gets a freshly set-up service.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (GeofenceIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.setupService(GeofenceIntentService.class).processIntent(intent);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        locations = setUpDevice(app);
        // The device starts at 40.8, -73.9, about 9 km from the store: 0.05° of latitude is about
        // 5.6 km and 0.09° of longitude is about 7.6 km at this latitude.
        locations.simulateLocation(at(40.8000, -73.9000));
    }

    @After
    public void tearDown() {
        // Clears the override so later tests get the default executor back.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    public static Notification reminder(Application app, String cardServerId) {
        // Reminders are looked up by the hashCode of the card's server id; the tests expect null
        // when no reminder is showing.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(cardServerId.hashCode());
    }

    public static void storeFence(Application app, String cardServerId) throws Exception {
        // Adds the fence through GeofenceManager directly, without the map screen, giving only the
        // store position, a name and the card server id.
        GeofenceManager.getInstance(app).addGeofence(null, new com.google.android.gms.maps.model.LatLng(STORE_LAT, STORE_LNG),
                "Corner Shop", cardServerId, null, null);
        settle();
    }

    /** Where the map puts the fence: its centre, as the stand-in map reads it. */
    private static com.google.android.gms.maps.model.LatLng added(Application app, String cardServerId) {
        android.database.Cursor row = app.getContentResolver().query(BeepNGoProviderContract.RetailerLocationTable.CONTENT_URI,
                null, "card_server_id=?", new String[]{cardServerId}, null);
        // Exactly one stored location is expected for the card; its latitude and longitude are
        // returned.
        assertEquals(1, row.getCount());
        row.moveToFirst();
        com.google.android.gms.maps.model.LatLng at = new com.google.android.gms.maps.model.LatLng(
                row.getDouble(row.getColumnIndex("latitude")), row.getDouble(row.getColumnIndex("longitude")));
        row.close();
        return at;
    }

    @Test
    public void fenceAddedOnTheMapForACardIsKeptAndListed() throws Exception {
        insertCard(app, "card-9", "Corner Shop");
        AddCardGeofenceActivity map = Robolectric.buildActivity(AddCardGeofenceActivity.class,
                AddCardGeofenceActivity.createIntent(app, "card-9", null)).setup().get();
        settle();

        // Add saves the fence where the map is centred and closes the screen, hence the
        // isFinishing check.
        map.findViewById(R.id.add_button).performClick();
        settle();

        assertTrue(map.isFinishing());
        // The request id is rebuilt from the stored coordinates, because the map chose them, not
        // the test.
        assertNotNull(GeofenceManager.getInstance(app).getGeoLocation(
                GeoLocation.buildRequestId("card-9", null, added(app, "card-9").latitude, added(app, "card-9").longitude)));
        // The list screen for the same card should show one row named after the card.
        GeofenceListActivity list = Robolectric.buildActivity(GeofenceListActivity.class,
                GeofenceListActivity.createIntent(app, "card-9", null, "Corner Shop")).setup().get();
        settle();
        ListView rows = list.findViewById(android.R.id.list);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Corner Shop", ((TextView) row.findViewById(R.id.text_card_name)).getText().toString());
    }

    @Test
    public void fenceDeletedFromTheListIsGone() throws Exception {
        insertCard(app, "card-6", "Corner Shop");
        storeFence(app, "card-6");
        GeofenceListActivity list = Robolectric.buildActivity(GeofenceListActivity.class,
                GeofenceListActivity.createIntent(app, "card-6", null, "Corner Shop")).setup().get();
        settle();
        ListView rows = list.findViewById(android.R.id.list);

        // Ticks the row's checkbox. The delete action then opens a confirm dialog, which idle
        // brings up so it can be found by its tag; its positive button does the delete.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.checkbox).performClick();
        list.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_delete));
        shadowOf(Looper.getMainLooper()).idle();
        ((com.brabera.beepngo.fragments.dialogs.BasicDialog) list.getSupportFragmentManager()
                .findFragmentByTag("GEO_FENCE_LIST_DELETE_PROMPT")).getView().findViewById(R.id.positive_button).performClick();
        settle();

        // The provider rows are gone right after settle, while the on-screen list only catches up
        // after the wait below.
        android.database.Cursor left = app.getContentResolver().query(BeepNGoProviderContract.RetailerLocationTable.CONTENT_URI,
                null, "card_server_id=?", new String[]{"card-6"}, null);
        assertEquals(0, left.getCount());
        left.close();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the list reloads at most every 3.5 s
        settle();
        assertEquals(0, rows.getAdapter().getCount());
        // GeofenceManager no longer finds the fence under its request id.
        assertNull(GeofenceManager.getInstance(app).getGeoLocation(GeoLocation.buildRequestId("card-6", null, STORE_LAT, STORE_LNG)));
    }

    @Test
    public void fenceMovedOnTheMapIsKeptAtItsNewPlace() throws Exception {
        insertCard(app, "card-5", "Corner Shop");
        storeFence(app, "card-5");
        // Built from the same card server id and coordinates that storeFence used.
        String requestId = GeoLocation.buildRequestId("card-5", null, STORE_LAT, STORE_LNG);
        EditCardGeofenceActivity map = Robolectric.buildActivity(EditCardGeofenceActivity.class,
                EditCardGeofenceActivity.createIntent(app, requestId)).setup().get();
        settle();

        // Moves the camera 0.01° north, about 1.1 km; add then saves the fence at the new centre.
        map.map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(
                new com.google.android.gms.maps.model.LatLng(STORE_LAT + 0.01, STORE_LNG), 16f));
        map.findViewById(R.id.add_button).performClick();
        settle();

        assertTrue(map.isFinishing());
        com.google.android.gms.maps.model.LatLng moved = added(app, "card-5");
        // The 0.002° tolerance allows for how the map reports its centre. The manager must still
        // hold the fence under the old request id, with the new position.
        assertEquals(STORE_LAT + 0.01, moved.latitude, 0.002);
        assertEquals(moved, GeofenceManager.getInstance(app).getGeoLocation(requestId).getLatLng());
    }

    @Test
    public void fenceOfNeitherACardNorARetailerOpensForEditing() throws Exception {
        // A card's fence by retailer, where the device no longer holds that retailer: neither a card nor a retailer server id.
        ContentValues card = new ContentValues();
        card.put("card_name", "Corner Shop");
        card.put("card_type", 1);
        // This card has no server id, only retailer_id 42, and the fence below is added with a
        // null card server id and retailer 42.
        card.put("retailer_id", 42L);
        app.getContentResolver().insert(BeepNGoProviderContract.CardTable.CONTENT_URI, card);
        GeofenceManager.getInstance(app).addGeofence(null, new com.google.android.gms.maps.model.LatLng(STORE_LAT, STORE_LNG),
                "Corner Shop", null, null, 42L);
        settle();
        // On a device a throw on one of the screen's loader threads ends the app.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Installs a handler that records throws from any thread; the finally block puts the
        // previous one back so later tests are unaffected.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            EditCardGeofenceActivity map = Robolectric.buildActivity(EditCardGeofenceActivity.class,
                    EditCardGeofenceActivity.createIntent(app, GeoLocation.buildRequestId(null, null, STORE_LAT, STORE_LNG))).setup().get();
            settle();
            TextView tag = map.findViewById(R.id.map_tag_title);
            // The tag shows the card's name even though the fence can't be looked up by either id.
            assertTrue(tag.isShown());
            assertEquals("Corner Shop", tag.getText().toString());

            // Waits until a throw is recorded or the loaders have finished. Comparing the list's
            // string with [] prints any caught throw in the failure message.
            StandInBackend.waitFor(() -> !crashes.isEmpty() || !map.getSupportLoaderManager().hasRunningLoaders());
            assertEquals("[]", crashes.toString());
            // The add button being shown means the screen reached its editing state.
            assertTrue(map.findViewById(R.id.add_button).isShown());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void dwellingNearTheCardsStorePostsItsReminderAndLeavingRemovesIt() throws Exception {
        long cardId = insertCard(app, "card-7", "Corner Shop");
        storeFence(app, "card-7");

        // Moves about 33 m north of the store.
        locations.simulateLocation(at(STORE_LAT + 0.0003, STORE_LNG));
        settle();
        // Two minutes of main-looper time pass so a timed dwell check gets to run; settle then
        // flushes what it set off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        settle();
        // The app only queues requests to GeofenceIntentService; running them here is what posts
        // or removes the notification.
        runGeofenceService(app);

        Notification reminder = reminder(app, "card-7");
        assertNotNull(reminder);
        // Tapping opens CardShortcutAuthActivity with the card's local row id, not its server id.
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(CardShortcutAuthActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(cardId, tap.getLongExtra("row_id", -1));

        // Moves about 2.2 km away; the service should then remove the reminder posted under the
        // same id.
        locations.simulateLocation(at(STORE_LAT + 0.02, STORE_LNG));
        settle();
        runGeofenceService(app);
        assertNull(reminder(app, "card-7"));
    }
}
