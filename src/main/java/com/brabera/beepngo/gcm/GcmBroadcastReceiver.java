/*
 * Supplies GcmIntentService as the service class that the WakefulBroadcastReceiver base asks for
 * through getServiceClass.
 */
package com.brabera.beepngo.gcm;

import android.app.Service;

import com.bridatix.common.android.util.service.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    protected Class<? extends Service> getServiceClass() {
        return GcmIntentService.class;
    }
}
