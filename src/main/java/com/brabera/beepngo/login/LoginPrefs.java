/*
 * Keeps two persisted flags in a private preferences file named LoginManager, both defaulting to
 * false: whether the sign-in screen has been seen and whether demographics were completed. A
 * single instance is created lazily under a lock and keeps the application context, which
 * needsDemographics also uses to reach UserManager.
 */
package com.brabera.beepngo.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridatix.common.android.util.prefs.BooleanPreference;
import com.brabera.beepngo.user.UserManager;

import lombok.NonNull;

public class LoginPrefs {

    private static LoginPrefs instance;
    private static final Object lock = new Object[0];

    private final Context context;
    private final BooleanPreference seenSignInScreenPref;
    private final BooleanPreference completedDemographicsPref;

    public static LoginPrefs getInstance(@NonNull Context context) {
        synchronized (lock) {
            if (context == null) {
                throw new NullPointerException("context");
            }
            if (instance == null) {
                instance = new LoginPrefs(context);
            }
            return instance;
        }
    }

    private LoginPrefs(Context context) {
        // The application context is stored rather than the caller's, so a short-lived context
        // passed to the first getInstance is not retained.
        this.context = context.getApplicationContext();
        SharedPreferences sharedPreferences =
                this.context.getSharedPreferences("LoginManager", Context.MODE_PRIVATE);
        seenSignInScreenPref =
                new BooleanPreference(sharedPreferences, "hasSeenSignInScreen",
                        Boolean.FALSE);
        completedDemographicsPref =
                new BooleanPreference(sharedPreferences, "hasCompletedDemographics",
                        Boolean.FALSE);
    }

    public boolean getHasSeenSignInScreen() {
        return seenSignInScreenPref.get();
    }

    public void setHasSeenSignInScreen(boolean hasSeen) {
        seenSignInScreenPref.set(hasSeen);
    }

    /**
     * True only when UserManager reports offers and the completed flag is still false; once the
     * flag is stored as true the prompt is suppressed even if offers exist.
     */
    public boolean needsDemographics() {
        // return false if there are no offers
        return UserManager.getInstance(context).hasOffers()
                ? !completedDemographicsPref.get()
                : false;
    }

    public void setHasCompletedDemographics(boolean setHasCompleted) {
        completedDemographicsPref.set(setHasCompleted);
    }

    /** The sign-in flag under the name the card shortcut uses: hasSeenSignInScreen. */
    public boolean isLoginComplete() {
        return seenSignInScreenPref.get();
    }

    /**
     * Writes the same hasSeenSignInScreen preference as setHasSeenSignInScreen, so either setter
     * changes what both getters return.
     */
    public void setLoginComplete(boolean loginComplete) {
        seenSignInScreenPref.set(loginComplete);
    }


}
