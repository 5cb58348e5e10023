/*
 * Names CampaignTrackingInformerService as the service class that the wakeful broadcast receiver
 * base class asks for through getServiceClass.
 */
package com.brabera.beepngo.campaigntracking;

import android.app.Service;

import com.bridatix.common.android.util.service.WakefulBroadcastReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CampaignTrackingReceiver extends WakefulBroadcastReceiver {
    private static final Logger logger = LoggerFactory.getLogger(CampaignTrackingReceiver.class);
    @Override
    protected Class<? extends Service> getServiceClass() {
        return CampaignTrackingInformerService.class;
    }
}
