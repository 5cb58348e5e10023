package com.brabera.common.android.log;

/**
 * Silences every a and b overload, which covers verbose and debug output plus a with a Throwable,
 * which the parent writes at debug. The c, d and e overloads still log.
 */
public class ReleaseAndroidLogger extends AndroidLogger {

    protected ReleaseAndroidLogger(String name) {
        super(name);
    }

    /**
     * Returns false, whereas the parent returns true.
     */
    @Override
    public boolean a() {
        return false;
    }

    @Override
    public void a(String msg) {
    }

    @Override
    public void a(String format, Object arg) {
    }

    @Override
    public void a(String format, Object arg1, Object arg2) {
    }

    @Override
    public void a(String format, Object... arguments) {
    }

    @Override
    public void b(String msg) {
    }

    @Override
    public void b(String format, Object arg) {
    }

    @Override
    public void b(String format, Object arg1, Object arg2) {
    }

    @Override
    public void b(String format, Object... arguments) {
    }

    @Override
    public void a(String msg, Throwable t) {
    }
}
