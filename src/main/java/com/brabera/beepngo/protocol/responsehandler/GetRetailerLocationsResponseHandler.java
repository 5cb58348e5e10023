/*
 * Mirrors a server list of retailers and their locations into the app's content provider in one
 * batch of operations. The batch first sets synced_server to 0 on every retailer location row. It
 * then inserts or updates each retailer and its locations with synced_server 1, and finally
 * deletes orphaned location rows still flagged 0. Afterwards, if location offers are enabled, the
 * deleted count and the largest location _id before and after the batch decide whether
 * GeofenceManager is refreshed.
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

import com.brabera.beepngo.geofence.GeofenceManager;
import com.brabera.beepngo.geofence.GeoLocation;
import com.brabera.beepngo.protocol.RetailerLocationData;
import com.brabera.beepngo.protocol.RetailerLocationResponseData;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.BeepNGoProviderContract.OrphanRetailerLocationView;
import com.brabera.beepngo.provider.BeepNGoProviderContract.RetailerLocationTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract.RetailerTable;
import com.brabera.beepngo.user.UserManager;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Response handler whose payload is an array of retailer records, each optionally carrying an
 * array of locations.
 */
public class GetRetailerLocationsResponseHandler extends
        BaseGsonResponseHandler<RetailerLocationResponseData[]> {
    private static final Logger logger = LoggerFactory.getLogger(GetRetailerLocationsResponseHandler.class);

    /**
     * Insert operations go to this withInsertOrUpdate-wrapped URI, so a retailer row that already
     * exists is handled by the provider rather than inserted twice.
     */
    private final static Uri RETAILER_INSERT_URI =
            BeepNGoProviderContract.withInsertOrUpdate(RetailerTable.CONTENT_URI);

    private final static Uri RETAILER_LOCATION_INSERT_URI =
            BeepNGoProviderContract.withInsertOrUpdate(RetailerLocationTable.CONTENT_URI);

    @Override
    public void processResponse(Context context, RetailerLocationResponseData[] responseData)
            throws RemoteException, OperationApplicationException {

        final ContentResolver resolver = context.getContentResolver();
        final ArrayList<ContentProviderOperation> operations =
                new ArrayList<ContentProviderOperation>();

        int retailerCount = 0;
        int locationCount = 0;

        // Taken before any operation runs so it can be compared with the value after the batch.
        final long maxLocationId = getMaxRetailerLocationId(context);

        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newUpdate(RetailerLocationTable.CONTENT_URI);
        // This update has no selection, so every existing location row is marked unsynced; only
        // rows re-sent below get flagged back to 1.
        builder.withValue("synced_server", 0);
        operations.add(builder.build());

        // A null response still runs the reset and delete, which removes every orphaned location
        // row.
        if (responseData != null) {
            for (RetailerLocationResponseData data : responseData) {
                // The accumulated list is handed to applyBatch once it holds more than 250
                // operations; retailerInsertIndex is read after this call, from whatever size the
                // list has then.
                if (operations.size() > 250) {
                    BeepNGoProviderContract.applyBatch(resolver, operations, logger);
                }

                builder = ContentProviderOperation.newInsert(RETAILER_INSERT_URI);
                ContentValues retailerValues = new ContentValues();
                retailerValues.put("server_id", data.getId());
                builder.withValues(retailerValues);
                // Position of the retailer insert inside the list, used as the back reference for
                // its locations.
                int retailerInsertIndex = operations.size();
                operations.add(builder.build());

                retailerCount++;

                if (data.getLocations() != null) {
                    RetailerLocationData[] locations = data.getLocations();
                    for (RetailerLocationData location : locations) {
                        builder = ContentProviderOperation.newInsert(RETAILER_LOCATION_INSERT_URI);
                        // retailer_id is filled in at apply time from the result of the retailer
                        // insert at retailerInsertIndex, since the local row id is not known while
                        // building.
                        builder.withValueBackReference("retailer_id",
                                retailerInsertIndex);

                        ContentValues retailerLocationValues = new ContentValues();
                        retailerLocationValues.put("addr",
                                location.getAddr());
                        retailerLocationValues.put("address",
                                location.getAddress());
                        retailerLocationValues.put("city",
                                location.getCity());
                        retailerLocationValues.put("state",
                                location.getState());
                        retailerLocationValues.put("zip",
                                location.getZip());
                        retailerLocationValues.put("server_id",
                                location.getId());
                        // Marks the row as present on the server so the final delete leaves it in
                        // place.
                        retailerLocationValues.put("synced_server", 1);
                        retailerLocationValues.put("phone",
                                location.getPhone());
                        retailerLocationValues.put("latitude",
                                location.getLatitude());
                        retailerLocationValues.put("longitude",
                                location.getLongitude());
                        // Request id is built from the retailer's server id plus the location, so
                        // GeofenceManager can relate a fence to this row.
                        retailerLocationValues.put("fence_request_id",
                                GeoLocation.buildRetailerRequestId(data.getId(), location));

                        builder.withValues(retailerLocationValues);
                        operations.add(builder.build());

                        locationCount++;
                    }
                }
            }
        }

        builder = ContentProviderOperation.newDelete(OrphanRetailerLocationView.CONTENT_URI);
        // Only orphaned rows that were not re-sent in this response match this selection.
        builder.withSelection("synced_server=0", null);
        // Remembered so the deleted row count can be read from the batch results.
        int deleteRowsIndex = operations.size();
        operations.add(builder.build());

        ContentProviderResult[] results =
                BeepNGoProviderContract.applyBatch(resolver, operations, logger);

        long newMaxLocationId = -1;
        if (UserManager.getInstance(context).isLocationOffersEnabled()) {
            // With nothing deleted, a change only shows as a different max _id; e.g. old max 40
            // and new max 42 triggers a refresh, while 40 and 40 skips it.
            if (results[deleteRowsIndex].count.intValue() <= 0) {
                newMaxLocationId = getMaxRetailerLocationId(context);

                if (maxLocationId != newMaxLocationId) {
                    logger.debug("Calling GeofenceManager.syncGeoLocationsFromDb. deleted:{} oldMax:{} newMax:{}",
                            results[deleteRowsIndex].count, maxLocationId, newMaxLocationId);

                    //new location added
                    GeofenceManager.getInstance(context).refresh();
                }

            } else {
                // On this path newMaxLocationId is never queried, so the log shows -1 for it.
                logger.debug("Calling GeofenceManager.syncGeoLocationsFromDb. deleted:{} oldMax:{} newMax:{}",
                        results[deleteRowsIndex].count, maxLocationId, newMaxLocationId);

                //location deleted
                GeofenceManager.getInstance(context).refresh();
            }
        }

        logger.debug("Processed {} retailers, {} retailer locations, {} locations deleted.",
                retailerCount, locationCount, results[deleteRowsIndex].count);
    }

    /**
     * Returns the largest _id among rows that have a server_id, using a MAX(_id) projection; -1
     * comes back only when the query returns no cursor or an empty one.
     */
    private long getMaxRetailerLocationId(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Cursor locationCursor = resolver.query(RetailerLocationTable.CONTENT_URI,
                new String[]{"MAX(_id)"}, "server_id IS NOT NULL",
                null, null);
        long maxLocationId = -1;
        if (locationCursor != null ) {
            if (locationCursor.moveToFirst()) {
                maxLocationId = locationCursor.getLong(0);
            }
            // The cursor is closed whether or not a row was read.
            locationCursor.close();
        }

        return maxLocationId;
    }

}
