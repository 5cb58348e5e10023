/*
 * Stores a Float with putFloat. get calls read only when the key is present, so an unset key
 * answers the default, not read's 0f.
 */
package com.bridatix.common.android.util.prefs;

import android.content.SharedPreferences;

public class FloatPreference extends BasePreference<Float> {

    public FloatPreference(SharedPreferences prefs, String key, Float defaultValue) {
        super(prefs, key, defaultValue);
    }

    @Override
    protected Float read() {
        return prefs.getFloat(key, 0f);
    }

    @Override
    protected void write(SharedPreferences.Editor editor, Float value) {
        editor.putFloat(key, value);
    }
}
