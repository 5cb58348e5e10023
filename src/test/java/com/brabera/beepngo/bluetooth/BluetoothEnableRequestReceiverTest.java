/*
 * Drives the Bluetooth enable-request receiver through broadcasts. setUp signs in anonymously
 * against the local backend and sends one request, which posts notification 501. The tests then
 * check that a second request adds no second notification, that the prompt's "Turn on" action
 * opens the system's enable screen and removes the prompt, and that Bluetooth turned on some other
 * way removes it too.
 */
package com.brabera.beepngo.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.showatcheckout.CardShowAtCheckoutActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class BluetoothEnableRequestReceiverTest {

    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // Rebuilds singletons for this test's new application, using the list
        // CardShowAtCheckoutActivityTest keeps.
        StandInBackend.resetSingletons(CardShowAtCheckoutActivityTest.SINGLETONS);
        app = RuntimeEnvironment.getApplication();
        StandInBackend.signInAnonymously(app);
        notifications = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
        app.sendBroadcast(new Intent("com.mobiquitynetworks.action.BLUETOOTH_ENABLE_REQUEST"));
        // Delivers the broadcast to its receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void promptsOnceAndTurnOnAsksTheSystemToEnableBluetooth() throws Exception {
        Notification prompt = notifications.getNotification(501);
        assertEquals("Bluetooth is off", shadowOf(prompt).getContentTitle().toString());
        app.sendBroadcast(new Intent("com.mobiquitynetworks.action.BLUETOOTH_ENABLE_REQUEST"));
        shadowOf(Looper.getMainLooper()).idle();
        // Still one notification in all, so the repeated request posted no new prompt.
        assertEquals(1, notifications.size());

        assertEquals("Turn on", prompt.actions[1].title.toString());
        // Fires the action's PendingIntent as a tap on the button would; idling then lets its
        // handler run.
        prompt.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(notifications.getNotification(501));
    }

    @Test
    public void bluetoothTurnedOnElsewhereClearsThePrompt() {
        assertNotNull(notifications.getNotification(501));
        // Sets the adapter to enabled first, so it agrees with the STATE_ON broadcast that
        // follows.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(501));
    }
}
