// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (play-services-base).
// There is no Play services process to bind to: connect() succeeds on the main thread's next turn, as a bound
// service would answer, and enableAutoManage ties connect/disconnect to the activity's start/stop.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final Map<Api<?>, Api.ApiOptions> apis = new LinkedHashMap<Api<?>, Api.ApiOptions>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
        private FragmentActivity autoManageActivity;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            apis.put(api, null);
            return this;
        }

        public <O extends Api.ApiOptions.HasOptions> Builder addApi(Api<O> api, O options) {
            apis.put(api, options);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            connectionCallbacks.add(listener);
            return this;
        }

        /**
         * Failure listeners are kept but never called in this stub, because its connect never
         * fails; Play services calls them when a connection fails.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder enableAutoManage(FragmentActivity fragmentActivity,
                                        OnConnectionFailedListener unresolvedConnectionFailedListener) {
            autoManageActivity = fragmentActivity;
            if (unresolvedConnectionFailedListener != null) {
                failedListeners.add(unresolvedConnectionFailedListener);
            }
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(context, apis, connectionCallbacks, failedListeners);
            if (autoManageActivity != null) {
                AutoManageFragment.attach(autoManageActivity, client);
            }
            return client;
        }
    }

    private final Context context;
    private final Map<Api<?>, Api.ApiOptions> apis;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;
    private boolean connecting;

    private final Runnable connectTask = new Runnable() {
        @Override
        public void run() {
            if (connecting) {
                connecting = false;
                connected = true;
                for (ConnectionCallbacks callbacks : connectionCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        }
    };

    GoogleApiClient(Context context, Map<Api<?>, Api.ApiOptions> apis, List<ConnectionCallbacks> connectionCallbacks,
                    List<OnConnectionFailedListener> failedListeners) {
        this.context = context;
        this.apis = new LinkedHashMap<Api<?>, Api.ApiOptions>(apis);
        this.connectionCallbacks = new CopyOnWriteArrayList<ConnectionCallbacks>(connectionCallbacks);
        this.failedListeners = new CopyOnWriteArrayList<OnConnectionFailedListener>(failedListeners);
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        if (!connected && !connecting) {
            connecting = true;
            handler.post(connectTask);
        }
    }

    /**
     * Nothing in this stub ever calls onConnectionSuspended, which Play services calls when its
     * service connection is lost.
     */
    public void disconnect() {
        connecting = false;
        connected = false;
        handler.removeCallbacks(connectTask);
    }

    public boolean isConnected() {
        return connected;
    }

    /** Headless fragment that connects the auto-managed client while its activity is started. */
    public static class AutoManageFragment extends Fragment {
        private static final String TAG = "GmsAutoManageFragment";
        private GoogleApiClient client;

        static void attach(FragmentActivity activity, GoogleApiClient client) {
            FragmentManager fm = activity.getSupportFragmentManager();
            AutoManageFragment fragment = (AutoManageFragment) fm.findFragmentByTag(TAG);
            if (fragment == null) {
                fragment = new AutoManageFragment();
                fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            } else if (fragment.isResumed()) {
                client.connect();
            }
            // Play services throws IllegalStateException when a second client is auto-managed in
            // the same activity with the default id; this stub instead disconnects the old client
            // and manages the new one.
            if (fragment.client != null && fragment.client != client) {
                fragment.client.disconnect();
            }
            fragment.client = client;
        }

        @Override
        public void onStart() {
            super.onStart();
            if (client != null) {
                client.connect();
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            if (client != null) {
                client.disconnect();
            }
        }
    }
}
