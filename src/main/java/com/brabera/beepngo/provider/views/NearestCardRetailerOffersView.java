/*
 * Extends NEAREST_CARD_RETAILER_LOCATIONS_VIEW, which keeps one nearest location per group, with
 * the offers mapped to that group's retailer that are active and currently valid. The view rows
 * carry the location columns plus one offer_id. By default query regroups them by grouping_id and
 * adds available_count and saved_count through withAggregates. An offer qualifies in either of two
 * cases: it is unclipped and inside its display window, or it is clipped, not yet expired, and
 * either unassigned to a card or assigned to the row's card.
 */
package com.brabera.beepngo.provider.views;

import android.database.Cursor;

import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.NotifyContext;
import com.brabera.beepngo.provider.ViewDefinition;

public class NearestCardRetailerOffersView extends ViewDefinition {
    public static NearestCardRetailerOffersView getInstance() {
        return NearestCardRetailerOffersView.InstanceHolder.INSTANCE;
    }

    private NearestCardRetailerOffersView() {
        super("NEAREST_CARD_RETAILER_OFFERS_VIEW", BeepNGoProviderContract.NearestCardRetailerOffersView.CONTENT_URI, BeepNGoProviderContract.NearestCardRetailerOffersView.CONTENT_TYPE, BeepNGoProviderContract.NearestCardRetailerOffersView.CONTENT_ITEM_TYPE);
    }

    @Override
    protected ColumnDefinition[] getColumns(int version) {
        // local_time is the current time in Unix seconds, shifted by the local UTC offset through
        // strftime's localtime modifier. effective_clipped uses local_user_clipped when it is
        // non-NULL and falls back to user_clipped otherwise.
        return new ColumnDefinition[]{new ColumnMapping("NEAREST_CARD_RETAILER_LOCATIONS_VIEW", "*"), new ColumnMapping(null, "CAST(strftime('%s','now','localtime') AS INTEGER)", "local_time"), new ColumnMapping(null, "COALESCE(local_user_clipped,user_clipped)", "effective_clipped"), new ColumnMapping("OFFER_RETAILER_LOCATION_MAP", "offer_id")};
    }

    @Override
    protected String getJoinClause(int version) {
        // The offer conditions sit in ON rather than WHERE, so a location with no qualifying offer
        // still yields a row with NULL OFFER columns. The map is matched on retailer_id alone, so
        // card-only groups, whose retailer_id is NULL, never match a map row.
        return "NEAREST_CARD_RETAILER_LOCATIONS_VIEW LEFT JOIN OFFER_RETAILER_LOCATION_MAP ON NEAREST_CARD_RETAILER_LOCATIONS_VIEW.retailer_id=OFFER_RETAILER_LOCATION_MAP.retailer_id LEFT JOIN OFFER ON OFFER._id=OFFER_RETAILER_LOCATION_MAP.offer_id AND is_active=1 AND ((display_begin<=local_time AND display_expiry>=local_time AND effective_clipped=0) OR (expiry>=local_time AND effective_clipped=1 AND (OFFER.user_clipped_card_id IS NULL OR OFFER.user_clipped_card_id=NEAREST_CARD_RETAILER_LOCATIONS_VIEW.card_id)))";
    }

    @Override
    protected String getGroupBy(int version) {
        // One row per group and offer, so an offer mapped twice to the same retailer appears once.
        return "NEAREST_CARD_RETAILER_LOCATIONS_VIEW.grouping_id,OFFER._id";
    }

    @Override
    public String[] getTableNames() {
        return new String[]{"OFFER", "OFFER_RETAILER_LOCATION_MAP"};
    }

    @Override
    public String[] getViewNames() {
        // The view is built on NEAREST_CARD_RETAILER_LOCATIONS_VIEW, which is listed here
        // separately from the two tables.
        return new String[]{"NEAREST_CARD_RETAILER_LOCATIONS_VIEW"};
    }

    @Override
    public boolean supportsVersion(int oldVersion, int newVersion) {
        // True for upgrades from below 102.
        return oldVersion < 102;
    }

    // Adds the available/saved offer counts to the projection and applies default grouping.
    @Override
    public Cursor query(NotifyContext ctx, String[] projection, String selection, String[] selectionArgs, String sortOrder, String groupBy, String having, String limit) {
        // Defaults apply only when the argument is null; an empty string is passed on as given. By
        // default offers collapse to one row per grouping_id.
        groupBy = groupBy == null ? "grouping_id" : groupBy;
        // COUNT(DISTINCT offer_id) ignores NULL, so a group without offers counts 0. Such a group
        // survives this default only when it has a card_id.
        having = having == null ? "COUNT(DISTINCT offer_id) > 0 OR card_id IS NOT NULL" : having;
        String[] aggregateColumns = new String[]{"available_count", "saved_count"};
        // In SQLite a comparison yields 1 or 0, so for rows with effective_clipped 0, 0 and 1 the
        // two sums give available_count 2 and saved_count 1. A group whose only row has no offer
        // has NULL effective_clipped, and both sums return NULL rather than 0.
        String[] aggregateExpressions = new String[]{"SUM(effective_clipped=0) AS available_count", "SUM(effective_clipped) AS saved_count"};
        // The names and expressions are paired by index: available_count with the first expression
        // and saved_count with the second.
        projection = this.withAggregates(projection, aggregateColumns, aggregateExpressions);
        return super.query(ctx, projection, selection, selectionArgs, sortOrder, groupBy, having, limit);
    }

    // Lazily created singleton.
    private static class InstanceHolder {
        public static final NearestCardRetailerOffersView INSTANCE = new NearestCardRetailerOffersView();
    }
}
