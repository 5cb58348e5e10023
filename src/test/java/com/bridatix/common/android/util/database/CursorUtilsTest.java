package com.bridatix.common.android.util.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CursorUtilsTest {

    private MatrixCursor cursor;

    @Before
    public void setUp() {
        cursor = new MatrixCursor(new String[] {"name", "card_type", "_id", "amount", "reward_value", "verified", "max_use"});
        cursor.addRow(new Object[] {"Acme", 2, 12345678901L, 12.5, 1.5f, 1, null});
        cursor.moveToFirst();
    }

    @After
    public void tearDown() {
        cursor.close();
    }

    @Test
    public void readsEachType() {
        assertEquals("Acme", CursorUtils.getString(cursor, "name"));
        assertEquals(2, CursorUtils.getInt(cursor, "card_type"));
        assertEquals(12345678901L, CursorUtils.getLong(cursor, "_id"));
        assertEquals(12.5, CursorUtils.getDouble(cursor, "amount"), 0);
        assertEquals(1.5f, CursorUtils.getFloat(cursor, "reward_value"), 0);
        assertTrue(CursorUtils.getBoolean(cursor, "verified"));
        assertTrue(CursorUtils.isNull(cursor, "max_use"));
        assertNull(CursorUtils.getInteger(cursor, "max_use"));
    }

    @Test
    public void defaultsStandInForMissingColumnOrNull() {
        assertEquals("none", CursorUtils.getStringOrDefault(cursor, "retailer_name", "none"));
        assertEquals(-1L, CursorUtils.getLongOrDefault(cursor, "retailer_id", -1L));
        assertFalse(CursorUtils.getBooleanOrFalse(cursor, "user_clipped"));
        assertEquals(1, CursorUtils.getInt(cursor, "max_use", 1));
    }

    @Test(expected = IllegalArgumentException.class)
    public void plainGetterNeedsTheColumn() {
        CursorUtils.getString(cursor, "retailer_name");
    }
}
