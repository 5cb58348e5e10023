/*
 * Describes a view of history entries enriched with the local card and offer each one references,
 * exposed as a singleton ViewDefinition. History rows match cards on the card's server_id and
 * match offers on offer_id. The query override supplies a default GROUP BY before delegating to
 * ViewDefinition.query.
 */
package com.brabera.beepngo.provider.views;

import android.database.Cursor;

import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.NotifyContext;
import com.brabera.beepngo.provider.ViewDefinition;

public class HistoryDetailsView extends ViewDefinition {
    public static HistoryDetailsView getInstance() {
        return HistoryDetailsView.InstanceHolder.INSTANCE;
    }

    private HistoryDetailsView() {
        super("HISTORY_DETAILS_VIEW", BeepNGoProviderContract.HistoryDetailsView.CONTENT_URI, BeepNGoProviderContract.HistoryDetailsView.CONTENT_TYPE, BeepNGoProviderContract.HistoryDetailsView.CONTENT_ITEM_TYPE);
    }

    @Override
    protected ColumnDefinition[] getColumns(int version) {
        // The joined ids are renamed card_local_id and offer_local_id so they don't shadow
        // HISTORY's own _id, card_id and offer_id; per the join, card_id and offer_id hold
        // server-side ids.
        return new ColumnDefinition[]{new ColumnMapping("HISTORY", "*"), new ColumnMapping("CARD", "_id", "card_local_id"), new ColumnMapping("CARD", "card_type", "card_type"), new ColumnMapping("CARD", "has_custom_front_image", "card_has_custom_front_image"), new ColumnMapping("CARD", "image_url", "card_front_image_url"), new ColumnMapping("OFFER", "_id", "offer_local_id"), new ColumnMapping("OFFER", "expiry", "offer_expiry")};
    }

    @Override
    protected String getJoinClause(int version) {
        // LEFT JOINs keep history entries that have no local card or offer; those columns are
        // NULL.
        return "HISTORY LEFT JOIN CARD ON HISTORY.card_id=CARD.server_id LEFT JOIN OFFER ON HISTORY.offer_id=OFFER.offer_id";
    }

    @Override
    public String[] getTableNames() {
        return new String[]{"HISTORY", "CARD", "OFFER"};
    }

    @Override
    public String[] getViewNames() {
        return null;
    }

    @Override
    public boolean supportsVersion(int oldVersion, int newVersion) {
        // True for upgrades from below 95.
        return oldVersion < 95;
    }

    // Groups by history entry unless the caller gives its own grouping.
    @Override
    public Cursor query(NotifyContext ctx, String[] projection, String selection, String[] selectionArgs, String sortOrder, String groupBy, String having, String limit) {
        // A null or empty groupBy becomes timestamp,card_id,offer_id, so joined rows that share
        // all three values collapse into one. A non-empty groupBy from the caller replaces this
        // default entirely.
        return super.query(ctx, projection, selection, selectionArgs, sortOrder, org.apache.commons.lang3.StringUtils.isEmpty(groupBy) ? "timestamp,card_id,offer_id" : groupBy, having, limit);
    }

    // Lazily created singleton.
    private static class InstanceHolder {
        public static final HistoryDetailsView INSTANCE = new HistoryDetailsView();
    }
}
