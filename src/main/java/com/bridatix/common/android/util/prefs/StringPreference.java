/*
 * Keeps one String setting in SharedPreferences under a key; BasePreference holds the default and
 * calls read and write.
 */
package com.bridatix.common.android.util.prefs;

import android.content.SharedPreferences;

public class StringPreference extends BasePreference<String> {

    public StringPreference(SharedPreferences prefs, String key, String defaultValue) {
        super(prefs, key, defaultValue);
    }

    @Override
    protected String read() {
        // Null when the key is absent.
        return prefs.getString(key, null);
    }

    @Override
    protected void write(SharedPreferences.Editor editor, String value) {
        editor.putString(key, value);
    }
}
