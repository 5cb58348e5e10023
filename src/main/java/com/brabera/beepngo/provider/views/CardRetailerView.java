/*
 * Defines a database view that pairs each card with columns from its retailer, and exposes it as a
 * singleton ViewDefinition that also carries a full-text search spec over the same view. The
 * constructor hands the view name, content URI and MIME types to ViewDefinition. The overrides
 * supply the column list, the join, the source tables and a version test.
 */
package com.brabera.beepngo.provider.views;

import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.FtsDefinition;
import com.brabera.beepngo.provider.ViewDefinition;

public class CardRetailerView extends ViewDefinition {
    private final FtsDefinition ftsSpec;

    public static CardRetailerView getInstance() {
        return CardRetailerView.InstanceHolder.INSTANCE;
    }

    private CardRetailerView() {
        super("CARD_RETAILER_VIEW", BeepNGoProviderContract.CardRetailerView.CONTENT_URI, BeepNGoProviderContract.CardRetailerView.CONTENT_TYPE, BeepNGoProviderContract.CardRetailerView.CONTENT_ITEM_TYPE);
        // Built once here and returned by every call to getFullTextSearch; it names
        // CARD_RETAILER_VIEW, the same view name passed to super, together with _id.
        this.ftsSpec = new FtsDefinition("CARD_RETAILER_FTS", "CARD_RETAILER_VIEW", "_id");
    }

    @Override
    protected FtsDefinition getFullTextSearch() {
        return this.ftsSpec;
    }

    @Override
    public String[] getTableNames() {
        return new String[]{"CARD", "RETAILER"};
    }

    @Override
    public String[] getViewNames() {
        return null;
    }

    @Override
    public boolean supportsVersion(int oldVersion, int newVersion) {
        // True for any upgrade that starts below 107, and newVersion is not consulted; for example
        // 106 to 110 gives true, and 107 to 110 gives false.
        return oldVersion < 107;
    }

    @Override
    protected ColumnDefinition[] getColumns(int version) {
        // CARD.* keeps the card's own column names, and each RETAILER column gets a retailer_
        // prefix. RETAILER.name becomes retailer_rec_name rather than retailer_name, because CARD
        // has its own retailer_name column (see GeofenceCardRetailerView) that CARD.* already
        // brings in.
        return new ColumnDefinition[]{new ColumnMapping("CARD", "*", null), new ColumnMapping("RETAILER", "server_id", "retailer_server_id"), new ColumnMapping("RETAILER", "name", "retailer_rec_name"), new ColumnMapping("RETAILER", "logo_url", "retailer_logo_url"), new ColumnMapping("RETAILER", "card_image_url", "retailer_card_image_url"), new ColumnMapping("RETAILER", "card_back_image_url", "retailer_card_back_image_url"), new ColumnMapping("RETAILER", "gift_card_image_url", "retailer_gift_card_image_url"), new ColumnMapping("RETAILER", "gift_card_back_image_url", "retailer_gift_card_back_image_url"), new ColumnMapping("RETAILER", "can_favorite", "retailer_can_favorite"), new ColumnMapping("RETAILER", "is_favorite", "retailer_is_favorite"), new ColumnMapping("RETAILER", "is_favorite_client_only", "retailer_is_favorite_client_only"), new ColumnMapping("RETAILER", "geofence_offers", "retailer_geofence_offers")};
    }

    @Override
    protected String getJoinClause(int version) {
        // LEFT JOIN keeps cards whose retailer_id is NULL or matches no RETAILER row; those rows
        // get NULL in every retailer_ column.
        return "CARD LEFT JOIN RETAILER ON CARD.retailer_id=RETAILER._id";
    }

    // Lazily created singleton.
    private static class InstanceHolder {
        public static final CardRetailerView INSTANCE = new CardRetailerView();
    }
}
