// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (play-services-gcm). There is
// no push service here: register() hands out this installation's registration id (made once, then kept in the
// app's preferences) for the sender ids given, and unregister() forgets it.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static final String PREFS = "com.google.android.gms.gcm.GoogleCloudMessaging";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_SENDERS = "senders";
    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    /**
     * This stub never contacts a server and never throws IOException; Play services registers over
     * the network and throws IOException, such as SERVICE_NOT_AVAILABLE, when that fails.
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        StringBuilder senders = new StringBuilder();
        for (String senderId : senderIds) {
            if (senders.length() > 0) {
                senders.append(',');
            }
            senders.append(senderId);
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String registrationId = prefs.getString(KEY_REGISTRATION_ID, null);
        if (registrationId == null || !senders.toString().equals(prefs.getString(KEY_SENDERS, null))) {
            registrationId = "APA91" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_REGISTRATION_ID, registrationId).putString(KEY_SENDERS, senders.toString()).apply();
        }
        return registrationId;
    }
}
