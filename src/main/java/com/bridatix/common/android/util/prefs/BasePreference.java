package com.bridatix.common.android.util.prefs;

import android.content.SharedPreferences;

/**
 * One value kept in SharedPreferences under one key. While the key is unset, get() answers the
 * default. set() stores the value and answers whether it differs from what get() answered before.
 */
public abstract class BasePreference<T> {

    protected final SharedPreferences prefs;
    protected final String key;
    private final T defaultValue;

    protected BasePreference(SharedPreferences prefs, String key, T defaultValue) {
        this.prefs = prefs;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public T get() {
        return prefs.contains(key) ? read() : defaultValue;
    }

    public boolean set(T value) {
        T old = get();
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            write(editor, value);
        }
        editor.apply();
        return old == null ? value != null : !old.equals(value);
    }

    /** Removes the stored value, so get() answers the default again. */
    public void remove() {
        prefs.edit().remove(key).apply();
    }

    public void clear() {
        remove();
    }

    protected abstract T read();

    protected abstract void write(SharedPreferences.Editor editor, T value);
}
