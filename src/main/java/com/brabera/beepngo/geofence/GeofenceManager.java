/*
 * Keeps one process-wide, in-memory map of geofenced locations keyed by fence request id, loaded
 * from the content provider and kept in step with it and with the Play services geofencing API. A
 * background load runs at construction while holding the lock. Every later path that needs the map
 * waits on a condition until that load has finished. syncGeofences swaps the map for the nearest
 * matching rows, and scheduleRegistration starts a GeofenceRegistrationSequencer. The sequencer
 * registers fences in up to four asynchronous steps, chained through result callbacks on the main
 * thread. Location updates, transition checks and add, move and remove requests change each
 * entry's fenced, dirty and registered flags, and the flag changes are written back to the
 * database on the serial executor.
 */
package com.brabera.beepngo.geofence;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.bridatix.common.android.util.prefs.BooleanPreference;
import com.brabera.beepngo.bus.BusProvider;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.user.UserManager;
import com.squareup.otto.Subscribe;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import lombok.NonNull;

/**
 * Created only through getInstance, so one shared map, lock and pending intent serve the whole
 * app.
 */
public class GeofenceManager {
    private static final Logger LOG
          = LoggerFactory.getLogger(GeofenceManager.class);

    /**
     * onSuccess receives the stored location. onError receives a clashing location (which may be
     * null) and a reason code. Shown reason codes: -1 means another fence of the same card or
     * retailer already covers the point, -2 means moveGeofence found no row for the request id,
     * and -3 means that row has a server id.
     */
    public static interface FenceCallback {
        void onSuccess(GeoLocation geoLocation);
        void onError(GeoLocation existing, int reason);
    }

    /**
     * Quiet window for the content observer: at most one immediate refresh, then at most one
     * trailing refresh, per 10 seconds.
     */
    private static final long DEBOUNCE_MILLIS = TimeUnit.SECONDS.toMillis(10);
    private static GeofenceManager instance;
    private final Context context;
    /**
     * Guards geoLocations, loaded and the last-sync fields across the loader, sync and callback
     * threads. loadedCondition can only be awaited while this lock is held.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition loadedCondition;
    /**
     * Keyed by fence request id. Each value is a live object whose fenced, dirty and registered
     * flags are changed in place by the methods below.
     */
    private HashMap<String,GeoLocation> geoLocations = new HashMap<String,GeoLocation>();
    /**
     * Main-looper handler that runs debounced refreshes and every GeofenceRegistrationSequencer
     * step.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set to true in the finally block of the initial load, so waiters are released even when the
     * query fails or there is no last known location.
     */
    private boolean loaded = false;
    private PendingIntent pendingIntent;
    /**
     * lastLatLng and lastBounds record where the last sync was centred. onLocationUpdatedEvent
     * measures distance moved from that point to decide whether to resync.
     */
    private LatLng lastLatLng;
    private GeoUtils.GeoScale lastBounds;
    /**
     * True when the provider had more candidate rows than the map keeps. In that case movement,
     * unknown fence entries and moves trigger a full sync instead of just a registration.
     */
    private boolean overLimit = false;

