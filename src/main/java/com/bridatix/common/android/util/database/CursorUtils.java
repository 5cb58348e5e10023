package com.bridatix.common.android.util.database;

import android.database.Cursor;

/**
 * Reads the current row's columns by name. The two-argument getters need the column (they throw
 * IllegalArgumentException without it); the getters that take a default, and the *OrDefault ones,
 * answer the default when the column is missing or its value is NULL.
 */
public final class CursorUtils {

    private CursorUtils() {
    }

    /** The column's index, or -1 when the column is missing or its value is NULL. */
    private static int valueIndex(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index >= 0 && !c.isNull(index) ? index : -1;
    }

    public static boolean isNull(Cursor c, String column) {
        return c.isNull(c.getColumnIndexOrThrow(column));
    }

    public static String getString(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    public static String getString(Cursor c, String column, String defaultValue) {
        int index = valueIndex(c, column);
        return index < 0 ? defaultValue : c.getString(index);
    }

    public static String getStringOrDefault(Cursor c, String column, String defaultValue) {
        return getString(c, column, defaultValue);
    }

    public static String getStringColumn(Cursor c, String column) {
        return getString(c, column);
    }

    public static String getColumnValue(Cursor c, String column) {
        return getString(c, column);
    }

    public static int getInt(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    public static int getInt(Cursor c, String column, int defaultValue) {
        int index = valueIndex(c, column);
        return index < 0 ? defaultValue : c.getInt(index);
    }

    /** Null when the value is NULL. */
    public static Integer getInteger(Cursor c, String column) {
        return isNull(c, column) ? null : Integer.valueOf(getInt(c, column));
    }

    public static long getLong(Cursor c, String column) {
        return c.getLong(c.getColumnIndexOrThrow(column));
    }

    public static long getLong(Cursor c, String column, long defaultValue) {
        int index = valueIndex(c, column);
        return index < 0 ? defaultValue : c.getLong(index);
    }

    public static long getLongColumn(Cursor c, String column) {
        return getLong(c, column);
    }

    public static long getLongOrDefault(Cursor c, String column, long defaultValue) {
        return getLong(c, column, defaultValue);
    }

    /** Any non-zero value is true. */
    public static boolean getBoolean(Cursor c, String column) {
        return getInt(c, column) != 0;
    }

    public static boolean getBoolean(Cursor c, String column, boolean defaultValue) {
        int index = valueIndex(c, column);
        return index < 0 ? defaultValue : c.getInt(index) != 0;
    }

    public static boolean getBooleanOrDefault(Cursor c, String column, boolean defaultValue) {
        return getBoolean(c, column, defaultValue);
    }

    public static boolean getBooleanOrFalse(Cursor c, String column) {
        return getBoolean(c, column, false);
    }

    public static double getDouble(Cursor c, String column) {
        return c.getDouble(c.getColumnIndexOrThrow(column));
    }

    public static float getFloat(Cursor c, String column) {
        return c.getFloat(c.getColumnIndexOrThrow(column));
    }
}
