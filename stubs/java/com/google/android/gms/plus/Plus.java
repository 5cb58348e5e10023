// Stand-in for Google Play services (com.google.android.gms: play-services-auth/base/plus); no Play services here.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {
    public static final class PlusOptions implements Api.ApiOptions.Optional {
    }

    public interface Account {
        void clearDefaultAccount(GoogleApiClient client);
    }

    public static final Api<PlusOptions> API = new Api<>("Plus.API");

    /** Clearing the default account signs the stand-in account out of the sign-in API. */
    public static final Account AccountApi = new Account() {
        @Override
        public void clearDefaultAccount(GoogleApiClient client) {
            com.google.android.gms.auth.api.Auth.GoogleSignInApi.signOut(client);
        }
    };

    private Plus() {
    }
}
