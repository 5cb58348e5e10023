/*
 * Defines the RETAILER_LOCATION table as a singleton over BaseTable, keyed by server_id. It later
 * gained address parts and geofence fields, and its upgrade methods add indexes, a delete trigger
 * and data moves for older schemas. Geofence rows from the GEOFENCE table are copied in here, and
 * each location's retailer_id is resolved through CARD by card_server_id.
 */
package com.brabera.beepngo.provider.tables;

import android.database.sqlite.SQLiteDatabase;

import com.brabera.beepngo.provider.BaseTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.NotifyContext;

import java.util.ArrayList;

public class RetailerLocation extends BaseTable {
    private static final String[] keyColumns = {"server_id"};

    private static class InstanceHolder {
        public static final RetailerLocation INSTANCE = new RetailerLocation();
    }

    public static RetailerLocation getInstance() {
        return InstanceHolder.INSTANCE;
    }

    protected RetailerLocation() {
        super("RETAILER_LOCATION", BeepNGoProviderContract.RetailerLocationTable.CONTENT_URI, BeepNGoProviderContract.RetailerLocationTable.CONTENT_TYPE, BeepNGoProviderContract.RetailerLocationTable.CONTENT_ITEM_TYPE);
    }

    @Override
    protected Column[] getColumns() {
        return new Column[]{new IdColumn(4), new IntegerColumn("retailer_id", 4), new TextColumn("server_id", 4), new TextColumn("address", 4), new TextColumn("addr", 92), new TextColumn("city", 92), new TextColumn("state", 92), new TextColumn("zip", 92), new TextColumn("phone", 4), new RealColumn("latitude", 4), new RealColumn("longitude", 4), new TextColumn("card_server_id", 100), new IntegerColumn("wants_geo_fence", 100, 0L), new IntegerColumn("dwell_duration", 100, 120000L), new RealColumn("fence_radius", 100, 200.0), new IntegerColumn("is_fence_registered", 100, 0L), new IntegerColumn("is_rev_geo_set", 100, 1L), new TextColumn("fence_request_id", 100), new IntegerColumn("synced_server", 103, 1L)};
    }

    @Override
    protected String[] getKeyColumns(NotifyContext notifyContext) {
        return keyColumns;
    }

    @Override
    public String[] getIndexes(int fromVersion, int toVersion) {
        ArrayList<String> stmts = null;
        // server_id is given a unique index; retailer_id is given a plain index for lookups by
        // retailer.
        if (fromVersion < 4) {
            stmts = new ArrayList<>();
            stmts.add(createIndex(tableName, "retailer_location_server_id_idx", true, new String[]{"server_id"}));
            stmts.add(createIndex(tableName, "retailer_location_retailer_id_idx", false, new String[]{"retailer_id"}));
        }

        // Versions below 100 get both new indexes. Versions 100 to 106 already have them, so only
        // the fence_request_id index is dropped and rebuilt.
        if (fromVersion < 100) {
            if (stmts == null) {
                stmts = new ArrayList<>();
            }
            stmts.add(createIndex(tableName, "retailer_location_card_server_id_idx", false, new String[]{"card_server_id"}));
            stmts.add(createIndex(tableName, "retailer_location_fence_request_id_idx", false, new String[]{"fence_request_id"}));
        } else if (fromVersion < 107) {
            if (stmts == null) {
                stmts = new ArrayList<>();
            }
            stmts.add(dropIndex("retailer_location_fence_request_id_idx"));
            stmts.add(createIndex(tableName, "retailer_location_fence_request_id_idx", false, new String[]{"fence_request_id"}));
        }
        return statementsOf(stmts);
    }

    @Override
    public String[] getTriggers(int fromVersion, int toVersion) {
        ArrayList<String> stmts = null;
        if (fromVersion < 5) {
            stmts = new ArrayList<>();
            // Deleting a location also removes its offer mappings, just as Retailer's trigger does
            // for the whole retailer.
            stmts.add(createDeleteTrigger(tableName, "retailer_location_delete_trgr",
                    "DELETE FROM OFFER_RETAILER_LOCATION_MAP " +
                            "WHERE retailer_location_id = OLD._id;"));
        }
        return statementsOf(stmts);
    }

    @Override
    public String[] getRebuildStatements(int fromVersion, int toVersion, SQLiteDatabase db) {
        ArrayList<String> stmts = null;
        // Only schemas from 62 to 99 had a GEOFENCE table to copy from. Each fence row becomes a
        // location with wants_geo_fence=1 and is_rev_geo_set=0. base_id becomes card_server_id,
        // and is_registered and request_id fill the two fence columns.
        if (fromVersion < 100 && fromVersion >= 62) {
            stmts = new ArrayList<>();
            // Move the rows of the old GEOFENCE table into this table
            final String legacyGeofenceTableName = "GEOFENCE";
            StringBuilder b = new StringBuilder(512);
            b.append("INSERT INTO ").append(tableName).append(" (");
            b.append("card_server_id").append(',');
            b.append("wants_geo_fence").append(',');
            b.append("dwell_duration").append(',');
            b.append("fence_radius").append(',');
            b.append("is_fence_registered").append(',');
            b.append("fence_request_id").append(',');
            b.append("latitude").append(',');
            b.append("longitude").append(',');
            b.append("is_rev_geo_set").append(',');
            b.append("retailer_id");
            b.append(") SELECT base_id, 1, dwell_duration, fence_radius, is_registered, request_id, latitude, longitude, 0,");
            b.append("CARD").append('.').append("retailer_id");
            // A LEFT JOIN keeps fence rows that have no matching card; those rows get a NULL
            // retailer_id. server_id is not set by this copy.
            b.append(" FROM ").append(legacyGeofenceTableName).append(" LEFT JOIN ");
            b.append("CARD").append(" ON ").append(legacyGeofenceTableName);
            b.append('.').append("base_id").append('=').append("CARD");
            b.append('.').append("server_id");
            b.append(';');
            stmts.add(b.toString());
        } else if (fromVersion < 107 && fromVersion >= 100) {
            stmts = new ArrayList<>();

            // Every row is updated. A row whose card_server_id matches no CARD.server_id gets a
            // NULL retailer_id, because the subquery then returns no row.
            stmts.add("UPDATE RETAILER_LOCATION SET retailer_id=" +
                    "(SELECT CARD.retailer_id " +
                    "FROM CARD " +
                    "WHERE CARD.server_id=RETAILER_LOCATION."
                    + "card_server_id);");
        }
        return statementsOf(stmts);
    }
}
