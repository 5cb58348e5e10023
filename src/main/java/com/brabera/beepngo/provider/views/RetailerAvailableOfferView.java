/*
 * Defines the RETAILER_AVAILABLE_OFFER_VIEW singleton: every RETAILER row plus an offer_count over
 * that retailer's mapped offers that appear in AVAILABLE_OFFER_VIEW, with one row per retailer.
 */
package com.brabera.beepngo.provider.views;

import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.ViewDefinition;

public class RetailerAvailableOfferView extends ViewDefinition {

    /*
     * Static initialization
     */
    private static class RetailerAvailableOfferViewHolder {
        public static final RetailerAvailableOfferView INSTANCE = new RetailerAvailableOfferView();
    }

    public static RetailerAvailableOfferView getInstance() {
        return RetailerAvailableOfferViewHolder.INSTANCE;
    }

    /*
     * Constructor
     */
    private RetailerAvailableOfferView() {
        super("RETAILER_AVAILABLE_OFFER_VIEW",
                BeepNGoProviderContract.RetailerAvailableOfferView.CONTENT_URI,
                BeepNGoProviderContract.RetailerAvailableOfferView.CONTENT_TYPE, BeepNGoProviderContract.RetailerAvailableOfferView.CONTENT_ITEM_TYPE);
    }

    @Override
    public String[] getTableNames() {
        return new String[] {
            "RETAILER",
            "OFFER_RETAILER_LOCATION_MAP"
        };
    }

    @Override
    public String[] getViewNames() {
        return new String[] {
                "AVAILABLE_OFFER_VIEW"
        };
    }

    @Override
    public boolean supportsVersion(int oldVersion, int newVersion) {
        // True only when upgrading from a version below 82.
        return oldVersion < 82;
    }

    @Override
    protected ColumnDefinition[] getColumns(int version) {
        // The second mapping aggregates A.offer_id with COUNT into offer_count. COUNT skips NULLs,
        // so a retailer that matches no available offer gets 0.
        return new ColumnDefinition[] {
                new ColumnMapping("RETAILER", "*"),
                new ColumnMapping("A", "offer_id", "offer_count", "COUNT", true),
        };
    }

    @Override
    protected String getJoinClause(int version) {
        // The parenthesized inner join, aliased A, first keeps only map rows whose offer is in
        // AVAILABLE_OFFER_VIEW. The outer LEFT JOIN then keeps retailers with no such rows, giving
        // each of them a single row of NULLs.
        return "RETAILER LEFT JOIN (OFFER_RETAILER_LOCATION_MAP " +
                "INNER JOIN AVAILABLE_OFFER_VIEW " +
                "ON OFFER_RETAILER_LOCATION_MAP.offer_id=AVAILABLE_OFFER_VIEW._id) A " +
                "ON RETAILER._id=A.retailer_id";
    }

    @Override
    protected String getGroupBy(int version) {
        // Produces one result row per retailer, so the count covers all of that retailer's joined
        // rows.
        return "RETAILER._id";
    }
}
