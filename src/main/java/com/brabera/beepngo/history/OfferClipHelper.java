/*
 * Queues history-table changes that mark an offer as clipped or unclipped; the caller applies them
 * as a batch. clipOffer reads the offer's details by row id from the offer details view. It then
 * adds a delete of existing clipped history entries for that offer and, when clip is set, an
 * insert of a new one built from the same details. Nothing is written until the caller applies
 * opList, and the delete is added before the insert.
 */
package com.brabera.beepngo.history;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.provider.BeepNGoProviderContract;

import java.util.ArrayList;

public class OfferClipHelper {

    /**
     * Adds operations that remove the offer's clipped history entry and, if {@code clip} is set,
     * insert a fresh one. Must not be called on the main thread.
     */
    public static void clipOffer(Context context, ArrayList<ContentProviderOperation> opList, long offerRowId, boolean clip, Long now) {

        // The query below runs synchronously through the ContentResolver, so this guard throws on
        // the main thread before any database work starts.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("You should not be calling this method on the main thread, fool!");
        }

        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(ContentUris.withAppendedId(BeepNGoProviderContract.OfferDetailsView.CONTENT_URI, offerRowId),
                new String[]{
                        "offer_id",
                        "image_url",
                        "title",
                        "currency_code",
                        "reward_type",
                        "reward_value",
                        "short_desc",
                        "retailer_name"
                }, null, null, null
        );

        // A null cursor, or a row id with no matching offer, adds no operations and leaves the
        // caller's list as it was.
        if (cursor != null) {
            if (cursor.moveToFirst()) {

                // Delete the previous clip entry
                String id = CursorUtils.getString(cursor, "offer_id");
                ContentProviderOperation.Builder delOp = ContentProviderOperation.newDelete(BeepNGoProviderContract.HistoryTable.CONTENT_URI);
                delOp.withSelection("offer_id=? AND action=? AND type=?", new String[]{id, "clipped", "offer"});
                opList.add(delOp.build());

                // Reclip
                if (clip) {
                    ContentValues values = new ContentValues();
                    values.put("offer_id", cursor.getString(cursor.getColumnIndex("offer_id")));
                    values.put("timestamp", now);
                    values.put("title", cursor.getString(cursor.getColumnIndex("title")));
                    values.put("image_url", cursor.getString(cursor.getColumnIndex("image_url")));
                    values.put("type", "offer");
                    values.put("action", "clipped");
                    values.put("history_source", Integer.valueOf(1));
                    values.put("currency_code", cursor.getString(cursor.getColumnIndex("currency_code")));
                    values.put("reward_type", cursor.getString(cursor.getColumnIndex("reward_type")));
                    values.put("reward_value", Float.valueOf(cursor.getFloat(cursor.getColumnIndex("reward_value"))));
                    values.put("short_desc", cursor.getString(cursor.getColumnIndex("short_desc")));
                    values.put("retailer_name", cursor.getString(cursor.getColumnIndex("retailer_name")));
                    ContentProviderOperation.Builder addOp = ContentProviderOperation.newInsert(BeepNGoProviderContract.HistoryTable.CONTENT_URI);
                    addOp.withValues(values);
                    opList.add(addOp.build());
                }
            }
            // The cursor is closed whether or not a row was found, after all values have been read
            // from it.
            cursor.close();
        }
    }

}