    /**
     * Debounces change notifications. The first change after a quiet window refreshes at once;
     * later ones collapse into a single delayed refresh at the end of the window. Example: a
     * change at t=0 refreshes. A change at t=3s posts the runnable with delay 10-3=7s (fires at
     * t=10s). A change at t=5s removes that post and reposts with delay 5s, so it still fires once
     * at t=10s.
     */
    private final ContentObserver contentObserver = new ContentObserver(handler) {
        private long lastChangeMillis = 0L;
        private final Runnable debounceRunnable = new Runnable() {
            @Override
            public void run() {
                // Restarts the window from the delayed refresh, so a change just after it is again
                // debounced.
                lastChangeMillis = System.currentTimeMillis();
                refresh();
            }
        };

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            long currentTimeMillis = System.currentTimeMillis();
            // With lastChangeMillis starting at 0, the very first notification always takes this
            // immediate branch.
            if (lastChangeMillis + DEBOUNCE_MILLIS < currentTimeMillis) {
                lastChangeMillis = currentTimeMillis;
                refresh();
            } else {
                handler.removeCallbacks(debounceRunnable);
                handler.postDelayed(debounceRunnable,
                        DEBOUNCE_MILLIS  - (currentTimeMillis - lastChangeMillis));
            }
        }
    };

    private final BooleanPreference promptPref;

    /**
     * Keeps the application context, so the long-lived singleton does not hold on to a
     * shorter-lived context passed in by the caller.
     */
    private GeofenceManager(Context context) {
        this.context = context.getApplicationContext();
        final SharedPreferences sharedPreferences = this.context.getSharedPreferences(
                GeofenceManager.class.getSimpleName(),
                Context.MODE_PRIVATE);
        this.promptPref = new BooleanPreference(sharedPreferences,
                "doNotShowGeofencePrompt", false);

        //Upgrade
        BooleanPreference upgradedPref = new BooleanPreference(sharedPreferences,
                "upgrade", false);
        // One-time migration: the flag is marked done first, then the value under the long key in
        // the default shared preferences is copied into promptPref. Later constructions skip this
        // block.
        if (!upgradedPref.get()) {
            upgradedPref.set(true);
            this.promptPref.set(PreferenceManager.getDefaultSharedPreferences(this.context)
                    .getBoolean(
                    "com.brabera.beepngo.fragments.dialogs.RoundedGeofenceDialogFragment.DO_NOT_SHOW_GEOFENCE_PROMPT",
                    false));
        }


        // pendingIntent is still null here, so getPendingIntent builds a new broadcast intent,
        // which is then cached for every later add and remove call.
        pendingIntent = getPendingIntent();
        // Created before the loader task starts, because that task signals it.
        loadedCondition = lock.newCondition();

        // Initial load on the thread pool. The lock is held for the whole database read, so any
        // caller reaching awaitLoaded meanwhile blocks until the finally block signals.
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Location lastLocation = LocationServiceConnectionManager.getInstance(
                        GeofenceManager.this.context).getLastKnownLocation();
                ArrayList<String> missingAddresses = new ArrayList<String>();
                lock.lock();
                try {
                    // Without a last known location nothing is read, the map stays empty, and
                    // loading still completes.
                    if (lastLocation != null) {
                        // Only rows flagged is_fence_registered=1 are restored, i.e. those
                        // recorded as registered with the geofencing API.
                        Cursor cursor = GeofenceManager.this.context.getContentResolver().query(
                                BeepNGoProviderContract.GeofenceCardRetailerView.CONTENT_URI,
                                null,
                                "is_fence_registered=1",
                                null,
                                null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                GeoLocation.ColumnIndexes columns = new GeoLocation.ColumnIndexes(
                                        cursor);
                                do {
                                    GeoLocation geoLocation = GeoLocation.fromCursor(cursor,
                                            columns);
                                    // The fenced state is not read from the row. It is recomputed
                                    // against the last known location at startup.
                                    geoLocation.setFenced(
                                            geoLocation.isWithinLocation(lastLocation));
                                    LOG.debug("Read from DB geoLocation:{}",
                                                geoLocation.getRequestId());
                                    geoLocations.put(
                                            geoLocation.getRequestId(),
                                            geoLocation);
                                    if (geoLocation.getAddress() == null) {
                                        missingAddresses.add(geoLocation.getRequestId());
                                    }
                                }
                                while (cursor.moveToNext());
                            }
                            // Here 100 or more registered rows count as over the limit.
                            // syncGeofences uses more than 100 out of a 101-row query.
                            overLimit = cursor.getCount() >= 100;
                            cursor.close();
                        }
                    }
                    // Watches the card table without descendants. Each change reaches
                    // contentObserver, which refreshes the map.
                    GeofenceManager.this.context.getContentResolver().registerContentObserver(
                            BeepNGoProviderContract.CardTable.CONTENT_URI,
                            false,
                            contentObserver);
                } finally {
                    // Setting loaded and signalling in finally matters: if the query threw, every
                    // awaitLoaded caller would otherwise wait forever.
                    loaded = true;
                    loadedCondition.signalAll();
                    lock.unlock();
                }
                // Reverse geocoding for rows lacking an address starts after the lock is released,
                // so service startup does not hold up waiters.
                if (missingAddresses.size() > 0) {
                    LOG.debug("Starting reverse geo-location for {} geo-fences.",
                            missingAddresses.size());
                    GeofenceIntentService.startReverseGeoCode(GeofenceManager.this.context,
                            missingAddresses.toArray(new String[missingAddresses.size()]));
                }
                return null;
            }

            // Runs on the main thread after loading. On KitKat and later it listens for location
            // mode changes, before that for provider changes. Whenever high-accuracy mode is on,
            // it schedules a non-reset registration pass, then forces a first sync that always
            // ends in registration.
            @Override
            protected void onPostExecute(Void aVoid) {
                // register system location state receiver
                IntentFilter filter = new IntentFilter();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    filter.addAction(LocationManager.MODE_CHANGED_ACTION);
                } else {
                    filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
                }
                GeofenceManager.this.context.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        GeofenceManager.LOG.debug("::onReceive " + intent.getAction());
                        if (LocationServiceConnectionManager.isLocationModeHighAccuracy(GeofenceManager.this.context)) {
                            //scan for register or deregister
                            scheduleRegistration(false);
                        }
                    }
                }, filter);

                syncGeofences(true);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Registers with the event bus immediately, while loading may still be running.
        // onLocationUpdatedEvent then blocks in awaitLoaded until the map is ready.
        BusProvider.getInstance().register(this);
    }

    /**
     * Returns candidate rows ordered by squared planar distance in meters, nearest first. Rows are
     * limited to 101, so callers can tell when more than 100 exist. A row qualifies when it has a
     * request id and any one of four geofence flags is set.
     */
    private static Cursor queryNearby(Context context, Location lastLocation) {
        GeoUtils.GeoScale scale = GeoUtils.createScale(lastLocation.getLatitude());

        Uri uri = BeepNGoProviderContract.GeofenceCardRetailerView.CONTENT_URI.buildUpon()
                .appendQueryParameter("limit",
                        Integer.toString(101))
                .build();

        // Locale.US keeps the decimal separator a dot in the generated SQL, whatever the device
        // locale.
        String latDistColumn = String.format(Locale.US,
                "%1$f * abs(%2$f - latitude) AS latitude_diff_meters",
                scale.metersPerLatitudeDegree,
                lastLocation.getLatitude());
        // Longitude difference wraps across the antimeridian. Example: 179 and -179 give |358|,
        // and min(358, 360-358) = 2 degrees, which is then scaled to meters at this latitude.
        String lonDistColumn = String.format(Locale.US,
                "%1$f * min(abs(%2$f - longitude),360.0 - abs(%2$f - longitude)) AS longitude_diff_meters",
                scale.metersPerLongitudeDegree,
                lastLocation.getLongitude());

        String[] projection = new String[]{
                "*", latDistColumn, lonDistColumn
        };
        return context.getContentResolver().query(
                uri,
                projection,
                "fence_request_id IS NOT NULL AND (" +
                        "wants_geo_fence=1 OR " +
                        "card_geofence_all_locations=1 OR " +
                        "retailer_geofence_offers=1 OR " +
                        "sum_geofenced_offers>0)",
                null,
                "(latitude_diff_meters*latitude_diff_meters) + (longitude_diff_meters*longitude_diff_meters)");
    }

    /**
     * A non-forced sync. Registration is scheduled only if the sync added or dropped a location.
     */
    public void refresh() {
        syncGeofences(false);
    }

    /**
     * State machine for one registration pass. State 0 removes every fence tied to the pending
     * intent. State 1 registers locations not currently fenced, state 2 fenced ones not yet
     * dwelled, state 3 dwelled ones, and -1 ends the pass. Each step waits for its result
     * callback, and empty steps are skipped. Steps always run on the main looper.
     */
    private class GeofenceRegistrationSequencer implements ResultCallback<Status>,
            LocationServiceConnectionManager.LocationListener, Runnable {

        private final List<Geofence> nonFenced;
        private final List<Geofence> fenced;
        private final List<Geofence> dwelled;
        private final boolean removeAll;
        private int state;

        /**
         * The three lists are snapshots taken when constructed; scheduleRegistration builds them
         * under the lock after loading. A reset pass starts with removal; otherwise removal is
         * skipped.
         */
        public GeofenceRegistrationSequencer(boolean removeAll) {
            this.removeAll = removeAll;
            if (removeAll) {
                state = 0;
            } else {
                state = 1;
            }
            // On a non-reset pass only locations not yet marked registered are collected. After a
            // reset, every location is collected because all registrations were just removed.
            nonFenced = collectFences(false, false, !removeAll);
            fenced = collectFences(true, false, !removeAll);
            dwelled = collectFences(true, true, !removeAll);
        }

        /**
         * dwelled is matched against isDirty. When geofencing is disabled every list is empty, so
         * a reset pass only removes fences.
         */
        private List<Geofence> collectFences(boolean inFence,
                                                             boolean dwelled,
                                                             boolean checkRegistered) {
            List<Geofence> geofences = new ArrayList<Geofence>();
            if (isGeofencingEnabled()) {
                for (GeoLocation geoLocation : geoLocations.values()) {
                    if (geoLocation.isFenced() == inFence &&
                            geoLocation.isDirty() == dwelled &&
                            (!checkRegistered || !geoLocation.isFenceRegistered())) {
                        geofences.add(geoLocation.getGeofence());
                    }
                }
            }
            return geofences;
        }

        /**
         * Only connection callbacks are needed; no location updates.
         */
        @Override
        public boolean wantsLocationUpdates() {
            return false;
        }

        /**
         * Posting instead of calling directly keeps run on the main looper whatever thread reports
         * the connection.
         */
        @Override
        public void onConnected(LocationServiceConnectionManager connectionManager) {
            handler.post(this);
        }

        @Override
        public void onLocationChanged(LocationServiceConnectionManager connectionManager, Location location) {
        }

        @Override
        public void onDisconnected(LocationServiceConnectionManager connectionManager) {

        }

        @Override
        public void onSuspended(LocationServiceConnectionManager connectionManager) {

        }

        /**
         * Dispatches the current state. State 0 returns right after requesting removal, and its
         * outcome arrives in onResult. When state is -1, no list is chosen and the sequencer
         * unregisters itself, ending the pass.
         */
        @Override
        public void run() {
            GoogleApiClient apiClient = LocationServiceConnectionManager.getInstance(context).getConnectedClient();
            // Without a connected client the step is abandoned and the state is left unchanged.
            if (apiClient == null) {
                LOG.error("GeofenceRegistrationSequencer::execute No connected GoogleApiClient! Aborting.");
                return;
            }

            List<Geofence> fencesToWorkOn = null;
            int registerOp = 0;
            switch (state) {
                case 0:
                    LocationServices.GeofencingApi.removeGeofences(apiClient, getPendingIntent())
                            .setResultCallback(GeofenceRegistrationSequencer.this);
                    return;
                case 1:
                    fencesToWorkOn = nonFenced;
                    // Initial triggers tell the API which transitions to report at once for the
                    // device's position when the fences are added. Outside fences get enter, exit
                    // and dwell; fenced ones exit and dwell; dwelled ones only exit.
                    registerOp = GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT
                            | GeofencingRequest.INITIAL_TRIGGER_DWELL;
                    break;
                case 2:
                    fencesToWorkOn = fenced;
                    registerOp = GeofencingRequest.INITIAL_TRIGGER_EXIT | GeofencingRequest.INITIAL_TRIGGER_DWELL;
                    break;
                case 3:
                    fencesToWorkOn = dwelled;
                    registerOp = GeofencingRequest.INITIAL_TRIGGER_EXIT;
                    break;
            }

            if (fencesToWorkOn != null) {
                registerFences(apiClient, fencesToWorkOn, registerOp);
            } else {
                //Nothing more to do, we are done.
                LocationServiceConnectionManager.getInstance(context)
                        .unregister(GeofenceRegistrationSequencer.this);
            }
        }

        /**
         * 0→1→2→3, then anything else (3 or -1) becomes -1, so a pass that has been stopped stays
         * stopped.
         */
        private void advanceState() {
            switch (state) {
                case 0:
                    state = 1;
                    break;
                case 1:
                    state = 2;
                    break;
                case 2:
                    state = 3;
                    break;
                default:
                    state = -1;
                    break;
            }
        }

        /**
         * Sends all fences of the step in one request; the result comes back through onResult. A
         * SecurityException, thrown for example when location permission is missing, ends the
         * pass. An empty list advances and posts the next step rather than recursing.
         */
        private void registerFences(GoogleApiClient apiClient,
                                                     List<Geofence> fences,
                                                     int initialTrigger) {
            if (fences.size() > 0) {
                GeofencingRequest.Builder request
                        = new GeofencingRequest.Builder();
                request.addGeofences(fences);
                request.setInitialTrigger(initialTrigger);
                try {
                    LocationServices.GeofencingApi.addGeofences(apiClient,
                            request.build(), getPendingIntent())
                            .setResultCallback(GeofenceRegistrationSequencer.this);
                } catch (SecurityException e) {
                    LOG.error("SecurityException when registering new geofence(s).", e);
                    LocationServiceConnectionManager.getInstance(context)
                            .unregister(GeofenceRegistrationSequencer.this);
                }
            } else {
                advanceState();
                handler.post(this);
            }
        }

        @Override
        public void onResult(Status status) {
            handleStatus(status);
        }

        /**
         * Removal success clears every registration flag in memory and in the database before
         * registration starts. Removal failure ends the pass. For register steps the request ids
         * are rebuilt from the same list that was sent, and all of them are marked registered or
         * unregistered together.
         */
        private void handleStatus(Status status) {
            if (state == 0) {
                if (status.isSuccess()) {
                    LOG.debug("GeofenceRegistrationSequencer: All fences removed.");
                    clearRegistrationFlags();
                    advanceState();
                } else {
                    state = -1;
                }
                postToMain();
            } else if (state == 1 ||
                       state == 2 ||
                       state == 3) {
                List<Geofence> fences;
                if (state == 1) {
                    fences = nonFenced;
                } else if (state == 2) {
                    fences = GeofenceRegistrationSequencer.this.fenced;
                } else {
                    fences = dwelled;
                }

                String[] fenceIds = new String[fences.size()];
                for (int i = 0; i < fenceIds.length; ++i) {
                    fenceIds[i] = fences.get(i).getRequestId();
                }
                if (status.isSuccess()) {
                    LOG.debug("::registerGeofences SUCCESS! state:{} fences:{}",
                            stateName(),
                            Arrays.toString(fenceIds));
                    markRegistered(true, fenceIds);
                } else {
                    LOG.debug("::registerGeofences FAILED! state:{} reason:{} fences:{}",
                            stateName(),
                            status.getStatusMessage(),
                            Arrays.toString(fenceIds));
                    markRegistered(false, fenceIds);
                    // On status code 1001 a fresh reset pass is scheduled. Setting -1 afterwards
                    // makes advanceState keep -1, so this pass unregisters itself on its next run
                    // instead of continuing.
                    if (status.getStatusCode() == 1001) {
                        // stop this sequence and start over with a full reset
                        scheduleRegistration(true);
                        state = -1;
                    }
                }
                advanceState();
                postToMain();
            } else {
                advanceState();
                postToMain();
            }
        }

        /**
         * Result callbacks may arrive on any thread. Running inline on the main thread and posting
         * otherwise keeps every step on the main looper.
         */
        private void postToMain() {
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                GeofenceRegistrationSequencer.this.run();
            } else {
                handler.post(this);
            }
        }

        /**
         * Readable name of the current state, used only in log lines.
         */
        private String stateName() {
            String state;
            switch (GeofenceRegistrationSequencer.this.state) {
                case 0:
                    state = "RESET_ALL_FENCES";
                    break;
                case 1:
                    state = "REGISTER_NON_FENCED";
                    break;
                case 2:
                    state = "REGISTER_FENCED";
                    break;
                case 3:
                    state = "REGISTER_DWELLED";
                    break;
                default:
                    state = "NONE";
                    break;
            }
            return state;
        }
    }

    /**
     * Diffs the map against the nearest rows. Every current id starts as stale. A nearby row
     * already in the map is struck off the stale set; a new row is parsed and added. Whatever
     * stays stale is deactivated and dropped. The main thread then unregisters the stale ids and
     * schedules registration if anything changed or if forceRegistration is set.
     */
    private void syncGeofences(final boolean forceRegistration) {
       new AsyncTask<Void, Void, Boolean>() {
            private HashSet<String> staleIds = new HashSet<String>();

            @Override
            protected void onPostExecute(Boolean needsRegistration) {
                super.onPostExecute(needsRegistration);
                if (staleIds.size() > 0) {
                    unregisterFences(staleIds.toArray(new String[staleIds.size()]));
                }
                if (needsRegistration || forceRegistration) {
                    scheduleRegistration(false);
                }
            }

            @Override
           protected Boolean doInBackground(Void... params) {
               // With no last known location the map is left untouched and false is returned, so
               // only a forced call schedules registration.
               Boolean needsRegistration = false;
               ArrayList<String> missingAddresses = new ArrayList<String>();
               Location lastLocation = UserManager.getInstance(GeofenceManager.this.context)
                       .getLastKnownLocation();
               if (lastLocation != null) {
                   lock.lock();
                   try {
                       // Waits for the initial load while holding the lock, so the diff never runs
                       // against a half-loaded map.
                       awaitLoaded();
                       // The sync origin is recorded under the lock for the movement check in
                       // onLocationUpdatedEvent.
                       lastLatLng = new LatLng(lastLocation.getLatitude(),
                               lastLocation.getLongitude());
                       lastBounds = GeoUtils.createScale(lastLocation.getLatitude());

                       staleIds.addAll(geoLocations.keySet());
                       Cursor cursor = queryNearby(GeofenceManager.this.context, lastLocation);
                       if (cursor != null) {
                           if (cursor.moveToFirst()) {
                               int counter = 0;
                               GeoLocation.ColumnIndexes columns = new GeoLocation.ColumnIndexes(cursor);
                               do {
                                   final String id = cursor.getString(columns.fenceRequestIdColumn);
                                   // True only for ids already in the map, which are kept as they
                                   // are without reparsing.
                                   if (staleIds.remove(id)) {
                                       continue;
                                   }

                                   GeoLocation toAdd = GeoLocation.fromCursor(cursor, columns);
                                   if (toAdd != null) {
                                       // An id missing from the stale set can still be in the map
                                       // when the same request id appears again in this cursor;
                                       // such repeats are skipped.
                                       if (!geoLocations.containsKey(toAdd.getRequestId())) {
                                           toAdd.setFenced(toAdd.isWithinLocation(lastLocation));
                                           LOG.debug("::sync Adding GeoLocation {}", toAdd);
                                           geoLocations.put(toAdd.getRequestId(), toAdd);
                                           if (toAdd.getAddress() == null) {
                                               missingAddresses.add(toAdd.getRequestId());
                                           }
                                           needsRegistration = true;
                                       } else {
                                           continue;
                                       }
                                   } else {
                                       continue;
                                   }
                               } while (++counter < 100 &&
                                       cursor.moveToNext());
                           }

                           // The query asks for 101 rows, so a count above 100 means more
                           // candidates exist than the map keeps.
                           overLimit = cursor.getCount() > 100;

                           cursor.close();
                       }

                       needsRegistration = needsRegistration || staleIds.size() > 0;

                       // Stale entries are deactivated before removal, which clears their flags,
                       // cancels dwell checks and removes notifications. Their API registrations
                       // are removed later in onPostExecute.
                       for (String id : staleIds) {
                           GeoLocation geoLocation = geoLocations.get(id);
                           LOG.debug("::sync Removing GeoLocation {}", geoLocation);
                           deactivateFence(geoLocation);
                           geoLocations.remove(id);
                       }
                       LOG.debug("::sync Added:{}", needsRegistration);
                   } finally {
                       lock.unlock();
                   }

                   // Reverse geocoding for new rows without an address starts after the lock is
                   // released.
                   if (missingAddresses.size() > 0) {
                       LOG.debug("Starting reverse geo-location for {} geo-fences.",
                               missingAddresses.size());
                       GeofenceIntentService.startReverseGeoCode(
                               GeofenceManager.this.context,
                               missingAddresses.toArray(new String[missingAddresses.size()]));
                   }
               }
               return needsRegistration;
           }
       }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Lazily creates the singleton under the class monitor, so concurrent first calls share one
     * instance. A null context throws NullPointerException.
     */
    public static synchronized GeofenceManager getInstance(@NonNull Context context) {
       if (context == null) throw new NullPointerException("context");
       if (instance == null) {
           instance = new GeofenceManager(context);
       }
       return instance;
    }

    /**
     * The caller must hold the lock, since awaiting a Condition requires it. awaitUninterruptibly
     * releases the lock while waiting, and the loop re-checks loaded after each wakeup.
     */
    private void awaitLoaded() {
        while (!loaded) {
            //Blocks until the initial load from the database has finished.
            loadedCondition.awaitUninterruptibly();
        }
    }

    /**
     * Under the lock, compares each location's inside test with its fenced flag. Entries are
     * collected right away. Exits are collected only when isOutside confirms them, so a borderline
     * fix does not clear a fence. Entry and exit handling run after unlock.
     */
    @Subscribe
    public void onLocationUpdatedEvent(LocationServiceConnectionManager.LocationUpdate update) {
        ArrayList<String> toInsideEvent = new ArrayList<String>();
        ArrayList<GeoLocation> toExitedEvent = new ArrayList<GeoLocation>();

        lock.lock();
        try {
            awaitLoaded();
            LOG.debug("::onLocationUpdatedEvent {}", update.location);
            for (GeoLocation geoLocation : geoLocations.values()) {
                boolean isInside = geoLocation.isWithinLocation(update.location);
                if (isInside != geoLocation.isFenced()) {
                    if (isInside) {
                        toInsideEvent.add(geoLocation.getRequestId());
                    } else if (isOutside(geoLocation, update.location)) {
                        toExitedEvent.add(geoLocation);
                    }
                }
            }
        } finally {
            lock.unlock();
        }

        for (String requestId : toInsideEvent) {
            onFenceEntered(requestId);
        }

        for (GeoLocation geoLocation : toExitedEvent) {
            deactivateFence(geoLocation);
        }

        LatLng toLatLng = new LatLng(update.location.getLatitude(), update.location.getLongitude());
        // Only when over the limit: moving 75 m or more from the last sync origin triggers a
        // refresh, so the map follows the nearest set. The distance is scaled using the latitude
        // of the last sync.
        if (lastBounds != null && lastLatLng != null && toLatLng != null && overLimit) {
            if (GeoUtils.distanceMeters(lastBounds, lastLatLng, toLatLng) >= 75) {
                refresh();
            }
        }
    }

    /**
     * A null location, or accuracy of 800 or more, never counts as outside. Otherwise the position
     * must fail isWithin with a distance of accuracy divided by 0.68. Example: accuracy 34 gives
     * 50.
     */
    private static boolean isOutside(GeoLocation geoLocation, Location currentLocation) {
        return currentLocation != null &&
                !(currentLocation.getAccuracy() >= 800) &&
                !geoLocation.isWithin(
                        new LatLng(currentLocation.getLatitude(),
                                currentLocation.getLongitude()),
                        currentLocation.getAccuracy() / 0.68f);
    }

    /**
     * Finds another location of the same retailer (when retailerId is given) or the same card,
     * whose fence radius covers latLng, using the same meter columns as queryNearby. Example:
     * radius 100 with differences 60 and 80 gives 3600+6400=10000 ≤ 10000, a match. A non-empty
     * requestId excludes that row, so a moved fence does not match itself. The first row returned
     * wins.
     */
    private GeoLocation findExisting(String cardServerId, Long retailerId, LatLng latLng,
                                                 String requestId) {
        GeoLocation geoLocation = null;
        GeoUtils.GeoScale scale = GeoUtils.createScale(latLng.latitude);
        String latDistColumn = String.format(Locale.US,
                "%1$f * abs(%2$f - latitude) AS latitude_diff_meters",
                scale.metersPerLatitudeDegree,
                latLng.latitude);
        String lonDistColumn = String.format(Locale.US,
                "%1$f * min(abs(%2$f - longitude),360.0 - abs(%2$f - longitude)) AS longitude_diff_meters",
                scale.metersPerLongitudeDegree,
                latLng.longitude);

        String[] projection = new String[]{
                "*", latDistColumn, lonDistColumn
        };
        String selection = retailerId != null ? "retailer_id=?" : "card_server_id=?";
        String args[] = retailerId != null ? new String[] {retailerId.toString()}
                        : new String[] {cardServerId};
        selection += " AND (((latitude_diff_meters*latitude_diff_meters) + " +
                "(longitude_diff_meters*longitude_diff_meters)) <= (fence_radius*fence_radius))";
        if (!TextUtils.isEmpty(requestId)) {
            selection = DatabaseUtils.concatenateWhere(selection, "fence_request_id!=?");
            args = ArrayUtils.add(args, requestId);
        }
        Cursor cursor = context.getContentResolver().query(
                BeepNGoProviderContract.GeofenceCardRetailerView.CONTENT_URI,
                projection, selection, args, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                GeoLocation.ColumnIndexes columns
                        = new GeoLocation.ColumnIndexes(cursor);
                geoLocation = GeoLocation.fromCursor(cursor, columns);
            }
            cursor.close();
        }
        return geoLocation;
    }

    /**
     * A null latLng does nothing and never calls back. The last known location is read on the
     * calling thread before the task starts. The task runs on the serial executor, as addGeofence
     * does, so add and move requests run one at a time.
     */
    public void moveGeofence(final FenceCallback callback, final String requestId,
                                                 final LatLng latLng) {
        if (latLng != null) {
            final Location mylocation = LocationServiceConnectionManager.getInstance(context)
                    .getLastKnownLocation();
            new AsyncTask<Void, Void, GeoLocation> () {
                private int errorCode = 0;
                private GeoLocation existing = null;

                @Override
                protected void onPostExecute(GeoLocation geoLocation) {
                    onResult(geoLocation);
                }

                @Override
                protected GeoLocation doInBackground(Void... params) {
                    GeoLocation inserted = null;

                    Cursor cursor = context.getContentResolver().query(
                            BeepNGoProviderContract.GeofenceCardRetailerView.CONTENT_URI, null,
                            "fence_request_id=?", new String[]{requestId}, null);
                    GeoLocation toUpdate = null;
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            GeoLocation.ColumnIndexes columns = new GeoLocation.ColumnIndexes(
                                    cursor);
                            toUpdate = GeoLocation.fromCursor(cursor, columns);
                        }
                        cursor.close();
                    }
                    // -2 when no row has this request id; -3 when the row has a server id. Only
                    // rows without a server id are moved.
                    if (toUpdate == null) {
                        errorCode = -2;
                    } else if (!TextUtils.isEmpty(toUpdate.getServerId())) {
                        errorCode = -3;
                    }

                    if (errorCode == 0) {
                        // A different fence of the same card or retailer already covering the new
                        // point rejects the move with -1, and that fence is handed to onError.
                        existing = findExisting(toUpdate.getCardServerId(),
                                toUpdate.getRetailerId(),
                                latLng,
                                requestId);
                        if (existing == null) {
                            inserted = toUpdate;
                            lock.lock();
                            try {
                                awaitLoaded();
                                // The map is changed only if it already holds this id. The
                                // database update below runs either way.
                                GeoLocation existing = geoLocations.get(requestId);
                                if (existing != null) {
                                    // The replacement entry at the new position starts
                                    // unregistered with no address. It is marked fenced and dirty
                                    // at once when the device is already inside.
                                    GeoLocation updated = new GeoLocation(inserted, latLng);
                                    LOG.debug("Updating geolocation with refId:{} to lat/long:{}",
                                            requestId, latLng);
                                    geoLocations.put(requestId, updated);
                                    updated.setFenceRegistered(false);
                                    updated.setAddress(null);
                                    if (updated.isWithinLocation(mylocation)) {
                                        updated.setFenced(true);
                                        updated.setDirty(true);
                                    }
                                }
                            } finally {
                                lock.unlock();
                            }

                            String[] refParam = {requestId};
                            ContentValues values = new ContentValues();
                            values.put("latitude", latLng.latitude);
                            values.put("longitude", latLng.longitude);
                            values.put("is_fence_registered", 0);
                            values.putNull("addr");
                            values.putNull("address");
                            values.putNull("city");
                            values.putNull("state");
                            values.putNull("zip");
                            // The server_id IS NULL guard matches the -3 check. The registration
                            // flag is reset and the address columns are cleared so reverse
                            // geocoding fills them again.
                            context.getContentResolver().update(
                                    BeepNGoProviderContract.RetailerLocationTable.CONTENT_URI,
                                    values,
                                    "fence_request_id=? AND server_id IS NULL",
                                    refParam);
                        } else {
                            errorCode = -1;
                        }
                    }

                    // The object returned, and later passed to onSuccess, is the one read before
                    // the move.
                    return inserted;
                }

                // When over the limit a forced sync recomputes the nearest set; otherwise only the
                // unregistered fence needs registering. The new position is then reverse geocoded.
                protected void onResult(GeoLocation geoLocation) {
                    if (geoLocation != null) {
                        if (overLimit) {
                            syncGeofences(true);
                        } else {
                            scheduleRegistration(false);
                        }
                        GeofenceIntentService.startReverseGeoCode(context, new String[]{requestId});
                        if (callback != null) {
                            callback.onSuccess(geoLocation);
                        }
                    } else if (callback != null) {
                        callback.onError(existing, errorCode);
                    }
                }
            }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * A null latLng does nothing. Unless a fence of the same card or retailer already covers the
     * point, a row is inserted and its row id is stored through setTimestamp. removeByIds,
     * findById and markRegistered later match on that value. The new location joins the map only
     * while it holds fewer than 100 entries.
     */
    public void addGeofence(final FenceCallback callback,
                                           final LatLng latLng,
                                           final String refId,
                                           final String serverId,
                                           final String retailerName,
                                           final Long retailerId) {
        if (latLng != null) {
            new AsyncTask<Void, Void, GeoLocation>() {
                private GeoLocation existing = null;
                private boolean added = false;

                @Override
                protected void onPostExecute(GeoLocation geoLocation) {
                    onResult(geoLocation);
                }

                @Override
                protected GeoLocation doInBackground(Void... params) {
                    GeoLocation inserted = null;
                    existing = findExisting(serverId, retailerId, latLng, null);
                    if (existing == null) {
                        GeoLocation toInsert = new GeoLocation(refId, serverId, retailerName,
                                retailerId, latLng);
                        Uri uri = context.getContentResolver().insert(
                                BeepNGoProviderContract.RetailerLocationTable.CONTENT_URI,
                                toInsert.toContentValues());
                        toInsert.setTimestamp(ContentUris.parseId(uri));
                        inserted = toInsert;

                        lock.lock();
                        try {
                            if (geoLocations.size() < 100) {
                                added = true;
                                geoLocations.put(toInsert.getRequestId(), toInsert);
                                Location currentLocation = LocationServiceConnectionManager.getInstance(
                                        context).getLastKnownLocation();
                                added = true;
                                // Already being inside when added marks the fence fenced and
                                // dirty.
                                if (toInsert.isWithinLocation(currentLocation)) {
                                    toInsert.setFenced(true);
                                    toInsert.setDirty(true);
                                }
                                GeofenceIntentService.startReverseGeoCode(context, new String[]{toInsert.getRequestId()});
                            }
                        } finally {
                            lock.unlock();
                        }
                    }

                    return inserted;
                }

                // Added entries just need registering. One kept out of the full map goes through
                // refresh instead, so the sync decides whether it is among the nearest.
                protected void onResult(final GeoLocation geoLocation) {
                    if (geoLocation != null) {
                        if (added) {
                            scheduleRegistration(false);
                        } else {
                            refresh();
                        }
                        if (callback != null) {
                            callback.onSuccess(geoLocation);
                        }
                    } else if (callback != null) {
                        callback.onError(existing, -1);
                    }
                }
            }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * An empty id does nothing. Under the lock, every entry of the card is dropped from the map,
     * and the ones currently fenced are remembered for notification removal. Then the API
     * registrations are removed, notifications cleared, and database rows without a server id
     * deleted on the serial executor.
     */
    public void removeByCardServerId(final String cardServerId) {
        if (!TextUtils.isEmpty(cardServerId)) {
            //Remove from in-memory store
            HashSet<String> fencesWithNotifications = new HashSet<String>();
            // Holds every matching id, fenced or not; the set above holds only the fenced subset.
            ArrayList<String> fencesWithoutNotifications = new ArrayList<String>();
            lock.lock();
            try {
                awaitLoaded();
                for (GeoLocation geoLocation : geoLocations.values()) {
                    if (cardServerId.equals(geoLocation.getCardServerId())) {
                        if (geoLocation.isFenced()) {
                            fencesWithNotifications.add(geoLocation.getRequestId());
                        }
                        fencesWithoutNotifications.add(geoLocation.getRequestId());
                    }
                }

                for (String id : fencesWithoutNotifications) {
                    geoLocations.remove(id);
                }
            } finally {
                lock.unlock();
            }

            //Unregister
            if (fencesWithoutNotifications.size() > 0) {
                unregisterFences(fencesWithoutNotifications.toArray(
                        new String[fencesWithoutNotifications.size()]));
            }

            //Remove Notifications
            for (String notRefId : fencesWithNotifications) {
                GeofenceIntentService.startRemoveNotification(context, notRefId);
            }

            //Remove from Database
            Runnable dbRemove = new Runnable() {
                @Override
                public void run() {
                    context.getContentResolver().delete(
                            BeepNGoProviderContract.RetailerLocationTable.CONTENT_URI,
                            "card_server_id=? AND server_id IS NULL",
                            new String[]{cardServerId});
                }
            };
            AsyncTask.SERIAL_EXECUTOR.execute(dbRemove);
        }
    }

    /**
     * ids are row ids, compared with getTimestamp. The clone is sorted for binary search, leaving
     * the caller's array in its original order. The delete clause lists the ids as given, for
     * example "_id IN(3,1,2) AND server_id IS NULL". Null or empty input does nothing.
     */
    public void removeByIds(Long... ids) {
        if (ids != null && ids.length != 0) {
            Long[] listOfLongs = ids.clone();
            Arrays.sort(listOfLongs);
            //Remove from in-memory store
            HashSet<String> fencesWithNotifications = new HashSet<String>();
            ArrayList<String> fencesWithoutNotifications = new ArrayList<String>();
            lock.lock();
            try {
                awaitLoaded();
                for (GeoLocation geoLocation : geoLocations.values()) {
                    if (Arrays.binarySearch(listOfLongs, geoLocation.getTimestamp()) >= 0) {
                        if (geoLocation.isFenced()) {
                            fencesWithNotifications.add(geoLocation.getRequestId());
                        }
                        fencesWithoutNotifications.add(geoLocation.getRequestId());
                    }
                }

                for (String id : fencesWithoutNotifications) {
                    geoLocations.remove(id);
                }
            } finally {
                lock.unlock();
            }

            //Unregister
            if (fencesWithoutNotifications.size() > 0) {
                unregisterFences(fencesWithoutNotifications.toArray(
                        new String[fencesWithoutNotifications.size()]));
            }

            //Remove from database
            final StringBuilder where = new StringBuilder();
            where.append("_id").append(" IN(");
            boolean first = true;
            for (Long id : ids) {
                if (first) {
                    first = false;
                } else {
                    where.append(',');
                }
                where.append(id);
            }
            where.append(") AND ").append("server_id")
                    .append(" IS NULL");
            Runnable dbRemove = new Runnable() {
                @Override
                public void run() {
                    context.getContentResolver().delete(
                            BeepNGoProviderContract.RetailerLocationTable.CONTENT_URI,
                            where.toString(), null);
                }
            };
            AsyncTask.SERIAL_EXECUTOR.execute(dbRemove);
            //Remove Notifications
            for (String notRefId : fencesWithNotifications) {
                GeofenceIntentService.startRemoveNotification(context, notRefId);
            }
        }
    }

    /**
     * Updates only entries whose flag differs, and collects their row ids into the IN list.
     * Example: if only one id changes and its row id is 7, the clause is "_id IN (7)". Ids missing
     * from the map are ignored. With nothing to change no database write is queued.
     */
    void markRegistered(final boolean isRegistered, String[] fenceIds) {
        final StringBuilder where = new StringBuilder();
        where.append("_id")
                .append(" IN (");
        int count = 0;
        lock.lock();
        try {
            for (String id : fenceIds) {
                GeoLocation geoLocation = geoLocations.get(id);
                if (geoLocation != null) {
                    boolean needsRegistered = (isRegistered != geoLocation.isFenceRegistered());
                    if (needsRegistered) {
                        if (count > 0) {
                            where.append(',');
                        }
                        where.append(geoLocation.getTimestamp());
                        ++count;
                        geoLocation.setFenceRegistered(isRegistered);
                    }
                }
            }
        } finally {
            lock.unlock();
        }
        where.append(')');

        if (count > 0) {
            Runnable mark = new Runnable() {
                @Override
                public void run() {
                    ContentValues values = new ContentValues();
                    values.put("is_fence_registered",
                            isRegistered);
                    context.getContentResolver().update(
                            BeepNGoProviderContract.RetailerLocationTable.CONTENT_URI,
                            values,
                            where.toString(),
                            null
                    );
                }
            };
            // Queued on the serial executor, so it is ordered after earlier inserts, moves and
            // deletes queued there.
            AsyncTask.SERIAL_EXECUTOR.execute(mark);
        }
    }

    /**
     * Clears every in-memory flag. The database update has no selection, so it clears the column
     * on every row. It runs after a successful reset and when geofencing is turned off.
     */
    void clearRegistrationFlags() {
        int count = 0;
        lock.lock();
        try {
            for (GeoLocation geoLocation : geoLocations.values()) {
                if (geoLocation.isFenceRegistered()) {
                    ++count;
                    geoLocation.setFenceRegistered(false);
                }
            }
        } finally {
            lock.unlock();
        }

        Runnable mark = new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("is_fence_registered",
                        false);
                context.getContentResolver().update(
                        BeepNGoProviderContract.RetailerLocationTable.CONTENT_URI,
                        values,
                        null,
                        null
                );
            }
        };
        AsyncTask.SERIAL_EXECUTOR.execute(mark);
    }

    /**
     * Geofencing follows the user's card reminders setting.
     */
    public boolean isGeofencingEnabled() {
        UserManager userManager = UserManager.getInstance(context);
        return userManager.isCardReminders();
    }

    /**
     * Does nothing unless the setting changes. Either way a full reset pass follows. Disabled,
     * collectFences returns empty lists so the pass only removes fences; enabled, it re-registers
     * every location in the map.
     */
    public void setGeofencingEnabled(boolean enabled) {
        UserManager userManager = UserManager.getInstance(context);
        if (userManager.isCardReminders() != enabled) {
            LOG.debug("setGeofencingEnabled Switching to:{}", enabled);
            userManager.setCardReminders(enabled);
            if (!enabled) {
                clearRegistrationFlags();
            }
            scheduleRegistration(true);
        }
    }

    /**
     * The sequencer is built under the lock after loading, so its lists are a consistent snapshot.
     * An empty map also forces reset mode, which removes every fence registered through the
     * pending intent.
     */
    private void scheduleRegistration(boolean reset) {
        //Instance of class implements listener and connection callbacks. The work happens there.
        GeofenceManager.GeofenceRegistrationSequencer sequencer;
        lock.lock();
        try {
            awaitLoaded();
            sequencer = new GeofenceManager.GeofenceRegistrationSequencer(
                    reset || geoLocations.size() == 0);
        } finally {
            lock.unlock();
        }

        LocationServiceConnectionManager locationServiceConnectionManager =
                LocationServiceConnectionManager.getInstance(context);
        //Connect if not connected. Registration will occur after connection on callback.
        //Register if already connected.
        locationServiceConnectionManager.register(sequencer);
    }

    /**
     * Removes fences by request id when a client is connected, and only logs the result. Without a
     * connection a full reset is scheduled instead; it removes everything and re-registers only
     * what the map still holds.
     */
    private void unregisterFences(final String[] fenceIds) {
        GoogleApiClient apiClient = LocationServiceConnectionManager.getInstance(context).getConnectedClient();
        if (apiClient != null) {
            final List<String> ids = Arrays.asList(fenceIds);
            try {
                LocationServices.GeofencingApi.removeGeofences(apiClient, ids)
                        .setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                if (status.isSuccess()) {
                                    LOG.debug("unregisterFence(): removed: {}", Arrays.toString(fenceIds));
                                } else {
                                    LOG.debug("unregisterFence(): failed: {}", Arrays.toString(fenceIds));
                                }
                            }
                        });
            } catch (SecurityException se) {
                LOG.error("SecurityException when removing a single geo-fence.", se);
            }
        } else {
            LOG.error("Failed remove geolocation - not connected");
            scheduleRegistration(true);
        }
    }

    /**
     * Returns the live map entry, and callers change its flags after the lock is released.
     */
    public GeoLocation getGeoLocation(String requestId) {
        lock.lock();
        try {
            awaitLoaded();
            return geoLocations.get(requestId);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Linear scan matching the row id stored through setTimestamp; returns null when none matches.
     */
    public GeoLocation findById(long id) {
        lock.lock();
        try {
            awaitLoaded();
            for (GeoLocation geoLocation : geoLocations.values()) {
                if (geoLocation.getTimestamp() == id) {
                    return geoLocation;
                }
            }
        } finally {
            lock.unlock();
        }

        return null;
    }

    /**
     * Any pending exit check is cancelled. Only a fresh entry schedules a dwell check and sets
     * fenced, so repeated entry reports do not stack checks. An unknown id while over the limit
     * triggers a refresh.
     */
    public void onFenceEntered(String requestId) {
        final GeoLocation geoLocation = getGeoLocation(requestId);
        if (geoLocation != null) {
            //Stop any exit checks that may be running
            GeofenceTransitionReceiver.cancelExitCheck(context, geoLocation);
            if (!geoLocation.isFenced()) {
                //Schedule a validation at a later time whether the intended transition occurred.
                GeofenceTransitionReceiver.scheduleDwellCheck(context, geoLocation);
                //Record that we have entered the fence
                geoLocation.setFenced(true);
            }
        } else if (overLimit) {
            refresh();
        }
    }

    /**
     * Cancels both pending checks and marks the fence fenced. dirty is cleared only by
     * deactivateFence, so a notification starts at most once per visit, and only while geofencing
     * is enabled.
     */
    public void onFenceDwelled(String requestId) {
        final GeoLocation geoLocation = getGeoLocation(requestId);
        if (geoLocation != null) {
            GeofenceTransitionReceiver.cancelExitCheck(context, geoLocation);
            GeofenceTransitionReceiver.cancelDwellCheck(context, geoLocation);
            if (!geoLocation.isFenced()) {
                geoLocation.setFenced(true);
            }
            if (!geoLocation.isDirty()) {
                //This dirty state means we are going to show a reminder based on
                // geofencing.
                geoLocation.setDirty(true);
                if (isGeofencingEnabled()) {
                    GeofenceIntentService.startAddNotification(context, requestId);
                }
            }
        }
    }

    /**
     * Deactivates only when the location is both not inside and confirmed outside; any other case
     * re-arms the exit check from currentLocationTime. Example: accuracy 900 never confirms an
     * exit, so the check is rescheduled.
     */
    public void handleLocationChange(String requestId, Location currentLocation,
                                                      long currentLocationTime) {
        final GeoLocation geoLocation = getGeoLocation(requestId);
        if (geoLocation != null) {
            boolean isNowEntered = geoLocation.isWithinLocation(currentLocation);
            boolean isNowExited = isOutside(geoLocation, currentLocation);
            //Clearly outside the fence: deactivate it
            if (!isNowEntered && isNowExited) {
                deactivateFence(geoLocation);
            } else {
                //Check again for an exit later
                GeofenceTransitionReceiver.scheduleExitCheck(context, geoLocation,
                        currentLocationTime);
            }
        }
    }

    /**
     * Clearing dirty and fenced makes the next entry count as new. The pending dwell check is
     * cancelled and any notification removed. A null location is ignored.
     */
    void deactivateFence(GeoLocation geoLocation) {
        if (geoLocation != null) {
            geoLocation.setDirty(false);
            geoLocation.setFenced(false);
            GeofenceTransitionReceiver.cancelDwellCheck(context, geoLocation);
            GeofenceIntentService.startRemoveNotification(context, geoLocation.getRequestId());
        }
    }

    /**
     * Every call after construction returns the cached intent, so adds and the reset removal all
     * target the same broadcast to GeofenceTransitionReceiver. Removing by this intent therefore
     * drops every fence added with it.
     */
    public PendingIntent getPendingIntent() {
        PendingIntent toReturn = null;
        if (pendingIntent != null) {
            toReturn = pendingIntent;
        } else {
            Intent intent = new Intent(context, GeofenceTransitionReceiver.class);
            toReturn = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return toReturn;
    }
}
