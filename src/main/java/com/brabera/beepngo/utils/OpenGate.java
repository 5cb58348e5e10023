/*
 * A one-way gate that starts closed with waiting set to true. open() sets waiting to false and
 * wakes every thread waiting on the condition, holding the lock throughout so both happen
 * together.
 */
package com.brabera.beepngo.utils;

import android.content.Context;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class OpenGate {
    private final Context appContext;
    private final ReentrantLock lock;
    private final Condition condition;
    private boolean waiting;

    public OpenGate(Context context) {
        appContext = context.getApplicationContext();
        lock = new ReentrantLock();
        condition = lock.newCondition();
        waiting = true;
    }

    public void open() {
        lock.lock();
        try {
            // The flag is cleared before signalling, so a woken thread that rechecks it sees the
            // gate open.
            waiting = false;
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }
}
