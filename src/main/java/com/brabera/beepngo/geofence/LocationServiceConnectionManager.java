/*
 * Keeps one shared Play Services location client for the app, keeps it connected while at least
 * one listener is registered, and fans each fix out to listeners, the event bus and the
 * current-location table. register and unregister drive a state machine (NONE, CONNECTING,
 * CONNECTED, DISCONNECT_AFTER_CONNECT) whose transitions complete in ApiCallbacks. They also count
 * the listeners that want updates, so high-accuracy updates are requested only while that count is
 * positive. Fixes from the client, from geofence events and from GeofenceTransitionReceiver's
 * coarse subscription all pass through updateLastKnownLocation, which writes each one to the
 * content provider unless the offer location type forbids it or the fix is very close to the last
 * one written. Offer location type changes arrive over the Otto bus.
 */
package com.brabera.beepngo.geofence;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.brabera.beepngo.bus.BusProvider;
import com.brabera.beepngo.offers.OfferLocationManager;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.squareup.otto.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

public class LocationServiceConnectionManager {
    private static final Logger LOG =
            LoggerFactory.getLogger(LocationServiceConnectionManager.class);

    private static LocationServiceConnectionManager instance = null;

    /**
     * Lazily created under the class lock. Only the application context is kept, and only the
     * context from the first call is used.
     */
    public static synchronized LocationServiceConnectionManager getInstance(
            @NonNull Context context) {
        if (instance == null) {
            instance = new LocationServiceConnectionManager(context);
        }

        return instance;
    }

    /**
     * wantsLocationUpdates must give the same answer at register and at unregister, because both
     * adjust the update count from it.
     */
    public interface LocationListener {
        void onConnected(LocationServiceConnectionManager manager);

        void onDisconnected(LocationServiceConnectionManager manager);

        void onSuspended(LocationServiceConnectionManager manager);

        void onLocationChanged(LocationServiceConnectionManager manager, Location location);

        boolean wantsLocationUpdates();
    }

    /**
     * Posted on the event bus for each non-null fix that updateLastKnownLocation handles.
     */
    public static class LocationUpdate {
        public final Location location;

        public LocationUpdate(Location location) {
            this.location = location;
        }
    }

    private final Context appContext;

    /**
     * A concurrent set, so iterating over it while notifying does not fail if a listener registers
     * or unregisters during a callback.
     */
    private final Set<LocationListener> listeners = Collections.newSetFromMap(
            new ConcurrentHashMap<LocationListener, Boolean>());

    private final GoogleApiClient apiClient;
    /**
     * One object serves as connection callbacks, failure listener and location listener; the same
     * instance must be passed when removing updates.
     */
    private final ApiCallbacks callbacks;

    /**
     * Prevents startLocationUpdates from requesting twice; reset whenever the client is
     * disconnected here.
     */
    private boolean locationUpdatesActive = false;
    /**
     * Number of registered listeners whose wantsLocationUpdates was true when they registered.
     */
    private int locationListenerCount = 0;

    private ConnectionState connectionState = ConnectionState.NONE;
    /**
     * Last connection failure, kept for hasResolution and resolveConnectionError and cleared on
     * each new connect attempt or success.
     */
    private ConnectionResult connectionResult = null;
    /**
     * Cached offer location type; OTHER_LOCATION turns off writes in saveLocation. It is refreshed
     * from OfferLocationManager on bus events.
     */
    private OfferLocationManager.LocationType locationType;
    /**
     * The last fix written and the scale computed at its latitude; isWithinDistance uses both to
     * skip near-duplicate writes.
     */
    private Location lastLocation;
    private GeoUtils.GeoScale lastLocationBucket;

