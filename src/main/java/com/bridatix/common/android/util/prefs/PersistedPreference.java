package com.bridatix.common.android.util.prefs;

import android.content.SharedPreferences;

/**
 * An int value. Callers use it both raw and as PersistedPreference&lt;Integer&gt;: the bound makes
 * the raw get() answer Integer, and get/set are declared here so the raw type keeps that.
 */
public class PersistedPreference<T extends Integer> extends BasePreference<T> {

    @SuppressWarnings("unchecked")
    public PersistedPreference(SharedPreferences prefs, String key) {
        this(prefs, key, (T) Integer.valueOf(0));
    }

    public PersistedPreference(SharedPreferences prefs, String key, T defaultValue) {
        super(prefs, key, defaultValue);
    }

    @Override
    public T get() {
        return super.get();
    }

    @Override
    public boolean set(T value) {
        return super.set(value);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected T read() {
        return (T) Integer.valueOf(prefs.getInt(key, 0));
    }

    @Override
    protected void write(SharedPreferences.Editor editor, T value) {
        editor.putInt(key, value);
    }
}
