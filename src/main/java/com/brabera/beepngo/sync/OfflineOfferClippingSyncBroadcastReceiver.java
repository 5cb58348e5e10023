package com.brabera.beepngo.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OfflineOfferClippingSyncBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
