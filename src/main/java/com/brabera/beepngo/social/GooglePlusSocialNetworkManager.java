/*
 * Signs in with Google through a GoogleApiClient that the activity auto-manages, and copies the
 * account's email and photo URL into UserManager. login launches the sign-in screen with request
 * code 1. onActivityResult reads the result, stores the profile and, when there is an email,
 * fetches an OAuth token on a background task whose result becomes the signed-in, error or
 * signed-out state. loginSilently only refreshes the stored profile and reports nothing. Logout
 * clears the default account and disconnects, or is deferred to onConnected when the client isn't
 * connected yet.
 */
package com.brabera.beepngo.social;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.Plus;
import com.brabera.beepngo.activities.BaseActivity;
import com.brabera.beepngo.user.UserManager;
import com.brabera.beepngo.utils.CommonUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;

public class GooglePlusSocialNetworkManager extends BaseSocialNetworkManager implements GoogleApiClient
        .ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final Logger log = LoggerFactory.getLogger(
            GooglePlusSocialNetworkManager.class);
    /**
     * Static, so a logout requested before the client connects is remembered across instances and
     * carried out when onConnected runs.
     */
    private static boolean disconnectRequested = false;
    private GoogleApiClient apiClient;

    public GooglePlusSocialNetworkManager(final BaseActivity activity, SocialNetworkCallback
            callback) {
        super(activity, callback, SocialNetworkCallback.SocialNetwork.GOOGLE_PLUS);

        GoogleSignInOptions gso =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
                        .build();

        // enableAutoManage ties the client's connection to the activity's lifecycle and sends
        // unresolved connection failures to onConnectionFailed on this object.
        apiClient = new GoogleApiClient.Builder(activity)
                .enableAutoManage(activity, this)
                .addConnectionCallbacks(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(Plus.API)
                .build();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        log.debug("onConnectionFailed: {}", connectionResult);
        // A failed connection is reported as signed out, not as an error.
        onSignedOut();
    }

    @Override
    public void onConnected(Bundle bundle) {
        log.debug("onConnected: mDisconnectRequested:{}, {}", disconnectRequested, apiClient);

        // Carries out a logout that was requested while the client was disconnected.
        if (disconnectRequested) {
            logoutIfConnected();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        log.debug("onConnectionSuspended: {}", i);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        log.debug("onActivityResult: req:{}, rc:{}, {}", requestCode, resultCode,
                CommonUtils.describeIntent(data));

        // 1 is the request code login passes to startActivityForResult.
        if (requestCode == 1) {
            String accountEmail = null;
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent
                    (data);
            if (result != null &&
                    result.isSuccess()) {
                GoogleSignInAccount account = result
                        .getSignInAccount();
                // A failed or missing result leaves accountEmail null, which is reported as signed
                // out below.
                accountEmail = updateProfile(account);
            }

            if (accountEmail != null) {
                // need to go get auth token..
                new TokenFetchTask().execute(accountEmail);
            } else {
                onSignedOut();
            }

            // Returns true for code 1 even when sign-in failed, marking the result as consumed.
            return true;
        }

        return false;
    }

    /**
     * Stores the photo URL and email when present and saves. Returns the email, or null for a null
     * account or an account without one. The display name is only logged.
     */
    private String updateProfile(GoogleSignInAccount account) {
        String name, email;
        Uri photo;
        String avatarUrl = null;

        if (account == null) {
            name = null;
            email = null;
            photo = null;
        } else {
            name = account.getDisplayName();
            email = account.getEmail();
            photo = account.getPhotoUrl();

            log.debug("updateProfile: name:{}, email:{}, photo:{}",
                    name, email, photo);

            UserManager um = UserManager.getInstance(activity);
            if (photo != null) {
                avatarUrl = photo.toString();
                um.setProfileImageUri(avatarUrl);
            }
            if (email != null) {
                um.setEmail(email);
            }
            um.save();
        }

        return email;
    }

    public void login() {
        // Cancels any deferred logout so a later onConnected doesn't sign out this new login.
        disconnectRequested = false;

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
        log.debug("login: {}", CommonUtils.describeIntent(signInIntent));
        activity.startActivityForResult(signInIntent, 1);
    }

    @Override
    protected void startResolution() {
        log.error("startResolution");
    }

    public void logout(boolean revokeAccess) {
        logoutIfConnected();
    }

    /**
     * When not connected, only the flag is set, and onConnected performs the logout later. The flag
     * is cleared once the logout runs.
     */
    private void logoutIfConnected() {
        boolean isConnected = apiClient.isConnected();
        log.debug("logoutIfConnected: isConnected:{}, {}", isConnected, apiClient);
        if (isConnected) {
            // Clears the default account before disconnecting; once connected, the deferred flag
            // is reset.
            Plus.AccountApi.clearDefaultAccount(apiClient);
            apiClient.disconnect();
            disconnectRequested = false;
        } else {
            disconnectRequested = true;
        }
    }

    public void loginSilently() {
        log.trace("silentLogin..");
        // Both the immediate result and one delivered later end in updateProfile only, so no
        // sign-in state is dispatched. A failed result gives a null account, which updateProfile
        // skips.
        OptionalPendingResult<GoogleSignInResult>
                pendingResult = Auth.GoogleSignInApi.silentSignIn(
                apiClient);
        if (pendingResult.isDone()) {
            GoogleSignInResult result = pendingResult.get();
            GoogleSignInAccount account = result.getSignInAccount();
            log.debug("silentLogin: DONE: {}", account);
            updateProfile(account);
        } else {
            pendingResult.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(GoogleSignInResult googleSignInResult) {
                    log.debug("silentLogin: READY: {}, {}", googleSignInResult.getSignInAccount
                            ());
                    updateProfile(googleSignInResult.getSignInAccount());
                }
            });
        }
    }

    /**
     * fetchToken runs on a background thread, and onPostExecute passes its token to onTokenFetched
     * on the UI thread. The error field carries any exception from the background step to the UI
     * step.
     */
    class TokenFetchTask extends AsyncTask<String, Integer, String> {
        private Exception error;

        @Override
        protected String doInBackground(String... data) {
            return fetchToken(data);
        }

        @Override
        protected void onPostExecute(String token) {
            onTokenFetched(token);
        }

        protected String fetchToken(String... data) {
            String token = null;
            String email = data[0];
            long startNanos = System.nanoTime();
            try {
                // Asks GoogleAuthUtil for an OAuth2 access token with the email scope.
                String scopes = "oauth2:email";

                token = GoogleAuthUtil.getToken(activity, email, scopes);
                log.debug("time:{}",
                        CommonUtils.elapsedMillisString(startNanos));
            } catch (IOException e) {
                log.error("IOException", e);
                // Either failure leaves token null and records the exception for onTokenFetched.
                error = e;
            } catch (GoogleAuthException e) {
                log.error("GoogleAuthException", e);
                error = e;
            }

            return token;
        }

        /**
         * Runs on the UI thread, so the state change dispatches there directly. A failed fetch is
         * reported as an error.
         */
        protected void onTokenFetched(String token) {
            if (token != null) {
                onAccessTokenAcquired(token);
            } else if (error != null) {
                onFailed(error);
            } else {
                // A null token with no recorded exception counts as signed out.
                onSignedOut();
            }
        }
    }
}
