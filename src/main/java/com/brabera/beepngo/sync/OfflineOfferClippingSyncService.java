/*
 * Replays clips and unclips made on the device while offline to the server, earliest
 * local_clipped_time first. It reads offers with a pending local_user_clipped and no
 * user_clipped_card_id. Each is sent as a clip, with the local time, or as an unclip. When the
 * server reports success, the state is copied into user_clipped and user_clipped_time. The pending
 * columns are cleared after each handled row, even when the server did not accept, so a status
 * other than success or an error below 500 drops that change. A 5xx error or a checked exception
 * stops the run, leaving that row and later ones pending.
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
import com.brabera.beepngo.protocol.ClipMemberOfferRequestData;
import com.brabera.beepngo.protocol.BraberaRestApi;
import com.brabera.beepngo.protocol.BraberaRestApiFactory;
import com.brabera.beepngo.protocol.BraberaServerErrorException;
import com.brabera.beepngo.protocol.UnclipOfferRequestData;
import com.brabera.beepngo.provider.BeepNGoProviderContract.OfferTable;
import com.brabera.beepngo.utils.GeoLocationSensitiveWakefulIntentService;

import lombok.NonNull;

import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfflineOfferClippingSyncService extends GeoLocationSensitiveWakefulIntentService {

    private static final Logger log = LoggerFactory.getLogger(OfflineOfferClippingSyncService.class);

    public static void startSync(@NonNull Context context) {
        WakefulBroadcastReceiver.startWakefulService(context, new Intent(context, OfflineOfferClippingSyncService.class));
    }

    public OfflineOfferClippingSyncService() {
        super(OfflineOfferClippingSyncService.class.getSimpleName());
    }

    @Override
    protected void processIntent(Intent intent) {
        Cursor cursor = null;

        try {
            // Rows with user_clipped_card_id set are left out and keep their pending values; the
            // sort sends the earliest local change first.
            cursor = getContentResolver().query(OfferTable.CONTENT_URI,
                                                new String[]{"_id", "offer_id", "user_clipped", "user_clipped_time", "local_user_clipped", "local_clipped_time"},
                                                "local_user_clipped" + " IS NOT NULL AND " + "user_clipped_card_id" + " IS NULL",
                                                null,
                                                "local_clipped_time");
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    return;  // nothing to do
                }
                final BraberaRestApi braberaRestApi = BraberaRestApiFactory.getInstance(this);

                do {
                    // Indices follow the projection order: 0 is _id and 1 is offer_id.
                    final long cursorId = cursor.getLong(0);
                    final String offerId = cursor.getString(1);
                    // A false flag selects the unclip branch below.
                    final boolean userLocallyClipped = CursorUtils.getBoolean(cursor, "local_user_clipped", false);
                    final ContentValues localValueChange = new ContentValues();
                    // Both pending columns are cleared by every update this loop makes, successful
                    // or not.
                    localValueChange.putNull("local_user_clipped");
                    localValueChange.putNull("local_clipped_time");

                    try {
                        if (userLocallyClipped) {
                            final long clippedTime = CursorUtils.getLong(cursor, "local_clipped_time", 0L);
                            final ClipMemberOfferRequestData requestData = new ClipMemberOfferRequestData();
                            requestData.setId(offerId);
                            // The request carries the time of the local clip, not the time of
                            // sending.
                            requestData.setClippedAt(clippedTime);
                            boolean success = false;
                            try {
                                final String status = braberaRestApi.clipOffer(requestData).getStatus();
                                // Only the exact status string "success" counts; any other status,
                                // null included, leaves user_clipped unchanged.
                                success = "success".equals(status);
                            } catch (BraberaServerErrorException ex) {
                                // 5xx errors are rethrown so this row keeps its pending columns;
                                // lower error statuses are logged and the change is dropped.
                                if (ex.httpResponseCode >= HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                                    throw ex;
                                }
                                log.warn("non-recoverable error when clipping offer", ex);
                            }
                            if (success) {
                                localValueChange.put("user_clipped", true);
                                // The local clip time becomes the confirmed clip time.
                                localValueChange.put("user_clipped_time", clippedTime);
                            }
                        } else {
                            final UnclipOfferRequestData requestData = new UnclipOfferRequestData();
                            requestData.setId(offerId);
                            boolean success = false;
                            try {
                                final String status = braberaRestApi.unclipOffer(requestData).getStatus();
                                success = "success".equals(status);
                            } catch (BraberaServerErrorException ex) {
                                // The same 5xx rule as for clipping: rethrow and keep the row
                                // pending.
                                if (ex.httpResponseCode >= HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                                    throw ex;
                                }
                                log.warn("non-recoverable error when unclipping offer", ex);
                            }
                            if (success) {
                                localValueChange.put("user_clipped", false);
                                // An accepted unclip clears the confirmed time as well.
                                localValueChange.putNull("user_clipped_time");
                            }
                        }
                    } catch (RuntimeException e) {
                        // Runtime exceptions leave the service unchanged; only checked ones end
                        // the run quietly.
                        throw e;
                    } catch (Exception e) {
                        log.warn("Trouble syncing clipped offers to server.", e);
                        // Returning skips the update below, so this row keeps its pending columns
                        // and is sent again on a later run.
                        return;
                    }
                    final Uri localUri = ContentUris.withAppendedId(OfferTable.CONTENT_URI, cursorId);
                    // Reached for every handled row, including after a rejected request or a
                    // status other than success.
                    getContentResolver().update(localUri, localValueChange, null, null);

                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
