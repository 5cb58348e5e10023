/*
 * Checks that connecting a BarcodeServiceClient in an app with no beaming service fails through
 * the callback's onConnectionError with DEVICE_NOT_CAPABLE.
 */
package com.brabera.barcodeService.client;

import static org.junit.Assert.assertEquals;

import com.brabera.barcodeService.service.BraberaErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BarcodeServiceClientTest {

    @Test
    public void connectReportsDeviceNotCapableWhenNoBeamingServiceExists() {
        // Collects connection errors; only onConnectionError adds to it, and the other callbacks
        // ignore their events.
        final List<Exception> errors = new ArrayList<>();
        BarcodeServiceClient client = new BarcodeServiceClient(RuntimeEnvironment.getApplication(), "app", false,
                new BeamingCallback() {
                    public void onBeamingStarted(String id, long expiration) { }
                    public void onBeamingStopped(String id, long expiration) { }
                    public void onBeamingError(Exception e) { }
                    public void onConnected() { }
                    public void onConnectionError(Exception e) { errors.add(e); }
                    public void onDisconnected() { }
                });
        client.connect();
        // The error is expected during connect itself, so it is checked straight after, with no
        // looper idling.
        assertEquals(1, errors.size());
        // The cast holds only if the reported exception is a BarcodeServiceException.
        assertEquals(BraberaErrorCode.DEVICE_NOT_CAPABLE, ((BarcodeServiceException) errors.get(0)).getCode());
    }
}
