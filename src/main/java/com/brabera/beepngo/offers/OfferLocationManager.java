/*
 * Holds, as a process-wide singleton, the user's choice between the device location and a named
 * other location, and stores it in a private SharedPreferences file. Changing the choice writes
 * the preferences first, then posts an OfferLocationChangedEvent on the app bus and starts an
 * offer sync. The current-location table is also updated through the content provider when another
 * location is chosen. The instance registers with the bus as a producer, so each new subscriber
 * receives a change event straight away.
 */
package com.brabera.beepngo.offers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import com.bridatix.common.android.util.prefs.BooleanPreference;
import com.bridatix.common.android.util.prefs.EnumPreference;
import com.bridatix.common.android.util.prefs.LongPreference;
import com.bridatix.common.android.util.prefs.StringPreference;
import com.brabera.beepngo.bus.BusProvider;
import com.brabera.beepngo.geofence.GeoUtils;
import com.brabera.beepngo.http.sync.SyncManager;
import com.brabera.beepngo.provider.BeepNGoProviderContract;

import lombok.NonNull;

public class OfferLocationManager {
    public enum LocationType {
        DEVICE_LOCATION,
        OTHER_LOCATION
    }

    /**
     * A single monitor used to guard lazy creation of the singleton.
     */
    private static final Object lock = new Object[0];
    private static OfferLocationManager instance;

    private final Context context;
    private final EnumPreference<LocationType> locationType;
    private final LongPreference otherLocationLatitude;
    private final LongPreference otherLocationLongitude;
    private final StringPreference otherLocationName;
    private final BooleanPreference locationTableUpgraded;

    public static class OfferLocationChangedEvent {
    }

    /**
     * Throws NullPointerException for a null context. Otherwise it creates the instance on the
     * first call and returns that same instance on every later call.
     */
    public static OfferLocationManager getInstance(@NonNull Context context) {
        synchronized (lock) {
            if (context == null) {
                throw new NullPointerException("context");
            }

            if (instance == null) {
                instance = new OfferLocationManager(context);
            }
            return instance;
        }
    }

    private OfferLocationManager(Context context) {
        // Only the application context is kept, so the singleton does not hold on to the caller's
        // activity.
        this.context = context.getApplicationContext();
        SharedPreferences prefs = this.context.getSharedPreferences("OfferLocationManager", Context.MODE_PRIVATE);
        locationType =
                new EnumPreference<LocationType>(prefs, "locationType", LocationType.DEVICE_LOCATION, LocationType.class);
        otherLocationName = new StringPreference(prefs, "otherLocationName", null);
        // The coordinates are stored as the raw bits of a double inside long preferences. The
        // default 0L reads back as 0.0.
        otherLocationLatitude = new LongPreference(prefs, "otherLocationLatitude", 0L);
        otherLocationLongitude = new LongPreference(prefs, "otherLocationLongitude", 0L);

        locationTableUpgraded = new BooleanPreference(prefs, "upgradedLocationTable", false);
        BusProvider.getInstance().register(this);

        // Runs only once per install: if an other location was saved before the upgrade flag
        // existed, it is copied into the current-location table and the flag is then set.
        if (!locationTableUpgraded.get()) {
            if (locationType.get() == LocationType.OTHER_LOCATION) {
                updateLocationRow(otherLocationName.get(), getOtherLocationLatitude(), getOtherLocationLongitude());
            }

            locationTableUpgraded.set(true);
        }
    }

    public void reset() {
        // clear location preferences
        locationType.set(LocationType.DEVICE_LOCATION);
        otherLocationName.set(null);
        otherLocationLatitude.set(0L);
        otherLocationLongitude.set(0L);

        // notify location has changed
        BusProvider.getInstance().post(new OfferLocationChangedEvent());

        // sync offers
        SyncManager.getInstance(context).sync("com.brabera.beepngo.ACTION_SYNC_OFFERS");
    }

    /**
     * The preferences are written before the event is posted, so subscribers that call the getters
     * see the new location.
     */
    public void setOtherLocation(@NonNull String otherLocationName, double latitude, double longitude) {
        if (otherLocationName == null) {
            throw new NullPointerException("otherLocationName");
        }

        locationType.set(LocationType.OTHER_LOCATION);
        this.otherLocationName.set(otherLocationName);
        // Double.doubleToLongBits keeps the exact value, and the getters reverse it with
        // Double.longBitsToDouble.
        otherLocationLatitude.set(Double.doubleToLongBits(latitude));
        otherLocationLongitude.set(Double.doubleToLongBits(longitude));

        // notify location has changed
        BusProvider.getInstance().post(new OfferLocationChangedEvent());

        // sync offers
        SyncManager.getInstance(context).sync("com.brabera.beepngo.ACTION_SYNC_OFFERS");

        updateLocationRow(otherLocationName, latitude, longitude);
    }

    /**
     * Overwrites the current-location row with the given coordinates, together with the
     * metres-per-degree scale derived from the latitude.
     */
    private void updateLocationRow(final String location, final double latitude, final double longitude) {
        // write the location into the current location table, off the main thread
        Runnable updateLocationRowTask = new Runnable() {
            @Override
            public void run() {
                GeoUtils.GeoScale geoScale = GeoUtils.createScale(latitude);
                ContentValues values = new ContentValues();
                values.put("cur_loc_latitude", latitude);
                values.put("cur_loc_longitude", longitude);
                values.put("meters_per_deg_lat", geoScale.metersPerLatitudeDegree);
                values.put("meters_per_deg_long", geoScale.metersPerLongitudeDegree);
                values.put("cur_loc_accuracy", 10);
                values.put("cur_loc_timestamp", System.currentTimeMillis());
                values.put("location_type", 2);
                context.getContentResolver().update(BeepNGoProviderContract.CurrentLocationTable.CONTENT_URI,
                        values, null, null);
            }
        };
        // On the main thread the provider write is sent to the AsyncTask pool, so disk work stays
        // off the UI thread. On any other thread it runs right away.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(updateLocationRowTask);
        } else {
            updateLocationRowTask.run();
        }
    }

    public LocationType getLocationType() {
        return locationType.get();
    }

    public String getOtherLocationName() {
        return otherLocationName.get();
    }

    public double getOtherLocationLatitude() {
        return Double.longBitsToDouble(otherLocationLatitude.get());
    }

    public double getOtherLocationLongitude() {
        return Double.longBitsToDouble(otherLocationLongitude.get());
    }

    /**
     * Otto calls this producer when a subscriber registers, giving it an initial change event so
     * it can read the current location.
     */
    @com.squareup.otto.Produce
    public OfferLocationChangedEvent produceOfferLocationChangedEvent() {
        return new OfferLocationChangedEvent();
    }
}
