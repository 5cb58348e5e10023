/*
 * Gates each background sync action behind a due check and hands due actions to BraberaSyncService
 * through sync(action), which withholds user-bound actions until an auth token exists. Retailers,
 * brands and categories defer to TimestampsManager, cards and offers use an hourly
 * elapsed-realtime timer, and locations use a daily wall-clock timer. Offers and locations can
 * also resync when the current location row has moved past a distance threshold from the position
 * stored for them, and locations also resync when the newest card update changes. A content
 * observer on the current-location table reruns the location and offer checks, throttled to once
 * per five seconds. Callers report success through resetCardsTimer, onOffersLocationUpdated and
 * saveLocationSync, which move the stored baselines forward.
 */
package com.brabera.beepngo.http.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.bridatix.common.android.util.prefs.DoublePreference;
import com.bridatix.common.android.util.prefs.LongPreference;
import com.brabera.beepngo.geofence.GeoUtils;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.sync.TimestampsManager;
import com.brabera.beepngo.user.SyncStatus;
import com.brabera.beepngo.user.UserManager;
import com.brabera.beepngo.utils.NetworkUtils;

import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide singleton that decides when each sync action is due, using timers, location and
 * card changes kept in the "BraberaSyncManager" preferences. Every sync entry point returns early
 * while offline.
 */
public class SyncManager {

    private static final Logger logger = LoggerFactory.getLogger(SyncManager.class);

    /**
     * Guards lazy creation of the single instance in getInstance.
     */
    private final static Object lock = new Object[0];
    private static SyncManager instance;

    /**
     * Application context, so the long-lived singleton holds no Activity.
     */
    private Context appContext;
    /**
     * Elapsed-realtime of the last card sync marked by resetCardsTimer; 0 means never synced.
     */
    private LongPreference cardSyncTimePref;
    /**
     * Elapsed-realtime of the last offers sync, set by onOffersLocationUpdated; 0 means never
     * synced.
     */
    private LongPreference offersSyncTimePref;
    /**
     * Position recorded with the last offers sync; both coordinates stay at the 0 default until
     * onOffersLocationUpdated stores one.
     */
    private DoublePreference offersLatitudePref;
    private DoublePreference offersLongitudePref;
    /**
     * Wall-clock time of the last locations sync from saveLocationSync, unlike the card and offer
     * timers, which hold elapsed-realtime.
     */
    private LongPreference locationSyncTimePref;
    /**
     * Position recorded by saveLocationSync and compared with the current location in
     * syncLocationsIfMoved.
     */
    private DoublePreference locationLatitudePref;
    private DoublePreference locationLongitudePref;
    /**
     * Newest card updated value seen at the last locations sync; a different value later means the
     * card list changed.
     */
    private LongPreference locationMaxCardTsPref;

