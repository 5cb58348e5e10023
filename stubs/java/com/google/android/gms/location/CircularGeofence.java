// Stand-in for the circular geofence that Google Play services' Geofence.Builder builds (play-services-location).
package com.google.android.gms.location;

import java.util.Locale;

final class CircularGeofence implements Geofence {
    final String requestId;
    final int transitionTypes;
    final double latitude;
    final double longitude;
    final float radius;
    final int loiteringDelay;

    CircularGeofence(String requestId, int transitionTypes, double latitude, double longitude, float radius,
                     int loiteringDelay) {
        this.requestId = requestId;
        this.transitionTypes = transitionTypes;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.loiteringDelay = loiteringDelay;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        // Prints only the id, transitions, centre and radius, while Play services' string also
        // shows responsiveness, loitering delay and expiry.
        return String.format(Locale.US, "Geofence[CIRCLE id:%s transitions:%d %.6f, %.6f %.0fm]",
                requestId, transitionTypes, latitude, longitude, radius);
    }
}
