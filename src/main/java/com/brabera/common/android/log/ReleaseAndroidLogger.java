/*
 * Turns AndroidLogger's trace and debug output into no-ops and inherits the info, warn and error
 * paths unchanged. AndroidLoggerFactory creates this class for every name, so trace and debug
 * calls through that factory write nothing.
 */
package com.brabera.common.android.log;

/**
 * Silences every trace and debug overload. The info, warn and error overloads still log.
 */
public class ReleaseAndroidLogger extends AndroidLogger {

    protected ReleaseAndroidLogger(String name) {
        super(name);
    }

    @Override
    public boolean isTraceEnabled() {
        // Returning false lets callers that check first skip building messages; the overrides
        // below drop the calls either way.
        return false;
    }

    @Override
    public boolean isDebugEnabled() {
        return false;
    }

    @Override
    public void trace(String msg) {
    }

    @Override
    public void trace(String format, Object arg) {
    }

    @Override
    public void trace(String format, Object arg1, Object arg2) {
    }

    @Override
    public void trace(String format, Object... arguments) {
    }

    @Override
    public void debug(String msg) {
    }

    @Override
    public void debug(String format, Object arg) {
    }

    @Override
    public void debug(String format, Object arg1, Object arg2) {
    }

    @Override
    public void debug(String format, Object... arguments) {
    }

    @Override
    public void trace(String msg, Throwable t) {
    }

    @Override
    public void debug(String msg, Throwable t) {
    }
}