    private LocationServiceConnectionManager(Context context) {
        super();
        appContext = context.getApplicationContext();
        callbacks = new ApiCallbacks();

        // Built once and reused across every connect and disconnect cycle.
        apiClient = new GoogleApiClient.Builder(appContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) callbacks)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) callbacks)
                .build();
        locationType = OfferLocationManager.getInstance(appContext).getLocationType();
        // Registering on the bus lets onOfferLocationChanged receive offer location events for the
        // singleton's lifetime.
        BusProvider.getInstance().register(this);
    }

    /**
     * Duplicate registrations are ignored. A listener added while connected is notified at once
     * and starts updates if needed. Otherwise the first listener starts a connect, and later ones
     * wait for ApiCallbacks.onConnected, which notifies every listener.
     */
    public void register(LocationListener listener) {
        if (!this.listeners.contains(listener)) {
            LOG.debug("::register {}", listener);
            this.listeners.add(listener);
            if (listener.wantsLocationUpdates()) {
                locationListenerCount++;
            }

            if (connectionState == ConnectionState.CONNECTED) {
                if (locationListenerCount > 0) {
                    startLocationUpdates();
                }
                listener.onConnected(this);
            } else if (connectionState != ConnectionState.CONNECTING) {
                // Covers NONE and DISCONNECT_AFTER_CONNECT; from the latter the state goes back to
                // CONNECTING, so onConnected treats the pending connection as a normal one.
                connectionState = ConnectionState.CONNECTING;
                connectionResult = null;
                apiClient.connect();
            }
        }
    }

    /**
     * Requests high-accuracy updates every minute, delivered to callbacks.onLocationChanged. The
     * flag is set only if the request returns without a SecurityException.
     */
    private void startLocationUpdates() {
        LOG.debug("::startLocationUpdates");
        if (!locationUpdatesActive) {
            LocationRequest locationRequest = new LocationRequest();
            long interval = TimeUnit.MINUTES.toMillis(1);
            locationRequest.setInterval(interval);
            locationRequest.setFastestInterval(interval);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, callbacks);
                locationUpdatesActive = true;
            } catch (SecurityException e) {
                LOG.error("SecurityException when requesting geo-location updates.", e);
            }
        }
    }

    /**
     * True when the stored failure can be fixed by the user, through its own resolution intent or
     * through a Play Services error dialog.
     */
    public boolean hasResolution() {
        return connectionResult != null
                && (connectionResult.hasResolution()
                || GoogleApiAvailability.getInstance().isUserResolvableError(connectionResult.getErrorCode()));
    }

    /**
     * Tries the failure's resolution intent first and falls back to the error dialog. Returns true
     * only when the resolution intent was started, so showing the dialog still returns false; with
     * no stored failure nothing happens.
     */
    public boolean resolveConnectionError(Activity activity, int requestCode) {
        boolean started = false;
        if (connectionResult != null) {
            if (connectionResult.hasResolution()) {
                try {
                    connectionResult.startResolutionForResult(activity, requestCode);
                    started = true;
                } catch (IntentSender.SendIntentException e) {
                    LOG.error("::startResolutionIntentForResult Unable to start resolution!", e);
                }
            } else if (GoogleApiAvailability.getInstance().isUserResolvableError(connectionResult.getErrorCode())) {
                GoogleApiAvailability.getInstance()
                        .showErrorDialogFragment(activity, connectionResult.getErrorCode(), requestCode);
            }
        }

        return started;
    }

    /**
     * Retries only when listeners remain and the state is NONE, as after onConnectionFailed; does
     * nothing while connecting or connected.
     */
    public void ensureConnected() {
        if (listeners.size() > 0 && connectionState == ConnectionState.NONE) {
            connectionState = ConnectionState.CONNECTING;
            connectionResult = null;
            apiClient.connect();
        }
    }

    /**
     * Reverses register. When the update count reaches zero the high-accuracy request is removed
     * if the client is connected. When the last listener leaves, a connected client is
     * disconnected, and a connecting one is marked so that onConnected disconnects it instead.
     */
    public void unregister(LocationListener listener) {
        if (listeners.contains(listener)) {
            LOG.debug("::unregister {}", listener);
            listeners.remove(listener);
            if (listener.wantsLocationUpdates()) {
                locationListenerCount--;
                if (locationListenerCount <= 0) {
                    LOG.debug("::unregister stopping location updates.");
                    // Clamped so the next registration counts up from zero.
                    this.locationListenerCount = 0;
                    if (apiClient.isConnected() && locationUpdatesActive) {
                        try {
                            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, callbacks);
                            locationUpdatesActive = false;
                        } catch (SecurityException e) {
                            LOG.error("SecurityException when cancelling geo-location updates.", e);
                        }
                    }
                }
            }

            if (listeners.size() == 0) {
                if (connectionState == ConnectionState.CONNECTED) {
                    apiClient.disconnect();
                    connectionState = ConnectionState.NONE;
                    locationUpdatesActive = false;
                    connectionResult = null;
                } else if (connectionState == ConnectionState.CONNECTING) {
                    connectionState = ConnectionState.DISCONNECT_AFTER_CONNECT;
                }
            }
        }
    }

    /**
     * Package-private entry point for every fix. Null is ignored; otherwise the fix is saved,
     * posted on the bus as LocationUpdate and passed to each listener that wants updates.
     */
    void updateLastKnownLocation(Location location) {
        if (location != null) {
            saveLocation(location, false);
            LOG.debug("::updateLastKnownLocation new:{}",location);

            BusProvider.getInstance().post(new LocationUpdate(location));

            for (LocationListener listener : listeners) {
                if (listener.wantsLocationUpdates()) {
                    // Each listener gets its own copy, so a listener that changes its Location
                    // does not affect another listener's copy or the stored one.
                    listener.onLocationChanged(this, new Location(location));
                }
            }
        }
    }

    /**
     * On KitKat and later reads LOCATION_MODE and treats a missing setting as 0, the value of
     * LOCATION_MODE_OFF. Earlier versions count any non-empty allowed-providers list as enabled.
     */
    public static boolean isLocationAvailable(Context context) {
        boolean enabled;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int mode;
            try {
                mode = Settings.Secure.getInt(
                        context.getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                mode = 0;
            }
            enabled = mode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            String locationProviders = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            enabled = !TextUtils.isEmpty(locationProviders);
        }

        return enabled;
    }

    /**
     * On KitKat and later only LOCATION_MODE_HIGH_ACCURACY counts. Earlier versions need both the
     * GPS and network providers in the comma-separated allowed list, compared ignoring case:
     * "network,gps" gives true, "gps" alone gives false.
     */
    public static boolean isLocationModeHighAccuracy(Context context) {
        boolean enabled;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int mode;
            try {
                mode = Settings.Secure.getInt(
                        context.getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                mode = 0;
            }
            enabled = (mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        } else {
            String locationProviders = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            enabled = false;
            if (!TextUtils.isEmpty(locationProviders)) {
                String[] providers = locationProviders.split(",");
                boolean gpsProvider = false;
                boolean networkProvider = false;

                if (providers != null) {
                    for (String provider : providers) {
                        if (LocationManager.GPS_PROVIDER.equalsIgnoreCase(provider)) {
                            gpsProvider = true;
                        } else if (LocationManager.NETWORK_PROVIDER.equalsIgnoreCase(provider)) {
                            networkProvider = true;
                        }

                        if (gpsProvider && networkProvider) {
                            enabled = true;
                            break;
                        }
                    }
                }
            }
        }

        return enabled;
    }

    /**
     * Uses the fused client's last location when connected and the passive provider's cached fix
     * otherwise; either can be null when no fix is known.
     */
    public Location getLastKnownLocation() {

        Location lastKnownLocation = null;
        try {
            if (connectionState != ConnectionState.CONNECTED) {
                LocationManager locationManager = (LocationManager)
                        appContext.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null) {
                    lastKnownLocation = locationManager.getLastKnownLocation(
                            LocationManager.PASSIVE_PROVIDER);
                }
            } else {
                lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            }
        } catch (SecurityException e) {
            LOG.error("Permission denied when getting last known geo-location.", e);
            // On a SecurityException a new Location carrying only the passive provider name is
            // returned instead of null.
            lastKnownLocation = new Location(LocationManager.PASSIVE_PROVIDER);
        }

        return lastKnownLocation;
    }

    /**
     * Approximates distance on a flat projection using the scale's meters-per-degree factors and
     * compares the squared distance with 250, so points under about 15.8 m apart count as the
     * same. Example: offsets of 10 m and 10 m give 200, within; 12 m and 12 m give 288, not
     * within.
     */
    private static boolean isWithinDistance(Location first, Location second, GeoUtils.GeoScale geoScale) {
        double latitudeDelta = Math.abs(first.getLatitude()
                - second.getLatitude())
                * geoScale.metersPerLatitudeDegree;

        double longitudeDelta = Math.abs(first.getLongitude()
                - second.getLongitude())
                * geoScale.metersPerLongitudeDegree;

        // squared distance in meters
        return (latitudeDelta * latitudeDelta) + (longitudeDelta * longitudeDelta)
                < 250.0;
    }

    /**
     * Writes a fix to the current-location table unless the type is OTHER_LOCATION or the fix is
     * within about 15.8 m of the last written one, measured with the scale of that earlier fix;
     * forceUpdate changes only which rows are written.
     */
    private void saveLocation(final Location location, final boolean forceUpdate) {
        if (location != null && locationType != OfferLocationManager.LocationType.OTHER_LOCATION) {
            if (lastLocation == null || !isWithinDistance(lastLocation, location, lastLocationBucket)) {
                final ContentResolver contentResolver = appContext.getContentResolver();
                // Taken at the new fix's latitude; it is stored in the row and kept as
                // lastLocationBucket for the next comparison.
                final GeoUtils.GeoScale scale = GeoUtils.createScale(location.getLatitude());
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("cur_loc_latitude", location.getLatitude());
                        contentValues.put("cur_loc_longitude", location.getLongitude());
                        contentValues.put("cur_loc_accuracy", location.getAccuracy());
                        contentValues.put("cur_loc_timestamp", location.getTime());
                        contentValues.put("meters_per_deg_lat", scale.metersPerLatitudeDegree);
                        contentValues.put("meters_per_deg_long", scale.metersPerLongitudeDegree);
                        // Each write tags the row as type 1. Without forceUpdate only rows already
                        // of type 1 are updated; with it the where clause is null, so every row in
                        // the table is updated.
                        contentValues.put("location_type", 1);
                        String where = null;
                        String[] whereArgs = null;
                        if (!forceUpdate) {
                            where = "location_type=?";
                            whereArgs = new String[]{Integer.toString(1)};
                        }

                        try {
                            contentResolver.update(
                                    BeepNGoProviderContract.CurrentLocationTable.CONTENT_URI,
                                    contentValues,
                                    where,
                                    whereArgs);
                        } catch (Exception e) {
                            // Write failures are only logged. lastLocation has already moved on,
                            // so a nearby fix will not trigger another write.
                            LOG.error("Unable to save current location to database: {}:{}",
                                    e.getClass().getName(),
                                    e.getMessage());
                        }
                    }
                };

                // The cache is updated before the write runs, so later calls compare against this
                // fix even while a background write is still pending.
                lastLocation = location;
                lastLocationBucket = scale;

                // On the main thread the database work goes to AsyncTask's shared pool; on any
                // other thread it runs inline.
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
                } else {
                    task.run();
                }
            } else {
                LOG.debug("Skipping update of location in database. Too similar of a location.");
            }
        }
    }

    /**
     * Called on the Otto bus. Switching to DEVICE_LOCATION from another type saves the current
     * last known fix with forceUpdate. Switching to OTHER_LOCATION clears the cached fix, so the
     * first save after leaving that type is not skipped as a near-duplicate.
     */
    @Subscribe
    public void onOfferLocationChanged(OfferLocationManager.OfferLocationChangedEvent event) {
        OfferLocationManager.LocationType oldType = locationType;
        this.locationType =
                OfferLocationManager.getInstance(appContext).getLocationType();

        if (this.locationType == OfferLocationManager.LocationType.DEVICE_LOCATION
                && oldType != locationType) {
            // This local shadows the lastLocation field.
            Location lastLocation = getLastKnownLocation();
            if (lastLocation != null) {
                saveLocation(lastLocation, true);
            }
        } else if (this.locationType == OfferLocationManager.LocationType.OTHER_LOCATION) {
            lastLocation = null;
            lastLocationBucket = null;
        }
    }

    /**
     * Returns the client only in the CONNECTED state, so callers such as updateGeofences can treat
     * null as not usable now.
     */
    GoogleApiClient getConnectedClient() {
        return connectionState == ConnectionState.CONNECTED
                ? apiClient
                : null;
    }

    /**
     * Receives all client callbacks and updates the outer manager's fields from them.
     */
    private class ApiCallbacks implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
            com.google.android.gms.location.LocationListener {
        @Override
        public void onConnected(Bundle bundle) {
            LOG.debug("::onConnected");

            connectionResult = null;
            // The last listener left while connecting, so the new connection is closed at once and
            // no listener is notified.
            if (connectionState == ConnectionState.DISCONNECT_AFTER_CONNECT) {
                apiClient.disconnect();
                connectionState = ConnectionState.NONE;
                locationUpdatesActive = false;
            } else {
                connectionState = ConnectionState.CONNECTED;
                // Listeners hear onConnected before the cached fix is delivered and before updates
                // start.
                for (LocationListener listener : listeners) {
                    listener.onConnected(LocationServiceConnectionManager.this);
                }

                try {
                    Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                    if (location != null) {
                        updateLastKnownLocation(location);
                    }
                } catch (SecurityException e) {
                    LOG.error("SecurityException when getting last geo-location "
                            + "after service connection.", e);
                }

                // Serves listeners that want updates and registered while the connection was
                // pending; startLocationUpdates skips the request if one is already active.
                if (locationListenerCount > 0) {
                    startLocationUpdates();
                }
            }
        }

        /**
         * Listeners are told of the suspension, and an immediate reconnect starts if any remain.
         */
        @Override
        public void onConnectionSuspended(int cause) {
            LOG.debug("::onConnectionSuspended");
            if (listeners.size() > 0) {
                for (LocationListener listener : listeners) {
                    listener.onSuspended(LocationServiceConnectionManager.this);
                }

                connectionState = ConnectionState.CONNECTING;
                apiClient.connect();
            } else {
                connectionState = ConnectionState.NONE;
            }
            connectionResult = null;
        }

        /**
         * A failed connect returns to NONE and keeps the result for the resolution helpers.
         * Listeners get onDisconnected, and no retry happens until register or ensureConnected
         * connects again.
         */
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            LOG.error("::onConnectionFailed");
            connectionState = ConnectionState.NONE;
            connectionResult = result;
            for (LocationListener listener : listeners) {
                listener.onDisconnected(LocationServiceConnectionManager.this);
            }
        }

        /**
         * High-accuracy updates follow the same path as every other fix.
         */
        @Override
        public void onLocationChanged(Location location) {
            updateLastKnownLocation(location);
        }
    }

    /**
     * DISCONNECT_AFTER_CONNECT marks a connect still in progress that must be dropped as soon as
     * it completes.
     */
    private enum ConnectionState {
        NONE,
        CONNECTING,
        CONNECTED,
        DISCONNECT_AFTER_CONNECT
    }
}
