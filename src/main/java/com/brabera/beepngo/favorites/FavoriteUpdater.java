/*
 * Records a user's favorite toggle for one category or retailer row and keeps the derived state in
 * step. A factory method builds an instance bound to a table URI. applyChange then writes a
 * client-only flag of 1 or -1 on that row, recounts the favorited rows of the table and stores the
 * count in BannerCountManager. It then starts FavoritesSyncService and finally posts the optional
 * callback to the main thread. The work moves to the shared AsyncTask pool when started from the
 * UI thread and runs inline otherwise, so a caller on a worker thread blocks until it finishes.
 */
package com.brabera.beepngo.favorites;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.brabera.beepngo.offers.BannerCountManager;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.sync.FavoritesSyncService;

import lombok.NonNull;

public class FavoriteUpdater {

    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread did the update.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Context appContext;
    private final Uri targetUri;
    private final long itemId;
    private final boolean favorite;
    /**
     * Optional; null means nobody is notified when the change completes.
     */
    private final Runnable callback;

    /**
     * Marks or unmarks the category row with this _id; a non-null callback runs on the main thread
     * once the write, recount and sync start are done.
     */
    public static void setCategoryFavorite(
        @NonNull Context context,
        long itemId,
        boolean favorite,
        Runnable callback)
    {
        if (context == null) {
            throw new NullPointerException("context");
        }
        FavoriteUpdater u = new FavoriteUpdater(context, BeepNGoProviderContract.CategoryTable.CONTENT_URI, itemId, favorite, callback);
        u.applyChange();
    }

    /**
     * Same as setCategoryFavorite, but for the retailer table, and it updates the favorite store
     * count.
     */
    public static void setStoreFavorite(
        @NonNull Context context,
        long itemId,
        boolean favorite,
        Runnable callback)
    {
        if (context == null) {
            throw new NullPointerException("context");
        }
        FavoriteUpdater u = new FavoriteUpdater(context, BeepNGoProviderContract.RetailerTable.CONTENT_URI, itemId, favorite, callback);
        u.applyChange();
    }

    private FavoriteUpdater(
        @NonNull Context context,
        Uri targetUri,
        long itemId,
        boolean favorite,
        Runnable callback)
    {
        if (context == null) {
            throw new NullPointerException("context");
        }
        // Kept as the application context because the runnable may still be running after the
        // caller's Activity is gone.
        this.appContext = context.getApplicationContext();
        this.targetUri = targetUri;
        this.itemId = itemId;
        this.favorite = favorite;
        this.callback = callback;
    }

    public void applyChange() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                ContentValues cv = new ContentValues();
                // Writes 1 for favorite and -1 for not favorite, never 0, so once the user has
                // toggled, the client value overrides the server's is_favorite in both directions.
                cv.put("is_favorite_client_only", favorite ? 1L : -1L);
                appContext.getContentResolver().update(
                    ContentUris.withAppendedId(targetUri, itemId), cv, null, null);

                // update the count
                Cursor c = appContext.getContentResolver().query(
                    targetUri,
                    new String[]{"COUNT(_id) AS _count"},
                    "can_favorite=1 AND (is_favorite + is_favorite_client_only)>=1",
                    null,
                    null
                );
                // The query counts rows that can be favorited and whose server flag plus client
                // flag reaches 1. For example, 1 + (-1) = 0 is left out, while 0 + 1 = 1, 1 + 1 =
                // 2 and an untouched 1 + 0 are counted. A null cursor skips the count, but the
                // sync and callback still happen.
                if (c != null) {
                    if (c.moveToFirst()) {
                        int count = c.getInt(0);
                        BannerCountManager bm = BannerCountManager.getInstance(appContext);
                        // The banner count to set is chosen by the URI this instance was built
                        // with; a URI matching none of these leaves every count untouched.
                        if (BeepNGoProviderContract.CategoryTable.CONTENT_URI.equals(targetUri)) {
                            bm.setFavoriteCategoryCount(count);
                        } else if (BeepNGoProviderContract.RetailerTable.CONTENT_URI.equals(targetUri)) {
                            bm.setFavoriteStoreCount(count);
                        } else if (BeepNGoProviderContract.BrandTable.CONTENT_URI.equals(targetUri)) {
                            bm.setFavoriteBrandCount(count);
                        }
                    }
                    // Closed whether or not a row came back.
                    c.close();
                }

                // Starts the favorites sync after the local write and recount, even when the count
                // query returned nothing.
                FavoritesSyncService.startSync(appContext);
                if (callback != null) {
                    // Posted rather than called, so it runs on the main thread after every step
                    // above.
                    mainHandler.post(callback);
                }
            }
        };

        // do the database update on a background thread if we're on the ui thread
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            // From the UI thread, the provider calls go to the shared pool so they don't block the
            // UI; applyChange returns before the write happens.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
        } else {
            // On any other thread the work runs inline, so the row is already updated when
            // applyChange returns; only the callback is deferred.
            runnable.run();
        }
    }
}
