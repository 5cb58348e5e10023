/*
 * Defines the RETAILER table and its schema upgrades, as a singleton over BaseTable. The
 * getIndexes, getTriggers and getRebuildStatements methods each return SQL for a given
 * fromVersion, back-filling rows that existed before a column was added. Triggers keep
 * RETAILER_LOCATION, OFFER_RETAILER_LOCATION_MAP, CARD and the CARD_RETAILER_FTS search index
 * consistent when a retailer is deleted or renamed. The insert and update methods recompute
 * name_key whenever a name is written, so the stored key always follows the stored name.
 */
package com.brabera.beepngo.provider.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brabera.beepngo.provider.BaseTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.NotifyContext;
import com.brabera.beepngo.provider.SearchQueryUtils;

import java.util.ArrayList;

public class Retailer extends BaseTable {
    /**
     * Rows are matched on server_id, which the index below also makes unique.
     */
    private static final String[] keyColumns = {"server_id"};

    private static class InstanceHolder {
        public static final Retailer INSTANCE = new Retailer();
    }

    public static Retailer getInstance() {
        return InstanceHolder.INSTANCE;
    }

    protected Retailer() {
        super("RETAILER", BeepNGoProviderContract.RetailerTable.CONTENT_URI, BeepNGoProviderContract.RetailerTable.CONTENT_TYPE, BeepNGoProviderContract.RetailerTable.CONTENT_ITEM_TYPE);
    }

    @Override
    protected Column[] getColumns() {
        // name_key carries 96 and geofence_offers carries 107, the same numbers that gate their
        // back-fills in getRebuildStatements.
        return new Column[]{new IdColumn(4), new IntegerColumn("synced_server", 6, 1L), new TextColumn("server_id", 4), new TextColumn("name", 4), new IntegerColumn("has_card", 4, 0L), new IntegerColumn("can_favorite", 4, 0L), new IntegerColumn("is_favorite", 4, 0L), new IntegerColumn("is_favorite_client_only", 9, 0L), new TextColumn("card_name", 4), new TextColumn("logo_url", 4), new TextColumn("card_image_url", 4), new TextColumn("card_back_image_url", 6), new IntegerColumn("card_color", 4), new IntegerColumn("allow_manual_entry", 54, 0L), new TextColumn("gift_card_image_url", 80), new TextColumn("gift_card_back_image_url", 80), new IntegerColumn("browse_timestamp", 83, 0L), new TextColumn("name_key", 96), new IntegerColumn("geofence_offers", 107, 0L)};
    }

    @Override
    public String[] getIndexes(int fromVersion, int toVersion) {
        ArrayList<String> stmts = null;
        // This is a unique index, so two retailers cannot share a server_id.
        if (fromVersion < 4) {
            stmts = new ArrayList<>();
            stmts.add(createIndex(tableName, "retailer_server_id_idx", true, new String[]{"server_id"}));
        }

        return statementsOf(stmts);
    }

    @Override
    public String[] getTriggers(int fromVersion, int toVersion) {
        ArrayList<String> stmts = null;
        // Each trigger is dropped before it is created, so the statements also replace a trigger
        // made by an earlier schema.
        if (fromVersion < 47) {
            stmts = new ArrayList<>();
            stmts.add(dropTrigger("retailer_delete_trigger"));
            // Order matters here: the FTS update finds the retailer's cards through
            // CARD.retailer_id, so it must run before the last statement sets that column to NULL.
            stmts.add(createDeleteTrigger(tableName, "retailer_delete_trigger",
                    "DELETE FROM RETAILER_LOCATION WHERE retailer_id = OLD._id;",
                    "DELETE FROM OFFER_RETAILER_LOCATION_MAP WHERE retailer_id = OLD._id;",
                    "UPDATE CARD_RETAILER_FTS SET fts_retailer_name=NULL "
                    + "WHERE docid IN (SELECT _id FROM CARD WHERE retailer_id=OLD._id);",
                    "UPDATE CARD SET retailer_id = NULL WHERE retailer_id = OLD._id;"));

            stmts.add(dropTrigger("retailer_update_card_fts_trigger"));
            // Fires only when name changes and copies the new name into the search index of every
            // card linked to this retailer.
            stmts.add(createUpdateTrigger(tableName, new String[]{"name"},
                    "retailer_update_card_fts_trigger",
                    "UPDATE CARD_RETAILER_FTS SET fts_retailer_name=NEW.name "
                    + "WHERE docid IN (SELECT _id FROM CARD WHERE "
                    + "retailer_id=NEW._id);"));
        }
        return statementsOf(stmts);
    }

