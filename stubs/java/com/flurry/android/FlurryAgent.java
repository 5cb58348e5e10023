// Stand-in for Flurry Analytics' com.flurry.android.FlurryAgent (com.flurry.android:analytics), a hosted
// analytics service that can't be had here. init() starts the session at once (telling the listener), and events
// go only to the Android log, when logging is on, as Flurry's own log would show them.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static boolean logEnabled = true;
    private static int logLevel = Log.WARN;
    private static boolean logEvents = true;
    private static String versionName;
    private static Context sessionContext;
    private static FlurryAgentListener listener;

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setLogEvents(boolean enabled) {
        logEvents = enabled;
    }

    public static void setReportLocation(boolean enabled) {
    }

    public static void setCaptureUncaughtExceptions(boolean enabled) {
    }

    public static void setPulseEnabled(boolean enabled) {
    }

    public static void setVersionName(String name) {
        versionName = name;
    }

    public static void setUserId(String id) {
    }

    public static void setGender(byte value) {
    }

    public static void setFlurryAgentListener(FlurryAgentListener agentListener) {
        listener = agentListener;
    }

    public static synchronized void init(Context context, String key) {
        if (context == null) {
            throw new NullPointerException("Null context");
        }
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("API key not specified");
        }
        // One session a process: another Application (a new process) starts a new one.
        if (sessionContext != context.getApplicationContext()) {
            sessionContext = context.getApplicationContext();
            log(Log.INFO, "Session started, version " + versionName);
            if (listener != null) {
                listener.onSessionStarted();
            }
        }
    }

    public static void logEvent(String eventId, boolean timed) {
        logEvent(eventId, null, timed);
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        if (logEvents) {
            log(Log.DEBUG, "Event " + eventId + (parameters != null ? " " + parameters : "") + (timed ? " (timed)" : ""));
        }
    }

    private static void log(int priority, String message) {
        if (logEnabled && priority >= logLevel) {
            Log.println(priority, TAG, message);
        }
    }
}
