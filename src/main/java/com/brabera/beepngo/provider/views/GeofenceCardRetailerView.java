/*
 * Builds a view with one row per fence_request_id that combines a retailer location with its card
 * and retailer and a summed count of geofenceable offers. Locations reach cards either by card
 * server id or by shared retailer, and reach offers through OFFER_RETAILER_LOCATION_MAP. Each
 * offer is then checked against DO_NOT_GEOFENCE_OFFER. getGroupBy folds the resulting fan-out so
 * that each group yields one row with the sum. The constructor registers the name, URI and MIME
 * types, and the instance is a singleton.
 */
package com.brabera.beepngo.provider.views;

import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.ViewDefinition;

public class GeofenceCardRetailerView extends ViewDefinition {
    public static GeofenceCardRetailerView getInstance() {
        return GeofenceCardRetailerView.InstanceHolder.INSTANCE;
    }

    private GeofenceCardRetailerView() {
        super("GEOFENCE_CARD_RETAILER_VIEW", BeepNGoProviderContract.GeofenceCardRetailerView.CONTENT_URI, BeepNGoProviderContract.GeofenceCardRetailerView.CONTENT_TYPE, BeepNGoProviderContract.GeofenceCardRetailerView.CONTENT_ITEM_TYPE);
    }

    @Override
    protected ColumnDefinition[] getColumns(int version) {
        // In SQLite, IS NOT NULL yields 1 or 0. So a row whose offer has geofence_offer 1 gives 0
        // when the offer is listed in DO_NOT_GEOFENCE_OFFER and 1 when it is not. These values are
        // summed over the group into sum_geofenced_offers. Rows with no offer give NULL, which SUM
        // skips.
        return new ColumnDefinition[]{new ColumnMapping("RETAILER_LOCATION", "*"), new ColumnMapping("CARD", "_id", "card_id"), new ColumnMapping("CARD", "card_name", "card_name"), new ColumnMapping("CARD", "retailer_name", "card_retailer_name"), new ColumnMapping("CARD", "card_type", "card_type"), new ColumnMapping("CARD", "image_url", "card_image_url"), new ColumnMapping("CARD", "back_image_url", "card_back_image_url"), new ColumnMapping("RETAILER", "name", "retailer_name"), new ColumnMapping("RETAILER", "server_id", "retailer_server_id"), new ColumnMapping("RETAILER", "logo_url", "retailer_logo_url"), new ColumnMapping("CARD", "geofence_all_locations", "card_geofence_all_locations"), new ColumnMapping("RETAILER", "geofence_offers", "retailer_geofence_offers"), new ColumnMapping(null, "OFFER.geofence_offer - (DO_NOT_GEOFENCE_OFFER.offer_server_id IS NOT NULL)", "sum_geofenced_offers", "SUM", false)};
    }

    @Override
    protected String getJoinClause(int version) {
        // One location can match several cards, by card_server_id or by shared retailer_id. A map
        // row matches either the whole retailer (retailer_location_id NULL) or this exact
        // location. These matches multiply rows before grouping.
        return "RETAILER_LOCATION LEFT JOIN CARD ON (RETAILER_LOCATION.card_server_id=CARD.server_id OR RETAILER_LOCATION.retailer_id=CARD.retailer_id) LEFT JOIN RETAILER ON RETAILER_LOCATION.retailer_id=RETAILER._id LEFT JOIN OFFER_RETAILER_LOCATION_MAP ON ((OFFER_RETAILER_LOCATION_MAP.retailer_id=RETAILER_LOCATION.retailer_id AND OFFER_RETAILER_LOCATION_MAP.retailer_location_id IS NULL) OR OFFER_RETAILER_LOCATION_MAP.retailer_location_id=RETAILER_LOCATION._id) LEFT JOIN OFFER ON OFFER._id=OFFER_RETAILER_LOCATION_MAP.offer_id LEFT JOIN DO_NOT_GEOFENCE_OFFER ON DO_NOT_GEOFENCE_OFFER.offer_server_id=OFFER.offer_id";
    }

    @Override
    protected String getGroupBy(int version) {
        // Each fence_request_id collapses to one row; columns that are not aggregated take their
        // values from one row of the group, as SQLite chooses.
        return "fence_request_id";
    }

    @Override
    public String[] getTableNames() {
        return new String[]{"RETAILER_LOCATION", "CARD", "RETAILER", "OFFER_RETAILER_LOCATION_MAP", "OFFER", "DO_NOT_GEOFENCE_OFFER"};
    }

    @Override
    public String[] getViewNames() {
        return null;
    }

    @Override
    public boolean supportsVersion(int oldVersion, int newVersion) {
        // True for upgrades from below 108.
        return oldVersion < 108;
    }

    // Lazily created singleton.
    private static class InstanceHolder {
        public static final GeofenceCardRetailerView INSTANCE = new GeofenceCardRetailerView();
    }
}
