// Stand-in for Google Play services (com.google.android.gms: play-services-auth/base/plus); no Play services here.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** A result that is already there (isDone) or arrives later on the main thread. */
public class OptionalPendingResult<R> {
    private R result;
    private ResultCallback<? super R> callback;

    public synchronized boolean isDone() {
        return result != null;
    }

    public synchronized R get() {
        return result;
    }

    public synchronized void setResultCallback(ResultCallback<? super R> callback) {
        if (result != null) {
            deliver(callback, result);
        } else {
            this.callback = callback;
        }
    }

    /** Completes the pending result. */
    public synchronized void setResult(R result) {
        this.result = result;
        if (callback != null) {
            deliver(callback, result);
            callback = null;
        }
    }

    private static <R> void deliver(final ResultCallback<? super R> callback, final R result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
