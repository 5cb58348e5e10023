// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker (play-services-maps): a marker kept
// by the stand-in GoogleMap (nothing is drawn).
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> owner;
    private final MarkerOptions options;

    /** Made by GoogleMap.addMarker, which passes the collection that holds the map's markers. */
    public Marker(Collection<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public void remove() {
        owner.remove(this);
    }
}
