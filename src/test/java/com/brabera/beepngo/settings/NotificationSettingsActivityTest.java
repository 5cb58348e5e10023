/*
 * Checks that switching off card reminders in notification settings stops geofence reminders. It
 * uses the same shared device, card and fence setup as the geofence reminder tests, toggles the
 * preference on the settings screen and checks the stored user setting. It then moves the device
 * next to the store, runs the geofence service, and expects no reminder for the card.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.brabera.beepngo.R;
import com.brabera.beepngo.geofence.GeofenceReminderTest;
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

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsActivityTest {
    private Application app;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The device starts at a fixed point away from the store, so no fence is entered before
        // the setting changes.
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
    public void turningCardRemindersOffStopsTheReminders() throws Exception {
        insertCard(app, "card-4", "Bakery");
        storeFence(app, "card-4");
        NotificationSettingsActivity screen = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        settle();

        // A single click on the preference row must turn card reminders off in the user manager.
        screen.findViewById(R.id.pref_card_reminders).performClick();
        settle();
        assertFalse(UserManager.getInstance(app).isCardReminders());

        // Moves the device 0.0003 degrees of latitude, about 33 m, north of the store, then
        // advances time two minutes before the service pass.
        locations.simulateLocation(at(STORE_LAT + 0.0003, STORE_LNG));
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        settle();
        runGeofenceService(app);
        // With reminders off, the service must not post a reminder for this card.
        assertNull(reminder(app, "card-4"));
    }
}
