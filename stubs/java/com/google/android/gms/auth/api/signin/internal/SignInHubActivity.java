// Stand-in for Google Play services (com.google.android.gms: play-services-auth/base/plus); no Play services here.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

/**
 * The sign-in screen: signs the installation's stand-in account in (its address is made once and
 * kept in preferences) and returns it to the caller at once.
 */
public class SignInHubActivity extends Activity {
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "displayName";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = prefs(this);
        String email = prefs.getString("account", null);
        if (email == null) {
            email = "user" + UUID.randomUUID().toString().substring(0, 8) + "@example.invalid";
        }
        prefs.edit().putString("account", email).putBoolean("signedIn", true).apply();
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_EMAIL, email).putExtra(EXTRA_DISPLAY_NAME, displayName(email)));
        finish();
    }

    /** The signed-in account's address, or null. */
    public static String signedInEmail(Context context) {
        SharedPreferences prefs = prefs(context);
        return prefs.getBoolean("signedIn", false) ? prefs.getString("account", null) : null;
    }

    public static String displayName(String email) {
        return email.substring(0, email.indexOf('@'));
    }

    public static void signOut(Context context) {
        prefs(context).edit().putBoolean("signedIn", false).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("com.google.stand-in", Context.MODE_PRIVATE);
    }
}
