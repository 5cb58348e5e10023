package com.brabera.beepngo.main;

/** For use with {@link android.app.Fragment}s. */
public interface BackPressHandler {
    /**
     * Returns true when the press was consumed and the host should not handle it.
     */
    boolean handleBackPress();
}
