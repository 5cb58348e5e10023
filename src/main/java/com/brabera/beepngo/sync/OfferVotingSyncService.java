/*
 * Sends votes cast on the device to the server and stores the server's tallies. It reads offer
 * rows with a non-null local_rating and sends each as an up, down or reset vote, chosen by sign.
 * When the server answers for the same offer id, my_rating takes the local value, local_rating is
 * cleared, and rated_up and rated_down take the server counts. An error status below 500 clears
 * local_rating and changes nothing else. A 5xx error or a checked exception ends the run with the
 * remaining votes still pending.
 */
package com.brabera.beepngo.sync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.brabera.beepngo.protocol.BraberaRestApi;
import com.brabera.beepngo.protocol.BraberaRestApiFactory;
import com.brabera.beepngo.protocol.BraberaServerErrorException;
import com.brabera.beepngo.protocol.RateOfferRequestData;
import com.brabera.beepngo.protocol.RateOfferResponseData;
import com.brabera.beepngo.provider.BeepNGoProviderContract.OfferTable;
import com.brabera.beepngo.utils.GeoLocationSensitiveWakefulIntentService;

import lombok.NonNull;

import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfferVotingSyncService extends GeoLocationSensitiveWakefulIntentService {

    private static final Logger log = LoggerFactory.getLogger(OfferVotingSyncService.class);

    public OfferVotingSyncService() {
        super(OfferVotingSyncService.class.getSimpleName());
    }

    public static void startSync(@NonNull Context context) {
        WakefulBroadcastReceiver.startWakefulService(context, new Intent(context, OfferVotingSyncService.class));
    }

    @Override
    protected void processIntent(Intent intent) {
        Cursor cursor = null;

        try {
            cursor = getContentResolver().query(OfferTable.CONTENT_URI,
                    new String[]{"_id",
                            "offer_id",
                            "local_rating",
                            "my_rating",
                            "rated_up",
                            "rated_down"},
                    "local_rating" +
                            " IS NOT NULL",
                    null,
                    null);
            if (cursor != null) {
                // An empty result returns before the API is even looked up.
                if (!cursor.moveToFirst()) {
                    return;  // nothing to do
                }
                BraberaRestApi braberaRestApi = BraberaRestApiFactory.getInstance(this);
                do {
                    // Indices follow the projection order: 0 is _id, 1 offer_id and 2
                    // local_rating; the other three columns are not read.
                    long cursorId = cursor.getLong(0);
                    String offerId = cursor.getString(1);
                    int localRating = cursor.getInt(2);
                    ContentValues localValueChange = new ContentValues();
                    // Prepared now but applied only after a matching server reply.
                    localValueChange.put("my_rating", localRating);
                    localValueChange.putNull("local_rating");
                    RateOfferRequestData requestData = new RateOfferRequestData();
                    requestData.setId(offerId);
                    // E.g. 1 sends up, -2 sends down and 0 sends reset.
                    requestData.setUpDown(localRating > 0 ? "up" : (localRating < 0 ? "down" : "reset"));
                    try {
                        RateOfferResponseData result = null;
                        try {
                            result = braberaRestApi.rateOffer(requestData);
                        } catch (BraberaServerErrorException ex) {
                            // 5xx errors are rethrown and end the run with this vote still
                            // pending; lower error statuses fall through to the rejection handling
                            // below.
                            if (ex.httpResponseCode >= HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                                throw ex;
                            }
                            log.warn("non-recoverable error when voting offer", ex);
                            ContentValues rejectedChange = new ContentValues();
                            rejectedChange.putNull("local_rating");
                            // Only local_rating is cleared, leaving my_rating and the tallies as
                            // they were, so the rejected vote is dropped.
                            getContentResolver().update(ContentUris.withAppendedId(OfferTable.CONTENT_URI, cursorId),
                                    rejectedChange, null, null);
                        }

                        // The row is written only when the server echoes the same offer id.
                        // Otherwise local_rating stays set and the vote is sent again on the next
                        // run, except after an error below 500, where it was cleared above.
                        if (result != null && offerId.equals(result.getId())) {
                            // The counts come from the server reply and replace whatever the row
                            // held.
                            localValueChange.put("rated_up", result.getRatedUp());
                            localValueChange.put("rated_down", result.getRatedDown());
                            Uri uri = ContentUris.withAppendedId(OfferTable.CONTENT_URI, cursorId);
                            getContentResolver().update(uri, localValueChange, null, null);
                        }
                    } catch (RuntimeException e) {
                        // Runtime exceptions leave the service unchanged; only checked ones end
                        // the run quietly.
                        throw e;
                    } catch (Exception e) {
                        log.warn("Trouble syncing offer vote to server.", e);
                        // Returning leaves this row and the later ones with local_rating set, to
                        // be sent on a later run; the finally block still closes the cursor.
                        return;
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

}
