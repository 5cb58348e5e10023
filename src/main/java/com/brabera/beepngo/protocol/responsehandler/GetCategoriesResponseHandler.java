/*
 * Syncs the full category tree from the server into the category table in one batch. Server ids
 * are first mapped to local _ids, and every non-local category is unflagged. Each server category
 * is then written with synced_server set, and its parent_id is filled with the local _id when the
 * parent exists, or else with a back reference to an insert queued earlier in the batch. Rows
 * still unflagged are deleted, the sync timestamp is reset for non-empty responses and the
 * favorite-category count is recomputed.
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
import android.os.SystemClock;
import android.text.TextUtils;

import com.brabera.beepngo.offers.BannerCountManager;
import com.brabera.beepngo.protocol.CategoryData;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.BeepNGoProviderContract.CategoryTable;
import com.brabera.beepngo.sync.TimestampsManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetCategoriesResponseHandler extends BaseGsonResponseHandler<CategoryData[]> {
    private static final Logger logger = LoggerFactory.getLogger(GetCategoriesResponseHandler.class);

    @Override
    public void processResponse(Context context, CategoryData[] pCategories) throws RemoteException, OperationApplicationException {
        ContentResolver cr = context.getContentResolver();
        ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();

        long start = SystemClock.elapsedRealtime();
        // Snapshot of rows before the batch, so categories inserted by this batch are never found
        // here.
        final HashMap<String, Long> categoryMap = new HashMap<String, Long>();

        // get list of all categories
        Cursor c = context.getContentResolver().query(CategoryTable.CONTENT_URI, new String[]{"server_id", "_id"}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    categoryMap.put(c.getString(0), c.getLong(1));
                } while (c.moveToNext());
            }
            c.close();
        }

        // Maps a server id to the opList index of the insert, real or stub, queued for that
        // category in this batch.
        HashMap<String, Integer> parentCategoryMap = new HashMap<String, Integer>();

        // unset the 'synced_server' flag of all categories that are server categories
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(CategoryTable.CONTENT_URI);
        builder.withValue("synced_server", false);
        // Rows whose server_id is "<local>" keep their flag and so survive the delete at the end.
        builder.withSelection("server_id!=?", new String[]{"<local>"});
        opList.add(builder.build());

        Uri categoriesUri = BeepNGoProviderContract.withInsertOrUpdate(CategoryTable.CONTENT_URI);
        boolean hasNotEmpty = false;
        for (CategoryData gsonCategory : pCategories) {
            ContentValues categoryValues = new ContentValues();
            categoryValues.put("synced_server", true);
            // The id is turned into a plain decimal string, such as 42 to "42", the same form used
            // for parent_server_id keys.
            String gsonCategoryId = Integer.toString(gsonCategory.getId().intValue());
            categoryValues.put("server_id", gsonCategoryId);
            categoryValues.put("can_favorite", gsonCategory.getAllowFavorite());
            categoryValues.put("is_favorite", gsonCategory.getIsFavorite());
            categoryValues.put("name", gsonCategory.getName());
            categoryValues.put("image_url", gsonCategory.getImageUrl());
            String defaultName = gsonCategory.getDefaultName();
            // A null or empty default name falls back to the category's name.
            if (TextUtils.isEmpty(defaultName)) {
                defaultName = gsonCategory.getName();
            }
            categoryValues.put("default_name", defaultName);
            Integer parentId = gsonCategory.getParentId();
            String parentCategoryServerId;
            // A parent id of null or 0 both mean top level, which stores a null parent_server_id
            // and a null parent_id.
            if (parentId != null && parentId != 0) {
                parentCategoryServerId = parentId.toString();
            } else {
                parentCategoryServerId = null;
            }
            categoryValues.put("parent_server_id", parentCategoryServerId);

            builder = ContentProviderOperation.newInsert(categoriesUri);
            Long dbParentCategoryId = null;
            Integer parentCategoryBackref = null;
            if (!TextUtils.isEmpty(parentCategoryServerId)) {
                // Parent lookup order is the database snapshot first, then an insert already
                // queued in this batch, and last a new stub.
                dbParentCategoryId = categoryMap.get(parentCategoryServerId);
                if (dbParentCategoryId != null) {
                    categoryValues.put("parent_id", dbParentCategoryId);
                } else {
                    parentCategoryBackref = parentCategoryMap.get(parentCategoryServerId);
                    if (parentCategoryBackref == null) {
                        // stub parent category
                        ContentProviderOperation.Builder stubBuilder = ContentProviderOperation.newInsert(categoriesUri);
                        stubBuilder.withValue("server_id", parentCategoryServerId);
                        stubBuilder.withValue("synced_server", true);
                        // The index is taken before the add, so it equals the stub's position in
                        // opList.
                        parentCategoryBackref = opList.size();
                        opList.add(stubBuilder.build());
                        parentCategoryMap.put(parentCategoryServerId, parentCategoryBackref);
                    }
                    // The parent's _id is taken from that earlier operation's result. For example,
                    // with [A (parent 7), B (id 7)] and 7 unknown: the unflag update is 0, the
                    // stub is 1, A is 2 and refers to 1, and B is 3, which replaces the map entry
                    // for "7".
                    builder.withValueBackReference("parent_id", parentCategoryBackref);
                }
            } else {
                categoryValues.putNull("parent_id");
            }
            builder.withValues(categoryValues);
            // Recorded before the add, so the size is this insert's index, and later children with
            // this parent can refer to it.
            parentCategoryMap.put(gsonCategoryId, opList.size());
            opList.add(builder.build());

            hasNotEmpty = true;
        }

        // The delete is last, so its count is the final entry in results, as the log reads it.
        builder = ContentProviderOperation.newDelete(CategoryTable.CONTENT_URI);
        builder.withSelection("synced_server=0", null);
        opList.add(builder.build());

        ContentProviderResult[] results = BeepNGoProviderContract.applyBatch(cr, opList, logger);
        long duration = SystemClock.elapsedRealtime() - start;
        logger.debug("::processAllCategoriesResponse {} Processed, {} Deleted, {} ms", pCategories.length, results[results.length - 1].count, duration);

        if (hasNotEmpty) {
            TimestampsManager.getInstance(context).resetCategoriesSync();
        }

        // A category counts as a favorite if it can be favorited and either favorite column is
        // set.
        c = cr.query(
                CategoryTable.CONTENT_URI,
                new String[]{"COUNT(_id) AS _count"},
                "can_favorite=1 AND (is_favorite + is_favorite_client_only) > 0",
                null, null
        );
        if (c != null) {
            if (c.moveToFirst()) {
                int numFavs = c.getInt(0);

                BannerCountManager.getInstance(context).setFavoriteCategoryCount(numFavs);
            }
            c.close();
        }
    }
}
