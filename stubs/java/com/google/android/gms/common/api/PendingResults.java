// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResults (play-services-base):
// results that are known at once; a callback is still delivered on the main thread, as Play services does.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResults {
    private PendingResults() {
    }

    public static PendingResult<Status> immediatePendingResult(Status status) {
        return new Immediate<Status>(status);
    }

    public static <R extends Result> OptionalPendingResult<R> immediatePendingResult(R result) {
        return new Immediate<R>(result);
    }

    private static final class Immediate<R extends Result> extends OptionalPendingResult<R> {
        private final R result;

        Immediate(R result) {
            this.result = result;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public R get() {
            return result;
        }

        @Override
        public void setResultCallback(final ResultCallback<? super R> callback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result);
                }
            });
        }
    }
}