    public static final long ONE_HOUR_MILLIS = TimeUnit.HOURS.toMillis(1);
    public static final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);
    /**
     * Main-thread handler used both for observer callbacks and for the delayed, throttled refresh.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Reruns the location and offer checks on location changes, at most once every five seconds,
     * with one trailing run after a burst.
     */
    private final ContentObserver contentObserver =
            new ContentObserver(mainHandler) {
                // Wall-clock time of the last refresh; starting at 0 lets the first change refresh
                // at once.
                private long lastRefreshMillis = 0;
                private Runnable refreshRunnable = new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                };

                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    long millisSinceLastUpdate = System.currentTimeMillis() - lastRefreshMillis;
                    // Example: last refresh at t=0 and a change at t=2000 ms posts the refresh
                    // 3000 ms later; another change at t=4000 cancels it and reposts with 1000 ms,
                    // so only one refresh is ever pending.
                    if (millisSinceLastUpdate >= 5000) {
                        refresh();
                    } else {
                        mainHandler.removeCallbacks(refreshRunnable);
                        mainHandler.postDelayed(refreshRunnable,
                                5000 - millisSinceLastUpdate);
                    }
                }

                private void refresh() {
                    // Stamped before syncing, so changes raised during this refresh are throttled
                    // against it.
                    lastRefreshMillis = System.currentTimeMillis();
                    // trigger data refresh
                    syncLocations(false);
                    syncOffers(false);
                }
            };

    /**
     * Loads every baseline from private preferences and registers the observer; the instance is
     * never released here, so the observer stays registered for the process lifetime.
     */
    private SyncManager(Context context) {
        appContext = context.getApplicationContext();
        final SharedPreferences localPrefs =
                appContext.getSharedPreferences("BraberaSyncManager", Context.MODE_PRIVATE);
        cardSyncTimePref = new LongPreference(localPrefs, "cardSyncTime", 0L);
        offersSyncTimePref = new LongPreference(localPrefs, "offersSyncTime", 0L);
        offersLatitudePref = new DoublePreference(localPrefs, "offersSyncLatitude", 0D);
        offersLongitudePref = new DoublePreference(localPrefs, "offersSyncLongitude", 0D);
        locationSyncTimePref = new LongPreference(localPrefs, "locationSyncTime", 0L);
        locationMaxCardTsPref = new LongPreference(localPrefs, "locationSyncMaxCardTS", 0L);
        locationLongitudePref = new DoublePreference(localPrefs, "locationSyncLongitude", 0D);
        locationLatitudePref = new DoublePreference(localPrefs, "locationSyncLatitude", 0D);

        // observe location
        appContext.getContentResolver().registerContentObserver(
                BeepNGoProviderContract.CurrentLocationTable.CONTENT_URI, false, contentObserver);
    }

    /**
     * The first call creates the instance from any context and later calls return that same one; a
     * null context throws NullPointerException.
     */
    public static SyncManager getInstance(@NonNull Context context) {
        synchronized(lock) {
            if(context == null) throw new NullPointerException("context");
            if(instance == null) {
                instance = new SyncManager(context);
            }
            return instance;
        }
    }

    /**
     * Moving an UNKNOWN card status to SYNC_STARTED comes before the checks; syncCards then sets
     * SYNC_DONE when cards are not due, and sync resets it to UNKNOWN when the card action is
     * refused for a missing token.
     */
    public void syncAll() {
        if (!NetworkUtils.isOnline(appContext)) return;
        if (UserManager.getInstance(appContext).getCardsSyncStatus().equals(
            SyncStatus.UNKNOWN)) {
            UserManager.getInstance(appContext).setCardsSyncStatus(
                    SyncStatus.SYNC_STARTED);
        }

        syncRetailers(false);
        syncBrands(false);
        syncCards(false);
        syncOffers(false);
        syncLocations(false);
    }

    /**
     * Single dispatch point: the updates, checkout and user actions need a non-empty auth token,
     * and a refused checkout resets the card status to UNKNOWN so syncAll marks it started again
     * next time. Other actions go straight to BraberaSyncService.
     */
    public void sync(final String action) {
        if (!NetworkUtils.isOnline(appContext)) return;

        if ((action.equals("com.brabera.beepngo.ACTION_SYNC_UPDATES") || action.equals(
                "com.brabera.beepngo.ACTION_SYNC_CHECKOUT") || action.equals(
                "com.brabera.beepngo.ACTION_SYNC_USER"))
                && TextUtils.isEmpty(UserManager.getInstance(appContext).getAuthToken())) {
            logger.info("Authtoken is empty");
            if (action.equals("com.brabera.beepngo.ACTION_SYNC_CHECKOUT")) {
                // reset the card sync status
                UserManager.getInstance(appContext).setCardsSyncStatus(
                        SyncStatus.UNKNOWN);
            }
        } else {
            BraberaSyncService.startSync(appContext, action);
        }
    }

    /**
     * Runs only for users with offers, first by the hourly timer, and otherwise by movement when
     * card reminders or local offers are enabled.
     */
    public void syncOffers(boolean all) {
        if (!NetworkUtils.isOnline(appContext)) return;

        UserManager um = UserManager.getInstance(appContext);

        if (!um.hasOffers()) return;

        // time
        if (isSyncDue(all, offersSyncTimePref)) {
            logger.trace("Start sync Offers");
            sync("com.brabera.beepngo.ACTION_SYNC_OFFERS");
        }

        // distance
        else if (um.isCardReminders() || um.isShowLocalOffers()) {
            // The location is read from the provider on a pool thread, and syncOffersIfMoved runs
            // back on the main thread; with no location row there is no distance sync.
            new AsyncTask<Void, Void, LatLng>() {
                @Override
                protected LatLng doInBackground(Void... params) {
                    // get the current location
                    LatLng ret = null;
                    Cursor cursor = appContext.getContentResolver().query(
                            BeepNGoProviderContract.CurrentLocationTable.CONTENT_URI,
                            new String[] {"cur_loc_latitude", "cur_loc_longitude" },
                            null,
                            null,
                            null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            ret = new LatLng(cursor.getDouble(0), cursor.getDouble(1));
                        }
                        cursor.close();
                    }
                    return ret;
                }

                @Override
                protected void onPostExecute(LatLng result) {
                    applyLocation(result);
                }

                protected void applyLocation(final LatLng loc) {
                    if (loc != null) {
                        syncOffersIfMoved(loc);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Retailers, brands and categories rely on TimestampsManager instead of local timers; all
     * forces the request.
     */
    public void syncRetailers(boolean all) {
        if (!NetworkUtils.isOnline(appContext)) return;

        if (all || TimestampsManager.getInstance(appContext).shouldSyncRetailers()) {
            logger.trace("Start Sync Retailers");
            sync("com.brabera.beepngo.ACTION_SYNC_RETAILERS");
        }
    }

    public void syncBrands(boolean all) {
        if (!NetworkUtils.isOnline(appContext)) return;

        if (all || TimestampsManager.getInstance(appContext).shouldSyncBrands()) {
            logger.trace("Start Sync Brands");
            sync("com.brabera.beepngo.ACTION_SYNC_BRANDS");
        }
    }

    public void syncCategories(boolean all) {
        if (!NetworkUtils.isOnline(appContext)) return;

        if (all || TimestampsManager.getInstance(appContext).shouldSyncCategories()) {
            logger.trace("Start sync categories");
            sync("com.brabera.beepngo.ACTION_SYNC_CATEGORIES");
        }
    }

    /**
     * Card sync uses the checkout action; when it is not due, nothing runs, so the status is set
     * to SYNC_DONE here.
     */
    public void syncCards(final boolean all) {
        if (!NetworkUtils.isOnline(appContext)) return;

        if (isSyncDue(all, cardSyncTimePref)) {
            logger.trace("Start Sync Cards");
            sync("com.brabera.beepngo.ACTION_SYNC_CHECKOUT");
        } else {
            UserManager.getInstance(appContext).setCardsSyncStatus(SyncStatus.SYNC_DONE);
        }
    }

    /**
     * Locations resync after one day of wall-clock time, otherwise on movement or card changes.
     * Example: a last sync at 1,000,000 ms needs now above 87,400,000 ms.
     */
    public void syncLocations(final boolean all) {
        if (!NetworkUtils.isOnline(appContext)) return;

        final long now = System.currentTimeMillis();
        final long lastLocTimestamp = locationSyncTimePref.get();
        if (all || lastLocTimestamp + ONE_DAY_MILLIS < now) {
            if (!all) logger.debug("Syncing retailer locations due to time.");
            sync("com.brabera.beepngo.ACTION_SYNC_LOCATIONS");
        } else {
            // also sync if the user has moved far from the last known location.
            // also sync if the user's card list has changed.
            new AsyncTask<Void, Void, LatLng>() {
                // Filled on the background thread next to the location, so onPostExecute can pass
                // both to syncLocationsIfMoved.
                private Long maxUpdated = null;

                @Override
                protected LatLng doInBackground(Void... params) {
                    // get the current location
                    LatLng ret = null;
                    Cursor cursor = appContext.getContentResolver().query(
                            BeepNGoProviderContract.CurrentLocationTable.CONTENT_URI,
                            new String[] {"cur_loc_latitude", "cur_loc_longitude" },
                            null,
                            null,
                            null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            ret = new LatLng(cursor.getDouble(0), cursor.getDouble(1));
                        }
                        cursor.close();
                    }

                    // get the max updated timestamp from the card table
                    cursor = appContext.getContentResolver().query(
                            BeepNGoProviderContract.CardTable.CONTENT_URI,
                            new String[] { "MAX(updated)" },
                            "retailer_id IS NOT NULL AND card_sync_status!=3",
                            null,
                            null);
                    // maxUpdated stays null if the card query gives no cursor or no row, which
                    // turns off the card-change test.
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            maxUpdated = cursor.getLong(0);
                        }
                        cursor.close();
                    }

                    return ret;
                }
                @Override
                protected void onPostExecute(LatLng result) {
                    applyLocation(result);
                }

                protected void applyLocation(final LatLng loc) {
                    // Without a location, the whole check is skipped, even if the cards changed.
                    if (loc != null) {
                        syncLocationsIfMoved(loc, maxUpdated);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Syncs when maxUpdated differs from the stored card value or the position lies outside the
     * threshold around the stored one. Example: a stored card value of 1000 and a maxUpdated of
     * 1200 sync even without movement, while a null maxUpdated leaves only the distance test.
     */
    public void syncLocationsIfMoved(final LatLng loc, final Long maxUpdated) {
        if (!NetworkUtils.isOnline(appContext)) return;

        // also sync if the user has moved far from the last known location.
        // also sync if the user's card list has changed.
        // distance in meters, about ten miles
        if ((maxUpdated != null && !maxUpdated.equals(locationMaxCardTsPref.get()))
                || !GeoUtils.isWithinDistance(
                        loc,
                        new LatLng(locationLatitudePref.get(), locationLongitudePref.get()),
                        16093.400390625)) {
            logger.debug(
                "Syncing retailer locations due to distance change or card list change. "
                + "Current lat/lng:{},{} last lat/lng:{},{}",
                    loc.latitude,
                    loc.longitude,
                    locationLatitudePref.get(),
                    locationLongitudePref.get());
            sync("com.brabera.beepngo.ACTION_SYNC_LOCATIONS");
        }
    }

    /**
     * Compares the straight-line distance with the stored offers position; before a position is
     * stored, the comparison point is 0,0.
     */
    public void syncOffersIfMoved(final LatLng loc) {
        if (!NetworkUtils.isOnline(appContext)) return;

        // also sync if the user has moved far from the last known location.
        // distance in meters, about ten miles
        if (GeoUtils.distanceBetween(loc,
                new LatLng(offersLatitudePref.get(), offersLongitudePref.get()))
                        > 16093.400390625) {
            logger.debug("Syncing offers due to distance change. "
                    + "Current lat/lng:{},{} last lat/lng:{},{}",
                    loc.latitude, loc.longitude, offersLatitudePref.get(), offersLongitudePref.get());
            sync("com.brabera.beepngo.ACTION_SYNC_OFFERS");
        }
    }

    /**
     * Restarts the hourly card timer from now, so syncCards stays quiet for the next hour unless
     * it is forced or a reboot makes the elapsed time negative.
     */
    public void resetCardsTimer() {
        markSynced(cardSyncTimePref);
    }

    /**
     * Records a finished offers sync: restarts the hourly timer and, when a location is given,
     * moves the distance baseline; a null location keeps the old baseline.
     */
    public void onOffersLocationUpdated(final LatLng loc) {
        markSynced(offersSyncTimePref);
        if (loc != null) {
            offersLatitudePref.set(loc.latitude);
            offersLongitudePref.set(loc.longitude);
        }
    }

    /**
     * Clears both timers that isSyncDue reads for cards and offers.
     */
    public void clearOffersAndCardsTimes() {
        cardSyncTimePref.clear();
        offersSyncTimePref.clear();
    }

    /**
     * Stores the baseline for the next locations check; loc must be non-null, and the time is
     * wall-clock to match the daily check in syncLocations.
     */
    public void saveLocationSync(final LatLng loc, final Long maxUpdated) {
        locationMaxCardTsPref.set(maxUpdated);
        locationLatitudePref.set(loc.latitude);
        locationLongitudePref.set(loc.longitude);
        locationSyncTimePref.set(System.currentTimeMillis());
    }

    public void clearCardsTimer() {
        cardSyncTimePref.clear();
    }

    /**
     * Due when forced, never synced, more than an hour since marking, or negative elapsed time,
     * which follows a reboot that restarts the elapsed clock below the stored value. Example:
     * stored 10,000,000 and now 13,700,000 gives 3,700,000 ms, over 3,600,000, so due.
     */
    private boolean isSyncDue(boolean all, LongPreference pref) {
        boolean sync = false;
        if (all) {
            sync = true;
        } else if (pref.get() == 0) { // 0 means we haven't successfully synced yet.
            sync = true;
        } else {
            long millisSinceSync = SystemClock.elapsedRealtime() - pref.get();
            if (millisSinceSync < 0 || millisSinceSync > ONE_HOUR_MILLIS) {
                sync = true;
            }
        }
        return sync;
    }

    /**
     * Elapsed time ignores changes to the wall clock but restarts at boot, which isSyncDue treats
     * as due.
     */
    private void markSynced(LongPreference pref) {
        // store elapsed realtime rather than wall-clock time
        pref.set(SystemClock.elapsedRealtime());
    }
}
