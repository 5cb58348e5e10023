/*
 * Checks that deleting a card from the geofenced card list stops that card's arrival reminder.
 * Device setup, card and fence rows, location moves, settling and the geofence service run all
 * come from the shared geofence reminder test. The test removes the card through the list screen's
 * delete flow, moves the device next to the store, runs the service, and expects no reminder.
 */
package com.brabera.beepngo.settings;

import static com.brabera.beepngo.geofence.GeofenceReminderTest.STORE_LAT;
import static com.brabera.beepngo.geofence.GeofenceReminderTest.STORE_LNG;
import static com.brabera.beepngo.geofence.GeofenceReminderTest.at;
import static com.brabera.beepngo.geofence.GeofenceReminderTest.insertCard;
import static com.brabera.beepngo.geofence.GeofenceReminderTest.reminder;
import static com.brabera.beepngo.geofence.GeofenceReminderTest.runGeofenceService;
import static com.brabera.beepngo.geofence.GeofenceReminderTest.settle;
import static com.brabera.beepngo.geofence.GeofenceReminderTest.storeFence;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.ListView;

import com.brabera.beepngo.R;
import com.brabera.beepngo.fragments.dialogs.BasicDialog;
import com.brabera.beepngo.geofence.GeofenceReminderTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GeofencedCardRetailerActivityTest {
    private Application app;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Gets the shared device setup and a shadow location manager. The device starts at a fixed
        // point away from the store coordinates that the shared test defines.
        locations = GeofenceReminderTest.setUpDevice(app);
        locations.simulateLocation(at(40.8000, -73.9000));
    }

    @After
    public void tearDown() {
        // Clears any AsyncTask executor override so that the next test starts with Robolectric's
        // default.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    @Test
    public void turningRemindersOffForTheCardStopsItsNotification() throws Exception {
        insertCard(app, "card-3", "Deli");
        storeFence(app, "card-3");
        GeofencedCardRetailerActivity screen = Robolectric.buildActivity(GeofencedCardRetailerActivity.class,
                GeofencedCardRetailerActivity.createCardListIntent(app)).setup().get();
        // Lets the list's background load finish before the row count is read.
        settle();
        ListView cards = screen.findViewById(android.R.id.list);
        assertEquals(1, cards.getAdapter().getCount());

        // Clicks the only row to select it before the delete action runs, so that action applies
        // to this card.
        cards.getAdapter().getView(0, null, cards).performClick();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        shadowOf(Looper.getMainLooper()).idle();
        ((BasicDialog) screen.getSupportFragmentManager().findFragmentByTag(
                "com.brabera.beepngo.settings.GeofencedCardRetailerActivity.GEO_FENCE_LIST_DELETE_PROMPT"))
                .getView().findViewById(R.id.positive_button).performClick();
        settle();

        // Moves the device 0.0003 degrees of latitude, about 33 m, north of the store point.
        locations.simulateLocation(at(STORE_LAT + 0.0003, STORE_LNG));
        settle();
        // Advances the main looper two minutes of simulated time so that delayed location work can
        // run before the service pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        settle();
        runGeofenceService(app);
        // The deleted card must produce no reminder even when the device stands at the store.
        assertNull(reminder(app, "card-3"));
    }
}
