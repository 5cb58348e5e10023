// Stand-in implementation of Google Play services' fused location provider (LocationServices.FusedLocationApi):
// it hands each request on to android.location.LocationManager, choosing the providers by the request's priority.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class FusedLocationProviderStandIn implements FusedLocationProviderApi {
    /** One forwarder a provider: a LocationManager listener object is kept to one provider. */
    private final Map<LocationListener, List<android.location.LocationListener>> listeners =
            new ConcurrentHashMap<LocationListener, List<android.location.LocationListener>>();

    static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Newest last known fix over all providers, or null. */
    static Location lastKnownLocation(LocationManager locationManager) {
        Location best = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null
                    || location.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos())) {
                best = location;
            }
        }
        return best;
    }

    /** High accuracy uses GPS and network, balanced power the network (else GPS), the passive provider failing both. */
    private static List<String> providersFor(LocationManager locationManager, int priority) {
        List<String> all = locationManager.getAllProviders();
        List<String> chosen = new ArrayList<String>();
        // Low-power and no-power priorities fall into the else branch like balanced power, so they
        // still turn on the network provider, while Play services gives a no-power request only
        // fixes that other apps cause.
        if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            addIfPresent(all, chosen, LocationManager.GPS_PROVIDER);
            addIfPresent(all, chosen, LocationManager.NETWORK_PROVIDER);
        } else {
            addIfPresent(all, chosen, LocationManager.NETWORK_PROVIDER);
            if (chosen.isEmpty()) {
                addIfPresent(all, chosen, LocationManager.GPS_PROVIDER);
            }
        }
        if (chosen.isEmpty()) {
            addIfPresent(all, chosen, LocationManager.PASSIVE_PROVIDER);
        }
        return chosen;
    }

    private static void addIfPresent(List<String> all, List<String> chosen, String provider) {
        if (all.contains(provider)) {
            chosen.add(provider);
        }
    }

    private static PendingResult<Status> success() {
        return PendingResults.immediatePendingResult(new Status(GeofenceStatusCodes.SUCCESS));
    }

    @Override
    public Location getLastLocation(GoogleApiClient client) {
        return lastKnownLocation(locationManager(client.getContext()));
    }

    @Override
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        final LocationListener listener) {
        LocationManager locationManager = locationManager(client.getContext());
        removeForwarders(locationManager, listener);
        // A thread without a Looper gets callbacks on the main thread here, whereas Play services
        // throws IllegalStateException for a listener request from such a thread.
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        List<android.location.LocationListener> forwarders = new ArrayList<android.location.LocationListener>();
        for (String provider : providersFor(locationManager, request.getPriority())) {
            android.location.LocationListener forwarder = forwarder(listener);
            // Only the interval and smallest displacement reach LocationManager; the request's
            // fastest interval, number of updates and expiration, which Play services honours,
            // have no effect here.
            locationManager.requestLocationUpdates(provider, request.getInterval(),
                    request.getSmallestDisplacement(), forwarder, looper);
            forwarders.add(forwarder);
        }
        listeners.put(listener, forwarders);
        return success();
    }

    private void removeForwarders(LocationManager locationManager, LocationListener listener) {
        List<android.location.LocationListener> forwarders = listeners.remove(listener);
        if (forwarders != null) {
            for (android.location.LocationListener forwarder : forwarders) {
                locationManager.removeUpdates(forwarder);
            }
        }
    }

    private static android.location.LocationListener forwarder(final LocationListener listener) {
        return new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
    }

    @Override
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        PendingIntent callbackIntent) {
        // A PendingIntent is kept to one provider by LocationManager: the first one the priority picks.
        LocationManager locationManager = locationManager(client.getContext());
        locationManager.removeUpdates(callbackIntent);
        locationManager.requestLocationUpdates(providersFor(locationManager, request.getPriority()).get(0),
                request.getInterval(), request.getSmallestDisplacement(), callbackIntent);
        return success();
    }

    @Override
    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        removeForwarders(locationManager(client.getContext()), listener);
        return success();
    }

    @Override
    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        locationManager(client.getContext()).removeUpdates(callbackIntent);
        return success();
    }
}
