package com.brabera.barcodeService.client;

/**
 * The callback used by an application that has started a beaming session.
 *
 */
public interface BeamingCallback {

    /**
     * If the service reports an expiration of 0, the client passes the current time in
     * milliseconds.
     */
    void onBeamingStarted(String beamUUID, long expiration);

    void onBeamingStopped(String beamUUID, long expiration);

    void onBeamingError(Exception e);

    void onConnected();

    void onConnectionError(Exception e);

    void onDisconnected();
}
