// Stand-in for Google Play services' com.google.android.gms.location.GeofenceStatusCodes (play-services-location).
package com.google.android.gms.location;

/**
 * Lacks GEOFENCE_TOO_MANY_PENDING_INTENTS (1002), which the Play services class defines.
 */
public final class GeofenceStatusCodes {
    public static final int SUCCESS = 0;
    public static final int GEOFENCE_NOT_AVAILABLE = 1000;
    public static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;

    private GeofenceStatusCodes() {
    }

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SUCCESS: return "SUCCESS";
            case GEOFENCE_NOT_AVAILABLE: return "GEOFENCE_NOT_AVAILABLE";
            case GEOFENCE_TOO_MANY_GEOFENCES: return "GEOFENCE_TOO_MANY_GEOFENCES";
            default: return "unknown status code: " + statusCode;
        }
    }
}
