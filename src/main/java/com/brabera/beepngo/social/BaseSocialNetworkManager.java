/*
 * Holds the latest sign-in outcome of one social network (token, error or signed-out) and delivers
 * it to the callback on the UI thread. Delivery happens only once the activity reports it can
 * commit and has started. Subclasses record outcomes through onAccessTokenAcquired, onFailed and
 * onSignedOut, each of which sets pendingDispatch and calls dispatchState. An outcome that arrives
 * while the activity isn't ready is delivered later, when onStart or onResume calls dispatchState
 * again. Each recorder overwrites the shared fields, so only the latest outcome is kept.
 */
package com.brabera.beepngo.social;

import android.content.Intent;
import android.os.Looper;

import com.brabera.beepngo.activities.BaseActivity;

/**
 * Tracks the sign-in state of a social network and reports it to the callback
 * once the activity is ready.
 */
public abstract class BaseSocialNetworkManager {
    protected final BaseActivity activity;
    protected final SocialNetworkCallback callback;
    protected final SocialNetworkCallback.SocialNetwork network;
    private String accessToken;

    /**
     * True from the moment an outcome is recorded until it has been delivered once, so later
     * onStart or onResume calls don't repeat a delivery.
     */
    private boolean pendingDispatch = false;

    private State state = State.NONE;
    private Exception error = null;

    protected BaseSocialNetworkManager(BaseActivity activity, SocialNetworkCallback callback,
            SocialNetworkCallback.SocialNetwork network) {
        this.activity = activity;
        this.callback = callback;
        this.network = network;
    }

    public String getAccessToken() {
        return accessToken;
    }

    protected enum State {
        NONE, ACCESS_TOKEN_ACQUIRED, HAS_RESOLUTION, SIGNED_OUT, ERROR
    }

    protected void onAccessTokenAcquired(String accessToken) {

        pendingDispatch = true;
        this.accessToken = accessToken;
        state = State.ACCESS_TOKEN_ACQUIRED;
        error = null;

        dispatchState();
    }

    protected void onFailed(Exception e) {

        pendingDispatch = true;
        error = e;
        state = State.ERROR;
        accessToken = null;

        dispatchState();
    }

    protected void onSignedOut() {

        pendingDispatch = true;
        accessToken = null;
        state = State.SIGNED_OUT;
        error = null;

        dispatchState();
    }

    /**
     * Off the main thread it re-posts itself through runOnUiThread and returns, so the state
     * checks and callback calls only run on the UI thread. Example: a token recorded on a
     * background thread while the activity is stopped is skipped here and delivered at the next
     * onStart.
     */
    protected void dispatchState() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dispatchState();
                }
            });
            return;
        }

        if (pendingDispatch && isActivityReady() && state != State.NONE) {
            switch (state) {
                case ACCESS_TOKEN_ACQUIRED:
                    if (callback != null) {
                        callback.onSignedIn(network);
                    }
                    break;
                case SIGNED_OUT:
                    if (callback != null) {
                        callback.onSignedOut(network);
                    }
                    break;
                case HAS_RESOLUTION:
                    startResolution();
                    break;
                case ERROR:
                    if (callback != null) {
                        callback.onError(network, error);
                    }
                    break;
                default:
                    break;
            }

            // Cleared only after a delivery, so a call that finds the activity not ready leaves
            // the outcome waiting.
            pendingDispatch = false;
        }
    }

    protected boolean isActivityReady() {
        return activity != null && activity.isSafeToCommit() && activity.isStarted();
    }

    public void onResume() {
        dispatchState();
    }

    public void onPause() {
    }

    public void onStart() {
        dispatchState();
    }

    public void onDestroy() {
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    protected void startResolution() {
    }
}
