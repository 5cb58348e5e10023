// Stand-in for Helpshift's com.helpshift.Core (Helpshift 4.x Android SDK), the client of a hosted support desk
// that can't be had here. It keeps the user's name, email and push token for the Support stand-in; a Helpshift
// push is only logged.
package com.helpshift;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class Core {
    private static final String TAG = "Helpshift";
    private static String name;
    private static String email;
    private static String deviceToken;

    private Core() {
    }

    public static void setNameAndEmail(String userName, String userEmail) {
        name = userName;
        email = userEmail;
    }

    public static void registerDeviceToken(Context context, String token) {
        deviceToken = token;
    }

    public static void handlePush(Context context, Intent intent) {
        Log.i(TAG, "Push for " + name + " <" + email + "> (token " + deviceToken + "): " + intent);
    }
}
