/*
 * Abstract base for wakeful intent services that want location updates. onCreate builds an
 * OpenGate bound to the service and registers the service as a listener with the shared
 * LocationServiceConnectionManager. onDestroy unregisters it and opens the gate before the
 * superclass teardown. The listener callbacks are empty defaults for subclasses to override, and
 * wantsLocationUpdates returns true.
 */
package com.brabera.beepngo.utils;

import android.content.Context;
import android.location.Location;

import com.bridatix.common.android.util.service.WakefulIntentService;
import com.brabera.beepngo.geofence.LocationServiceConnectionManager;

public abstract class GeoLocationSensitiveWakefulIntentService extends WakefulIntentService implements LocationServiceConnectionManager.LocationListener {
    /**
     * Assigned in onCreate, so it is null before that; subclasses reach it through this protected
     * field.
     */
    protected OpenGate locationTracker;

    protected GeoLocationSensitiveWakefulIntentService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationTracker = new OpenGate(this);
        // Registering after the gate is assigned means a subclass callback that touches
        // locationTracker during or after registration sees it set.
        LocationServiceConnectionManager.getInstance(this).register(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering first keeps further listener callbacks from arriving after the gate has
        // been opened.
        LocationServiceConnectionManager.getInstance(this).unregister(this);
        locationTracker.open();
        super.onDestroy();
    }

    @Override
    public void onConnected(LocationServiceConnectionManager locationServiceConnectionManager) {

    }

    @Override
    public void onSuspended(LocationServiceConnectionManager locationServiceConnectionManager) {

    }

    @Override
    public void onDisconnected(LocationServiceConnectionManager locationServiceConnectionManager) {

    }

    @Override
    public void onLocationChanged(LocationServiceConnectionManager locationServiceConnectionManager, Location location) {

    }

    @Override
    public boolean wantsLocationUpdates() {
        return true;
    }
}
