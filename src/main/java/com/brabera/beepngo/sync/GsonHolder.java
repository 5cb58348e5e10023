/*
 * Holds one Gson instance, created at class load and shared by all callers.
 */
package com.brabera.beepngo.sync;

import com.google.gson.Gson;

public class GsonHolder {

    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }

}
