// Stand-in for Google Play services' com.google.android.gms.common.api.OptionalPendingResult (play-services-base).
package com.google.android.gms.common.api;

public abstract class OptionalPendingResult<R extends Result> extends PendingResult<R> {
    public abstract boolean isDone();

    public abstract R get();
}
