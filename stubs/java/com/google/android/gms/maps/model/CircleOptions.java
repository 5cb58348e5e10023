// Stand-in for Google Play services' com.google.android.gms.maps.model.CircleOptions (play-services-maps).
package com.google.android.gms.maps.model;

/**
 * Nothing reads these back, unlike Play services' getters.
 */
public final class CircleOptions {
    private LatLng center;
    private double radius;
    private int fillColor;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }
}
