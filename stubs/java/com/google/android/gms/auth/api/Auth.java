// Stand-in for Google Play services (com.google.android.gms: play-services-auth/base/plus); no Play services here.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResults;

/** Sign-in goes through the stand-in SignInHubActivity, which signs the installation's stand-in account in. */
public final class Auth {
    /**
     * Always done at once in this stub; Play services may return a result that is still pending.
     */
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(client.getContext(), SignInHubActivity.class);
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || !data.hasExtra(SignInHubActivity.EXTRA_EMAIL)) {
                return new GoogleSignInResult(null);
            }
            return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(SignInHubActivity.EXTRA_EMAIL),
                    data.getStringExtra(SignInHubActivity.EXTRA_DISPLAY_NAME), null));
        }

        @Override
        public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
            String email = SignInHubActivity.signedInEmail(client.getContext());
            return PendingResults.immediatePendingResult(new GoogleSignInResult(email == null ? null
                    : new GoogleSignInAccount(email, SignInHubActivity.displayName(email), null)));
        }

        // Returns nothing here, unlike Play services, whose signOut gives a PendingResult<Status>.
        @Override
        public void signOut(GoogleApiClient client) {
            SignInHubActivity.signOut(client.getContext());
        }
    };

    private Auth() {
    }
}
