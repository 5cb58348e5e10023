/*
 * Defines CURRENT_LOCATION, a table meant to hold a single row. Insert and delete through this
 * class always throw, so that row is created only by a seed statement and afterward can only be
 * updated. The seed is appended to BaseTable's seed statements when an upgrade crosses the version
 * in which the table's earliest column appeared.
 */
package com.brabera.beepngo.provider.tables;

import android.content.ContentValues;

import com.brabera.beepngo.provider.BaseTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.NotifyContext;

import org.apache.commons.lang3.ArrayUtils;

public class CurrentLocationTable extends BaseTable {
    private CurrentLocationTable() {
        super("CURRENT_LOCATION", BeepNGoProviderContract.CurrentLocationTable.CONTENT_URI,
              BeepNGoProviderContract.CurrentLocationTable.CONTENT_TYPE,
              BeepNGoProviderContract.CurrentLocationTable.CONTENT_ITEM_TYPE);
    }

    public static CurrentLocationTable getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    protected Column[] getColumns() {
        return new Column[]{
            new RealColumn("cur_loc_latitude", 94, 0.0),
            new RealColumn("cur_loc_longitude", 94, 0.0),
            new RealColumn("cur_loc_accuracy", 94, 0.0),
            new IntegerColumn("cur_loc_timestamp", 94, 0L),
            new RealColumn("meters_per_deg_lat", 94),
            new RealColumn("meters_per_deg_long", 94),
            new IntegerColumn("location_type", 97, 1L),
        };
    }

    @Override
    public String[] getSeedStatements(int oldVersion, int newVersion) {
        final String[] statements = super.getSeedStatements(oldVersion, newVersion);

        // The smallest column version serves as the table's creation version. Here it is 94, since
        // the columns carry 94 and 97.
        int minVersion = Integer.MAX_VALUE;

        for (Column column : getColumns()) {
            minVersion = Math.min(minVersion, column.version);
        }

        // Insert the single row when the table is first created
        if (oldVersion < minVersion && minVersion <= newVersion) {
            // For example, an upgrade from 93 to 110 inserts the row, while one from 95 to 110
            // does not, because the row already exists by then. The insert sets only the two
            // per-degree columns.
            return ArrayUtils.add(
                statements,
                "INSERT INTO CURRENT_LOCATION (meters_per_deg_lat,meters_per_deg_long) "
                    + "VALUES (110574.2727,111319.458);");
        }

        return statements;
    }

    @Override
    public long insert(NotifyContext context, ContentValues values) {
        // Blocking insert and delete keeps the table at exactly the one seeded row.
        throw new UnsupportedOperationException("Insertion not allowed in table CURRENT_LOCATION");
    }

    @Override
    public int delete(NotifyContext context, String where, String[] args) {
        throw new UnsupportedOperationException("Deletion not allowed on table CURRENT_LOCATION");
    }

    private static class InstanceHolder {
        public static final CurrentLocationTable INSTANCE = new CurrentLocationTable();
    }
}
