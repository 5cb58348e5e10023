/*
 * Shows a one-time notification asking the user to turn Bluetooth on, and clears it once Bluetooth
 * is on. A custom request broadcast triggers the prompt. The prompt is shown only when the user
 * has local offers enabled and a stored flag says it was never shown. An adapter state-change
 * broadcast cancels it. Both paths log an analytics event with the local-offers setting, and the
 * notification's buttons are handled by BluetoothButtonReceiver under the shared id 501.
 */
package com.brabera.beepngo.bluetooth;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.bridatix.common.android.util.prefs.BooleanPreference;
import com.brabera.beepngo.R;
import com.brabera.beepngo.user.UserManager;
import com.brabera.beepngo.utils.CommonUtils;
import com.brabera.beepngo.utils.flurry.FlurryHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives request broadcast to notify user that initial bluetooth-enable notification
 * should be broadcast to user, if necessary.
 */
@Deprecated
public class BluetoothEnableRequestReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger(BluetoothEnableRequestReceiver.class);

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        logger.debug("onReceive: {}", CommonUtils.describeIntent(intent));

        // Any other action is ignored.
        String action = intent.getAction();
        if (StringUtils.equals(action, "com.mobiquitynetworks.action.BLUETOOTH_ENABLE_REQUEST")) {
            promptEnableBluetooth(context);
        } else if (StringUtils.equals(action, BluetoothAdapter.ACTION_STATE_CHANGED)) {
            onBluetoothEnabled(context);
        }
    }

    @SuppressWarnings("deprecation")
    private void promptEnableBluetooth(Context context) {
        UserManager userManager = UserManager.getInstance(context);
        boolean showLocalOffersEnabled = userManager.isShowLocalOffers();
        // The flag is kept in a private preferences file of its own and defaults to false, so the
        // prompt can appear until the flag is set.
        SharedPreferences prefs = context.getSharedPreferences("BluetoothEnableRequestReceiver", Context.MODE_PRIVATE);
        BooleanPreference hasDisplayedPref = new BooleanPreference(prefs, "hasBeenDisplayed", false);

        // Logged on every request, before the checks, so the event also counts prompts that end up
        // suppressed.
        FlurryHelper.getInstance(context).logEventWithPairs("bluetooth_prompt",
                "local_offers_enabled", String.valueOf(showLocalOffersEnabled));

        if (showLocalOffersEnabled && !hasDisplayedPref.get()) {
            // we are going to show it, so set mark that we have shown it
            {
                // Both intents target the same receiver and differ only in extras, so they get
                // request codes 0 and 1. With one shared code, FLAG_UPDATE_CURRENT would let the
                // second overwrite the first's extras, and both buttons would act the same.
                Intent dismissIntent = new Intent(context, BluetoothButtonReceiver.class);
                dismissIntent.putExtra("notification.id", 501);
                dismissIntent.putExtra("button.clicked", 0);
                PendingIntent dismissPendingIntent =
                        PendingIntent.getBroadcast(context, 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // button.clicked 1 is the value BluetoothButtonReceiver treats as a request to
                // enable Bluetooth; tapping the notification body sends this same intent.
                Intent configureIntent = new Intent(context, BluetoothButtonReceiver.class);
                configureIntent.putExtra("notification.id", 501);
                configureIntent.putExtra("button.clicked", 1);
                PendingIntent configurePendingIntent =
                        PendingIntent.getBroadcast(context, 1, configureIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                String title = context.getString(R.string.bt_enable_title);
                String text = context.getString(R.string.bt_enable_text);
                String dismissAction = context.getString(R.string.dismiss);
                String configureAction = context.getString(R.string.configure);

                // show the notification
                Notification notification = new Notification.Builder(context)
                                                            .setContentTitle(title)
                                                            .setContentText(text)
                                                            .setSmallIcon(R.drawable.ic_launcher)
                                                            .setContentIntent(configurePendingIntent)
                                                            .setAutoCancel(true)
                                                            .addAction(R.drawable.icn_dismiss, dismissAction, dismissPendingIntent)
                                                            .addAction(R.drawable.ic_done_black_36dp, configureAction, configurePendingIntent)
                                                            .build();


                // notification manager
                NotificationManager mNotifyMgr =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // 501 must match the id in the intents' extras and the one cancelled in
                // onBluetoothEnabled, or the notification would not be removed.
                mNotifyMgr.notify(501, notification);

                // Mark that we have displayed this so we never show it again
                hasDisplayedPref.set(Boolean.TRUE);
            }
        }
    }


    /**
     * Once Bluetooth is enabled, cancels the enable notification and reports it to Flurry.
     *
     * @param context Context.
     */
    private void onBluetoothEnabled(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The state-change broadcast also arrives when Bluetooth turns off or is switching, so
        // only the enabled state goes on. Devices without an adapter stop here too.
        if (adapter == null || !adapter.isEnabled()) return;

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(501);

        boolean showLocalOffersEnabled = UserManager.getInstance(context).isShowLocalOffers();
        FlurryHelper.getInstance(context).logEventWithPairs("bluetooth_enabled",
                "local_offers_enabled", String.valueOf(showLocalOffersEnabled));
    }
}
