// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability (play-services-base).
// The stand-ins in stubs/ are always there, so availability is SUCCESS and no error is user-resolvable.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Only the errors a Play Store update or settings change could fix count; none can arise here. */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /** Shows nothing and answers false, as the real one does for an error that is not user-resolvable. */
    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
        return false;
    }
}
