/*
 * Mirrors the server's history list into the local history table. Every row is marked unsynced,
 * each received item is upserted as synced with history_source 0, and the rows left unsynced are
 * deleted. The time from start to the final batch is logged with the counts.
 */
package com.brabera.beepngo.protocol.responsehandler;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.os.SystemClock;

import com.brabera.beepngo.protocol.HistoryData;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.BeepNGoProviderContract.HistoryTable;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetAllHistoryResponseHandler extends BaseGsonResponseHandler< HistoryData[] > {

    private static final Logger logger = LoggerFactory.getLogger(GetAllHistoryResponseHandler.class);

    @Override
    public void processResponse(Context context, HistoryData[] items) throws RemoteException, OperationApplicationException {
        final ContentResolver cr = context.getContentResolver();
        ArrayList< ContentProviderOperation > ops = new ArrayList<>();

        // elapsedRealtime is monotonic, so wall-clock changes do not affect the logged duration.
        long startMs = SystemClock.elapsedRealtime();

        // The update has no selection, so local rows of every history_source are also marked
        // unsynced. They are removed by the final delete unless a later operation in the batch
        // marks them synced again.
        ContentProviderOperation.Builder opBuilder =
                ContentProviderOperation.newUpdate( HistoryTable.CONTENT_URI );
        opBuilder.withValue( "synced_server", false );
        ops.add( opBuilder.build() );

        Uri insertUri = BeepNGoProviderContract.withInsertOrUpdate( HistoryTable.CONTENT_URI );
        // An empty array adds no inserts, so every history row ends up deleted.
        for( HistoryData histItem : items ) {
            ContentValues cv = new ContentValues();
            long itemTimestamp = histItem.getTimestamp();

            cv.put( "synced_server", true );
            cv.put( "server_id", histItem.getId() );
            cv.put( "timestamp", itemTimestamp );
            cv.put( "type", histItem.getItemType() );
            cv.put( "title", histItem.getTitle() );
            cv.put( "action", histItem.getAction() );
            cv.put( "image_url", histItem.getImageUrl() );
            cv.put( "reward_type", histItem.getRewardType() );
            cv.put( "reward_value", histItem.getRewardValue() );
            cv.put( "short_desc", histItem.getShortDesc() );
            cv.put( "retailer_name", histItem.getRetailerName() );
            // Source 0 marks rows that came from the server, while the card converter deletes rows
            // with source 1 when a card's server id changes.
            cv.put( "history_source", 0 );
            cv.put( "offer_id", histItem.getOfferId() );
            cv.put( "card_id", histItem.getCardId() );
            cv.put( "currency_code", histItem.getCurrency() );

            opBuilder =
                    ContentProviderOperation.newInsert( insertUri );
            opBuilder.withValues( cv );
            ops.add( opBuilder.build() );

            if( ops.size() > 300 ) {
                BeepNGoProviderContract.applyBatch( cr, ops, logger );
            }
        }

        // This is kept last so that results[results.length - 1].count below is the number of
        // deleted rows.
        opBuilder = ContentProviderOperation.newDelete( HistoryTable.CONTENT_URI );
        opBuilder.withSelection( "synced_server=0", null );
        ops.add( opBuilder.build() );

        ContentProviderResult[] results = BeepNGoProviderContract.applyBatch( cr, ops, logger );

        // items.length is the number of received items, not the number of rows changed.
        logger.debug("::processAllHistoryResponse {} Processed, {} Deleted, {} ms", items.length,
                 results[ results.length - 1 ].count,
                 SystemClock.elapsedRealtime() - startMs );
    }
}