    @Override
    public String[] getRebuildStatements(int fromVersion, int toVersion, SQLiteDatabase db) {
        ArrayList<String> stmts = null;
        // The current rows are read now, and one UPDATE with a literal name_key is produced per
        // row; the caller runs these statements. An empty table yields an empty list.
        if (fromVersion < 96) {
            stmts = new ArrayList<>();

            // Fill name_key for the retailers already stored
            Cursor c = null;
            try {
                c = db.query("RETAILER", new String[]{"_id", "name"}, null, null, null, null, null);
                if (c != null && c.moveToFirst()) {
                    do {
                        long id = c.getLong(0);
                        String name = c.getString(1);
                        stmts.add("UPDATE RETAILER SET "
                                + "name_key='" + SearchQueryUtils.stripNonAlphanumeric(name) + "' " +
                                "WHERE _id=" + id);
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        if (fromVersion < 107) {
            if (stmts == null) {
                stmts = new ArrayList<>();
            }

            // The sum is above zero when either favorite flag is set. For example, is_favorite=0
            // and is_favorite_client_only=1 gives 1, so geofence_offers becomes 1.
            stmts.add("UPDATE RETAILER SET geofence_offers=1 " +
                    "WHERE (is_favorite+is_favorite_client_only)>0;");
            // From version 100 onward, fence data is read from RETAILER_LOCATION.card_server_id;
            // from 62 to 99 it is read from the GEOFENCE table; below 62 only favorites are
            // flagged. For example, fromVersion 80 gets the name_key back-fill, the favorites
            // update and the GEOFENCE subquery.
            if (fromVersion >= 100) {
                String subQuerySql = "SELECT CARD.retailer_id"
                        + " FROM RETAILER_LOCATION INNER JOIN CARD ON "
                        + "CARD.server_id=RETAILER_LOCATION."
                        + "card_server_id AND CARD."
                        + "retailer_id=RETAILER._id";
                stmts.add("UPDATE RETAILER SET geofence_offers=1 WHERE "
                        + "_id IN (" + subQuerySql + ");");
            } else if (fromVersion >= 62) {
                final String legacyTableName = "GEOFENCE";

                String subQuerySql = "SELECT CARD.retailer_id"
                        + " FROM CARD INNER JOIN " + legacyTableName + " ON "
                        + "CARD.server_id=" + legacyTableName + ".base_id"
                        + " AND CARD.retailer_id=RETAILER._id";
                stmts.add("UPDATE RETAILER SET geofence_offers=1 WHERE "
                        + "_id IN (" + subQuerySql + ");");
            }
        }
        return statementsOf(stmts);
    }

    @Override
    protected String[] getKeyColumns(NotifyContext notifyContext) {
        return keyColumns;
    }

    @Override
    public long insert(NotifyContext notifyContext, ContentValues values) {
        // Both insert and update pass their values through addNameKey, so every write path keeps
        // name_key current.
        return super.insert(notifyContext, addNameKey(values));
    }

    @Override
    public int update(NotifyContext notifyContext, ContentValues values, String where, String[] selectionArgs) {
        return super.update(notifyContext, addNameKey(values), where, selectionArgs);
    }

    // Keeps name_key in step with a written name
    private ContentValues addNameKey(ContentValues values) {
        // Copies the values only when a name is present, so the caller's object is never changed.
        // An update without a name leaves the stored name_key as it is.
        if (values.containsKey("name")) {
            ContentValues mutableValues = new ContentValues(values);
            String name = mutableValues.getAsString("name");
            mutableValues.put("name_key",
                    SearchQueryUtils.stripNonAlphanumeric(name));
            return mutableValues;
        }
        return values;
    }
}
