/*
 * Defines the BRAND table singleton: columns that all appeared at version 36, a unique index on
 * server_id, and a delete trigger that detaches offers from a removed brand. The index and the
 * trigger are emitted only when upgrading from below 36, the same version that introduced every
 * column.
 */
package com.brabera.beepngo.provider.tables;

import com.brabera.beepngo.provider.BaseTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.NotifyContext;

import java.util.ArrayList;

public class BrandTable extends BaseTable {
    private BrandTable() {
        super("BRAND",
              BeepNGoProviderContract.BrandTable.CONTENT_URI,
              BeepNGoProviderContract.BrandTable.CONTENT_TYPE,
              BeepNGoProviderContract.BrandTable.CONTENT_ITEM_TYPE);
    }

    public static BrandTable getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    protected Column[] getColumns() {
        return new Column[]{
            new IdColumn(36),
            new IntegerColumn("synced_server", 36, 1L),
            new TextColumn("server_id", 36),
            new TextColumn("name", 36),
            new TextColumn("logo_url", 36),
            new TextColumn("manufacturer_name", 36),
            new TextColumn("manufacturer_logo_url", 36),
            new IntegerColumn("can_favorite", 36, 0L),
            new IntegerColumn("is_favorite", 36, 0L),
            new IntegerColumn("is_favorite_client_only", 36, 0L),
        };
    }

    @Override
    public String[] getIndexes(int oldVersion, int newVersion) {
        ArrayList<String> statements = null;

        // Unique brand server ID
        if (oldVersion < 36) {
            statements = new ArrayList<>();
            statements.add(BaseTable.createIndex(
                tableName, "brand_server_id_idx", true, new String[] {"server_id"}));
        }

        return statementsOf(statements);
    }

    @Override
    public String[] getTriggers(int oldVersion, int newVersion) {
        ArrayList<String> statements = null;

        // Deleting a brand does not delete its offers. The trigger nulls OFFER.brand_id on rows
        // pointing at the deleted _id, so those offers remain without a dangling reference.
        if (oldVersion < 36) {
            statements = new ArrayList<>();
            statements.add(
                createDeleteTrigger(
                    tableName, "brand_delete_trigger",
                    "UPDATE OFFER SET brand_id= NULL "
                        + "WHERE brand_id=OLD._id;"));
        }

        return statementsOf(statements);
    }

    @Override
    protected String[] getKeyColumns(NotifyContext context) {
        // Rows are keyed by server_id, the column covered by the unique index above; a fresh array
        // is built on every call.
        return new String[] {"server_id"};
    }

    /**
     * Lazy holder: INSTANCE is built once, on the first getInstance call.
     */
    private static class InstanceHolder {
        public static final BrandTable INSTANCE = new BrandTable();
    }
}
