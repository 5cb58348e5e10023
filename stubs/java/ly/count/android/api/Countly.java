// Stand-in for Countly's old Android SDK class ly.count.android.api.Countly, a client of a hosted analytics server
// that can't be had here. It keeps the session state and writes sessions, events and user data to the Android log
// when logging is on; nothing is sent.
package ly.count.android.api;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

public class Countly {
    private static final String TAG = "Countly";
    private static final Countly INSTANCE = new Countly();

    private String serverURL;
    private String appKey;
    private String deviceID;
    private int activityCount;
    private boolean loggingEnabled;

    Countly() {
    }

    public static Countly sharedInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context, String serverURL, String appKey, String deviceID) {
        if (context == null) {
            throw new IllegalArgumentException("valid context is required");
        }
        if (serverURL == null || serverURL.length() == 0) {
            throw new IllegalArgumentException("valid serverURL is required");
        }
        if (appKey == null || appKey.length() == 0) {
            throw new IllegalArgumentException("valid appKey is required");
        }
        this.serverURL = serverURL;
        this.appKey = appKey;
        this.deviceID = deviceID;
    }

    /** Call from each activity's onStart; the first one begins the session. */
    public synchronized void onStart() {
        if (appKey == null) {
            throw new IllegalStateException("init must be called before onStart");
        }
        if (++activityCount == 1) {
            log("Session began for device " + deviceID + " at " + serverURL);
        }
    }

    /** Call from each activity's onStop; the last one ends the session. */
    public synchronized void onStop() {
        if (activityCount == 0) {
            throw new IllegalStateException("must call onStart before onStop");
        }
        if (--activityCount == 0) {
            log("Session ended");
        }
    }

    public synchronized void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public synchronized void recordEvent(String key, Map<String, String> segmentation, int count) {
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("Valid Countly event key is required");
        }
        if (count < 1) {
            throw new IllegalArgumentException("Countly event count should be greater than zero");
        }
        log("Event " + key + " x" + count + " " + segmentation);
    }

    public synchronized void setUserData(Bundle data) {
        log("User data " + data);
    }

    private void log(String message) {
        if (loggingEnabled) {
            Log.d(TAG, message);
        }
    }
}
