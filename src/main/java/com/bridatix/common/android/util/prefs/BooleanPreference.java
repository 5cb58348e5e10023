/*
 * Stores a Boolean with putBoolean, and the two-argument constructor makes false the default. get
 * calls read only when the key exists, so an unset key yields that default rather than read's own
 * false.
 */
package com.bridatix.common.android.util.prefs;

import android.content.SharedPreferences;

public class BooleanPreference extends BasePreference<Boolean> {

    public BooleanPreference(SharedPreferences prefs, String key) {
        this(prefs, key, false);
    }

    public BooleanPreference(SharedPreferences prefs, String key, Boolean defaultValue) {
        super(prefs, key, defaultValue);
    }

    @Override
    protected Boolean read() {
        return prefs.getBoolean(key, false);
    }

    @Override
    protected void write(SharedPreferences.Editor editor, Boolean value) {
        editor.putBoolean(key, value);
    }
}
