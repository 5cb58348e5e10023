// Stand-in for Google Play services' com.google.android.gms.location.LocationServices (play-services-location),
// the GoogleApiClient-era entry points. Fused location hands on to android.location.LocationManager; geofencing is
// kept in this process and watched with LocationManager updates (see GeofencingStandIn).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderStandIn();

    public static final GeofencingApi GeofencingApi = GeofencingStandIn.INSTANCE;

    private LocationServices() {
    }
}
