/*
 * Defines the BEAM_COUNT table as a lazily created singleton: its columns, a one-step data upgrade
 * and the key column returned for a NotifyContext. Each column carries the schema version it
 * appeared in (15 for the original set, later 61, 66 and 73). getRebuildStatements only emits SQL
 * for databases older than its threshold.
 */
package com.brabera.beepngo.provider.tables;

import android.database.sqlite.SQLiteDatabase;

import com.brabera.beepngo.provider.BaseTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.NotifyContext;

import java.util.ArrayList;

public class BeamCountTable extends BaseTable {
    /**
     * One shared array is returned by every getKeyColumns call instead of a new one per call.
     */
    private static final String[] serverIdProjection = new String[] { "server_id" };

    protected BeamCountTable() {
        super(
            "BEAM_COUNT",
            BeepNGoProviderContract.BeamCountTable.CONTENT_URI,
            BeepNGoProviderContract.BeamCountTable.CONTENT_TYPE,
            BeepNGoProviderContract.BeamCountTable.CONTENT_ITEM_TYPE);
    }

    public static BeamCountTable getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    protected Column[] getColumns() {
        return new Column[] {
            new IdColumn(15),
            new TextColumn("server_id", 15),
            new IntegerColumn("beamed_at", 15, 0L),
            new IntegerColumn("card_type", 15, 0L),
            new IntegerColumn("history_item_ref_id", 15, 0L),
            new IntegerColumn("number_attempts", 15, 0L),
            new TextColumn("beam_status", 15),
            new IntegerColumn("card_sync_status", 15, 0L),
            new IntegerColumn("user_redeem_count", 15, 0L),
            new RealColumn("latitude", 61),
            new RealColumn("longitude", 61),
            new RealColumn("loc_accuracy", 61),
            new IntegerColumn("loc_age", 61),
            new TextColumn("barcode_type", 66),
            new TextColumn("barcode_data", 66),
            new TextColumn("retailer_server_id", 73)
        };
    }

    @Override
    public String[] getRebuildStatements(
        int oldVersion, int newVersion, SQLiteDatabase db) {

        ArrayList<String> upgrades = null;

        // Only databases from before version 79 get this rewrite. The UPDATE collapses every
        // nonzero card_type to 1, so a stored 2 becomes 1 while 0 stays 0. When no step applies,
        // upgrades stays null and statementsOf receives that null.
        if (oldVersion < 79) {
            upgrades = new ArrayList<>();
            upgrades.add("UPDATE BEAM_COUNT SET card_type = 1 WHERE card_type != 0;");
        }

        return statementsOf(upgrades);
    }

    @Override
    protected String[] getKeyColumns(NotifyContext context) {
        return serverIdProjection;
    }

    /**
     * Holder idiom: the JVM initializes this nested class, and so builds INSTANCE, on the first
     * getInstance call, and class-initialization locking makes that happen once.
     */
    private static class InstanceHolder {
        public static final BeamCountTable INSTANCE = new BeamCountTable();
    }
}
