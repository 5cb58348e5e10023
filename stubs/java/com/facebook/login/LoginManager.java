// Stand-in for the Facebook Android SDK 4.x (com.facebook:facebook-android-sdk); no Facebook here.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Logs the installation's stand-in account in with the asked read permissions: sets the current
 * AccessToken ("facebook:<id>", which the backend stand-in accepts) and Profile, then reports
 * onSuccess to the callback registered on the CallbackManager.
 */
public class LoginManager {
    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        if (!FacebookSdk.isInitialized()) {
            throw new FacebookException("The SDK has not been initialized, call FacebookSdk.sdkInitialize() first.");
        }
        String userId = standInUserId();
        Set<String> granted = new HashSet<>(permissions);
        granted.add("public_profile");
        final AccessToken token = new AccessToken("facebook:" + userId, granted);
        AccessToken.setCurrentAccessToken(token);
        com.facebook.Profile.setCurrentProfile(new com.facebook.Profile(userId, "Stand-in", "User " + userId.substring(0, 4)));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    /** The stand-in account's id: made once per installation and kept in preferences. */
    private static synchronized String standInUserId() {
        SharedPreferences prefs = FacebookSdk.getApplicationContext()
                .getSharedPreferences("com.facebook.stand-in", Context.MODE_PRIVATE);
        String id = prefs.getString("userId", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 15);
            prefs.edit().putString("userId", id).apply();
        }
        return id;
    }

    /** The login here finishes without an activity, so there is no result to hand on. */
    public static class CallbackManagerImpl implements CallbackManager {
        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            return false;
        }
    }
}
