/*
 * Defines the OFFER_RETAILER_LOCATION_VIEW singleton. getColumns renames the retailer and location
 * columns with retailer_ and retailer_location_ prefixes. It builds the distance column from the
 * latitude_diff_meters and longitude_diff_meters that RETAILER_LOCATION_GEO_DISTANCE_VIEW
 * computes, which is why getViewNames lists that view.
 */
package com.brabera.beepngo.provider.views;

import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.ViewDefinition;

/**
 * A view that joins the OFFER table with the OFFER_RETAILER_LOCATION_MAP and RETAILER tables and
 * RETAILER_LOCATION_GEO_DISTANCE_VIEW. It gives offer / retailer / location details together with
 * the squared distance in meters to the current location.
 */
public class OfferRetailerLocationView extends ViewDefinition {

    /*
     * Static initialization
     */
    private static class OfferRetailerLocationViewHolder {
        public static final OfferRetailerLocationView INSTANCE = new OfferRetailerLocationView();
    }

    /**
     * Returns the instance that the holder class builds on first use.
     */
    public static OfferRetailerLocationView getInstance() {
        return OfferRetailerLocationView.OfferRetailerLocationViewHolder.INSTANCE;
    }

    /*
     * Constructor
     */
    protected OfferRetailerLocationView() {
        super("OFFER_RETAILER_LOCATION_VIEW",
                BeepNGoProviderContract.OfferRetailerLocationView.CONTENT_URI,
                BeepNGoProviderContract.OfferRetailerLocationView.CONTENT_TYPE, BeepNGoProviderContract.OfferRetailerLocationView.CONTENT_ITEM_TYPE);
    }

    @Override
    public String[] getTableNames() {
        // Tables read by the join. getViewNames reports the geo distance view separately.
        return new String[] {
                "OFFER",
                "OFFER_RETAILER_LOCATION_MAP",
                "RETAILER",
        };
    }

    @Override
    public String[] getViewNames() {
        return new String[] {
                "RETAILER_LOCATION_GEO_DISTANCE_VIEW"
        };
    }

    @Override
    public boolean supportsVersion(int oldVersion, int newVersion) {
        // True only when upgrading from a version below 94, the same threshold that
        // RetailerLocationGeoDistanceView uses for the view this one reads.
        return oldVersion < 94;
    }

    @Override
    protected ColumnDefinition[] getColumns(int version) {
        // The last entry is an expression, not a column. For deltas of 300 and 400 meters it gives
        // 90000 + 160000 = 250000, the square of the 500-meter straight-line distance. Sorting by
        // it matches sorting by distance because both values are non-negative. It is NULL wherever
        // the geo view matched no row.
        return new ColumnDefinition[] {
                new ColumnMapping("OFFER", "*"),
                new ColumnMapping("OFFER_RETAILER_LOCATION_MAP", "retailer_id",
                        "retailer_id"),
                new ColumnMapping("RETAILER", "name",
                        "retailer_name"),
                new ColumnMapping("RETAILER", "server_id",
                        "retailer_server_id"),
                new ColumnMapping("RETAILER", "logo_url",
                        "retailer_logo_url"),
                new ColumnMapping("OFFER_RETAILER_LOCATION_MAP", "retailer_location_id",
                        "retailer_location_id"),
                new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "server_id",
                        "retailer_location_server_id"),
                new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "address",
                        "retailer_location_address"),
                new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "addr",
                        "retailer_location_addr"),
                new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "city",
                        "retailer_location_city"),
                new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "state",
                        "retailer_location_state"),
                new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "zip",
                        "retailer_location_zip"),
                new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "longitude",
                        "retailer_location_longitude"),
                new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "latitude",
                        "retailer_location_latitude"),
                new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "phone",
                        "retailer_location_phone"),
                new ColumnMapping("OFFER_RETAILER_LOCATION_MAP",
                        "offer_barcode_type",
                        "retailer_location_offer_barcode_type"),
                new ColumnMapping("OFFER_RETAILER_LOCATION_MAP",
                        "offer_barcode_data",
                        "retailer_location_offer_barcode_data"),
                new ColumnMapping(null,
                        "(latitude_diff_meters * latitude_diff_meters) + (longitude_diff_meters * longitude_diff_meters)",
                        "distance_meters_squared"),
        };
    }

    @Override
    protected String getJoinClause(int version) {
        // Every join is a LEFT JOIN, so an offer with no location mapping still appears once with
        // NULL location columns, while an offer mapped to three locations appears three times. The
        // geo view pairs each location with every CURRENT_LOCATION row, so an empty
        // CURRENT_LOCATION leaves all of its columns NULL here.
        return "OFFER LEFT JOIN OFFER_RETAILER_LOCATION_MAP ON " +
                "OFFER._id=OFFER_RETAILER_LOCATION_MAP.offer_id " +
                "LEFT JOIN RETAILER ON " +
                "OFFER_RETAILER_LOCATION_MAP.retailer_id=RETAILER._id " +
                "LEFT JOIN RETAILER_LOCATION_GEO_DISTANCE_VIEW ON " +
                "OFFER_RETAILER_LOCATION_MAP.retailer_location_id=RETAILER_LOCATION_GEO_DISTANCE_VIEW._id";
    }
}
