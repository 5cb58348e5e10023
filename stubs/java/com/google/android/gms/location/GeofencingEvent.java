// Stand-in for Google Play services' com.google.android.gms.location.GeofencingEvent (play-services-location):
// reads the event that GeofencingStandIn puts in the Intent it sends to a registered PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    static final String EXTRA_ERROR_CODE = "gms_error_code";
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.location.intent.extra.triggering_location";
    static final String EXTRA_GEOFENCE_LIST = "com.google.android.location.intent.extra.geofence_list";
    static final String EXTRA_GEOFENCE_IDS = EXTRA_GEOFENCE_LIST + ".request_ids";
    static final String EXTRA_GEOFENCE_TRANSITION_TYPES = EXTRA_GEOFENCE_LIST + ".transition_types";
    static final String EXTRA_GEOFENCE_LATITUDES = EXTRA_GEOFENCE_LIST + ".latitudes";
    static final String EXTRA_GEOFENCE_LONGITUDES = EXTRA_GEOFENCE_LIST + ".longitudes";
    static final String EXTRA_GEOFENCE_RADII = EXTRA_GEOFENCE_LIST + ".radii";

    private final int errorCode;
    private final int geofenceTransition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    private GeofencingEvent(int errorCode, int geofenceTransition, List<Geofence> triggeringGeofences,
                            Location triggeringLocation) {
        this.errorCode = errorCode;
        this.geofenceTransition = geofenceTransition;
        this.triggeringGeofences = triggeringGeofences;
        this.triggeringLocation = triggeringLocation;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        int transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        if (transition != Geofence.GEOFENCE_TRANSITION_ENTER && transition != Geofence.GEOFENCE_TRANSITION_EXIT
                && transition != Geofence.GEOFENCE_TRANSITION_DWELL) {
            transition = -1;
        }
        List<Geofence> geofences = null;
        // Geofences are read from the parallel arrays GeofencingStandIn writes, not from the
        // parcelled list Play services puts in its Intent, so an Intent sent by Play services
        // yields null geofences here.
        String[] ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_IDS);
        if (ids != null) {
            int[] types = intent.getIntArrayExtra(EXTRA_GEOFENCE_TRANSITION_TYPES);
            double[] latitudes = intent.getDoubleArrayExtra(EXTRA_GEOFENCE_LATITUDES);
            double[] longitudes = intent.getDoubleArrayExtra(EXTRA_GEOFENCE_LONGITUDES);
            float[] radii = intent.getFloatArrayExtra(EXTRA_GEOFENCE_RADII);
            geofences = new ArrayList<Geofence>(ids.length);
            for (int i = 0; i < ids.length; i++) {
                geofences.add(new CircularGeofence(ids[i], types[i], latitudes[i], longitudes[i], radii[i], 0));
            }
        }
        Location location = intent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION);
        return new GeofencingEvent(errorCode, transition, geofences, location);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return geofenceTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
