/*
 * Hands out one shared Otto bus, created lazily under a lock. post, register and unregister run
 * directly when called on the main thread. From any other thread they are posted to a main-looper
 * Handler and run later, so the caller returns before the call takes effect.
 */
package com.brabera.beepngo.bus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Holds the shared event bus; calls made off the main thread are posted to it.
 */
public class BusProvider {
  public static Bus getInstance() {
    synchronized (lock) {
      if (bus == null) {
        bus = new MainThreadBus();
      }
      return bus;
    }
  }

  private static Bus bus;
  /**
   * Guards creation, so concurrent first calls still produce a single bus.
   */
  private static final Object lock = new Object[0];

  private static class MainThreadBus extends Bus {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void post(final Object event) {
      // Comparing loopers tells whether the caller is on the main thread. A thread without a
      // looper gets null and takes the posted path.
      if (Looper.myLooper() == Looper.getMainLooper()) {
        super.post(event);
      } else {
        handler.post(new Runnable() {
          @Override
          public void run() {
            MainThreadBus.super.post(event);
          }
        });
      }
    }

    @Override
    public void register(final Object event) {
      if (Looper.myLooper() == Looper.getMainLooper()) {
        super.register(event);
      } else {
        handler.post(new Runnable() {
          @Override
          public void run() {
            MainThreadBus.super.register(event);
          }
        });
      }
    }

    @Override
    public void unregister(final Object event) {
      if (Looper.myLooper() == Looper.getMainLooper()) {
        super.unregister(event);
      } else {
        handler.post(new Runnable() {
          @Override
          public void run() {
            MainThreadBus.super.unregister(event);
          }
        });
      }
    }
  }
}
