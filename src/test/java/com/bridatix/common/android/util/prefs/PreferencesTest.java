package com.bridatix.common.android.util.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE);
    }

    @Test
    public void setKeepsValueAcrossInstancesAndReportsChange() {
        PersistedPreference count = new PersistedPreference(prefs, "count", 0);
        assertTrue(count.set(5));
        assertFalse(count.set(5));
        int read = new PersistedPreference(prefs, "count").get();
        assertEquals(5, read);
    }

    @Test
    public void removeFallsBackToDefault() {
        BooleanPreference flag = new BooleanPreference(prefs, "flag", true);
        flag.set(false);
        flag.remove();
        assertTrue(new BooleanPreference(prefs, "flag", true).get());
    }

    @Test
    public void doubleAndEnumRoundTrip() {
        new DoublePreference(prefs, "lat", 0D).set(-33.8688);
        new EnumPreference<>(prefs, "unit", TimeUnitForTest.SECONDS, TimeUnitForTest.class).set(TimeUnitForTest.DAYS);
        assertEquals(-33.8688, new DoublePreference(prefs, "lat", 0D).get(), 0);
        assertEquals(TimeUnitForTest.DAYS, new EnumPreference<>(prefs, "unit", TimeUnitForTest.SECONDS, TimeUnitForTest.class).get());
    }

    private enum TimeUnitForTest { SECONDS, DAYS }
}
