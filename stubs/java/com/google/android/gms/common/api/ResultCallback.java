// Stand-in for Google Play services (com.google.android.gms: play-services-auth/base/plus); no Play services here.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
