/*
 * Replaces the local card list with the user's cards from the server in one batch. Retailer server
 * ids are mapped to local _ids first. CardProtocolToDatabaseConverter then queues each card's
 * operations and calls back here to resolve its retailer, recording a back reference when the
 * retailer is missing, which leads to a retailer sync afterwards. Cards with card_sync_status 1
 * are neither unflagged nor deleted.
 */
package com.brabera.beepngo.protocol.responsehandler;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.os.SystemClock;

import com.brabera.beepngo.http.sync.SyncManager;
import com.brabera.beepngo.protocol.CardData;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.BeepNGoProviderContract.CardTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract.RetailerTable;
import com.brabera.beepngo.utils.LegacyCardImporter;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetMyCardsResponseHandler extends BaseGsonResponseHandler<CardData[]> implements
        CardProtocolToDatabaseConverter.CardAuxDataProvider {
    private static final Logger logger = LoggerFactory.getLogger(GetMyCardsResponseHandler.class);

    private final HashMap<String, Long> mRetailerMap = new HashMap<String, Long>();
    private final HashMap<String, Integer> mNotFoundRetailerMap = new HashMap<String, Integer>();
    private boolean mNeedToSyncRetailers = false;

    @Override
    public void processResponse(Context context, CardData[] cards) throws RemoteException, OperationApplicationException {
        ContentResolver cr = context.getContentResolver();
        ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();

        long start = SystemClock.elapsedRealtime();

        // get list of all retailers
        this.mNeedToSyncRetailers = false;
        mRetailerMap.clear();
        Cursor c = cr.query(RetailerTable.CONTENT_URI, new String[]{"_id", "server_id"}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    // Columns are _id then server_id, so the key is column 1.
                    mRetailerMap.put(c.getString(1), c.getLong(0));
                } while (c.moveToNext());
            }
            c.close();
        }
        mNotFoundRetailerMap.clear();

        // unset the 'synced_server' flag of all cards whose card_sync_status is not 1
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(CardTable.CONTENT_URI);
        builder.withValue("synced_server", false);
        // Cards with status 1 are skipped both here and in the delete, so they stay whether or not
        // the server returns them.
        builder.withSelection("card_sync_status!=1", null);
        opList.add(builder.build());

        for (CardData card : cards) {
            CardProtocolToDatabaseConverter.processCardData(opList, card, this);
        }

        //delete outdated cards
        builder = ContentProviderOperation.newDelete(CardTable.CONTENT_URI);
        // Deletes cards the server did not return, except those with status 1; as the last
        // operation, its count is the final result.
        builder.withSelection("synced_server=0 AND card_sync_status!=1", null);
        opList.add(builder.build());

        ContentProviderResult[] results = BeepNGoProviderContract.applyBatch(cr, opList, logger);
        long duration = SystemClock.elapsedRealtime() - start;
        logger.info("::processMyCardsResponse {} Processed, {} Deleted, {} ms", cards.length, results[results.length - 1].count, duration);

        // Set through setRetailerIdBackReferenceIndex when a card names a retailer missing from
        // the database.
        if (mNeedToSyncRetailers) {
            // in case we're waiting to sync retailers, go ahead and sync them now
            logger.info("::processMyCardsResponse Syncing Retailers because at least one Retailer was not found.");
            SyncManager.getInstance(context).syncRetailers(true);
        }

        // Runs after the batch is applied, so it sees the synced card table.
        LegacyCardImporter.checkForImport(context);
    }

    @Override
    public Long getRetailerIdFromServerId(String serverId) {
        // Returns null when the retailer was not in the table at the start of processResponse.
        return mRetailerMap.get(serverId);
    }

    @Override
    public Integer getRetailerIdBackReferenceIndex(String serverId) {
        // Null means no stub has been recorded for this retailer yet, and a warning is logged on
        // each such lookup.
        Integer retailerBackReference = mNotFoundRetailerMap.get(serverId);
        if ( retailerBackReference == null ) {
            logger.warn("Retailer record not found when syncing cards. Server retailer id: {}", serverId);
        }
        return retailerBackReference;
    }

    @Override
    public void setRetailerIdBackReferenceIndex(String serverId, Integer backRef) {
        // Records the opList index of the stub retailer so later cards reuse it, and schedules a
        // retailer sync.
        mNotFoundRetailerMap.put(serverId, backRef);
        mNeedToSyncRetailers = true;
    }
}
