// Stand-in for Google Play services (com.google.android.gms: play-services-auth/base/plus); no Play services here.
package com.google.android.gms.auth;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import java.io.IOException;

/** Hands out "google:<email>" for the signed-in stand-in account, a token the backend stand-in accepts. */
public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (TextUtils.isEmpty(accountName) || !accountName.equals(SignInHubActivity.signedInEmail(context))) {
            throw new GoogleAuthException("UNREGISTERED_ON_API_CONSOLE: account not signed in: " + accountName);
        }
        return "google:" + accountName;
    }
}
