/*
 * Defines the RETAILER_SAVED_OFFER_VIEW view, exposed under the contract's RetailerSavedOfferView
 * URI and MIME types. It lists each retailer that has at least one saved offer reached through
 * OFFER_RETAILER_LOCATION_MAP, grouped to one row per retailer, with no filter on offer type. CARD
 * is joined so that an offer clipped to a card counts only for that card's retailer. Every SQL
 * piece ignores its version argument.
 */
package com.brabera.beepngo.provider.views;

import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.ViewDefinition;
import com.brabera.beepngo.provider.ViewDefinition.ColumnDefinition;
import com.brabera.beepngo.provider.ViewDefinition.ColumnMapping;

public class RetailerSavedOfferView extends ViewDefinition {
    /**
     * Returns the one instance, built the first time InstanceHolder is loaded; the private
     * constructor keeps any other instance from being made.
     */
    public static RetailerSavedOfferView getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        public static final RetailerSavedOfferView instance = new RetailerSavedOfferView();
    }

    private RetailerSavedOfferView() {
        super("RETAILER_SAVED_OFFER_VIEW",
              BeepNGoProviderContract.RetailerSavedOfferView.CONTENT_URI,
              BeepNGoProviderContract.RetailerSavedOfferView.CONTENT_TYPE,
              BeepNGoProviderContract.RetailerSavedOfferView.CONTENT_ITEM_TYPE);
    }

    @Override
    protected ColumnDefinition[] getColumns(int version) {
        return new ColumnDefinition[] {
            new ColumnMapping("RETAILER", "*"),
            new ColumnMapping("OFFER_RETAILER_LOCATION_MAP",
                              "offer_id",
                              "offer_count", "COUNT", true),
            new ColumnMapping("SAVED_OFFER_VIEW", "last_update",
                              "max_offer_last_update", "MAX", false) };
    }

    @Override
    protected String getJoinClause(int version) {
        // CARD is joined on each saved offer's clipping card so the where clause can compare that
        // card's retailer_id with the row's retailer; for unclipped offers the CARD columns are
        // NULL.
        return "RETAILER LEFT JOIN OFFER_RETAILER_LOCATION_MAP"
                + " ON RETAILER._id=OFFER_RETAILER_LOCATION_MAP.retailer_id"
                + " LEFT JOIN SAVED_OFFER_VIEW"
                + " ON OFFER_RETAILER_LOCATION_MAP.offer_id=SAVED_OFFER_VIEW._id"
                + " LEFT JOIN CARD"
                + " ON CARD._id=SAVED_OFFER_VIEW.user_clipped_card_id";
    }

    @Override
    protected String getWhereClause(int version) {
        // A row survives only if a saved offer was found and that offer is either unclipped or
        // clipped with a card of this retailer. For example, an offer clipped with a card whose
        // retailer_id is 7 stays under retailer 7 and drops out of every other retailer's rows.
        return "SAVED_OFFER_VIEW._id IS NOT NULL"
                + " AND (SAVED_OFFER_VIEW.user_clipped_card_id IS NULL"
                + " OR CARD.retailer_id=RETAILER._id)";
    }

    @Override
    protected String getGroupBy(int version) {
        return "RETAILER._id";
    }

    @Override
    public String[] getTableNames() {
        // CARD is listed because both the join and where clauses read it.
        return new String[] { "RETAILER", "OFFER_RETAILER_LOCATION_MAP",
                "CARD" };
    }

    @Override
    public String[] getViewNames() {
        return new String[] { "SAVED_OFFER_VIEW" };
    }

    @Override
    public boolean supportsVersion(int oldVersion, int newVersion) {
        // The result depends only on oldVersion: 92 yields true, while 93 and above yield false.
        return oldVersion < 93;
    }
}
