/*
 * Obtains one location that is accurate and recent enough, hands it to the subclass through
 * onLocationReceived, then tears itself down. startLocating optionally takes a wake lock and moves
 * the work to the main thread. There, requestLocationUpdates either delivers a good cached fix at
 * once, or registers a listener with the shared connection manager and schedules a timeout.
 * Whichever comes first, an accurate fix from the listener or the timeout with whatever last
 * location exists, goes through deliverLocation. That method always calls releaseLocation to
 * unregister, cancel the timeout and free the wake lock.
 */
package com.brabera.beepngo.geofence;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class SingleLocationFetcher may be sub-classed to retrieve a single, fresh
 * location using existing connections to the location providers.
 *
 */
public abstract class SingleLocationFetcher {

  private static final Logger logger = LoggerFactory.getLogger(SingleLocationFetcher.class);

  private static final int TIMEOUT = 1;
  private static final int REGISTER = 2;
  private static final int UNREGISTER = 3;
  /**
   * One handler on the main looper is shared by every instance; each message carries its fetcher
   * as obj, so the message code picks the action and obj picks the target.
   */
  private static final Handler handler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == TIMEOUT) {
        ((SingleLocationFetcher)msg.obj).onLocationTimeout();
      } else if (msg.what == REGISTER) {
        ((SingleLocationFetcher)msg.obj).requestLocationUpdates();
      } else if (msg.what == UNREGISTER) {
        ((SingleLocationFetcher)msg.obj).releaseLocation();
      } else {
        super.handleMessage(msg);
      }
    }
  };
  /**
   * After two minutes of waiting, the timeout delivers the last known location whether or not it
   * meets the criteria.
   */
  private static final long timeoutMillis = TimeUnit.MINUTES.toMillis(2);

  protected final Context context;
  private final float maxAccuracy;
  private final long maxAgeMillis;

  private PowerManager.WakeLock wakeLock;

  /**
   * Function called with a location matching the criteria set when the
   * SingleLocationFetcher was built, or with the last known location on timeout.
   *
   * @param location matching location or null if none found
   */
  protected abstract void onLocationReceived(Location location);

  public SingleLocationFetcher(Context context) {
    // Defaults: a fix must report an accuracy of 100 m or better and be no more than two minutes
    // old.
    this(context, 100f, TimeUnit.MINUTES.toMillis(2));
  }

  public SingleLocationFetcher(Context context, float maxAccuracy, long maxAgeMillis) {
    // Only the application context is kept, so the Context passed in by the caller is not
    // retained.
    this.context = context.getApplicationContext();
    this.maxAccuracy = maxAccuracy;
    this.maxAgeMillis = maxAgeMillis;
  }

  private final LocationServiceConnectionManager.LocationListener connectionCallbacks =
      new LocationServiceConnectionManager.LocationListener() {
        @Override
        public void onConnected(LocationServiceConnectionManager locationConnectionManager) {
          Location location = locationConnectionManager.getLastKnownLocation();
          // The cached fix is checked again once the connection is up; if it still fails the
          // criteria, the listener keeps waiting for updates or the timeout.
          if (isLocationAccurate(location)) {
            logger.info("{}::onConnected Location is good enough:{}",
                SingleLocationFetcher.this.getClass().getSimpleName(), location);
            deliverLocation(location);
          }
        }

        @Override
        public boolean wantsLocationUpdates() {
          return true;
        }

        @Override
        public void onLocationChanged(LocationServiceConnectionManager locationConnectionManager,
                                      Location location) {
          if (isLocationAccurate(location)) {
            logger.info("{}::onLocationUpdated Location is good enough:{}",
                SingleLocationFetcher.this.getClass().getSimpleName(), location);
            deliverLocation(location);
          }
        }

        @Override
        public void onDisconnected(LocationServiceConnectionManager locationConnectionManager) {
        }

        @Override
        public void onSuspended(LocationServiceConnectionManager locationConnectionManager) {
        }
      };

  public void startLocating() {
    startLocating(false);
  }

  public void startLocating(boolean useWakeLock) {
    if (useWakeLock) {
      if (wakeLock == null) {
        wakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE))
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        // Not reference counted, so a single release in releaseLocation frees it however many
        // times startLocating acquired it.
        wakeLock.setReferenceCounted(false);
      }
      wakeLock.acquire();
    }
    // Registration and release run on the main thread, either directly when already there or by
    // posting a message to the shared handler.
    if (Thread.currentThread() == handler.getLooper().getThread()) {
      requestLocationUpdates();
    } else {
      handler.sendMessage(handler.obtainMessage(REGISTER, this));
    }
  }

  public void stopLocating() {
    if (Thread.currentThread() == handler.getLooper().getThread()) {
      releaseLocation();
    } else {
      handler.sendMessage(handler.obtainMessage(UNREGISTER, this));
    }
  }

  @SuppressWarnings("MissingPermission")
  private void requestLocationUpdates() {
    if (ContextCompat.checkSelfPermission(context,
        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      // We can't do anything without permission so return null location.
      logger.info("Permission Denied for ACCESS_FINE_LOCATION. Just returning null for location.");
      // Without the permission the subclass receives null immediately, and deliverLocation still
      // runs the cleanup.
      deliverLocation(null);
      return;
    }
    LocationServiceConnectionManager locationManager =
        LocationServiceConnectionManager.getInstance(context);
    Location initialLocation = locationManager.getLastKnownLocation();
    if (isLocationAccurate(initialLocation)) {
      logger.info("{}::registerWithLocationServices Location is good enough:{}",
          getClass().getSimpleName(), initialLocation);
      deliverLocation(initialLocation);
    } else {
      logger.info("{}::registerWithLocationServices Getting a better location than:{}",
          getClass().getSimpleName(), initialLocation);
      // The timeout makes sure the fetch completes even when no fix ever meets the criteria;
      // releaseLocation cancels it.
      handler.sendMessageDelayed(handler.obtainMessage(TIMEOUT, this), timeoutMillis);
      locationManager.register(connectionCallbacks);
    }
  }

  private void releaseLocation() {
    LocationServiceConnectionManager.getInstance(context).unregister(connectionCallbacks);
    // Passing this as the object removes only this fetcher's timeout and leaves other instances'
    // pending messages on the shared handler.
    handler.removeMessages(TIMEOUT, this);
    if (wakeLock != null) {
      wakeLock.release();
    }
  }

  private void onLocationTimeout() {
    LocationServiceConnectionManager locationManager =
        LocationServiceConnectionManager.getInstance(context);
    Location lastKnownLocation = locationManager.getLastKnownLocation();
    logger.info("{}::onTimeOut Just using location:{}", getClass().getSimpleName(), lastKnownLocation);
    deliverLocation(lastKnownLocation);
  }

  private boolean isLocationAccurate(Location location) {
    // Example with the defaults: a fix 30 s old with 50 m accuracy passes, while one 3 minutes
    // old, one with 150 m accuracy or one with no accuracy value fails. Age is measured against
    // the wall clock.
    return (location != null) && (location.getAccuracy() <= maxAccuracy)
        && location.hasAccuracy()
        && (System.currentTimeMillis() - location.getTime() <= maxAgeMillis);
  }

  /**
   * Calls the onLocationReceived method and cleans up receivers.
   */
  private void deliverLocation(Location location) {
    try {
      onLocationReceived(location);
    } finally {
      releaseLocation();
    }
  }
}
