/*
 * Stores an enum constant as its name() and reads it back with Enum.valueOf on type.
 */
package com.bridatix.common.android.util.prefs;

import android.content.SharedPreferences;

/** Keeps the constant's name. */
public class EnumPreference<E extends Enum<E>> extends BasePreference<E> {

    /**
     * A stored name must match a constant of this class, since valueOf throws
     * IllegalArgumentException for any other name.
     */
    private final Class<E> type;

    public EnumPreference(SharedPreferences prefs, String key, E defaultValue, Class<E> type) {
        super(prefs, key, defaultValue);
        this.type = type;
    }

    @Override
    protected E read() {
        return Enum.valueOf(type, prefs.getString(key, null));
    }

    @Override
    protected void write(SharedPreferences.Editor editor, E value) {
        editor.putString(key, value.name());
    }
}
