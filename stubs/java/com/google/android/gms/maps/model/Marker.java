// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker (play-services-maps): a marker kept
// by the stand-in GoogleMap (nothing is drawn).
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> owner;
    private final LatLng position;
    private final String title;

    /** Made by GoogleMap.addMarker, which passes the collection that holds the map's markers. */
    public Marker(Collection<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void remove() {
        owner.remove(this);
    }
}
