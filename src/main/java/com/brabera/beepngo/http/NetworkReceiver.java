/*
 * Reacts to a broadcast by checking whether an active network is connected, and only then posts a
 * connected event on the app bus and starts four syncs. The bus post comes first, so listeners
 * hear of connectivity even when SyncManager refuses the updates action for lack of an auth token.
 */
package com.brabera.beepngo.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brabera.beepngo.bus.BusProvider;
import com.brabera.beepngo.http.sync.SyncManager;
import com.brabera.beepngo.sync.FavoritesSyncService;
import com.brabera.beepngo.sync.OfferVotingSyncService;
import com.brabera.beepngo.sync.OfflineOfferClippingSyncService;

public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network means there is no connectivity at all, so it counts as
        // disconnected instead of failing.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        if (isConnected) {
            // notify the app
            BusProvider.getInstance().post(new NetworkConnectedEvent());

            // sync up any offline data
            SyncManager.getInstance(context).sync("com.brabera.beepngo.ACTION_SYNC_UPDATES");
            OfflineOfferClippingSyncService.startSync(context);
            OfferVotingSyncService.startSync(context);
            FavoritesSyncService.startSync(context);
        }
    }

    public static class NetworkConnectedEvent {
    }
}
