/*
 * Background service that asks the server whether a newer app version exists and passes the answer
 * to UpdateManager, which stores it for the update dialog. start launches it through
 * WakefulBroadcastReceiver, so the device stays awake while the request runs.
 */
package com.brabera.beepngo.update;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.bridatix.common.android.util.service.WakefulIntentService;
import com.brabera.beepngo.protocol.BraberaRestApi;
import com.brabera.beepngo.protocol.BraberaRestApiFactory;
import com.brabera.beepngo.protocol.UpdateCheckResponse;

import java.io.IOException;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateCheckService extends WakefulIntentService {

    private static final Logger log = LoggerFactory.getLogger(UpdateCheckService.class);

    public static void start(@NonNull Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }

        WakefulBroadcastReceiver.startWakefulService(context, new Intent(context, UpdateCheckService.class));
    }

    public UpdateCheckService() {
        super("UpdateCheckService");
    }

    @Override
    protected void processIntent(Intent intent) {
        UpdateCheckResponse response;
        try {
            BraberaRestApi apiFactory = BraberaRestApiFactory.getInstance(this);
            response = apiFactory.updateCheck();
        }
        catch (IOException ex) {
            log.warn("Trouble requesting updateCheck", ex);
            // On a network failure nothing is stored, so lastCheckedTime keeps its old value and
            // the check is retried the next time UpdateManager's constructor finds it overdue.
            return;
        }

        UpdateManager updateManager = UpdateManager.getInstance(this);
        updateManager.storeUpdateResponse(response);
    }

}
