/*
 * Keeps a stored copy of the server's change timestamps for currencies, countries, retailers,
 * categories and brands, and raises a sync flag for each kind whose timestamp changes. The one
 * process-wide instance runs a single background thread. That thread fetches the timestamps at
 * once, then again a day after each success, or after a growing delay when a network call fails.
 * Callers read the flags through the shouldSync methods and lower them with the reset methods, so
 * a raised flag stays up until a caller acknowledges it. Timestamps and flags live in a private
 * SharedPreferences file and survive restarts.
 */
package com.brabera.beepngo.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridatix.common.android.util.prefs.BooleanPreference;
import com.bridatix.common.android.util.prefs.LongPreference;
import com.brabera.beepngo.protocol.BraberaRestApi;
import com.brabera.beepngo.protocol.BraberaRestApiFactory;
import com.brabera.beepngo.protocol.BraberaServerErrorException;
import com.brabera.beepngo.protocol.TimestampsData;

import java.io.IOException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimestampsManager {
    private static final Logger log = LoggerFactory.getLogger(TimestampsManager.class);

    /**
     * Monitor for getInstance, so two threads calling it at the same moment still get the same
     * instance.
     */
    private static final Object lock = new Object[0];
    private static TimestampsManager instance;

    /**
     * One worker thread means refresh runs never overlap; the task reschedules itself after each
     * run instead of using a fixed-rate schedule.
     */
    private final ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1);

    private final Context context;
    private final LongPreference currenciesTimestamp;
    private final LongPreference countriesTimestamp;
    private final LongPreference retailersTimestamp;
    private final LongPreference categoriesTimestamp;
    private final LongPreference brandsTimestamp;

    private final BooleanPreference syncCurrencies;
    private final BooleanPreference syncCountries;
    private final BooleanPreference syncRetailers;
    private final BooleanPreference syncCategories;
    private final BooleanPreference syncBrands;

    /**
     * Only the first caller's context is used; the context passed on any later call is ignored.
     */
    public static TimestampsManager getInstance(@NonNull Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new TimestampsManager(context);
            }
            return instance;
        }
    }

    private TimestampsManager(Context context) {
        // Keeps the application context, so the long-lived singleton does not hold on to an
        // activity passed by the first caller.
        this.context = context.getApplicationContext();

        SharedPreferences prefs = this.context.getSharedPreferences("TimestampsManager", Context.MODE_PRIVATE);

        // Timestamps default to 0, meaning none fetched yet, so a first fetched non-zero value
        // differs from the stored one.
        currenciesTimestamp = new LongPreference(prefs, "currencies", 0L);
        countriesTimestamp = new LongPreference(prefs, "countries", 0L);
        retailersTimestamp = new LongPreference(prefs, "retailers", 0L);
        categoriesTimestamp = new LongPreference(prefs, "categories", 0L);
        brandsTimestamp = new LongPreference(prefs, "brands", 0L);

        // Flags default to true, so a fresh install, or one after clear, syncs every kind once
        // before any timestamp has been fetched.
        syncCurrencies = new BooleanPreference(prefs, "syncCurrencies", true);
        syncCountries = new BooleanPreference(prefs, "syncCountries", true);
        syncRetailers = new BooleanPreference(prefs, "syncRetailers", true);
        syncCategories = new BooleanPreference(prefs, "syncCategories", true);
        syncBrands = new BooleanPreference(prefs, "syncBrands", true);

        // The first refresh runs on the executor thread, so the constructor returns without
        // waiting on the network.
        executor.execute(new Runnable() {
            // Retry delay in minutes, doubled after each failure up to 20
            private long retryDelayMinutes = 1;

            @Override
            public void run() {
                try {
                    refreshTimestamps();
                    retryDelayMinutes = 1;
                    // A success resets the backoff and waits a full day before the next refresh.
                    executor.schedule(this, 1, TimeUnit.DAYS);
                }
                catch (IOException ex) {
                    log.warn("Trouble refreshing timestamps from the server", ex);
                    // The task is scheduled with the current delay before the delay is doubled, so
                    // successive failures wait 1, 2, 4, 8, 16, then 20 minutes, and stay at 20
                    // until a refresh succeeds.
                    executor.schedule(this, retryDelayMinutes, TimeUnit.MINUTES);
                    retryDelayMinutes *= 2;
                    retryDelayMinutes = Math.min(retryDelayMinutes, 20);
                }
            }
        });
    }

    private void refreshTimestamps() throws BraberaServerErrorException, IOException {
        log.debug("Refreshing server timestamps");
        BraberaRestApi restApi = BraberaRestApiFactory.getInstance(context);
        TimestampsData timestamps = restApi.getTimestamps();
        updateSyncFlag(currenciesTimestamp, timestamps.getCurrencies(), syncCurrencies);
        updateSyncFlag(countriesTimestamp, timestamps.getCountries(), syncCountries);
        updateSyncFlag(retailersTimestamp, timestamps.getRetailers(), syncRetailers);
        updateSyncFlag(categoriesTimestamp, timestamps.getCategories(), syncCategories);
        updateSyncFlag(brandsTimestamp, timestamps.getBrands(), syncBrands);
    }

    /**
     * A missing server timestamp is stored as 0. The flag is only ever raised here, never lowered,
     * so a flag set by an earlier change stays up even when a later refresh reports no change.
     */
    private void updateSyncFlag(LongPreference timestampPref, Long timestamp, BooleanPreference syncFlagPref) {
        if (timestampPref.set(timestamp == null ? 0L : timestamp)) {
            syncFlagPref.set(true);
        }
    }

    /**
     * Removing the keys makes them read back as their defaults: every timestamp 0 and every flag
     * true. The next refresh then behaves as on a first install. The scheduled refresh task keeps
     * running.
     */
    public void clear() {
        currenciesTimestamp.remove();
        countriesTimestamp.remove();
        retailersTimestamp.remove();
        categoriesTimestamp.remove();
        brandsTimestamp.remove();

        syncCurrencies.remove();
        syncCountries.remove();
        syncRetailers.remove();
        syncCategories.remove();
        syncBrands.remove();
    }

    public boolean shouldSyncRetailers() {
        return syncRetailers.get();
    }

    /**
     * Call after the retailers have been synced; the flag comes back up only when the server's
     * retailers timestamp changes again.
     */
    public void resetRetailersSync() {
        syncRetailers.set(false);
    }

    public boolean shouldSyncCategories() {
        return syncCategories.get();
    }

    public void resetCategoriesSync() {
        syncCategories.set(false);
    }

    public boolean shouldSyncBrands() {
        return syncBrands.get();
    }

    public void resetBrandsSync() {
        syncBrands.set(false);
    }

}
