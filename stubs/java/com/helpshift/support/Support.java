// Stand-in for Helpshift's com.helpshift.support.Support (Helpshift 4.x Android SDK): the conversation and FAQ
// screens of a hosted support desk that can't be had here. It keeps the user identifier; the show calls only log
// what would have been shown.
package com.helpshift.support;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

public final class Support {
    private static final String TAG = "Helpshift";
    private static String userIdentifier;

    private Support() {
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void showConversation(Activity activity, Map<String, Object> config) {
        Log.i(TAG, "Conversation for " + userIdentifier + " from " + activity + ": " + config);
    }

    public static void showFAQs(Activity activity, Map<String, Object> config) {
        Log.i(TAG, "FAQs for " + userIdentifier + " from " + activity + ": " + config);
    }

    public static void showFAQSection(Activity activity, String sectionPublishId, Map<String, Object> config) {
        Log.i(TAG, "FAQ section " + sectionPublishId + " for " + userIdentifier + " from " + activity + ": " + config);
    }
}
