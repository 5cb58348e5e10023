/*
 * Checks that SLF4J loggers write through to the Android log: debug is dropped, while info and
 * error arrive with formatted messages and the thrown exception.
 */
package com.brabera.common.android.log;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidLoggerFactoryTest {

    @Test
    public void slf4jLoggerWritesInfoAndUpToAndroidLogAndDropsDebug() {
        org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(AndroidLoggerFactoryTest.class);
        log.debug("hidden {}", 1);
        log.info("card {} of {}", 2, 3);
        log.error("failed", new IllegalStateException("x"));

        // The tag is bng_ plus the class's simple name, cut to 23 characters: bng_ and then
        // AndroidLoggerFactor.
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("bng_AndroidLoggerFactor");
        assertEquals(2, items.size());
        assertEquals(Log.INFO, items.get(0).type);
        assertEquals("card 2 of 3", items.get(0).msg);
        assertEquals(Log.ERROR, items.get(1).type);
        assertEquals("x", items.get(1).throwable.getMessage());
    }
}
