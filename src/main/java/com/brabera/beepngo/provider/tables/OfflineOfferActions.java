/*
 * Describes the OFFLINE_OFFER_ACTIONS table to BaseTable and shares one instance through
 * getInstance. The constructor supplies the table name and the contract's URI and MIME types,
 * getColumns lists an _id plus offer_id and seven integer action fields, and getKeyColumns makes
 * offer_id the key for every caller.
 */
package com.brabera.beepngo.provider.tables;

import com.brabera.beepngo.provider.BaseTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.NotifyContext;

public class OfflineOfferActions extends BaseTable {
    /**
     * One shared array is returned on every call, so callers must not modify it.
     */
    private static final String[] keyColumns = {"offer_id"};

    /**
     * The holder class is initialized only on the first getInstance call, so the instance is built
     * lazily and only once.
     */
    private static class InstanceHolder {
        public static final OfflineOfferActions INSTANCE = new OfflineOfferActions();
    }

    public static OfflineOfferActions getInstance() {
        return InstanceHolder.INSTANCE;
    }

    protected OfflineOfferActions() {
        super("OFFLINE_OFFER_ACTIONS", BeepNGoProviderContract.OfflineOfferActionsTable.CONTENT_URI, BeepNGoProviderContract.OfflineOfferActionsTable.CONTENT_TYPE, BeepNGoProviderContract.OfflineOfferActionsTable.CONTENT_ITEM_TYPE);
    }

    @Override
    protected Column[] getColumns() {
        return new Column[] {
                new IdColumn(18), new TextColumn("offer_id", 18), new IntegerColumn("user_redeemed", 18, 0L), new IntegerColumn("user_beames", 18, 0L), new IntegerColumn("user_clipped", 18, 0L), new IntegerColumn("last_update", 18, 0L), new IntegerColumn("user_redeemed_time", 18, 0L), new IntegerColumn("user_action", 18, 0L), new IntegerColumn("user_redeem_count", 18, 0L)};
    }

    @Override
    protected String[] getKeyColumns(NotifyContext notifyContext) {
        return keyColumns;
    }
}
