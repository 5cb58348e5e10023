/*
 * slf4j looks this class up by its fixed name and asks getSingleton for the binder, then takes
 * loggers from the one AndroidLoggerFactory it holds.
 */
package org.slf4j.impl;

import com.brabera.common.android.log.AndroidLoggerFactory;

import org.slf4j.ILoggerFactory;
import org.slf4j.spi.LoggerFactoryBinder;

/**
 * Binds slf4j 1.7's LoggerFactory to the app's AndroidLoggerFactory.
 */
public class StaticLoggerBinder implements LoggerFactoryBinder {

    /**
     * slf4j compares this with its own API version when it starts.
     */
    public static String REQUESTED_API_VERSION = "1.7";

    private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

    private final ILoggerFactory loggerFactory = new AndroidLoggerFactory();

    public static StaticLoggerBinder getSingleton() {
        return SINGLETON;
    }

    @Override
    public ILoggerFactory getLoggerFactory() {
        return loggerFactory;
    }

    @Override
    public String getLoggerFactoryClassStr() {
        // The factory's class name, which slf4j uses only in its reports.
        return AndroidLoggerFactory.class.getName();
    }
}
