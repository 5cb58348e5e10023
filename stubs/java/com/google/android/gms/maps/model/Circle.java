// Stand-in for Google Play services' com.google.android.gms.maps.model.Circle (play-services-maps): a circle kept
// by the stand-in GoogleMap (nothing is drawn).
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {
    private final Collection<Circle> owner;
    private final CircleOptions options;

    /** Made by GoogleMap.addCircle, which passes the collection that holds the map's circles. */
    public Circle(Collection<Circle> owner, CircleOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public void remove() {
        owner.remove(this);
    }
}
