package com.brabera.beepngo.bus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.a.b;

/**
 * Holds the shared event bus; calls made off the main thread are posted to it.
 */
public class BusProvider {
  /**
   * Created lazily under the lock, so every caller shares one MainThreadBus.
   */
  public static b getInstance() {
    synchronized (lock) {
      if (bus == null) {
        bus = new MainThreadBus();
      }
      return bus;
    }
  }

  private static b bus;
  private static final Object lock = new Object[0];

  /**
   * Each override calls the superclass directly when already on the main thread. Otherwise it
   * posts the call to the main looper, so it runs later, in posting order, after the caller has
   * returned.
   */
  private static class MainThreadBus extends b {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void a(final Object event) {
      if (Looper.myLooper() == Looper.getMainLooper()) {
        super.a(event);
      } else {
        handler.post(new Runnable() {
          @Override
          public void run() {
            MainThreadBus.super.a(event);
          }
        });
      }
    }

    @Override
    public void b(final Object event) {
      if (Looper.myLooper() == Looper.getMainLooper()) {
        super.b(event);
      } else {
        handler.post(new Runnable() {
          @Override
          public void run() {
            MainThreadBus.super.b(event);
          }
        });
      }
    }

    @Override
    public void c(final Object event) {
      if (Looper.myLooper() == Looper.getMainLooper()) {
        super.c(event);
      } else {
        handler.post(new Runnable() {
          @Override
          public void run() {
            MainThreadBus.super.c(event);
          }
        });
      }
    }
  }
}
