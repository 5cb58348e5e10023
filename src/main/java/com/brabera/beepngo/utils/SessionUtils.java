package com.brabera.beepngo.utils;

import android.content.Context;
import android.webkit.CookieManager;

import com.brabera.beepngo.login.LoginPrefs;

/**
 * Clears what a signed-in session leaves behind besides the user's own data: the web pages'
 * cookies and the demographics flag of the previous account.
 */
public class SessionUtils {

    private SessionUtils() {
    }

    public static void clearSession(Context context) {
        CookieManager.getInstance().removeAllCookies(null);
        LoginPrefs.getInstance(context).setHasCompletedDemographics(false);
    }
}
