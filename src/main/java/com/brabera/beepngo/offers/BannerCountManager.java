/*
 * Stores the recommendation-banner counters (app starts and the favorite store, brand and category
 * counts) in a private SharedPreferences file named RecommendsBannerManager, behind one lazily
 * created process-wide instance. The first construction without the upgraded flag copies the three
 * favorite counts from the default preferences into that file and then removes the old keys. Each
 * favorite-count setter posts a CountChangedEvent on the bus only when the preference's set call
 * returns true, so listeners know to re-read the counts through the getters.
 */
package com.brabera.beepngo.offers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bridatix.common.android.util.prefs.BooleanPreference;
import com.bridatix.common.android.util.prefs.PersistedPreference;
import com.brabera.beepngo.bus.BusProvider;

import lombok.NonNull;

/**
 * Persists counters related to recommendation banners, such as app start count and favorites counts.
 */
public class BannerCountManager {

    private static BannerCountManager instance;

    /**
     * Creates the shared instance under LOCK, so concurrent first calls build exactly one; later
     * calls return it and ignore their context, but a null context always throws
     * NullPointerException.
     */
    public static BannerCountManager getInstance(@NonNull Context context) {
        synchronized (LOCK) {
            if (context == null) {
                throw new NullPointerException("context");
            } else {
                if (instance == null) {
                    instance = new BannerCountManager(context);
                }
                return instance;
            }
        }
    }

    private final Context appContext;
    private static final Object LOCK = new Object[0];

    private final BooleanPreference upgradedFlag;
    private final PersistedPreference appStartCount;
    private final PersistedPreference favoriteStoreCount;
    private final PersistedPreference favoriteBrandCount;
    private final PersistedPreference favoriteCategoryCount;

    private BannerCountManager(Context context) {
        // The application context is kept instead of the caller's, so the static instance does not
        // hold on to an activity.
        this.appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.
                                   getSharedPreferences("RecommendsBannerManager", Context.MODE_PRIVATE);
        upgradedFlag = new BooleanPreference(prefs, "upgraded", false);
        appStartCount =
            new PersistedPreference(prefs, "appStartCount", Integer.valueOf(0));
        favoriteStoreCount = new PersistedPreference(prefs, "favoriteStoreCount", Integer.valueOf(0));
        favoriteBrandCount = new PersistedPreference(prefs, "favoriteBrandCount", Integer.valueOf(0));
        favoriteCategoryCount = new PersistedPreference(prefs, "favoriteCategoryCount", Integer.valueOf(0));
        // The flag defaults to false, so this block runs only while the flag is unset; it is set
        // before copying, so later constructions skip the migration. Old keys that are absent
        // migrate as 0.
        if (!upgradedFlag.get()) {
            upgradedFlag.set(true);
            // ok, some migration in order:
            SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            // - favorite store count
            favoriteStoreCount.set(oldPrefs.getInt("count_favorite_stores", 0));
            // - favorite brand count
            favoriteBrandCount.set(oldPrefs.getInt("count_favorite_brands", 0));
            // - favorite category count
            favoriteCategoryCount.set(oldPrefs.getInt("count_favorite_categories", 0));
            // - then clear old preferences
            SharedPreferences.Editor editor = oldPrefs.edit();
            editor.remove("count_favorite_stores");
            editor.remove("count_favorite_brands");
            editor.remove("count_favorite_categories");
            // apply queues the three removals as one asynchronous write to the default
            // preferences.
            editor.apply();
        }
    }

    public void setFavoriteStoreCount(int count) {
        // The event is posted only when set returns true; otherwise no listener is notified.
        if (favoriteStoreCount.set(count)) {
            BusProvider.getInstance().post(new CountChangedEvent());
        }
    }

    public void setFavoriteBrandCount(int count) {
        if (favoriteBrandCount.set(count)) {
            BusProvider.getInstance().post(new CountChangedEvent());
        }
    }

    public int getFavoriteStoreCount() {
        return favoriteStoreCount.get();
    }

    public int getFavoriteCategoryCount() {
        return favoriteCategoryCount.get();
    }

    public void setFavoriteCategoryCount(int count) {
        if (favoriteCategoryCount.set(count)) {
            BusProvider.getInstance().post(new CountChangedEvent());
        }
    }

    /**
     * Empty marker event: it carries no values, so receivers read the current counts through the
     * getters.
     */
    public static class CountChangedEvent {
    }
}
