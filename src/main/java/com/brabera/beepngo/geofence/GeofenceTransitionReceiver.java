/*
 * Receives Play Services geofence broadcasts plus its own alarm and location-update broadcasts,
 * and turns them into calls on GeofenceManager and LocationServiceConnectionManager. onReceive
 * dispatches on the intent action. Two self-scheduled alarm actions start a one-shot location
 * fetch for a single fence, a third carries fused location results, and anything else is parsed as
 * a GeofencingEvent. Exit and dwell checks are alarms whose PendingIntent data URI carries the
 * fence's timestamp as its id, so the schedule and cancel helpers must build identical intents to
 * find each other's alarms. updateGeofences separately adds or removes a coarse, infrequent fused
 * location subscription that delivers back into this receiver.
 */
package com.brabera.beepngo.geofence;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.brabera.beepngo.http.sync.SyncManager;
import com.brabera.beepngo.provider.BeepNGoProviderContract;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Every intent built in this class names this receiver explicitly, so its private actions are
 * delivered only here.
 */
public class GeofenceTransitionReceiver extends WakefulBroadcastReceiver {
    private static final Logger LOG = LoggerFactory.getLogger(GeofenceTransitionReceiver.class);

    /**
     * Action strings are prefixed with the class name so they cannot collide with other
     * components' actions; an intent with none of these three actions falls through to geofence
     * parsing in onReceive.
     */
    private static final String EXIT_CHECK_ACTION =
            GeofenceTransitionReceiver.class.getName() + ".EXIT_CHECK_ACTION";

    private static final String DWELL_CHECK_ACTION =
            GeofenceTransitionReceiver.class.getName() + ".DWELL_CHECK_ACTION";

    private static final String NOTIFY_GEO_LOCATION_CHANGED =
            GeofenceTransitionReceiver.class.getName() + ".NOTIFY_GEO_LOCATION_CHANGED";

    /**
     * Exit-check delays start at one minute and then double the time since the exit was reported;
     * once a doubled delay reaches six hours the fence is deactivated instead of rescheduled.
     */
    private static final long MIN_EXIT_DELAY_MS = TimeUnit.SECONDS.toMillis(60);

    private static final long MAX_EXIT_DELAY_MS = TimeUnit.HOURS.toMillis(6);

    private static final long LOCATION_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(5);

    /**
     * Carries the delay an exit alarm was scheduled with, so the alarm handler can hand the same
     * value to handleLocationChange.
     */
    private static final String EXIT_CHECK_DELAY_MS_EXTRA = "exit_check_delay_ms";

