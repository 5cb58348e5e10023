/*
 * A Picasso target that lets a widget factory thread block until a bitmap loaded elsewhere
 * arrives. waitForBitmap waits on this object's monitor, and onBitmapLoaded or onBitmapFailed
 * clears loading and wakes it. After any wait ends the target is marked timed out, so a bitmap
 * that arrives later calls notifyAppWidgetViewDataChanged and the widget reloads its views.
 */
package com.brabera.beepngo.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class WidgetBitmapTarget implements Target {
  private static final org.slf4j.Logger logger =
      org.slf4j.LoggerFactory.getLogger(WidgetBitmapTarget.class);
  private final int appWidgetId;
  private final int viewId;
  private final Context context;
  /**
   * Set whenever waitForBitmap returns, not only on a real timeout; it is read and written under
   * this object's lock.
   */
  private boolean timedOut = false;
  /**
   * Stays true until one of the two load callbacks runs; both branches of waitForBitmap stop
   * waiting once it is false.
   */
  private boolean loading = true;
  private Bitmap bitmap = null;

  public WidgetBitmapTarget(Context context, int appWidgetId, int viewId) {
    // The application context is kept because the late notification in onBitmapLoaded needs a
    // context to reach AppWidgetManager.
    this.context = context.getApplicationContext();
    this.appWidgetId = appWidgetId;
    this.viewId = viewId;
  }

  @Override
  public synchronized void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
    loading = false;
    this.bitmap = bitmap;
    if(timedOut) {
      // notify widget data changed when the bitmap finishes loading after the timeout expires
      logger.debug("Bitmap finished loading after time expired! Notifying data changed for appWidgetId:{}",
          appWidgetId);
      AppWidgetManager mngr = AppWidgetManager.getInstance(context);
      mngr.notifyAppWidgetViewDataChanged(appWidgetId, viewId);
    }
    // Wakes any thread blocked in waitForBitmap, which then returns this bitmap.
    notifyAll();
  }

  @Override
  public synchronized void onBitmapFailed(Drawable errorDrawable) {
    loading = false;
    notifyAll();
  }

  @Override
  public void onPrepareLoad(Drawable placeHolderDrawable) {

  }

  // Blocks until the bitmap has loaded or failed, or until the timeout (ms) elapses; a timeout <= 0 waits indefinitely.
  public synchronized Bitmap waitForBitmap(long timeout) {
    try {
      if(timeout <= 0) {
        if (loading)
          wait();
      } else {
        // This is a deadline on the elapsed-realtime clock. Working out the remaining time again
        // after each wake stops an early wakeup from stretching the total wait. Example: with a
        // timeout of 5000, a wake after 1200 ms with loading still true waits again for about 3800
        // ms.
        long msWait = timeout + SystemClock.elapsedRealtime();
        long msRemaining = msWait - SystemClock.elapsedRealtime();
        while (loading && msRemaining > 0) {
          wait(msRemaining);
          msRemaining = msWait - SystemClock.elapsedRealtime();
        }
      }
    } catch (InterruptedException ex) {
      // Restore the interrupt status for the caller
      Thread.currentThread().interrupt();
    } finally {
      // This runs even when the bitmap did arrive in time; onBitmapLoaded has already finished by
      // then, so the flag only affects a bitmap that arrives later.
      timedOut = true;
    }

    // Null if loading failed or had not finished when the wait ended.
    return bitmap;
  }
}
