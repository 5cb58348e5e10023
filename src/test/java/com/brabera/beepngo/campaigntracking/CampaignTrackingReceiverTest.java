/*
 * Checks that an install referrer broadcast, sent to the receiver the manifest names, starts
 * CampaignTrackingInformerService. Running that service must then post the Play Store link, with
 * the referrer still percent-encoded, to the backend, whose store logs it.
 */
package com.brabera.beepngo.campaigntracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.brabera.beepngo.StandInBackend;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CampaignTrackingReceiverTest {

    @Test
    public void installReferrerBroadcastIsSentToTheServer() throws Exception {
        // Resets only the singletons this path touches, so they are rebuilt from this test's
        // application.
        StandInBackend.resetSingletons("com.brabera.beepngo.bus.BusProvider", "com.brabera.beepngo.user.UserManager",
                "com.brabera.beepngo.device.DeviceManager", "com.brabera.beepngo.EnvironmentManager");
        // Comes after the reset, so whichever of the two calls runs with the server up points the
        // new LOCAL environment at it.
        BackendServer server = StandInBackend.server();
        Application app = RuntimeEnvironment.getApplication();

        StandInBackend.deliver(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dflyer"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CampaignTrackingInformerService.class.getName(), started.getComponent().getClassName());
        // Calls processIntent directly, so the request is done before the log is read.
        Robolectric.buildService(CampaignTrackingInformerService.class, started).create().get().processIntent(started);

        // The server is shared by every test in the run, so only the last logged entry is taken as
        // this test's.
        List<JsonObject> sent = ReflectionHelpers.getField(server.store, "referralLog");
        assertEquals("https://play.google.com/store/apps/details?id=com.brabera.beepngo&referrer=utm_source%3Dflyer",
                sent.get(sent.size() - 1).get("referralUri").getAsString());
    }
}
