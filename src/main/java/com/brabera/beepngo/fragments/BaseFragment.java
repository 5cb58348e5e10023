/*
 * Base for the app's fragments that keeps lifecycle flags and logs a screen view once the fragment
 * is both visible to the user and resumed. The active flag is set by the create, attach, start,
 * resume and activity-result callbacks, and cleared by the save-state, stop, destroy-view, destroy
 * and detach callbacks. A visible hint that arrives before onResume is held in pendingVisibleHint
 * and replayed from onResume, so the subclass's getAnalyticsName is logged when the fragment
 * actually shows. A pre-draw listener set early is attached to the view in onStart and then
 * dropped.
 */
package com.brabera.beepngo.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import com.brabera.beepngo.utils.flurry.FlurryHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseFragment extends Fragment {

    private static final Logger LOG = LoggerFactory.getLogger(BaseFragment.class);

    /**
     * Read by callers through isActive; after save-state or stop it stays false until a later
     * start, resume or result callback sets it again.
     */
    private boolean active;
    /**
     * Follows only attach and detach, unlike active, which save-state and stop also clear.
     */
    private boolean attached;
    /**
     * Set when the fragment is marked visible before it is resumed; onResume consumes it.
     */
    private boolean pendingVisibleHint;
    /**
     * One-shot listener, held only until onStart can reach the view's tree observer.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        active = true;
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        active = true;
        attached = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        active = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        active = false;
        attached = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        active = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Reset first, so that a hide, or a show that logs at once, cancels any earlier deferred
        // show.
        pendingVisibleHint = false;
        if (isVisibleToUser) {
            // Example: a true hint while paused sets pendingVisibleHint; onResume then calls back
            // here with true, isResumed() now holds, and the view is logged.
            if (isResumed()) {
                String analyticsName = getAnalyticsName();
                // A null or blank name skips logging, so a subclass can opt out by returning
                // blank.
                if (StringUtils.isNotBlank(analyticsName)) {
                    FlurryHelper.getInstance(getActivity()).logView(analyticsName);
                }
            }
            else {
                pendingVisibleHint = true;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        active = true;
        if (pendingVisibleHint) {
            setUserVisibleHint(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        active = true;
    }

    /**
     * Screen name logged when the fragment becomes visible and resumed; blank turns logging off
     * for that fragment.
     */
    protected abstract String getAnalyticsName();

    public boolean isActive() {
        return active;
    }

    public void setPreDrawListener(ViewTreeObserver.OnPreDrawListener listener) {
        preDrawListener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;
        // getView() is dereferenced here, so a listener may only be set on a fragment that creates
        // a view; clearing it keeps the attach from repeating on every restart.
        if (preDrawListener != null) {
            getView().getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            preDrawListener = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        active = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        active = false;
    }

    protected void hideKeyboard() {
        // Nothing is hidden when no view has focus or the focused view has no window token; an
        // attached activity is required.
        if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {
            InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().
                getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public boolean isAttached() {
        return attached;
    }
}
