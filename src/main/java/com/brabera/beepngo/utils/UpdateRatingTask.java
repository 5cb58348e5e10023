/*
 * Applies a user's rating to one offer row on a background thread. It reads the row's current
 * totals and ratings, and only if the new rating differs writes local_rating plus adjusted up and
 * down totals. A vote sync is started only when the update changed a row. It returns TRUE only in
 * that case, and FALSE when the offer is missing, the query returns null or the rating is
 * unchanged.
 */
package com.brabera.beepngo.utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.sync.OfferVotingSyncService;

public class UpdateRatingTask extends AsyncTask<Void,Void,Boolean> {
    /**
     * The order matters: the columns are read by position, with index 1 up total, 2 down total, 3
     * my_rating and 4 local_rating.
     */
    private static final String[] PROJECTION = {"_id", "rated_up", "rated_down", "my_rating", "local_rating"};

    private final Context context;
    private final long offerId;
    private final int rating;

    public UpdateRatingTask(Context context, long offerId, int rating) {
        this.context = context.getApplicationContext();
        this.offerId = offerId;
        this.rating = rating;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Uri uri = ContentUris.withAppendedId(BeepNGoProviderContract.OfferTable.CONTENT_URI, offerId);
        Cursor offerCursor = context.getContentResolver().query(uri, PROJECTION, null, null, null);
        ContentValues values = null;
        Boolean changed = Boolean.FALSE;
        if (offerCursor != null) {
            if (offerCursor.moveToFirst()) {
                // A positive rating counts as an up vote, a negative one as a down vote, and zero
                // as neither.
                Integer newRating = Integer.valueOf(rating);
                Integer oldRating = null;
                // A pending local rating takes precedence over the synced one
                if (!offerCursor.isNull(4)) {
                    oldRating = offerCursor.getInt(4);
                } else if (!offerCursor.isNull(3)) {
                    oldRating = offerCursor.getInt(3);
                }
                // With no previous rating the comparison is false, so a first rating is always
                // written; repeating the same rating writes nothing.
                if (!newRating.equals(oldRating)) {
                    values = new ContentValues();
                    values.put("local_rating", newRating);
                    // E.g. up 10 and down 3 with old rating -1 and new +1 give up 11 and down 2; a
                    // new 0 replacing an old +1 gives up 9 and down 3.
                    int upTotal = offerCursor.getInt(1);
                    int downTotal = offerCursor.getInt(2);
                    if (rating > 0) {
                        upTotal++;
                    } else if (rating < 0) {
                        downTotal++;
                    }
                    if (oldRating != null) {
                        if (oldRating.intValue() > 0) {
                            upTotal--;
                        } else if (oldRating.intValue() < 0) {
                            downTotal--;
                        }
                    }
                    values.put("rated_up", upTotal);
                    values.put("rated_down", downTotal);
                }
            }
            // The cursor is closed before the update so the read does not stay open across the
            // write.
            offerCursor.close();
            if (values != null) {
                int rowsChanged = context.getContentResolver().update(uri, values, null, null);
                if (rowsChanged > 0) {
                    changed = Boolean.TRUE;
                    OfferVotingSyncService.startSync(context);
                }
            }
        }

        return changed;
    }
}
