/*
 * Streams offer records from a server response into the content provider as a mark-and-sweep sync.
 * onPreStreamParsing loads the local category, card and brand ids into lookup maps and queues
 * updates that apply the converter's clear-sync values to offers, videos and plain retailers.
 * processResponse turns each offer into queued operations through
 * OfferProtocolToDatabaseConverter, which calls back into this handler to resolve local ids, and
 * it flushes the queue once it holds 300 entries. onStreamParsingDone applies the rest, deletes
 * rows still unflagged, refreshes geofences if synced retailer locations changed and requests
 * follow-up syncs for any stub records. The maps, counters and flags are instance state shared
 * across these calls, so the three steps must run in that order for each response.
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

import com.brabera.beepngo.geofence.GeofenceManager;
import com.brabera.beepngo.http.sync.SyncManager;
import com.brabera.beepngo.protocol.OfferData;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.BeepNGoProviderContract.BrandTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract.CardTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract.CategoryTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract.OfferTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract.OfferVideoTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract.RetailerLocationTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract.RetailerTable;
import com.brabera.beepngo.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves both as the streaming handler and as the aux-data provider the converter queries. The
 * converter asks it for the local ids of cards, categories and brands, and for the back-reference
 * indexes of stub rows queued in the same batch.
 */
