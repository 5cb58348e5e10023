/*
 * Defines the RETAILER_LOCATION_GEO_DISTANCE_VIEW singleton: each RETAILER_LOCATION row with its
 * latitude and longitude distances from the current location converted to meters.
 * OfferRetailerLocationView combines these into a squared distance.
 */
package com.brabera.beepngo.provider.views;

import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.ViewDefinition;

/**
 * A view that joins the RETAILER_LOCATION and CURRENT_LOCATION tables. The purpose is to
 * calculate the latitude and longitude deltas in meters from the current location to the
 * retailer location.
 * @see com.brabera.beepngo.provider.views.OfferRetailerLocationView
 */
public class RetailerLocationGeoDistanceView extends ViewDefinition {

    /*
     * Static initialization
     */
    private static class RetailerLocationGeoDistanceViewHolder {
        public static final RetailerLocationGeoDistanceView INSTANCE =
                new RetailerLocationGeoDistanceView();
    }

    public static RetailerLocationGeoDistanceView getInstance() {
        return RetailerLocationGeoDistanceView.RetailerLocationGeoDistanceViewHolder.INSTANCE;
    }

    /*
     * Constructor
     */
    private RetailerLocationGeoDistanceView() {
        super("RETAILER_LOCATION_GEO_DISTANCE_VIEW",
                BeepNGoProviderContract.RetailerLocationGeoDistanceView.CONTENT_URI,
                BeepNGoProviderContract.RetailerLocationGeoDistanceView.CONTENT_TYPE, BeepNGoProviderContract.RetailerLocationGeoDistanceView.CONTENT_ITEM_TYPE);
    }

    @Override
    public String[] getTableNames() {
        return new String[] {
                "RETAILER_LOCATION",
                "CURRENT_LOCATION"
        };
    }

    @Override
    public String[] getViewNames() {
        return null;
    }

    @Override
    public boolean supportsVersion(int oldVersion, int newVersion) {
        // True only when upgrading from a version below 94.
        return oldVersion < 94;
    }

    @Override
    protected String getJoinClause(int version) {
        // A cross join: every location is paired with every CURRENT_LOCATION row. An empty
        // CURRENT_LOCATION gives an empty view, and two rows list each location twice.
        return "RETAILER_LOCATION,CURRENT_LOCATION";
    }

    @Override
    protected ColumnDefinition[] getColumns(int version) {
        // Longitude takes the shorter way around. From 179 to -179 the plain difference is 358
        // degrees, but 360 - 358 gives 2, which is then scaled by meters_per_deg_long. Latitude
        // needs no wrap.
        return new ColumnDefinition[] {
                new ColumnMapping("RETAILER_LOCATION", "*"),
                new ColumnMapping(null, "meters_per_deg_lat * abs(cur_loc_latitude - latitude)",
                        "latitude_diff_meters"),
                new ColumnMapping(null,
                        "meters_per_deg_long * min(abs(cur_loc_longitude - longitude),360.0 - " +
                                "abs(cur_loc_longitude - longitude))",
                        "longitude_diff_meters"),
        };
    }
}
