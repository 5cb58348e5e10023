/*
 * Pushes favorite changes made on the device to the server, one row at a time: retailers first,
 * then categories, then brands. Each pass reads rows whose is_favorite_client_only is not 0 and
 * sends a set or unset request for each. It then clears that column and, when the server accepted,
 * writes the new state to is_favorite. After each pass, even one cut short, it recounts
 * favoritable rows that are favorite locally or on the server and stores the count with the banner
 * count manager. Any row written marks the instance dirty, and on destroy a dirty instance asks
 * the sync manager to sync offers.
 */
package com.brabera.beepngo.sync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.offers.BannerCountManager;
import com.brabera.beepngo.http.sync.SyncManager;
import com.brabera.beepngo.protocol.BraberaRestApi;
import com.brabera.beepngo.protocol.BraberaRestApiFactory;
import com.brabera.beepngo.protocol.BraberaServerErrorException;
import com.brabera.beepngo.protocol.SetFavoriteRequestData;
import com.brabera.beepngo.provider.BeepNGoProviderContract.BrandTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract.CategoryTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract.RetailerTable;
import com.brabera.beepngo.utils.CommonUtils;
import com.brabera.beepngo.utils.GeoLocationSensitiveWakefulIntentService;

import lombok.NonNull;

import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FavoritesSyncService extends GeoLocationSensitiveWakefulIntentService {

    private static final Logger log = LoggerFactory.getLogger(FavoritesSyncService.class);

    /**
     * Set after any row update in this service instance, reset in onCreate and read in onDestroy.
     */
    private boolean dirty = false;

    public FavoritesSyncService() {
        super(FavoritesSyncService.class.getSimpleName());
    }

    /**
     * Uses the support library's wakeful start, which holds a wake lock while the service is being
     * started.
     */
    public static void startSync(@NonNull Context context) {
        WakefulBroadcastReceiver.startWakefulService(context, new Intent(context, FavoritesSyncService.class));
    }

    /**
     * Each constant maps to one table and one request item type in syncFavoritesOfType.
     */
    private enum SyncType {RETAILER, CATEGORY, BRAND}

    @Override
    protected void processIntent(Intent intent) {
        log.debug("onHandleIntentInner {}", CommonUtils.describeIntent(intent));

        // A checked exception in one pass ends only that pass; the next type still runs.
        syncFavoritesOfType(SyncType.RETAILER);
        syncFavoritesOfType(SyncType.CATEGORY);
        syncFavoritesOfType(SyncType.BRAND);
    }

    private void syncFavoritesOfType(SyncType type) {
        final Uri uri;
        final SetFavoriteRequestData.ItemType itemType;
        // The default branch is reached only if a constant is added to SyncType without a case
        // here.
        switch (type) {
            case RETAILER:
                uri = RetailerTable.CONTENT_URI;
                itemType = SetFavoriteRequestData.ItemType.RETAILER;
                break;
            case CATEGORY:
                uri = CategoryTable.CONTENT_URI;
                itemType = SetFavoriteRequestData.ItemType.CATEGORY;
                break;
            case BRAND:
                uri = BrandTable.CONTENT_URI;
                itemType = SetFavoriteRequestData.ItemType.BRAND;
                break;
            default:
                throw new RuntimeException("Unhandled syncType " + type);
        }
        Cursor cursor = null;
        try {
            // Selects only rows with a pending local change, i.e. any is_favorite_client_only
            // other than 0.
            cursor = getContentResolver().query(uri, null,
                    "is_favorite_client_only" + "!=?",
                    new String[]{"0"}, null);
            // The API is looked up once per pass and reused for every row.
            BraberaRestApi braberaRestApi = BraberaRestApiFactory.getInstance(this);
            while (cursor != null && cursor.moveToNext()) {
                final long id = CursorUtils.getLong(cursor, "_id");
                SetFavoriteRequestData request = new SetFavoriteRequestData();
                request.setItemType(itemType);
                // A value above 0, e.g. 1, sends SET; any other pending value, e.g. -1, sends
                // UNSET.
                final boolean isFavorite = CursorUtils.getInt(cursor, "is_favorite_client_only") > 0;
                request.setAction(isFavorite ? SetFavoriteRequestData.Action.SET : SetFavoriteRequestData.Action.UNSET);
                // The request identifies the item by its server id, not the local _id.
                request.setItemId(CursorUtils.getString(cursor, "server_id"));
                boolean success = false;
                try {
                    try {
                        braberaRestApi.setFavorites(request);
                        success = true;
                    } catch (BraberaServerErrorException e) {
                        // 5xx errors are rethrown so this row is not cleared. Any other error
                        // status is logged, and the row is still cleared below without touching
                        // is_favorite, so that change is dropped.
                        if (e.httpResponseCode >= HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                            throw e;
                        }
                        log.warn("non-recoverable error when syncing favorites", e);
                    }
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    log.warn("Trouble syncing favorites", e);
                    // Returning skips the update, so this row and the rest keep their pending
                    // flag; the finally block still closes the cursor and refreshes the count.
                    return;
                }
                Uri actualUri = ContentUris.withAppendedId(uri, id);
                ContentValues values = new ContentValues();
                // The pending flag is cleared for both accepted and rejected changes, so rejected
                // ones are not retried.
                values.put("is_favorite_client_only", "0");
                if (success) {
                    // is_favorite changes only when the server accepted the request.
                    values.put("is_favorite", isFavorite);
                }
                getContentResolver().update(actualUri, values, null, null);
                dirty = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            // Refresh the stored favorite count for this type
            if (type == SyncType.BRAND || type == SyncType.RETAILER || type == SyncType.CATEGORY) {
                Uri updateUri = type == SyncType.BRAND ? BrandTable.CONTENT_URI :
                        (type == SyncType.RETAILER ? RetailerTable.CONTENT_URI : CategoryTable.CONTENT_URI);
                // Counts favoritable rows whose two columns sum above 0. E.g.
                // is_favorite_client_only 1 with is_favorite 0 sums to 1 and counts.
                // is_favorite_client_only -1 with is_favorite 1 sums to 0 and does not.
                Cursor counterCursor = getContentResolver().query(updateUri,
                        new String[]{"COUNT(_id) AS _count"},
                        "can_favorite=1 AND (is_favorite_client_only + is_favorite) > 0",
                        null,
                        null);
                if (counterCursor != null) {
                    if (counterCursor.moveToFirst()) {
                        final int count = counterCursor.getInt(0);
                        BannerCountManager manager = BannerCountManager.getInstance(this);
                        switch (type) {
                            case RETAILER:
                                manager.setFavoriteStoreCount(count);
                                break;
                            case CATEGORY:
                                manager.setFavoriteCategoryCount(count);
                                break;
                            case BRAND:
                                manager.setFavoriteBrandCount(count);
                                break;
                        }
                    }
                    counterCursor.close();
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every new service instance starts clean.
        dirty = false;
    }

    @Override
    public void onDestroy() {
        if (dirty) {
            // Fires at most once per service instance, however many rows were written.
            SyncManager.getInstance(this).syncOffers(true);
        }
        super.onDestroy();
    }
}
