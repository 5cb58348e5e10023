// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (play-services-base).
// There is no Play services package here: the stand-ins in stubs/ do its work, so it always counts as available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }
}
