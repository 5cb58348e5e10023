// Stand-in implementation of Google Play services' geofencing (LocationServices.GeofencingApi). It keeps the
// registered fences in this process, watches android.location.LocationManager updates (the passive provider plus
// the network one) and, when a fix enters, dwells in or exits a fence, sends the fence's PendingIntent an Intent
// that GeofencingEvent.fromIntent reads. Limits and error codes follow GeofenceStatusCodes: 100 fences,
// GEOFENCE_NOT_AVAILABLE while location is off (the fences are then dropped and told so).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class GeofencingStandIn implements GeofencingApi {
    static final GeofencingStandIn INSTANCE = new GeofencingStandIn();

    /**
     * Only the cap of 100 fences is enforced; the Play services limit on distinct PendingIntents,
     * reported as GEOFENCE_TOO_MANY_PENDING_INTENTS, is not checked.
     */
    private static final int MAX_GEOFENCES = 100;
    private static final int UNKNOWN = 0;
    private static final int INSIDE = 1;
    private static final int OUTSIDE = 2;

    private static final class Fence {
        final CircularGeofence geofence;
        final PendingIntent pendingIntent;
        final int initialTrigger;
        int state = UNKNOWN;
        Runnable dwellCheck;

        Fence(CircularGeofence geofence, PendingIntent pendingIntent, int initialTrigger) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
        }

        boolean reports(int transition) {
            return (geofence.transitionTypes & transition) != 0;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Fence> fences = new LinkedHashMap<String, Fence>();
    private Context context;
    /** One watcher a provider, as a LocationManager listener object is kept to one provider. */
    private final List<android.location.LocationListener> watchers = new ArrayList<android.location.LocationListener>();

    private android.location.LocationListener newWatcher() {
        return new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                onLocation(location);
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

    /** Location switched off: the fences can no longer be watched. */
    private final BroadcastReceiver modeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isLocationEnabled()) {
                dropAllAsUnavailable();
            }
        }
    };

    private GeofencingStandIn() {
    }

    private static PendingResult<Status> result(int statusCode) {
        return PendingResults.immediatePendingResult(new Status(statusCode,
                GeofenceStatusCodes.getStatusCodeString(statusCode)));
    }

    private boolean isLocationEnabled() {
        LocationManager locationManager = FusedLocationProviderStandIn.locationManager(context);
        if (Build.VERSION.SDK_INT >= 28) {
            return locationManager.isLocationEnabled();
        }
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
                                                           PendingIntent pendingIntent) {
        bind(client.getContext().getApplicationContext());
        if (!isLocationEnabled()) {
            return result(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE);
        }
        Set<String> ids = new HashSet<String>(fences.keySet());
        for (Geofence geofence : request.getGeofences()) {
            ids.add(geofence.getRequestId());
        }
        if (ids.size() > MAX_GEOFENCES) {
            return result(GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES);
        }
        List<Fence> added = new ArrayList<Fence>();
        for (Geofence geofence : request.getGeofences()) {
            Fence fence = new Fence((CircularGeofence) geofence, pendingIntent, request.getInitialTrigger());
            cancelDwellCheck(fences.put(geofence.getRequestId(), fence));
            added.add(fence);
        }
        updateWatching();
        Location location = FusedLocationProviderStandIn.lastKnownLocation(
                FusedLocationProviderStandIn.locationManager(context));
        if (location != null) {
            evaluate(added, location);
        }
        return result(GeofenceStatusCodes.SUCCESS);
    }

    /** The fences live in this process only: another Application (a new process) starts without any. */
    private void bind(Context appContext) {
        // Play services keeps an app's geofences when its process restarts, but here fences and
        // dwell timers live in this process, and a new Application context empties them, so a
        // restarted process must add its fences again.
        if (context != appContext) {
            for (Fence fence : fences.values()) {
                cancelDwellCheck(fence);
            }
            fences.clear();
            watchers.clear();
            context = appContext;
        }
    }

    @Override
    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        bind(client.getContext().getApplicationContext());
        for (Iterator<Fence> it = fences.values().iterator(); it.hasNext(); ) {
            Fence fence = it.next();
            if (fence.pendingIntent.equals(pendingIntent)) {
                cancelDwellCheck(fence);
                it.remove();
            }
        }
        updateWatching();
        return result(GeofenceStatusCodes.SUCCESS);
    }

    @Override
    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
        bind(client.getContext().getApplicationContext());
        for (String id : geofenceRequestIds) {
            cancelDwellCheck(fences.remove(id));
        }
        updateWatching();
        return result(GeofenceStatusCodes.SUCCESS);
    }

    private void updateWatching() {
        if (context == null) {
            return;
        }
        LocationManager locationManager = FusedLocationProviderStandIn.locationManager(context);
        if (!fences.isEmpty() && watchers.isEmpty()) {
            List<String> providers = locationManager.getAllProviders();
            // Fences see only fixes that the passive and network providers deliver, and no GPS is
            // requested, whereas Play services requests location itself for geofencing.
            for (String provider : new String[]{LocationManager.PASSIVE_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (providers.contains(provider)) {
                    android.location.LocationListener watcher = newWatcher();
                    locationManager.requestLocationUpdates(provider, 0L, 0f, watcher, Looper.getMainLooper());
                    watchers.add(watcher);
                }
            }
            context.registerReceiver(modeReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION));
        } else if (fences.isEmpty() && !watchers.isEmpty()) {
            for (android.location.LocationListener watcher : watchers) {
                locationManager.removeUpdates(watcher);
            }
            watchers.clear();
            context.unregisterReceiver(modeReceiver);
        }
    }

    private synchronized void onLocation(Location location) {
        evaluate(new ArrayList<Fence>(fences.values()), location);
    }

    /** Moves each fence to inside/outside for this fix and sends the transitions it reports, one Intent a kind. */
    private void evaluate(List<Fence> candidates, Location location) {
        Map<PendingIntent, Map<Integer, List<Fence>>> events = new LinkedHashMap<PendingIntent, Map<Integer, List<Fence>>>();
        for (Fence fence : candidates) {
            if (fences.get(fence.geofence.requestId) != fence) {
                continue;
            }
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    fence.geofence.latitude, fence.geofence.longitude, distance);
            boolean inside = distance[0] <= fence.geofence.radius;
            int previous = fence.state;
            if (inside && previous != INSIDE) {
                fence.state = INSIDE;
                boolean initial = previous == UNKNOWN;
                if (fence.reports(Geofence.GEOFENCE_TRANSITION_ENTER)
                        && (!initial || (fence.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0)) {
                    queue(events, fence, Geofence.GEOFENCE_TRANSITION_ENTER);
                }
                if (fence.reports(Geofence.GEOFENCE_TRANSITION_DWELL)
                        && (!initial || (fence.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_DWELL) != 0)) {
                    scheduleDwellCheck(fence, location);
                }
            } else if (!inside && previous != OUTSIDE) {
                fence.state = OUTSIDE;
                cancelDwellCheck(fence);
                if (fence.reports(Geofence.GEOFENCE_TRANSITION_EXIT) && (previous == INSIDE
                        || (fence.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_EXIT) != 0)) {
                    queue(events, fence, Geofence.GEOFENCE_TRANSITION_EXIT);
                }
            }
        }
        updateWatching();
        for (Map.Entry<PendingIntent, Map<Integer, List<Fence>>> byIntent : events.entrySet()) {
            for (Map.Entry<Integer, List<Fence>> byTransition : byIntent.getValue().entrySet()) {
                send(byIntent.getKey(), byTransition.getKey(), -1, byTransition.getValue(), location);
            }
        }
    }

    private static void queue(Map<PendingIntent, Map<Integer, List<Fence>>> events, Fence fence, int transition) {
        Map<Integer, List<Fence>> byTransition = events.get(fence.pendingIntent);
        if (byTransition == null) {
            byTransition = new LinkedHashMap<Integer, List<Fence>>();
            events.put(fence.pendingIntent, byTransition);
        }
        List<Fence> list = byTransition.get(transition);
        if (list == null) {
            list = new ArrayList<Fence>();
            byTransition.put(transition, list);
        }
        list.add(fence);
    }

    private void scheduleDwellCheck(final Fence fence, final Location location) {
        cancelDwellCheck(fence);
        fence.dwellCheck = new Runnable() {
            @Override
            public void run() {
                synchronized (GeofencingStandIn.this) {
                    fence.dwellCheck = null;
                    if (fences.get(fence.geofence.requestId) != fence || fence.state != INSIDE) {
                        return;
                    }
                    List<Fence> one = new ArrayList<Fence>();
                    one.add(fence);
                    send(fence.pendingIntent, Geofence.GEOFENCE_TRANSITION_DWELL, -1, one, location);
                }
            }
        };
        handler.postDelayed(fence.dwellCheck, fence.geofence.loiteringDelay);
    }

    private void cancelDwellCheck(Fence fence) {
        if (fence != null && fence.dwellCheck != null) {
            handler.removeCallbacks(fence.dwellCheck);
            fence.dwellCheck = null;
        }
    }

    /** Location went off: every PendingIntent hears GEOFENCE_NOT_AVAILABLE for its fences, which are dropped. */
    private synchronized void dropAllAsUnavailable() {
        Map<PendingIntent, List<Fence>> byIntent = new LinkedHashMap<PendingIntent, List<Fence>>();
        for (Fence fence : fences.values()) {
            cancelDwellCheck(fence);
            List<Fence> list = byIntent.get(fence.pendingIntent);
            if (list == null) {
                list = new ArrayList<Fence>();
                byIntent.put(fence.pendingIntent, list);
            }
            list.add(fence);
        }
        fences.clear();
        updateWatching();
        for (Map.Entry<PendingIntent, List<Fence>> entry : byIntent.entrySet()) {
            send(entry.getKey(), -1, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE, entry.getValue(), null);
        }
    }

    private void send(PendingIntent pendingIntent, int transition, int errorCode, List<Fence> triggering,
                      Location location) {
        Intent fillIn = new Intent();
        int n = triggering.size();
        String[] ids = new String[n];
        int[] types = new int[n];
        double[] latitudes = new double[n];
        double[] longitudes = new double[n];
        float[] radii = new float[n];
        for (int i = 0; i < n; i++) {
            CircularGeofence geofence = triggering.get(i).geofence;
            ids[i] = geofence.requestId;
            types[i] = geofence.transitionTypes;
            latitudes[i] = geofence.latitude;
            longitudes[i] = geofence.longitude;
            radii[i] = geofence.radius;
        }
        if (errorCode != -1) {
            fillIn.putExtra(GeofencingEvent.EXTRA_ERROR_CODE, errorCode);
        } else {
            fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
        }
        fillIn.putExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, ids);
        fillIn.putExtra(GeofencingEvent.EXTRA_GEOFENCE_TRANSITION_TYPES, types);
        fillIn.putExtra(GeofencingEvent.EXTRA_GEOFENCE_LATITUDES, latitudes);
        fillIn.putExtra(GeofencingEvent.EXTRA_GEOFENCE_LONGITUDES, longitudes);
        fillIn.putExtra(GeofencingEvent.EXTRA_GEOFENCE_RADII, radii);
        if (location != null) {
            fillIn.putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, new Location(location));
        }
        try {
            pendingIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent can take no more events: its fences go, as with Play services.
            for (Iterator<Fence> it = fences.values().iterator(); it.hasNext(); ) {
                Fence fence = it.next();
                if (fence.pendingIntent.equals(pendingIntent)) {
                    cancelDwellCheck(fence);
                    it.remove();
                }
            }
            updateWatching();
        }
    }
}
