package com.bridatix.common.android.util.prefs;

import android.content.SharedPreferences;

/** SharedPreferences has no double, so the value is kept as its long bits. */
public class DoublePreference extends BasePreference<Double> {

    public DoublePreference(SharedPreferences prefs, String key, Double defaultValue) {
        super(prefs, key, defaultValue);
    }

    @Override
    protected Double read() {
        return Double.longBitsToDouble(prefs.getLong(key, 0L));
    }

    @Override
    protected void write(SharedPreferences.Editor editor, Double value) {
        editor.putLong(key, Double.doubleToRawLongBits(value));
    }
}
