/*
 * Handles taps on the two actions of the Bluetooth prompt notification posted by
 * BluetoothEnableRequestReceiver. A button.clicked extra of 1 opens the system request to turn
 * Bluetooth on, and any other value only dismisses. In both cases the notification whose id
 * arrives in the extras is cancelled.
 */
package com.brabera.beepngo.bluetooth;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brabera.beepngo.utils.CommonUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class BluetoothButtonReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger(BluetoothButtonReceiver.class);
    @Override
    public void onReceive(Context context, Intent intent) {
        int buttonClicked = intent.getIntExtra("button.clicked", 0);
        logger.debug("onReceive:{}", CommonUtils.describeIntent(intent));

        if (buttonClicked == 1) {
            // we only want to ENABLE bluetooth
            Intent btSettingsIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Needed because startActivity is called from a receiver context, which has no
            // activity task of its own.
            btSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(btSettingsIntent);
        } // else, we just dismiss the notification

        // The sender passes 501, the id the prompt was posted under; a missing extra gives 0.
        int notificationId = intent.getIntExtra("notification.id", 0);
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // no need to assume notificationId != 0
        mNotificationManager.cancel(notificationId);
    }

}
