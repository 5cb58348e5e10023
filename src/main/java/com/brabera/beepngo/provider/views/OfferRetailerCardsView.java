/*
 * Defines the OFFER_RETAILER_CARDS_VIEW singleton, which lists, for each offer-to-retailer
 * mapping, the retailer's details and each of its cards. getColumns and getJoinClause give the
 * SELECT that builds the view. query supplies a default grouping so that repeated retailer and
 * card pairs collapse into one row.
 */
package com.brabera.beepngo.provider.views;

import android.database.Cursor;

import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.NotifyContext;
import com.brabera.beepngo.provider.ViewDefinition;

public class OfferRetailerCardsView extends ViewDefinition {
    /*
     * Static initialization
     */
    private static class OfferRetailerCardsViewHolder {
        public static final OfferRetailerCardsView INSTANCE = new OfferRetailerCardsView();
    }

    public static OfferRetailerCardsView getInstance() {
        return OfferRetailerCardsViewHolder.INSTANCE;
    }

    /*
     * Constructor
     */
    private OfferRetailerCardsView() {
        super("OFFER_RETAILER_CARDS_VIEW",
              BeepNGoProviderContract.OfferRetailerCardsView.CONTENT_URI,
              BeepNGoProviderContract.OfferRetailerCardsView.CONTENT_TYPE, BeepNGoProviderContract.OfferRetailerCardsView.CONTENT_ITEM_TYPE);
    }

    /*
     * Schema definition
     */
    @Override
    public String[] getTableNames() {
        return new String[] {
                "OFFER_RETAILER_LOCATION_MAP",
                "RETAILER",
                "CARD"
        };
    }

    @Override
    public String[] getViewNames() {
        // No views are read. The join uses only the three tables above.
        return null;
    }

    @Override
    public boolean supportsVersion(int oldVersion, int newVersion) {
        // True only when upgrading from a version below 91.
        return oldVersion < 91;
    }

    @Override
    protected ColumnDefinition[] getColumns(int version) {
        // offer_id is left unqualified, and retailer_id comes from the map table. CARD._id is
        // exposed as card_id, the name that the default grouping in query relies on.
        return new ColumnDefinition[] {
                new ColumnMapping(null, "offer_id", null),
                new ColumnMapping("OFFER_RETAILER_LOCATION_MAP", "retailer_id", null),
                new ColumnMapping("RETAILER", "server_id", "retailer_server_id"),
                new ColumnMapping("RETAILER", "name", "retailer_name"),
                new ColumnMapping("RETAILER", "logo_url", "retailer_logo_url"),
                new ColumnMapping("RETAILER", "card_image_url", "retailer_card_image_url"),
                new ColumnMapping("RETAILER", "card_back_image_url", "retailer_card_back_image_url"),
                new ColumnMapping("RETAILER", "gift_card_image_url", "retailer_gift_card_image_url"),
                new ColumnMapping("RETAILER", "gift_card_back_image_url", "retailer_gift_card_back_image_url"),
                new ColumnMapping("CARD", "_id", "card_id"),
                new ColumnMapping("CARD", "server_id", "card_server_id"),
                new ColumnMapping("CARD", "card_name", "card_name"),
                new ColumnMapping("CARD", "card_type"),
                new ColumnMapping("CARD", "card_color", "card_color"),
                new ColumnMapping("CARD", "retailer_verified", "retailer_verified"),
                new ColumnMapping("CARD", "image_url", "card_image_url"),
                new ColumnMapping("CARD", "back_image_url", "card_back_image_url"),
                new ColumnMapping("CARD", "has_custom_front_image"),
                new ColumnMapping("CARD", "has_custom_back_image"),
                new ColumnMapping("CARD", "image_attrs", "card_image_attrs")
        };
    }

    @Override
    protected String getJoinClause(int version) {
        // RETAILER is inner joined, so map rows naming a missing retailer are dropped. CARD is
        // left joined, so a retailer with no card still gives one row with NULL card columns, and
        // a retailer with three cards gives three rows.
        return "OFFER_RETAILER_LOCATION_MAP JOIN RETAILER ON " +
                "OFFER_RETAILER_LOCATION_MAP.retailer_id=RETAILER._id " +
                "LEFT JOIN CARD ON RETAILER._id=CARD.retailer_id";
    }

    /**
     * Override query to use "retailer_id,card_id" as the GROUP BY clause when none is given,
     * so that each record is distinct by retailer id and card id.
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

        // With groupBy null, the result has one row per retailer_id and card_id, so an offer
        // mapped to five locations of a retailer with one card returns one row, not five. offer_id
        // is not part of that grouping, so rows for different offers of the same retailer and card
        // also merge unless the selection picks a single offer. A non-null groupBy is used as
        // given.
        String newGroupBy = (groupBy == null) ? "retailer_id,card_id" : groupBy;

        return super.query(notifyContext, projection, selection, selectionArgs,
                sortOrder, newGroupBy, having, limit);
    }
}
