/*
 * Replaces the local carded and favorite-capable retailers with the full server list in one batch.
 * Those rows are unflagged first, each server retailer is written with synced_server set, and
 * every unflagged row is then deleted. Afterwards the favorite-store count for the banner is
 * recomputed from the table.
 */
package com.brabera.beepngo.protocol.responsehandler;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.brabera.beepngo.offers.BannerCountManager;
import com.brabera.beepngo.protocol.RetailerData;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.BeepNGoProviderContract.RetailerTable;
import com.brabera.beepngo.sync.TimestampsManager;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetAllRetailersResponseHandler extends BaseGsonResponseHandler<RetailerData[]> {
    private static final Logger logger = LoggerFactory.getLogger(GetAllRetailersResponseHandler.class);

    @Override
    public void processResponse(Context context, RetailerData[] retailers) throws RemoteException, OperationApplicationException {
        ContentResolver cr = context.getContentResolver();
        ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();

        // unset the 'synced_server' flag of all carded and favorite retailers in database
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(RetailerTable.CONTENT_URI);
        // Only carded or favorite-capable rows are unflagged here. Other retailers keep their
        // current flag, so the delete below removes them only if their flag is already 0.
        builder.withValue("synced_server", false);
        builder.withSelection("can_favorite=1 OR has_card=1", null);
        opList.add(builder.build());

        // Each server retailer goes through the insert-or-update URI with synced_server=1, which
        // keeps its row out of the delete at the end of the batch.
        Uri retailersUri = BeepNGoProviderContract.withInsertOrUpdate(RetailerTable.CONTENT_URI);
        int numFavs = 0;
        boolean hasNotEmpty = false;
        for (RetailerData retailer : retailers) {
            ContentValues values = new ContentValues();
            values.put("synced_server", true);
            values.put("server_id", retailer.getId());
            values.put("name", retailer.getName());
            values.put("has_card", retailer.getHasCards());
            values.put("can_favorite", retailer.getAllowFavorite());
            values.put("card_name", retailer.getCardName());
            values.put("card_image_url", retailer.getCardImageUrl());
            values.put("card_back_image_url", retailer.getCardBackImageUrl());
            values.put("gift_card_image_url", retailer.getGiftCardImageUrl());
            values.put("gift_card_back_image_url", retailer.getGiftCardBackImageUrl());
            values.put("card_color", retailer.getCardColor());
            values.put("is_favorite", retailer.getIsFavorite());
            values.put("logo_url", retailer.getLogoUrl());
            values.put("allow_manual_entry", retailer.getAllowManualEntry());
            builder = ContentProviderOperation.newInsert(retailersUri);
            builder.withValues(values);
            opList.add(builder.build());
            // Counts only server-side favorites and is used just for the log; it is replaced below
            // by a database count that includes client-only favorites.
            if (retailer.getIsFavorite()) numFavs++;
            // An empty response leaves this false, so the retailers sync timestamp is not reset.
            hasNotEmpty = true;
        }

        // delete all retailers that were not synced from the server
        builder = ContentProviderOperation.newDelete(RetailerTable.CONTENT_URI);
        // The delete is the last operation, so its row count is the last entry in results, as the
        // log reads it.
        builder.withSelection("synced_server=0", null);
        opList.add(builder.build());

        ContentProviderResult[] results = BeepNGoProviderContract.applyBatch(cr, opList, logger);
        logger.debug("::processResponse processed {}, deleted {}, favs:{}",
                retailers.length,
                results[results.length - 1].count,
                numFavs
        );

        if (hasNotEmpty) {
            TimestampsManager.getInstance(context).resetRetailersSync();
        }

        // A row counts when either favorite column is set. For example, is_favorite 0 plus
        // is_favorite_client_only 1 gives 1, which is greater than 0.
        Cursor c = cr.query(
                RetailerTable.CONTENT_URI,
                new String[]{"COUNT(_id) AS _count"},
                "can_favorite=1 AND (is_favorite + is_favorite_client_only) > 0",
                null, null
        );
        if (c != null) {
            if (c.moveToFirst()) {
                numFavs = c.getInt(0);
                logger.info("Updating favorite count to:{}", numFavs);

                BannerCountManager.getInstance(context).setFavoriteStoreCount(numFavs);
            }
            c.close();
        }
    }
}
