/*
 * Stores a Long with putLong. get calls read only when the key is present, so an unset key answers
 * the default, not read's 0L.
 */
package com.bridatix.common.android.util.prefs;

import android.content.SharedPreferences;

public class LongPreference extends BasePreference<Long> {

    public LongPreference(SharedPreferences prefs, String key, Long defaultValue) {
        super(prefs, key, defaultValue);
    }

    @Override
    protected Long read() {
        return prefs.getLong(key, 0L);
    }

    @Override
    protected void write(SharedPreferences.Editor editor, Long value) {
        editor.putLong(key, value);
    }
}
