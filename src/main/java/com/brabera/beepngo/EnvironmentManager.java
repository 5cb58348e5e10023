/*
 * Resolves which backend environment the app talks to and fills each Environment constant with its
 * URLs and analytics key. The first getInstance call builds the single manager, and its
 * constructor copies every constant's resource strings into the enum's public fields. Until that
 * call those fields are null, so code that reads them must call getInstance first. getEnvironment
 * then returns the stored choice or the resource default, and setEnvironment stores a new choice
 * by its constant name.
 */
package com.brabera.beepngo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

/**
 * The backend environment the app talks to. Each environment's URLs and analytics key are
 * resources (res/values/strings_net.xml); the chosen environment is kept in preferences.
 */
public class EnvironmentManager {

    public enum Environment {
        LOCAL(R.string.env_local_api_base_url, R.string.env_local_web_base_url, R.string.env_local_countly_api_key),
        DEV(R.string.env_dev_api_base_url, R.string.env_dev_web_base_url, R.string.env_dev_countly_api_key),
        STAGING(R.string.env_staging_api_base_url, R.string.env_staging_web_base_url, R.string.env_staging_countly_api_key),
        PRODUCTION(R.string.env_production_api_base_url, R.string.env_production_web_base_url, R.string.env_production_countly_api_key);

        /** No trailing "/": callers append paths such as "/v2/offers/all". */
        public String apiBaseUrl;
        public String webBaseUrl;
        public String countlyApiKey;
        /** The Places web API's base URL ("/autocomplete/json" and "/details/json" follow). */
        public String placesBaseUrl;

        /**
         * Resource ids only; the constructor resolves them into the public string fields above.
         */
        private final int apiBaseUrlRes;
        private final int webBaseUrlRes;
        private final int countlyApiKeyRes;

        Environment(int apiBaseUrlRes, int webBaseUrlRes, int countlyApiKeyRes) {
            this.apiBaseUrlRes = apiBaseUrlRes;
            this.webBaseUrlRes = webBaseUrlRes;
            this.countlyApiKeyRes = countlyApiKeyRes;
        }
    }

    private static final String KEY_ENVIRONMENT = "environment";
    private static EnvironmentManager instance;

    private final SharedPreferences prefs;
    private final Environment defaultEnvironment;

    public static synchronized EnvironmentManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the long-lived singleton holds no activity.
            instance = new EnvironmentManager(context.getApplicationContext());
        }
        return instance;
    }

    private EnvironmentManager(Context context) {
        Resources res = context.getResources();
        for (Environment e : Environment.values()) {
            e.apiBaseUrl = res.getString(e.apiBaseUrlRes);
            e.webBaseUrl = res.getString(e.webBaseUrlRes);
            e.countlyApiKey = res.getString(e.countlyApiKeyRes);
            // Every environment gets the same Places base URL; only the other three values differ
            // per constant.
            e.placesBaseUrl = res.getString(R.string.places_base_url);
        }
        prefs = context.getSharedPreferences("EnvironmentManager", Context.MODE_PRIVATE);
        // The default resource must hold an exact constant name such as "PRODUCTION". Any other
        // string makes valueOf throw here, and getInstance then fails.
        defaultEnvironment = Environment.valueOf(res.getString(R.string.environment_default));
    }

    public Environment getEnvironment() {
        // A stored name that matches no constant, for example after a constant is renamed, falls
        // back to the default instead of throwing.
        String name = prefs.getString(KEY_ENVIRONMENT, null);
        try {
            return name == null ? defaultEnvironment : Environment.valueOf(name);
        } catch (IllegalArgumentException e) {
            return defaultEnvironment;
        }
    }

    public void setEnvironment(Environment environment) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // the next getEnvironment already sees the new value.
        prefs.edit().putString(KEY_ENVIRONMENT, environment.name()).apply();
    }
}
