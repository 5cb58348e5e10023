/*
 * Checks that the push registration id obtained when the home screen opens is kept by
 * DeviceManager and sent to the server. The test signs in anonymously, opens MainActivity and
 * waits for an id. It then runs the queued user-upload sync and checks that the server's account
 * carries the same id and that DeviceManager marks it synced.
 */
package com.brabera.beepngo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.device.DeviceManager;
import com.brabera.beepngo.http.sync.BraberaSyncService;
import com.brabera.beepngo.main.MainActivity;
import com.brabera.beepngo.protocol.BraberaRestApiFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayClientHelperTest {

    @Test
    public void pushRegistrationIdIsKeptByDeviceManagerAndStoredOnTheServer() throws Exception {
        StandInBackend.resetAppSingletons();
        // Called for its effect of making sure the test server is up before sign-in.
        StandInBackend.server();
        final Application app = RuntimeEnvironment.getApplication();
        StandInBackend.signInAnonymously(app);

        Robolectric.buildActivity(MainActivity.class).setup();
        // Registration completes asynchronously; this polls up to 500 rounds of 10 ms, idling the
        // main looper each time.
        for (int i = 0; i < 500 && TextUtils.isEmpty(DeviceManager.getInstance(app).getGcmRegistrationId()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        String id = DeviceManager.getInstance(app).getGcmRegistrationId();
        assertTrue(id.length() > 0);

        Intent intent;
        // Skips queued services until the user-upload sync request appears.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!"com.brabera.beepngo.ACTION_SYNC_UPLOAD_USER".equals(intent.getAction()));
        // Running the sync sends the user record, with the registration id, to the server.
        StandInBackend.process(BraberaSyncService.class, intent);

        assertEquals(id, BraberaRestApiFactory.getInstance(app).getUserAccount(null).getGcmRegistrationId());
        assertTrue(DeviceManager.getInstance(app).isGcmRegistrationSynced());
    }
}
