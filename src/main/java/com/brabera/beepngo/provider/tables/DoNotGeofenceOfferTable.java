/*
 * Defines the DO_NOT_GEOFENCE_OFFER singleton table, a list of offer server IDs introduced at
 * version 108. It has a unique index on that ID and uses offer_server_id as its key column.
 */
package com.brabera.beepngo.provider.tables;

import com.brabera.beepngo.provider.BaseTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.NotifyContext;

import java.util.ArrayList;

public class DoNotGeofenceOfferTable extends BaseTable {

    private DoNotGeofenceOfferTable() {
        super("DO_NOT_GEOFENCE_OFFER",
              BeepNGoProviderContract.DoNotGeofenceOfferTable.CONTENT_URI,
              BeepNGoProviderContract.DoNotGeofenceOfferTable.CONTENT_TYPE,
              BeepNGoProviderContract.DoNotGeofenceOfferTable.CONTENT_ITEM_TYPE);
    }

    public static DoNotGeofenceOfferTable getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    protected Column[] getColumns() {
        return new Column[] {
            new IdColumn(108),
            new TextColumn("offer_server_id", 108),
        };
    }

    @Override
    public String[] getIndexes(int oldVersion, int newVersion) {
        ArrayList<String> upgrades = null;

        // Drop the offer server id index, then create it as unique
        if (oldVersion < 108) {
            upgrades = new ArrayList<>();

            // Dropping by the same name before creating replaces any earlier index of that name.
            // The unique version then allows each offer_server_id to appear only once.
            upgrades.add(dropIndex("do_not_geofence_offer_server_id_idx"));
            upgrades.add(createIndex(
                getTableName(), "do_not_geofence_offer_server_id_idx", true,
                new String[] {"offer_server_id"}));
        }

        return statementsOf(upgrades);
    }

    @Override
    protected String[] getKeyColumns(NotifyContext context) {
        // Rows are keyed by offer_server_id, the column covered by the unique index.
        return new String[] {"offer_server_id"};
    }

    private static class InstanceHolder {
        public static final DoNotGeofenceOfferTable INSTANCE = new DoNotGeofenceOfferTable();
    }
}
