/*
 * Defines the CATEGORY table singleton. Its rows form a tree through parent_id and link to offers
 * through OFFER_CATEGORY_MAP. Version-gated methods add a unique server_id index, a delete trigger
 * that cleans up both kinds of link, and a data step that fills default_name from name.
 */
package com.brabera.beepngo.provider.tables;

import android.database.sqlite.SQLiteDatabase;

import com.brabera.beepngo.provider.BaseTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.NotifyContext;

import java.util.ArrayList;

public class CategoryTable extends BaseTable {
    private static final String[] serverIdProjection = new String[] { "server_id" };

    protected CategoryTable() {
        super("CATEGORY",
              BeepNGoProviderContract.CategoryTable.CONTENT_URI,
              BeepNGoProviderContract.CategoryTable.CONTENT_TYPE,
              BeepNGoProviderContract.CategoryTable.CONTENT_ITEM_TYPE);
    }

    public static CategoryTable getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    protected Column[] getColumns() {
        return new Column[]{
            new IdColumn(4),
            new IntegerColumn("synced_server", 6, 1L),
            new TextColumn("server_id", 4),
            new TextColumn("name", 4),
            new TextColumn("default_name", 59),
            new TextColumn("image_url", 4),
            new TextColumn("parent_server_id", 6),
            new IntegerColumn("parent_id", 31),
            new IntegerColumn("can_favorite", 6, 0L),
            new IntegerColumn("is_favorite", 6, 0L),
            new IntegerColumn("is_favorite_client_only", 9, 0L),
            new IntegerColumn("browse_timestamp", 83, 0L),
        };
    }

    @Override
    public String[] getIndexes(int oldVersion, int newVersion) {
        ArrayList<String> statements = null;

        // Unique category server ID
        if (oldVersion < 4) {
            // The unique index comes with the original table at version 4, so server_id can't
            // repeat across categories.
            statements = new ArrayList<>();
            statements.add(BaseTable.createIndex(
                tableName, "category_server_id_idx", true, new String[] {"server_id"}));
        }

        return statementsOf(statements);
    }

    @Override
    public String[] getTriggers(int oldVersion, int newVersion) {
        ArrayList<String> statements = null;

        // Deleting a category removes its offer mappings and turns its direct children into root
        // categories by nulling their parent_id; it does not delete the children. For example,
        // from version 10 the old trigger is dropped first, while from version 3 the trigger is
        // only created.
        if (oldVersion < 32) {
            statements = new ArrayList<>();

            // Replace the delete trigger that already exists on upgrade
            if (oldVersion >= 5) {
                statements.add("DROP TRIGGER IF EXISTS category_delete_trigger;");
            }
            statements.add(
                createDeleteTrigger(
                    tableName, "category_delete_trigger",
                    "DELETE FROM OFFER_CATEGORY_MAP "
                        + "WHERE category_id = OLD._id;",
                    "UPDATE CATEGORY SET parent_id = NULL "
                        + "WHERE parent_id = OLD._id;"));
        }

        return statementsOf(statements);
    }

    @Override
    protected String[] getKeyColumns(NotifyContext context) {
        // Categories are keyed by server_id, the column with the unique index.
        return serverIdProjection;
    }

    @Override
    public String[] getRebuildStatements(
        int oldVersion, int newVersion, SQLiteDatabase db) {

        ArrayList<String> upgrades = null;

        if (oldVersion < 59) {
            upgrades = new ArrayList<>();
            // default_name appeared at version 59. Existing rows copy their current name into it,
            // and any value already set is left as it is.
            upgrades.add("UPDATE CATEGORY SET default_name=name WHERE default_name IS NULL;");
        }

        return statementsOf(upgrades);
    }

    /**
     * Lazy holder: INSTANCE is built once, on the first getInstance call.
     */
    private static class InstanceHolder {
        public static final CategoryTable INSTANCE = new CategoryTable();
    }
}
