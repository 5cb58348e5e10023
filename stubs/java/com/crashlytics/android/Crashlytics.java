// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics (com.crashlytics.sdk.android:crashlytics), a hosted
// crash-report service that can't be had here. log(int, String, String) writes to the Android log as the real one
// also does; exceptions and the user identifier go to the log only.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static String userIdentifier;

    private Crashlytics() {
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception" + (userIdentifier != null ? " for user " + userIdentifier : ""), throwable);
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }
}