    @Override
    public void onReceive(Context context, Intent intent) {
        LOG.trace("onReceive(context, intent)");
        if (intent == null) {
            return;
        }

        GeofenceManager geofenceManager = GeofenceManager.getInstance(context);

        if (EXIT_CHECK_ACTION.equals(intent.getAction())) {
            // The id is the numeric last path segment of the URI built by createExitCheckIntent; a
            // fence that findById no longer finds returns null and the alarm is simply dropped.
            long locationId = ContentUris.parseId(intent.getData());
            GeoLocation geoLocation = geofenceManager.findById(locationId);
            if (geoLocation != null) {
                LOG.info("Executing delayed exit check for geo fence:" + geoLocation);
                // Defaults to 0 when the extra is absent.
                long delayMillis = intent.getLongExtra(EXIT_CHECK_DELAY_MS_EXTRA, 0);
                new ExitCheckTask(context, geoLocation, delayMillis).startLocating(true);
            }
        } else if (DWELL_CHECK_ACTION.equals(intent.getAction())) {
            long locationId = ContentUris.parseId(intent.getData());
            GeoLocation geoLocation = geofenceManager.findById(locationId);
            if (geoLocation != null) {
                LOG.info("Executing delayed dwell check for geo fence:" + geoLocation);
                new DwellCheckTask(context, geoLocation).startLocating(true);
            }
        } else if (NOTIFY_GEO_LOCATION_CHANGED.equals(intent.getAction())) {
            LOG.debug("Received large location change notification.");
            // Intents with this action but no LocationResult are ignored.
            if (com.google.android.gms.location.LocationResult.hasResult(intent)){
                com.google.android.gms.location.LocationResult locationResult = com.google.android.gms.location.LocationResult.extractResult(intent);
                LOG.info("Received large location change: {}", locationResult.getLastLocation());
                SyncManager.getInstance(context);
                // Only the newest fix of the batch is forwarded; it is saved and passed on to
                // listeners there.
                LocationServiceConnectionManager.getInstance(context).updateLastKnownLocation(
                        locationResult.getLastLocation());
            }
        } else {
            // Any other action is treated as a geofencing broadcast; a null event is ignored.
            GeofencingEvent event = GeofencingEvent.fromIntent(intent);
            if (event == null) {
                return;
            }

            // Request ids are collected once so each handler works on plain strings; triggeredIds
            // stays null when the event lists no fences.
            List<Geofence> triggered = event.getTriggeringGeofences();
            String[] triggeredIds = null;
            if(triggered != null) {
                triggeredIds = new String[triggered.size()];
                for(int i=0; i<triggered.size(); i++) {
                    triggeredIds[i] = triggered.get(i).getRequestId();
                }
            }
            // On error no location is recorded and no transition handler runs.
            if (event.hasError()) {
                handleGeofenceError(context, event.getErrorCode(), triggeredIds);
            } else {
                // The fix that caused the transition refreshes the shared last-known location
                // before any fence is processed.
                Location location = event.getTriggeringLocation();
                LocationServiceConnectionManager
                        .getInstance(context).updateLastKnownLocation(location);

                int geoFencingTransition = event.getGeofenceTransition();

                LOG.debug("Geofence transition:" + geoFencingTransition + " location:" + location);

                // Any other transition value is only logged.
                if (geoFencingTransition == Geofence.GEOFENCE_TRANSITION_ENTER
                        || geoFencingTransition == Geofence.GEOFENCE_TRANSITION_DWELL
                        || geoFencingTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

                    if (geoFencingTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                        handleFenceEntered(context, triggeredIds);
                    } else if (geoFencingTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                        handleFenceDwelled(context, triggeredIds);
                    } else if (geoFencingTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                        handleFenceExited(context, triggeredIds, location);
                    }
                }
            }
        }
    }

    /**
     * Each fence id is passed to GeofenceManager separately, in the order the event listed them.
     */
    protected void handleFenceEntered(Context context, String[] geofenceIds) {
        for (String geofenceId : geofenceIds) {
            LOG.info(String.format("Entered this fence: %1$s", geofenceId));
            GeofenceManager.getInstance(context).onFenceEntered(geofenceId);
        }
    }

    protected void handleFenceDwelled(Context context, String[] geofenceIds) {
        for (String geofenceId : geofenceIds) {
            LOG.info(String.format("Dwelled in this fence: %1$s", geofenceId));
            GeofenceManager.getInstance(context).onFenceDwelled(geofenceId);
        }
    }

    /**
     * An exit goes to handleLocationChange with a delay of 0, the same entry point the delayed
     * exit check uses with its scheduled delay, so both paths share one handling of fence plus
     * location.
     */
    protected void handleFenceExited(Context context, String[] geofenceIds, Location location) {
        for (String geofenceId : geofenceIds) {
            LOG.info(String.format("Exited this fence: %1$s", geofenceId));
            GeofenceManager.getInstance(context).handleLocationChange(geofenceId, location, 0);
        }
    }

    protected void handleGeofenceError(Context context, int errorCode, String[] geofenceIds) {
        LOG.error(String.format("onError(%1$d), geofenceIds:%2$s", errorCode, Arrays.toString(geofenceIds)));

        // 1000: geofencing is not available on the device
        if (errorCode == 1000) {
            // With fence ids only those fences are marked unregistered; with none, every
            // registration flag is cleared.
            if(geofenceIds != null && geofenceIds.length > 0) {
                GeofenceManager.getInstance(context).markRegistered(false, geofenceIds);
            } else {
                GeofenceManager.getInstance(context).clearRegistrationFlags();
            }
        }
    }