public class GetAllOffersStreamingResponseHandler extends BaseGsonStreamingResponseHandler<OfferData> implements
        OfferProtocolToDatabaseConverter.OfferAuxDataProvider {
    private static final Logger logger = LoggerFactory.getLogger(GetAllOffersStreamingResponseHandler.class);

    /**
     * Pending batch of provider operations; the back-reference indexes stored in the not-found
     * maps are positions in this list.
     */
    private final ArrayList<ContentProviderOperation> mOperationList = new ArrayList<ContentProviderOperation>();

    /**
     * Maps a category server id to its local _id as loaded from the database. The matching
     * not-found map holds, for categories missing locally, the index of the stub insert queued in
     * mOperationList.
     */
    private final HashMap<String, Long> mCategoryMap = new HashMap<String, Long>();
    private final HashMap<String, Integer> mNotFoundCategoryMap = new HashMap<String, Integer>();
    /**
     * Same pairing as the category maps, for cards.
     */
    private final HashMap<String, Long> mCardMap = new HashMap<String, Long>();
    private final HashMap<String, Integer> mNotFoundCardMap = new HashMap<String, Integer>();
    /**
     * Same pairing as the category maps, for brands.
     */
    private final HashMap<String, Long> mBrandMap = new HashMap<String, Long>();
    private final HashMap<String, Integer> mNotFoundBrandMap = new HashMap<String, Integer>();

    /**
     * Set by onHasOpenLoopOffer and saved to UserManager at the end of the stream.
     */
    private boolean mHasOpenloopOffers = false;
    private int mNumProcessed;
    private long mStartTime;
    /**
     * Each of these three flags is set when a stub row had to be queued for a missing id, and each
     * leads to a forced sync of that type at the end.
     */
    private boolean mNeedToSyncCategories = false;
    private boolean mNeedToSyncCards = false;
    private boolean mNeedToSyncBrands = false;
    /**
     * Baseline of MAX(_id) and COUNT(_id) for synced retailer locations, compared after the sweep.
     * It keeps -1 and 0 if the query returns no cursor or no row.
     */
    private long[] mRetailerLocationData = new long[] {
            -1, // MAX(_id)
            0 // COUNT(_id)
    };

    public GetAllOffersStreamingResponseHandler(Context context) {
        super(context);
    }

    @Override
    protected Class<OfferData> getGsonItemClass() {
        return OfferData.class;
    }

    @Override
    protected void onPreStreamParsing(Context context) throws RemoteException, OperationApplicationException {
        super.onPreStreamParsing(context);

        reportMemoryUsage(logger);

        // mStartTime and mNumProcessed are reset here so the final log line covers only this
        // response.
        mStartTime = SystemClock.elapsedRealtime();
        mNumProcessed = 0; // number of offers processed
        mHasOpenloopOffers = false;

        // first, clean up the operation list, and category map
        mOperationList.clear();

        mCategoryMap.clear();
        mNotFoundCategoryMap.clear();

        // get list of all categories, which will be used as a guide to process all offers
        ContentResolver cr = context.getContentResolver();
        // Columns are _id then server_id, so the map key is column 1; the card and brand queries
        // below use the reverse order.
        Cursor c = cr.query(CategoryTable.CONTENT_URI, new String[] {"_id", "server_id"}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    mCategoryMap.put(c.getString(1), c.getLong(0));
                } while (c.moveToNext());
            }
            c.close();
        }

        // same thing for cards
        mCardMap.clear();
        mNotFoundCardMap.clear();

        // get list of all cards, which will be used as a guide to process all offers
        c = cr.query(CardTable.CONTENT_URI, new String[] {"server_id", "_id"}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    mCardMap.put(c.getString(0), c.getLong(1));
                } while (c.moveToNext());
            }
            c.close();
        }

        // and for brands
        mBrandMap.clear();
        mNotFoundBrandMap.clear();

        // get list of all brands, which will be used as a guide to process all offers
        c = cr.query(BrandTable.CONTENT_URI, new String[] {"server_id", "_id"}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    mBrandMap.put(c.getString(0), c.getLong(1));
                } while (c.moveToNext());
            }
            c.close();
        }

        // Snapshot taken before any operation is applied, so the comparison in onStreamParsingDone
        // reflects changes made by this response.
        mRetailerLocationData = getMaxRetailerLocationId(context);

        // No selection, so every offer row gets the clear-sync values. Offers not flagged again
        // during the stream are removed by the synced_server=0 delete in onStreamParsingDone.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(OfferTable.CONTENT_URI);
        builder.withValues(OfferProtocolToDatabaseConverter.sClearServerSyncValues);
        mOperationList.add(builder.build());

        // unset the synced_server flags for Retailers with no cards and are not favorites
        builder = ContentProviderOperation.newUpdate(RetailerTable.CONTENT_URI);
        builder.withValues(OfferProtocolToDatabaseConverter.sClearServerSyncValues);
        // Retailers that have a card or can be favorited are left alone here, so the retailer
        // delete at the end cannot remove them.
        builder.withSelection("has_card=0 AND can_favorite=0", null);
        mOperationList.add(builder.build());

        builder = ContentProviderOperation.newUpdate(OfferVideoTable.CONTENT_URI);
        builder.withValues(OfferProtocolToDatabaseConverter.sClearServerSyncValues);
        mOperationList.add(builder.build());
    }

    @Override
    protected void onStreamParsingDone(Context context) throws RemoteException, OperationApplicationException {
        super.onStreamParsingDone(context);

        ContentResolver cr = context.getContentResolver();
        // The final partial batch is applied before the deletes, so offers from the last few
        // records are flagged before the sweep runs.
        BeepNGoProviderContract.applyBatch(cr, mOperationList, logger);

        // remove all elements from database that no longer appear on the server
        int numVideosDeleted = cr.delete(OfferVideoTable.CONTENT_URI, "synced_server=0", null);

        // A retailer is removed only if it is unflagged and also has no card, cannot be favorited
        // and has geofence_offers=0.
        int numRetailersDeleted = cr.delete(RetailerTable.CONTENT_URI,
                "can_favorite=0 AND has_card=0 AND synced_server=0 AND geofence_offers=0", null
        );

        int numOffersDeleted = cr.delete(OfferTable.CONTENT_URI, "synced_server=0", null);

        boolean geofencingEnabled = UserManager.getInstance(context).isLocationOffersEnabled();
        // Call GeofenceManager only if location offers are enabled
        if (geofencingEnabled) {
            // Recomputed after the deletes. For example, old (120, 40) against new (120, 38)
            // differ in count, so geofences are refreshed even though the max id is unchanged.
            long[] maxRetailerLocationId = getMaxRetailerLocationId(context);
            // Call GeofenceManager only if something changed
            if ((maxRetailerLocationId[0] != mRetailerLocationData[0]) || (maxRetailerLocationId[1] != mRetailerLocationData[1])) {

                logger.debug("Calling GeofenceManager::syncGeoLocationsFromDb due to changed retailer locations. " +
                        "oldMax:{} newMax:{} oldCount:{} newCount:{}",
                        mRetailerLocationData[0], maxRetailerLocationId[0],
                        mRetailerLocationData[1], maxRetailerLocationId[1]
                );

                GeofenceManager.getInstance(context).refresh();
            }
        }

        long duration = SystemClock.elapsedRealtime() - mStartTime;
        logger.debug("processResponse: got {} offers; deleted: videos:{}, retailers:{}, offers:{} in {}ms;{}{}{}{}",
                mNumProcessed, numVideosDeleted, numRetailersDeleted, numOffersDeleted, duration,
                mNeedToSyncCards ? " +mNeedToSyncCards" : "",
                mNeedToSyncCategories ? " +mNeedToSyncCategories" : "",
                mNeedToSyncBrands ? " +mNeedToSyncBrands" : ""
        );
        // Each forced sync is requested only after the batch holding its stub rows has been
        // applied.
        if (mNeedToSyncCards) {
            SyncManager.getInstance(context).syncCards(true);
        }

        if (mNeedToSyncCategories) {
            SyncManager.getInstance(context).syncCategories(true);
        }

        if (mNeedToSyncBrands) {
            SyncManager.getInstance(context).syncBrands(true);
        }

        // Stores the open-loop flag, which onHasOpenLoopOffer sets during the stream.
        UserManager.getInstance(context).setHasOpenloopOffersInDb(mHasOpenloopOffers);
    }

    @Override
    public void processResponse(Context context, OfferData brand) throws RemoteException, OperationApplicationException {
        // The converter appends this offer's operations to mOperationList and may call the lookup
        // and back-reference methods below.
        OfferProtocolToDatabaseConverter.processOfferData(context, mOperationList, brand, this);

        mNumProcessed += 1;

        // once the batch gets large, flush it to the database
        if (mOperationList.size() >= 300) {
            ContentProviderResult[] results = BeepNGoProviderContract.applyBatch(context.getContentResolver(), mOperationList, logger);
            // Back-reference indexes in the not-found maps pointed at positions in the batch just
            // applied, so all three map pairs are updated from this batch's results before later
            // offers use them.
            updateMapWithResults(results, mCategoryMap, mNotFoundCategoryMap);
            updateMapWithResults(results, mCardMap, mNotFoundCardMap);
            updateMapWithResults(results, mBrandMap, mNotFoundBrandMap);

            // Requests a collection and logs memory after each flush, tracking memory use across
            // large responses.
            System.gc();
            reportMemoryUsage(logger);
        }
    }

    /**
     * Returns MAX(_id) and COUNT(_id) for all synced RetailerLocations.
     * @return an array of size 2 containing MAX(_id) and COUNT(_id)
     */
    private long[] getMaxRetailerLocationId(Context context) {
        // These defaults are returned unchanged when the cursor is null or has no row.
        long[] result = new long[]{
                -1,     // MAX(_id)
                0       // COUNT(_id)
        };
        // Only locations with a server_id are counted, so rows without one do not trigger a
        // geofence refresh.
        Cursor c = context.getContentResolver().query(
                RetailerLocationTable.CONTENT_URI,
                new String[]{"MAX(_id)", "COUNT(_id)"},
                "server_id IS NOT NULL",
                null,
                null
        );
        if (c != null) {
            if (c.moveToFirst()) {
                result[0] = c.getLong(0);
                result[1] = c.getLong(1);
            }
            c.close();
        }
        return result;
    }

    @Override
    public Long getCardIdFromServerId(String serverId) {
        // Returns null for a card not in the database at onPreStreamParsing or after a flush has
        // updated the maps.
        return mCardMap.get(serverId);
    }

    @Override
    public Integer getCardIdBackReferenceIndex(String serverId) {
        return mNotFoundCardMap.get(serverId);
    }

    @Override
    public void setCardIdBackReferenceIndex(String serverId, Integer backRef) {
        // Records the mOperationList index of the stub card insert, so later offers with the same
        // card reuse it, and marks cards for a forced sync.
        logger.warn("Card with server id {} not found while syncing offers. " +
                 "Adding stub card record.", serverId);
        mNotFoundCardMap.put(serverId, backRef);
        mNeedToSyncCards = true;
    }

    @Override
    public Long getCategoryIdFromServerId(String serverId) {
        return mCategoryMap.get(serverId);
    }

    @Override
    public Integer getCategoryIdBackReferenceIndex(String serverId) {
        return mNotFoundCategoryMap.get(serverId);
    }

    @Override
    public void setCategoryIdBackReferenceIndex(String serverId, Integer backRef) {
        logger.warn("Category with server id {} not found while syncing offers. " +
                 "Adding stub category record.", serverId);
        // Records the stub category's operation index and marks categories for a forced sync.
        mNotFoundCategoryMap.put(serverId, backRef);
        mNeedToSyncCategories = true;
    }

    @Override
    public Long getBrandIdFromServerId(String serverId) {
        return mBrandMap.get(serverId);
    }

    @Override
    public Integer getBrandIdBackReferenceIndex(String serverId) {
        return mNotFoundBrandMap.get(serverId);
    }

    @Override
    public void setBrandIdBackReferenceIndex(String serverId, Integer backRef) {
        logger.warn("Brand with server id {} not found while syncing offers. " +
                "Adding stub brand record.", serverId);
        // Records the stub brand's operation index and marks brands for a forced sync.
        mNotFoundBrandMap.put(serverId, backRef);
        mNeedToSyncBrands = true;
    }

    @Override
    public void onHasOpenLoopOffer() {
        mHasOpenloopOffers = true;
    }
}
