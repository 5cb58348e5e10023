/*
 * Records the install referrer from an incoming intent and reports it to the server through the
 * REST API, running as a wakeful intent service. onCreate must run first because it opens the
 * private preferences and the API client that processIntent uses. The referrer URL is saved before
 * the request is made. If the request fails with an IOException, the URL stays stored, and a later
 * intent tries again, even one without a referrer extra. Success or a server error response clears
 * it.
 */
package com.brabera.beepngo.campaigntracking;

import android.content.Intent;
import android.content.SharedPreferences;

import com.bridatix.common.android.util.prefs.StringPreference;
import com.bridatix.common.android.util.service.WakefulIntentService;
import com.brabera.beepngo.protocol.BraberaRestApi;
import com.brabera.beepngo.protocol.BraberaRestApiFactory;
import com.brabera.beepngo.protocol.BraberaServerErrorException;
import com.brabera.beepngo.protocol.ReferralRequestData;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CampaignTrackingInformerService extends WakefulIntentService {

    private static final Logger logger = LoggerFactory.getLogger(CampaignTrackingInformerService.class);

    private StringPreference referrerUrlPrefs;
    private BraberaRestApi restApi;

    public CampaignTrackingInformerService() {
        super("CampaignTrackingInformerService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        final SharedPreferences sharedPrefs = getSharedPreferences("CampaignTrackingInformerService", MODE_PRIVATE);
        referrerUrlPrefs = new StringPreference(sharedPrefs, "referrerUrl", null);
        restApi = BraberaRestApiFactory.getInstance(this);
    }

    @Override
    protected void processIntent(Intent intent) {
        logger.debug("onHandleIntentInner {}", intent);

        // A null intent, or one without the referrer extra, skips the store step but still lets a
        // previously saved URL be sent.
        final String referrer = (intent != null) ? intent.getStringExtra("referrer") : null;
        if (referrer != null) {
            // The raw referrer value is appended as is after referrer= on the app's store listing
            // URL, without any encoding.
            final String referrerUrl = "https://play.google.com/store/apps/details?id=com.brabera.beepngo&referrer=" + referrer;
            logger.debug("Referrer Url: {}", referrerUrl);
            referrerUrlPrefs.set(referrerUrl);
        }
        if (referrerUrlPrefs.get() != null) {
            ReferralRequestData data = new ReferralRequestData();
            data.setReferralUri(referrerUrlPrefs.get());
            try {
                restApi.referralInstall(data);
                referrerUrlPrefs.set(null);
            } catch (BraberaServerErrorException e) {
                logger.warn("Trouble making referral install request", e);
                // A server-side rejection is treated as final, so the saved URL is dropped rather
                // than kept for another attempt.
                referrerUrlPrefs.set(null);
            } catch (IOException e) {
                logger.warn("Trouble making referral install request", e);
            }
        }
    }
}
