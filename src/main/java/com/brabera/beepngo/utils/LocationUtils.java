/*
 * Returns how many whole seconds old a location fix is. On API 17 and later it uses the monotonic
 * elapsed-realtime clock; older devices fall back to wall-clock time, where a clock change can
 * skew the result.
 */
package com.brabera.beepngo.utils;

import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

public class LocationUtils {
    public static long getAgeSeconds(Location location) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return TimeUnit.NANOSECONDS.toSeconds(SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos());
        } else {
            return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - location.getTime());
        }
    }
}
