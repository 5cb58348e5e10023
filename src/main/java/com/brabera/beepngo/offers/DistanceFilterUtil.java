/*
 * Holds one app-wide distance filter, picked from five fixed thresholds in meters, and formats
 * distances for display. Each call checks whether the default locale's country is US to decide
 * between the mile-based and the kilometer-based thresholds and unit. The choice is stored as a
 * float in private shared preferences. Reads match it exactly against the current set and fall
 * back to the middle threshold, index 2, when nothing matches, as happens when the locale changes
 * after a value was saved.
 */
package com.brabera.beepngo.offers;

import android.content.Context;

import com.bridatix.common.android.util.prefs.FloatPreference;
import com.brabera.beepngo.R;

import java.util.Locale;

public class DistanceFilterUtil {
    private static DistanceFilterUtil instance = null;
    private final Context appContext;
    private final FloatPreference distancePrefs;
    private String[] milesLabels;
    private String[] kmLabels;

    /**
     * Both arrays are ascending and the same length, so an index names the same slot in either
     * unit; index 2 is the default.
     */
    private static float[] usThresholdMeters = { 8046.6997F, 16093.399F, 24140.1F, 32186.799F, 40233.5F };
    private static float[] metricThresholdMeters = { 8000, 16000, 24000, 32000, 40000 };

    /**
     * Lazily creates the single instance under the class lock; only the first caller's Context is
     * used, and only its application context is kept.
     */
    public static synchronized DistanceFilterUtil getInstance(Context context) {
        if (instance == null) {
            instance = new DistanceFilterUtil(context);
        }
        return instance;
    }

    private DistanceFilterUtil(Context context) {
        super();
        appContext = context.getApplicationContext();
        // The default is chosen from the locale at construction and is not recomputed later.
        distancePrefs = new FloatPreference(
                appContext.getSharedPreferences("com.brabera.beepngo.offers.GeoDistanceFilterUtil", Context.MODE_PRIVATE),
                "current_filter_meters", defaultFilterMeters());
    }

    private boolean isUsLocale() {
        return "US".equals(Locale.getDefault().getCountry());
    }

    private float defaultFilterMeters() {
        if (isUsLocale()) {
            return usThresholdMeters[2];
        } else {
            return metricThresholdMeters[2];
        }
    }

    public float getCurrentFilterMeters() {
        float[] values;
        if (isUsLocale()) {
            values = usThresholdMeters;
        } else {
            values = metricThresholdMeters;
        }
        // Exact float comparison matches values that setFilterIndex copied from these arrays.
        float val = distancePrefs.get().floatValue();
        for (int i = 0; i < values.length; ++i) {
            if (val == values[i]) {
                return val;
            }
        }
        return defaultFilterMeters();
    }

    public int getCurrentFilterIndex() {
        float[] values;
        if (isUsLocale()) {
            values = usThresholdMeters;
        } else {
            values = metricThresholdMeters;
        }
        float val = distancePrefs.get().floatValue();
        for (int i = 0; i < values.length; ++i) {
            if (val == values[i]) {
                return i;
            }
        }
        // When there is no match this returns the index of the default value.
        return 2;
    }

    public void setFilterIndex(int filterIndex) {
        float[] values;
        if (isUsLocale()) {
            values = usThresholdMeters;
        } else {
            values = metricThresholdMeters;
        }
        // An out-of-range index is ignored and the stored value is left unchanged.
        if (filterIndex >= 0 && filterIndex < values.length) {
            distancePrefs.set(Float.valueOf(values[filterIndex]));
        }
    }

    public String[] getFilterLabels() {
        if (isUsLocale()) {
            // Labels are built once per unit and then reused for the life of the instance.
            if (milesLabels == null) {
                milesLabels = buildLabels(usThresholdMeters);
            }
            return milesLabels;
        } else {
            if (kmLabels == null) {
                kmLabels = buildLabels(metricThresholdMeters);
            }
            return kmLabels;
        }
    }

    private String[] buildLabels(float[] thresholds){
        String[] labels = new String[thresholds.length];
        for (int i = 0; i < thresholds.length; i++) {
            labels[i] = formatDistance(thresholds[i]);
        }
        return labels;
    }

    public String formatDistance(double meters) {
        final double amount;
        final int unit;
        if (isUsLocale()) {
            amount = meters / 1609.34f;    //miles
            unit = R.string.mi_fmt;
        } else {
            amount = meters / 1000.0;    //kilometers
            unit = R.string.km_fmt;
        }

        String fmt;
        // Whole amounts drop the decimal: 8000 meters gives 8.0, diff 0, so "8". An amount of 2.96
        // gives diff 0.96, and "%.1f" rounds it to "3.0". A float result just under a whole number
        // also takes the one-decimal path.
        double diff = amount - Math.floor(amount);
        if (diff < 0.1)
            fmt = "%.0f";
        else
            fmt = "%.1f";
        String distStr = String.format(fmt, amount);
        return appContext.getString(unit, distStr);
    }
}
