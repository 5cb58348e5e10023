// Stand-in for Google Play services' com.google.android.gms.maps.model.Circle (play-services-maps): a circle kept
// by the stand-in GoogleMap (nothing is drawn).
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {
    private final Collection<Circle> owner;
    private final LatLng center;
    private final double radius;
    private final int fillColor;

    /** Made by GoogleMap.addCircle, which passes the collection that holds the map's circles. */
    public Circle(Collection<Circle> owner, CircleOptions options) {
        this.owner = owner;
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.fillColor = options.getFillColor();
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void remove() {
        owner.remove(this);
    }
}
