// Stand-in for Flurry Analytics' com.flurry.android.FlurryAgentListener (com.flurry.android:analytics).
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
