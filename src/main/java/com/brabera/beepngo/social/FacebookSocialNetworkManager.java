/*
 * Signs in with Facebook, asks for the email read permission, and copies the user's name, avatar
 * URL and email into UserManager. The SDK initialization state is static and guarded by a shared
 * lock. doLogin blocks until the initializer's callback has flagged completion, then registers a
 * login callback on this instance's CallbackManager and starts the login. The login result reaches
 * that callback only when the activity forwards onActivityResult. Outcomes are reported through
 * the base class's recorders.
 */
package com.brabera.beepngo.social;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.BaseActivity;
import com.brabera.beepngo.user.UserManager;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FacebookSocialNetworkManager extends BaseSocialNetworkManager {
    private static final Logger log = LoggerFactory.getLogger(
            FacebookSocialNetworkManager.class);

    /**
     * Shared by every instance; sdkInitialized becomes true only inside the SDK's onInitialized
     * callback, which also wakes every thread waiting in awaitSdkInitialized.
     */
    private static ReentrantLock lock = new ReentrantLock();
    private static Condition initializedCondition = lock.newCondition();
    private static boolean sdkInitialized = false;
    /**
     * The only read permission requested; onSuccess accepts a login only when the granted
     * permissions contain all of these.
     */
    private final List<String> readPermissions = Arrays.asList("email");
    private final CallbackManager callbackManager;

    public FacebookSocialNetworkManager(final BaseActivity activity, SocialNetworkCallback
        callback) {
        super(activity, callback, SocialNetworkCallback.SocialNetwork.FACEBOOK);

        callbackManager = CallbackManager.Factory.create();

        lock.lock();
        try {
            if (!sdkInitialized) {
                FacebookSdk.sdkInitialize(activity.getApplicationContext(),
                        new FacebookSdk.InitializeCallback() {
                            @Override
                            public void onInitialized() {
                                lock.lock();
                                try {
                                    sdkInitialized = true;
                                    initializedCondition.signalAll();
                                } finally {
                                    lock.unlock();
                                }
                            }
                        });
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Holds the shared lock and waits on the condition, rechecking the flag after each wakeup. An
     * interrupt ends the wait early, and the caller then continues whether or not the SDK has
     * finished initializing.
     */
    private static void awaitSdkInitialized() {
        lock.lock();
        try {
            while (!sdkInitialized) {
                initializedCondition.await();
            }
        } catch (InterruptedException e) {
            // stop waiting when interrupted
        } finally {
            lock.unlock();
        }
    }

    public void login() {
        doLogin(true);
    }

    public void logout(boolean revoke) {
        // Clears the SDK's current token, then reports signed-out through the base class.
        AccessToken.setCurrentAccessToken(null);
        onSignedOut();
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the result to the CallbackManager, which routes it to the callback registered in
        // doLogin; the return value says whether the result was consumed.
        if (callbackManager != null) {
            return callbackManager.onActivityResult(requestCode, resultCode, data);
        } else {
            return false;
        }
    }

    public void loginSilently() {
        doLogin(false);
    }

    /**
     * showUi false is the silent path: it only refreshes the stored profile and never calls
     * onAccessTokenAcquired or onFailed. With showUi true, sign-in is reported once the profile is
     * stored, from the cached profile or from the Graph response.
     */
    private void doLogin(final boolean showUi) {
        // Read up front so the permission-denied branch can report it from its Graph callback.
        final String errorMessage = activity
                .getString(R.string.error_facebook_login_email_required);
        final UserManager userManager = UserManager.getInstance(activity);

        // Must complete before the LoginManager calls at the end of this method.
        awaitSdkInitialized();

        FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                log.debug("doLogin::onSuccess showUI:{},", showUi);

                final AccessToken accessToken = loginResult.getAccessToken();

                AccessToken currentToken = AccessToken.getCurrentAccessToken();
                // Permissions are taken from the SDK's current token, not from the token in the
                // login result.
                Set<String> permissions = currentToken.getPermissions();

                // Example: if the user declines email, the set lacks "email", and the else branch
                // deletes the app's granted permissions and, when showUi is true, reports the
                // email-required message.
                if (permissions != null && permissions.containsAll(readPermissions)) {
                    // set up the user profile from the cached profile.
                    final Profile currentProfile = Profile.getCurrentProfile();
                    if (currentProfile != null) {
                        String avatarUrl = "https://graph.facebook.com/" + currentProfile.getId() +
                                "/picture?type=large";
                        log.debug("doLogin:onSuccess setting avatarUrl:{} firstName:{} lastName:{}",
                                avatarUrl,
                                currentProfile.getFirstName(), currentProfile.getLastName());
                        userManager.setProfileImageUri(avatarUrl);
                        userManager.setFirstName(currentProfile.getFirstName());
                        userManager.setLastName(currentProfile.getLastName());
                        userManager.save();
                    }

                    // fetch the email, and the name and avatar if there is no cached profile.
                    GraphRequest request = GraphRequest
                            .newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject me, GraphResponse
                                        response) {
                                    // A null me leaves UserManager unchanged, but sign-in is still
                                    // reported below when there was no cached profile.
                                    if (me != null) {
                                        String email = me.optString("email");
                                        if (!StringUtils.isEmpty(email)) {
                                            log.debug("doLogin:onSuccess setting email:{}", email);
                                            userManager.setEmail(email);
                                        }

                                        // Name and avatar come from the Graph response only when
                                        // no cached profile was stored above; an absent id stores
                                        // a null avatar URL.
                                        if (currentProfile == null) {
                                            String avatarUrl = null;
                                            if (me.has("id")) {
                                                avatarUrl =
                                                        "https://graph.facebook.com/" + me
                                                                .optString("id")
                                                                + "/picture?type=large";
                                            }
                                            userManager.setProfileImageUri(avatarUrl);
                                            userManager.setFirstName(me.optString("first_name"));
                                            userManager.setLastName(me.optString("last_name"));
                                            userManager.save();
                                        }
                                        userManager.save();
                                    }
                                    // Without a cached profile, sign-in is reported only here,
                                    // after the Graph data has been stored.
                                    if (currentProfile == null && showUi) {
                                        onAccessTokenAcquired(accessToken.getToken());
                                    }
                                }
                            });

                    Bundle parameters = new Bundle();
                    // Requests exactly the fields read in onCompleted.
                    parameters.putString("fields", "email,id,first_name,last_name");
                    request.setParameters(parameters);
                    request.executeAsync();

                    // With a cached profile, sign-in is reported right away, before the email
                    // arrives; the Graph callback then skips its own report.
                    if (currentProfile != null && showUi) {
                        onAccessTokenAcquired(accessToken.getToken());
                    }
                } else {
                    // revoke all permissions
                    new GraphRequest(accessToken, "me/permissions",
                            null, HttpMethod.DELETE, new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse graphResponse) {
                            // Runs after the delete request completes, whatever its outcome.
                            if (showUi) {
                                onFailed(new Exception(errorMessage));
                            }
                        }
                    }).executeAsync();
                }
            }

            @Override
            public void onCancel() {
                log.debug("doLogin::onSuccess showUI:{},", showUi);
                // A cancelled login is reported as a failure carrying a null exception.
                if (showUi) {
                    onFailed(null);
                }
            }

            @Override
            public void onError(FacebookException exception) {
                if (showUi) {
                    onFailed(exception);
                }

                // Logged whether or not showUi is set.
                if (exception != null && exception.getMessage() != null) {
                    log.error(exception.getMessage());
                }
            }
        };

        // Each doLogin registers a new callback on this instance's CallbackManager before starting
        // the login.
        LoginManager.getInstance().registerCallback(callbackManager, callback);
        LoginManager.getInstance().logInWithReadPermissions(activity, readPermissions);
    }
}
