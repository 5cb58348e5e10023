/*
 * Defines the RECENT_LOCATION_SEARCH table (an _id, description, name, latitude and longitude) as
 * a lazily built singleton over BaseTable; it does not override getKeyColumns, so BaseTable's
 * default applies.
 */
package com.brabera.beepngo.provider.tables;

import com.brabera.beepngo.provider.BaseTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract;

public class RecentLocationSearch extends BaseTable {
    private static class InstanceHolder {
        public static final RecentLocationSearch INSTANCE = new RecentLocationSearch();
    }

    public static RecentLocationSearch getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Private, so getInstance is the only way to obtain this table.
     */
    private RecentLocationSearch() {
        super("RECENT_LOCATION_SEARCH", BeepNGoProviderContract.RecentLocationSearchTable.CONTENT_URI, BeepNGoProviderContract.RecentLocationSearchTable.CONTENT_TYPE, BeepNGoProviderContract.RecentLocationSearchTable.CONTENT_ITEM_TYPE);
    }

    @Override
    protected Column[] getColumns() {
        return new Column[] {new IdColumn(48), new TextColumn("description", 48), new TextColumn("name", 48), new RealColumn("latitude", 48), new RealColumn("longitude", 48)};
    }
}
