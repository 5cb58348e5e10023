/*
 * Defines a view named RETAILER_CARD, registered under the RetailerCardTable contract URIs, that
 * pairs every retailer with each of its cards and each offer mapped to it. getJoinClause,
 * getWhereClause and getGroupBy shape the stored SELECT. The filter uses local_time and
 * effective_clipped, which getColumns computes. query then regroups the rows per retailer and card
 * and adds counts of available and saved offers.
 */
package com.brabera.beepngo.provider.views;

import android.database.Cursor;

import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.NotifyContext;
import com.brabera.beepngo.provider.ViewDefinition;

/** This view returns card and retailer information, broken down by card.
 */
public class RetailerCardView extends ViewDefinition {

    /*
     * Static initialization
     */
    private static class RetailerCardViewHolder {
        public static final RetailerCardView INSTANCE = new RetailerCardView();
    }

    public static RetailerCardView getInstance() {
        return RetailerCardViewHolder.INSTANCE;
    }

    /*
     * Constructor
     */
    protected RetailerCardView() {
        super("RETAILER_CARD",
                BeepNGoProviderContract.RetailerCardTable.CONTENT_URI,
                BeepNGoProviderContract.RetailerCardTable.CONTENT_TYPE, BeepNGoProviderContract.RetailerCardTable.CONTENT_ITEM_TYPE);
    }

    @Override
    public String[] getTableNames() {
        return new String[] {
            "RETAILER",
            "CARD",
            "OFFER_RETAILER_LOCATION_MAP",
            "OFFER",
        };
    }

    @Override
    public String[] getViewNames() {
        return null;
    }

    @Override
    public boolean supportsVersion(int oldVersion, int newVersion) {
        // True only when upgrading from a version below 112.
        return oldVersion < 112;
    }

    @Override
    protected ColumnDefinition[] getColumns(int version) {
        // local_time is the local wall-clock time in whole seconds, because strftime('%s') on a
        // 'localtime' value counts local time as if it were UTC; at UTC+2 it is 7200 above the
        // true epoch value. effective_clipped takes local_user_clipped when that is not NULL and
        // user_clipped otherwise, so a local 0 with a user_clipped of 1 gives 0.
        return new ColumnDefinition[] {
                new ColumnMapping("RETAILER", "_id",
                        "_id"),
                new ColumnMapping("RETAILER", "server_id",
                        "server_id"),
                new ColumnMapping("RETAILER", "geofence_offers",
                        "geofence_offers"),
                new ColumnMapping("RETAILER", "name",
                        "name"),
                new ColumnMapping("RETAILER", "logo_url",
                        "logo_url"),
                new ColumnMapping("CARD", "_id",
                        "card_id"),
                new ColumnMapping("CARD", "server_id",
                        "card_server_id"),
                new ColumnMapping("CARD", "retailer_name",
                        "card_retailer_name"),
                new ColumnMapping("CARD", "retailer_verified",
                        "card_retailer_verified"),
                new ColumnMapping("CARD", "card_type",
                        "card_card_type"),
                new ColumnMapping("CARD", "card_name",
                        "card_card_name"),
                new ColumnMapping("CARD", "image_url",
                        "card_image_url"),
                new ColumnMapping("CARD", "back_image_url",
                        "card_back_image_url"),
                new ColumnMapping("CARD", "has_custom_front_image",
                        "card_has_custom_front_image"),
                new ColumnMapping("CARD", "has_custom_back_image",
                        "card_has_custom_back_image"),
                new ColumnMapping("CARD", "geofence_all_locations",
                        "card_geofence_all_locations"),
                new ColumnMapping("OFFER", "_id",
                        "offer_id"),
                new ColumnMapping("OFFER", "offer_id",
                        "offer_server_id"),
                new ColumnMapping("OFFER", "title",
                        "offer_title"),
                new ColumnMapping("OFFER", "image_url",
                        "offer_image_url"),
                new ColumnMapping("OFFER", "hd_image_url",
                        "offer_hd_image_url"),
                new ColumnMapping("OFFER", "layout_type",
                        "offer_layout_type"),
                new ColumnMapping(null, "CAST(strftime('%s','now','localtime') AS INTEGER)",
                        "local_time"),
                new ColumnMapping(null, "COALESCE(local_user_clipped,user_clipped)",
                        "effective_clipped")
        };
    }

    @Override
    protected String getJoinClause(int version) {
        // Cards whose card_sync_status is 3 are excluded in the ON clause, not in WHERE, so a
        // retailer whose cards are all excluded still appears with NULL card columns. Each
        // remaining card row is multiplied by each mapped offer row.
        return "RETAILER LEFT JOIN CARD ON (RETAILER._id=CARD.retailer_id" +
                " AND CARD.card_sync_status!=3)" +
                " LEFT JOIN OFFER_RETAILER_LOCATION_MAP ON OFFER_RETAILER_LOCATION_MAP.retailer_id=RETAILER._id" +
                " LEFT JOIN OFFER ON OFFER._id=OFFER_RETAILER_LOCATION_MAP.offer_id";
    }

    @Override
    protected String getGroupBy(int version) {
        // Collapses the several map rows that an offer can have for the same retailer, so each
        // retailer, offer and card triple appears once.
        return "RETAILER._id,OFFER_RETAILER_LOCATION_MAP.offer_id,CARD._id";
    }

    @Override
    protected String getWhereClause(int version) {
        // The NULL test keeps retailers that have no mapped offer at all. A retailer whose offers
        // all fail the filter keeps no row and drops out of the view. For example, an active offer
        // clipped to card 5 passes for the row with card_id 5 and fails for the row with card_id
        // 7.
        return "OFFER_RETAILER_LOCATION_MAP.offer_id IS NULL OR (" +
            "is_active=1" +
            " AND (" +
                //        unclipped offer within its display period
                "(OFFER.display_begin<=local_time AND OFFER.display_expiry>=local_time AND effective_clipped=0)" +
                //        OR unexpired clipped offer, clipped to no card or to this card
                " OR (OFFER.expiry>=local_time AND effective_clipped=1 AND (OFFER.user_clipped_card_id IS NULL OR OFFER.user_clipped_card_id=card_id))" +
                ")" +
                ")";
    }

    /**
     * Add columns to return the number of available and saved offers.
     */
    @Override
    public Cursor query(final NotifyContext notifyContext,
                        final String[] projection,
                        final String selection,
                        final String[] selectionArgs,
                        final String sortOrder,
                        final String groupBy,
                        final String having,
                        final String limit) {
        // Without a caller groupBy, rows are grouped by retailer _id and card_id, so each retailer
        // and card pair gives one row summed over its offers.
        String newGroupBy = (groupBy == null) ? "_id,card_id" : groupBy;
        // The name list and the expression list line up by position, each expression ending in the
        // matching AS alias. For example, offer rows with effective_clipped 0, 0 and 1 give 2
        // available and 1 saved. A retailer with no offer has only a NULL effective_clipped, so
        // both sums are NULL, not 0.
        String[] newProjection = withAggregates(projection,
                new String[]{
                        "num_available_offers",
                        "num_saved_offers",
                },
                new String[]{
                        "SUM(effective_clipped=0) AS num_available_offers",
                        "SUM(effective_clipped) AS num_saved_offers",
                });
        return super.query(notifyContext, newProjection, selection, selectionArgs,
                sortOrder, newGroupBy, having, limit);
    }

}
