package com.brabera.beepngo.provider.views;

import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.ViewDefinition;

public class NearestCardRetailerLocationsView extends ViewDefinition {
    public static NearestCardRetailerLocationsView getInstance() {
        return NearestCardRetailerLocationsView.InstanceHolder.INSTANCE;
    }

    private NearestCardRetailerLocationsView() {
        super("NEAREST_CARD_RETAILER_LOCATIONS_VIEW", BeepNGoProviderContract.NearestCardRetailerLocationsView.CONTENT_URI, BeepNGoProviderContract.NearestCardRetailerLocationsView.CONTENT_TYPE, BeepNGoProviderContract.NearestCardRetailerLocationsView.CONTENT_ITEM_TYPE);
    }

    @Override
    protected ColumnDefinition[] getColumns(int version) {
        // grouping_id is retailer_id, or the negated card _id when the location has no retailer,
        // keeping card-only groups apart from retailer groups; e.g. NULL retailer and card 12 give
        // -12. The squared distance skips the square root: diffs of 30 m and 40 m give 2500, i.e.
        // 50 m, with the same ordering. Cast to REAL, the column compares a radius bound as text as a number.
        return new ColumnDefinition[]{new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "*"), new ColumnMapping(null, "COALESCE(RETAILER_LOCATION_GEO_DISTANCE_VIEW.retailer_id,(CARD._id*-1))", "grouping_id"), new ColumnMapping(null, "CAST((latitude_diff_meters * latitude_diff_meters) + (longitude_diff_meters * longitude_diff_meters) AS REAL)", "distance_meters_squared"), new ColumnMapping("CARD", "_id", "card_id"), new ColumnMapping("CARD", "server_id", "card_card_server_id"), new ColumnMapping("CARD", "card_name", "card_card_name"), new ColumnMapping("CARD", "retailer_name", "card_retailer_name"), new ColumnMapping("CARD", "image_url", "card_image_url"), new ColumnMapping("CARD", "back_image_url", "card_back_image_url"), new ColumnMapping("CARD", "has_custom_front_image", "card_has_custom_front_image"), new ColumnMapping("CARD", "has_custom_back_image", "card_has_custom_back_image"), new ColumnMapping("CARD", "card_type", "card_card_type"), new ColumnMapping("RETAILER", "server_id", "retailer_server_id"), new ColumnMapping("RETAILER", "name", "retailer_name"), new ColumnMapping("RETAILER", "logo_url", "retailer_logo_url"), new ColumnMapping("RETAILER", "card_image_url", "retailer_card_image_url"), new ColumnMapping("RETAILER", "card_back_image_url", "retailer_card_back_image_url"), new ColumnMapping("RETAILER", "gift_card_image_url", "retailer_gift_card_image_url"), new ColumnMapping("RETAILER", "gift_card_back_image_url", "retailer_gift_card_back_image_url")};
    }

    @Override
    protected String getJoinClause(int version) {
        // The card_sync_status filter sits in the ON clause, so a location whose only card has
        // status 3 stays as a row with NULL card columns rather than being dropped.
        return "RETAILER_LOCATION_GEO_DISTANCE_VIEW LEFT JOIN CARD ON (CARD.retailer_id=RETAILER_LOCATION_GEO_DISTANCE_VIEW.retailer_id OR CARD.server_id=RETAILER_LOCATION_GEO_DISTANCE_VIEW.card_server_id) AND CARD.card_sync_status!=3 LEFT JOIN RETAILER ON RETAILER._id=RETAILER_LOCATION_GEO_DISTANCE_VIEW.retailer_id";
    }

    // Keeps only the closest location of each group.
    @Override
    protected String getHavingClause(int version) {
        return "distance_meters_squared=MIN(distance_meters_squared)";
    }

    @Override
    protected String getGroupBy(int version) {
        // One row per grouping_id; NearestCardRetailerOffersView reads this view and joins on its
        // retailer_id and card_id.
        return "grouping_id";
    }

    @Override
    public String[] getTableNames() {
        return new String[]{"RETAILER", "CARD"};
    }

    @Override
    public String[] getViewNames() {
        // Supplies the latitude_diff_meters and longitude_diff_meters used in the distance
        // expression.
        return new String[]{"RETAILER_LOCATION_GEO_DISTANCE_VIEW"};
    }

    @Override
    public boolean supportsVersion(int oldVersion, int newVersion) {
        return oldVersion < 107;
    }

    // Lazily created singleton.
    private static class InstanceHolder {
        public static final NearestCardRetailerLocationsView INSTANCE = new NearestCardRetailerLocationsView();
    }
}
