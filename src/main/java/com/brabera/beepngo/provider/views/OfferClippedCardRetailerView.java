/*
 * Defines the OFFER_CLIPPED_CARD_RETAILER_VIEW singleton: every OFFER row together with the card
 * it was clipped to and that card's retailer, taken from CARD_RETAILER_VIEW. The holder class
 * creates the single instance lazily, and getColumns plus getJoinClause give the SELECT that
 * builds the view.
 */
package com.brabera.beepngo.provider.views;

import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.ViewDefinition;

/**
 * A view that joins the OFFER table with CARD_RETAILER_VIEW through the card each offer was
 * clipped to.
 */
public class OfferClippedCardRetailerView extends ViewDefinition {

    /**
     * Returns the holder's instance. The constructor is private, so this is the only way to obtain
     * one.
     */
    public static OfferClippedCardRetailerView getInstance() {
        return OfferClippedCardRetailerViewHolder.INSTANCE;
    }

    private OfferClippedCardRetailerView() {
        super("OFFER_CLIPPED_CARD_RETAILER_VIEW",
                BeepNGoProviderContract.OfferClippedCardRetailerView.CONTENT_URI,
                BeepNGoProviderContract.OfferClippedCardRetailerView.CONTENT_TYPE, BeepNGoProviderContract.OfferClippedCardRetailerView.CONTENT_ITEM_TYPE);
    }

    @Override
    public String[] getTableNames() {
        return new String[] {
                "OFFER",
        };
    }

    @Override
    public String[] getViewNames() {
        return new String[] {
            "CARD_RETAILER_VIEW",
        };
    }
    @Override
    public boolean supportsVersion(int oldVersion, int newVersion) {
        // True only when upgrading from a version below 28. newVersion is ignored.
        return oldVersion < 28;
    }

    @Override
    protected ColumnDefinition[] getColumns(int version) {

        // Card columns get card_ names such as card_server_id and card_image_url, so they stay
        // apart from the OFFER.* columns, which include an image_url of their own. The three
        // retailer columns keep their own names.
        return new ColumnDefinition[] {
                // columns from OFFER table
                new ColumnMapping("OFFER", "*", null),
                // columns from CARD_RETAILER_VIEW
                new ColumnMapping("CARD_RETAILER_VIEW", "card_name",
                        "card_name"),
                new ColumnMapping("CARD_RETAILER_VIEW", "server_id",
                        "card_server_id"),
                new ColumnMapping("CARD_RETAILER_VIEW", "image_url",
                        "card_image_url"),
                new ColumnMapping("CARD_RETAILER_VIEW", "back_image_url",
                        "card_back_image_url"),
                new ColumnMapping("CARD_RETAILER_VIEW", "card_color",
                        "card_color"),
                new ColumnMapping("CARD_RETAILER_VIEW", "retailer_id",
                        "retailer_id"),
                  new ColumnMapping("CARD_RETAILER_VIEW", "retailer_name",
                        null),
                new ColumnMapping("CARD_RETAILER_VIEW", "retailer_server_id",
                        null),
                new ColumnMapping("CARD_RETAILER_VIEW","retailer_logo_url",
                        null),
        };
    }

    @Override
    protected String getJoinClause(int version) {
        // A LEFT JOIN, so an offer whose user_clipped_card_id is NULL, or points to no row, still
        // appears once with every card and retailer column NULL.
        return "OFFER LEFT JOIN CARD_RETAILER_VIEW ON " +
                "OFFER.user_clipped_card_id=CARD_RETAILER_VIEW._id";
    }

    /*
     * Initialization on class demand
     */
    private static class OfferClippedCardRetailerViewHolder {
        public static final OfferClippedCardRetailerView INSTANCE = new OfferClippedCardRetailerView();

    }
}