    /**
     * Back-off: below 60 s the delay is 60 s, otherwise it is twice the elapsed time. Example: 30
     * s gives 60 s, 90 s gives 180 s, and 4 h gives 8 h, which is at least the 6 h limit, so the
     * fence is deactivated and no alarm is set.
     */
    protected static void scheduleExitCheck(Context context, GeoLocation geoLocation,
                                            long timeSinceInformedOfExit) {
        long delayMillis;

        if (timeSinceInformedOfExit < MIN_EXIT_DELAY_MS) {
            delayMillis = MIN_EXIT_DELAY_MS;
        } else {
            delayMillis = 2 * timeSinceInformedOfExit;
        }

        if (delayMillis >= MAX_EXIT_DELAY_MS) {
            LOG.info("Informed of a geo fence exit long ago, but we never exited. "
                    + "Just marking as exited now. fence:"
                    + geoLocation);

            GeofenceManager.getInstance(context).deactivateFence(geoLocation);
            return;
        }

        LOG.info("Scheduling delayed exit check. Not currently exited for geo fence:"
                + geoLocation + " delay:" + delayMillis);

        // Same action and data as cancelExitCheck builds, so the cancel can find this alarm;
        // extras take no part in intent matching.
        Intent intent = createExitCheckIntent(context, geoLocation);
        intent.putExtra(EXIT_CHECK_DELAY_MS_EXTRA, delayMillis);

        // FLAG_UPDATE_CURRENT reuses any PendingIntent already made for this fence and replaces
        // its delay extra. AlarmManager.set with a matching PendingIntent replaces the earlier
        // alarm, so a fence holds at most one pending exit check.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.
                getSystemService(Context.ALARM_SERVICE);
        // An elapsed-realtime wakeup alarm can fire while the device sleeps and is unaffected by
        // wall-clock changes.
        alarmManager.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delayMillis,
                pendingIntent);
    }

    /**
     * The fence's timestamp is used as the URI id; onReceive reads it back with
     * ContentUris.parseId and looks the fence up with findById.
     */
    private static Intent createExitCheckIntent(Context context, GeoLocation geoLocation) {
        Intent intent = new Intent(context, GeofenceTransitionReceiver.class);
        intent.setAction(EXIT_CHECK_ACTION);
        intent.setData(ContentUris.withAppendedId(
                BeepNGoProviderContract.RetailerLocationTable.CONTENT_URI,
                geoLocation.getTimestamp()));
        return intent;
    }

    protected static void cancelExitCheck(Context context, GeoLocation geoLocation) {
        Intent intent = createExitCheckIntent(context, geoLocation);
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE yields null when no matching PendingIntent exists, so cancelling a fence
        // with nothing scheduled does nothing.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            LOG.info("Cancelling delayed exit check for geo fence:" + geoLocation);
            alarmManager.cancel(pendingIntent);
            // Cancelling the PendingIntent itself too makes later FLAG_NO_CREATE lookups return
            // null again.
            pendingIntent.cancel();
        }
    }

    /**
     * Fetches a location first, then acts only if the shared client is connected at that moment.
     * With register true and fine-location permission granted it subscribes; in every other case
     * it removes any existing subscription. allowReregistration false leaves an existing
     * subscription untouched.
     */
    public static void updateGeofences(final Context context,
                                                    final boolean register,
                                                    final boolean allowReregistration) {
        final LocationServiceConnectionManager manager =
                LocationServiceConnectionManager.getInstance(context);

        new SingleLocationFetcher(context) {
            @Override
            protected void onLocationReceived(Location location) {
                final GoogleApiClient apiClient =
                        manager.getConnectedClient();

                if (apiClient != null) {

                    Intent intent = new Intent(context, GeofenceTransitionReceiver.class);
                    intent.setAction(NOTIFY_GEO_LOCATION_CHANGED);
                    try {

                        // Request code 340 with this action identifies the subscription's
                        // PendingIntent. The FLAG_NO_CREATE lookup tells whether one is already
                        // registered, and creation below must use the same code to match it.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                                context,
                                340,
                                intent,
                                PendingIntent.FLAG_NO_CREATE);
                        if (register && ContextCompat.checkSelfPermission(
                                context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                            // Without an existing PendingIntent one is created; with one, the
                            // request is re-sent on the existing PendingIntent only when
                            // reregistration is allowed.
                            if (pendingIntent == null) {
                                pendingIntent = PendingIntent.getBroadcast(
                                        context,
                                        340,
                                        intent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                            } else if (!allowReregistration) {
                                LOG.debug("Registering but pending intent already exists returning.");
                                return;
                            }
                            com.google.android.gms.location.LocationRequest locationRequest =
                                    new com.google.android.gms.location.LocationRequest();
                            // Coarse request: an update needs about 16 km of movement, comes at
                            // most every 10 minutes and nominally hourly, and uses balanced power
                            // accuracy; results return through NOTIFY_GEO_LOCATION_CHANGED in
                            // onReceive.
                            locationRequest.setSmallestDisplacement(16093.4F);
                            locationRequest.setFastestInterval(TimeUnit.MINUTES.toMillis(10));
                            locationRequest.setInterval(TimeUnit.MINUTES.toMillis(60));
                            locationRequest.setPriority(com.google.android.gms.location.LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, pendingIntent);
                            LOG.debug("Registering for location changes of {} m.", locationRequest.getSmallestDisplacement());
                        } else if (pendingIntent != null){
                            LOG.debug("Unregistering for large location changes.");
                            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, pendingIntent);
                            pendingIntent.cancel();
                        } else {
                            LOG.debug("No need to unregister for large location changes. No pending intent exists.");
                        }
                    } catch (SecurityException e) {
                        // A SecurityException from the location calls is only logged; no state
                        // changes.
                        LOG.error("SecurityException when registering/unregistering large location changes.", e);
                    }
                }
            }
        }.startLocating(true);

    }

    /**
     * Waits the fence's dwell duration. As with exit checks, a second call for the same fence
     * replaces the pending alarm because the intents match.
     */
    protected static void scheduleDwellCheck(Context context, GeoLocation geoLocation) {
        long delayMillis = geoLocation.getDwellDuration();

        LOG.info("Scheduling delayed dwell check for geo fence:"
                + geoLocation + " delay:" + delayMillis);

        Intent intent = createDwellCheckIntent(context, geoLocation);
        intent.putExtra(EXIT_CHECK_DELAY_MS_EXTRA, delayMillis);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.
                getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delayMillis,
                pendingIntent);
    }

    /**
     * Differs from createExitCheckIntent only in its action, so one fence can have an exit alarm
     * and a dwell alarm pending at once.
     */
    private static Intent createDwellCheckIntent(Context context, GeoLocation geoLocation) {
        Intent intent = new Intent(context, GeofenceTransitionReceiver.class);
        intent.setAction(DWELL_CHECK_ACTION);
        intent.setData(ContentUris.withAppendedId(
                BeepNGoProviderContract.RetailerLocationTable.CONTENT_URI,
                geoLocation.getTimestamp()));
        return intent;
    }

    /**
     * Mirrors cancelExitCheck for the dwell action.
     */
    protected static void cancelDwellCheck(Context context, GeoLocation geoLocation) {
        Intent intent = createDwellCheckIntent(context, geoLocation);
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            LOG.info("Cancelling delayed dwell check for geo fence:" + geoLocation);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    /**
     * Runs after an exit-check alarm: fetches one location and passes it, with the delay that
     * alarm was scheduled with, to handleLocationChange. It is an inner class created by the
     * receiver instance handling the alarm, and context here comes from SingleLocationFetcher.
     */
    private class ExitCheckTask extends SingleLocationFetcher {

        private final GeoLocation fenceLocation;

        private final long delayMs;

        public ExitCheckTask(Context context, GeoLocation fenceLocation, long delayMs) {
            super(context, 200.0f, LOCATION_TIMEOUT_MS);
            this.fenceLocation = fenceLocation;
            this.delayMs = delayMs;
        }

        @Override
        protected void onLocationReceived(Location location) {
            GeofenceManager.getInstance(context).handleLocationChange(
                    fenceLocation.getRequestId(), location, delayMs);
        }
    }

    /**
     * Runs after a dwell-check alarm and reports a dwell only if a location arrived, the fence is
     * still fenced and the location lies inside it. Otherwise nothing happens, and no further
     * check is scheduled here.
     */
    private class DwellCheckTask extends SingleLocationFetcher {

        private final GeoLocation fenceLocation;

        public DwellCheckTask(Context context, GeoLocation fenceLocation) {
            super(context, 200.0f, LOCATION_TIMEOUT_MS);
            this.fenceLocation = fenceLocation;
        }

        @Override
        protected void onLocationReceived(Location location) {
            if (location != null && fenceLocation.isFenced() && fenceLocation.isWithinLocation(location)) {
                GeofenceManager.getInstance(context).onFenceDwelled(fenceLocation.getRequestId());
            }
        }
    }
}
