/*
 * Lists active, currently valid offers together with their retailer and, for each offer and
 * retailer, the location with the smallest distance_meters_squared. The view starts from OFFER and
 * follows OFFER_RETAILER_LOCATION_MAP to RETAILER, then to every row of
 * RETAILER_LOCATION_GEO_DISTANCE_VIEW for that retailer. The WHERE clause drops offers with no
 * location or outside their valid window. Grouping by offer and retailer, together with the HAVING
 * clause, keeps the closest location. By default query regroups by the retailer's _id and attaches
 * available_count and saved_count through withAggregates.
 */
package com.brabera.beepngo.provider.views;

import android.database.Cursor;

import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.NotifyContext;
import com.brabera.beepngo.provider.ViewDefinition;

public class NearestRetailerOfferView extends ViewDefinition {
    public static NearestRetailerOfferView getInstance() {
        return NearestRetailerOfferView.InstanceHolder.INSTANCE;
    }

    private NearestRetailerOfferView() {
        super("NEAREST_RETAILER_OFFER_VIEW", BeepNGoProviderContract.NearestRetailerOfferView.CONTENT_URI, BeepNGoProviderContract.NearestRetailerOfferView.CONTENT_TYPE, BeepNGoProviderContract.NearestRetailerOfferView.CONTENT_ITEM_TYPE);
    }

    @Override
    protected ColumnDefinition[] getColumns(int version) {
        // Location columns take a location_ prefix so they don't collide with RETAILER.*, since
        // both have _id and server_id. The squared distance skips the square root: differences of
        // 30 m and 40 m give 2500, which is 50 m squared, and the ordering by distance is the
        // same.
        return new ColumnDefinition[]{new ColumnMapping("RETAILER", "*"), new ColumnMapping(null, "CAST(strftime('%s','now','localtime') AS INTEGER)", "local_time"), new ColumnMapping(null, "COALESCE(local_user_clipped,user_clipped)", "effective_clipped"), new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "_id", "location_id"), new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "server_id", "location_server_id"), new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "address", "location_address"), new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "addr", "location_addr"), new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "city", "location_city"), new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "state", "location_state"), new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "zip", "location_zip"), new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "longitude", "location_longitude"), new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "latitude", "location_latitude"), new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "longitude_diff_meters", "location_longitude_diff_meters"), new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "latitude_diff_meters", "location_latitude_diff_meters"), new ColumnMapping(null, "(latitude_diff_meters * latitude_diff_meters) + (longitude_diff_meters * longitude_diff_meters)", "distance_meters_squared")};
    }

    @Override
    protected String getJoinClause(int version) {
        // Each offer and retailer pair fans out to one row per location of that retailer before
        // grouping.
        return "OFFER LEFT JOIN OFFER_RETAILER_LOCATION_MAP ON OFFER._id=OFFER_RETAILER_LOCATION_MAP.offer_id LEFT JOIN RETAILER ON OFFER_RETAILER_LOCATION_MAP.retailer_id=RETAILER._id LEFT JOIN RETAILER_LOCATION_GEO_DISTANCE_VIEW ON RETAILER._id=RETAILER_LOCATION_GEO_DISTANCE_VIEW.retailer_id";
    }

    @Override
    protected String getWhereClause(int version) {
        // Unlike NearestCardRetailerOffersView, which puts the offer conditions in ON, this filter
        // is a WHERE, so offers outside their window are dropped entirely. The IS NOT NULL test
        // removes offers whose retailer has no location row. Clipped offers stay until expiry;
        // unclipped ones stay only between display_begin and display_expiry.
        return "RETAILER_LOCATION_GEO_DISTANCE_VIEW._id IS NOT NULL AND is_active=1 AND ((display_begin<=local_time AND display_expiry>=local_time AND effective_clipped=0) OR (expiry>=local_time AND effective_clipped=1))";
    }

    // Keeps only the closest location of each group.
    @Override
    protected String getHavingClause(int version) {
        return "distance_meters_squared=MIN(distance_meters_squared)";
    }

    @Override
    protected String getGroupBy(int version) {
        // An offer mapped to two retailers yields two rows, one per retailer.
        return "OFFER._id,RETAILER._id";
    }

    @Override
    public String[] getTableNames() {
        return new String[]{"OFFER", "RETAILER", "OFFER_RETAILER_LOCATION_MAP"};
    }

    @Override
    public String[] getViewNames() {
        // The location source is a view, listed separately from the three tables.
        return new String[]{"RETAILER_LOCATION_GEO_DISTANCE_VIEW"};
    }

    @Override
    public boolean supportsVersion(int oldVersion, int newVersion) {
        // True for upgrades from below 100.
        return oldVersion < 100;
    }

    // Adds the available/saved offer counts to the projection and applies default grouping.
    @Override
    public Cursor query(NotifyContext ctx, String[] projection, String selection, String[] selectionArgs, String sortOrder, String groupBy, String having, String limit) {
        // Defaults apply only when the argument is null. The default _id is RETAILER's, because
        // the location's _id is renamed location_id, so all offers of one retailer merge into one
        // row.
        groupBy = groupBy == null ? "_id" : groupBy;
        // The default repeats the condition from getHavingClause.
        having = having == null ? "distance_meters_squared=MIN(distance_meters_squared)" : having;
        String[] aggregateColumns = new String[]{"available_count", "saved_count"};
        // After the WHERE, every row's effective_clipped is 0 or 1, so a retailer with offers at
        // 0, 1 and 1 gets available_count 1 and saved_count 2.
        String[] aggregateExpressions = new String[]{"SUM(effective_clipped=0) AS available_count", "SUM(effective_clipped) AS saved_count"};
        projection = this.withAggregates(projection, aggregateColumns, aggregateExpressions);
        return super.query(ctx, projection, selection, selectionArgs, sortOrder, groupBy, having, limit);
    }

    // Lazily created singleton.
    private static class InstanceHolder {
        public static final NearestRetailerOfferView INSTANCE = new NearestRetailerOfferView();
    }
}
