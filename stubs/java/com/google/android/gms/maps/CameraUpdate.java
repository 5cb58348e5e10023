// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate (play-services-maps): a camera move
// made by CameraUpdateFactory and applied by GoogleMap.moveCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    private final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }

    CameraPosition apply(CameraPosition current) {
        return new CameraPosition(position.target, position.zoom, current.tilt, current.bearing);
    }
}
