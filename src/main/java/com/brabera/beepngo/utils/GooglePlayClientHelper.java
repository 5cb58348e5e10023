/*
 * Keeps the device's GCM registration current. start runs checkRegistration, which does nothing
 * unless Play services are available. It registers in the background when no id is stored or when
 * the app version code differs from the one saved at the last registration. Otherwise it resends a
 * stored id that is not marked synced. A successful registration saves the id with the current
 * version code and then sends it. Sending needs a user auth token, flags the user for update,
 * requests an upload sync and passes the id to Helpshift.
 */
package com.brabera.beepngo.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.brabera.beepngo.device.DeviceManager;
import com.brabera.beepngo.http.sync.SyncManager;
import com.brabera.beepngo.user.UserManager;
import com.bridatix.common.android.util.prefs.PersistedPreference;

public class GooglePlayClientHelper {
    private static final Logger log = LoggerFactory.getLogger(GooglePlayClientHelper.class);

    private final Context appContext;
    /**
     * Version code saved with the last registration, defaulting to 0. With a stored id, stored 0
     * and current version 12, checkRegistration re-registers.
     */
    private final PersistedPreference appVersionPrefs;

    /**
     * Set just before each background registration and read from the worker thread.
     */
    private GoogleCloudMessaging gcm;

    /**
     * The activity is used only to obtain the application context; the activity itself is not
     * kept.
     */
    public GooglePlayClientHelper(FragmentActivity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity reference is null");
        }
        this.appContext = activity.getApplicationContext();
        SharedPreferences appVersionSharedPreferences = appContext.getSharedPreferences("GooglePlayClientHelper", Context.MODE_PRIVATE);
        this.appVersionPrefs = new PersistedPreference(appVersionSharedPreferences, "gcmAppVersion", Integer.valueOf(0));
    }

    private void checkRegistration() {
        if (isPlayServicesAvailable()) {
            // Read from DeviceManager on every check rather than cached in this helper.
            String regid = DeviceManager.getInstance(appContext).getGcmRegistrationId();
            if (TextUtils.isEmpty(regid)) {
                log.debug("Registration Id not found.");
                // If there is no registration Id we don't need to check anything else.
                registerInBackground();
            } else if (appVersionPrefs.get().intValue() != getAppVersion()) {
                // If there is a registration but the version has changed
                log.info("App version changed.");
                registerInBackground();
            } else {
                log.debug("registrationId : " + regid);
                // Check if this registration was synced successfully
                if (!DeviceManager.getInstance(appContext).isGcmRegistrationSynced()) {
                    // Sync user
                    sendRegistrationToServer(regid);
                }
            }
        }
    }

    public void start() {
        log.trace("GooglePlayClient Start");
        log.debug("Activity Start : ");
        checkRegistration();
    }

    public void stop() {
    }

    /**
     * Only ConnectionResult.SUCCESS gives true; every other code gives false, and this method
     * shows no error dialog.
     */
    public boolean isPlayServicesAvailable() {
        boolean result;
        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(appContext);
        // If Google Play services is available
        if (resultCode == ConnectionResult.SUCCESS) {
            // log the status
            log.debug("Google Play services is available.");
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public static class GooglePlayErrorDialogFragment extends DialogFragment {

        private Dialog dialog = null;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return this.dialog;
        }
    }

    private void registerInBackground() {
        gcm = GoogleCloudMessaging.getInstance(appContext);
        // GCM registration is a blocking network call, so it runs in doInBackground; onPostExecute
        // hands the result back on the main thread.
        new AsyncTask<Void, String, String>() {

            @Override
            protected String doInBackground(Void... params) {
                // Either caught exception leaves this empty string. onRegistered then neither
                // saves nor sends it.
                String regid = "";
                try {
                    log.debug("call register new GCM Id ");
                    regid = gcm.register("YOUR_GCM_SENDER_ID");
                    log.debug("Registered with Gcm: " + regid);
                } catch (IOException ex) {
                    log.error("GCM registration failed.", ex);
                } catch (SecurityException e) {
                    log.error("GCM Push permission denied.", e);
                }
                return regid;
            }

            @Override
            protected void onPostExecute(String msg) {
                onRegistered(msg);
            }

            // Saving before sending persists the id and version even when sending is skipped for a
            // missing auth token, so a later start takes the unsynced branch and can resend it.
            protected void onRegistered(String regId) {
                log.debug("Received Registration Id:" + regId);
                if (TextUtils.isEmpty(regId)) {
                    return;
                }
                // save reg id. Send reg id to server.
                saveRegistrationId(regId);
                sendRegistrationToServer(regId);

            }
        }.execute();
    }

    private void saveRegistrationId(String regId) {
        DeviceManager.getInstance(appContext).setGcmRegistrationId(regId);
        // Storing the current version code with the id makes later checks skip re-registration
        // until the version changes.
        appVersionPrefs.set(Integer.valueOf(getAppVersion()));
    }

    /**
     * Without an auth token nothing is sent or recorded here; a later retry depends on
     * DeviceManager still reporting the registration as not synced.
     */
    private void sendRegistrationToServer(String regid) {

        UserManager userRepository = UserManager.getInstance(appContext);
        if (!TextUtils.isEmpty(userRepository.getAuthToken())) {
            log.debug("New RegistrationId : " + regid);
            userRepository.setShouldUpdateUser(true);
            SyncManager.getInstance(appContext).sync("com.brabera.beepngo.ACTION_SYNC_UPLOAD_USER");
            com.helpshift.Core.registerDeviceToken(appContext, regid);
        } else {
            log.debug("Auth Token is Null");
        }

    }

    /**
     * Returns the versionCode of this app's own package. A NameNotFoundException is rethrown
     * unchecked, so it propagates out of checkRegistration or saveRegistrationId instead of
     * yielding 0.
     */
    private int getAppVersion() {
        int appVersion = 0;
        try {
            appVersion = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Trouble getting app version", e);
        }
        return appVersion;
    }
}
