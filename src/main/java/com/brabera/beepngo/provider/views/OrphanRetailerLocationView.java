package com.brabera.beepngo.provider.views;

import android.database.DatabaseUtils;
import android.net.Uri;

import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.NotifyContext;
import com.brabera.beepngo.provider.SchemaView;

import java.util.Set;

/**
 * A view that joins the RETAILER_LOCATION and OFFER_RETAILER_LOCATION_MAP tables. The purpose is to
 * help identify orphaned retailer locations for delete purposes.
 */
public class OrphanRetailerLocationView extends SchemaView {

    /*
     * Static initialization
     */
    private static class OrphanRetailerLocationViewHolder {
        public static final OrphanRetailerLocationView INSTANCE = new OrphanRetailerLocationView();
    }

    public static OrphanRetailerLocationView getInstance() {
        return OrphanRetailerLocationView.OrphanRetailerLocationViewHolder.INSTANCE;
    }

    /*
     * Constructor
     */
    private OrphanRetailerLocationView() {
        super("ORPHAN_RETAILER_LOCATION_VIEW",
                BeepNGoProviderContract.OrphanRetailerLocationView.CONTENT_URI,
                BeepNGoProviderContract.OrphanRetailerLocationView.CONTENT_TYPE, BeepNGoProviderContract.OrphanRetailerLocationView.CONTENT_ITEM_TYPE);
    }

    @Override
    public String[] getTableNames() {
        return new String[] {
                "RETAILER_LOCATION",
                "OFFER_RETAILER_LOCATION_MAP"
        };
    }

    @Override
    public String[] getViewNames() {
        return null;
    }

    @Override
    public boolean supportsVersion(int oldVersion, int newVersion) {
        // True for any upgrade that starts below schema version 100.
        return oldVersion < 100;
    }

    @Override
    public String createViewSql(int version) {
        // The left join plus the IS NULL test keeps only locations that no offer maps to.
        // Locations with no server_id, or with wants_geo_fence other than 0, are never listed, so
        // delete never removes them.
        return "CREATE VIEW " + getName() + " AS SELECT " + "RETAILER_LOCATION" + ".* " +
                "FROM RETAILER_LOCATION " +
                "LEFT JOIN OFFER_RETAILER_LOCATION_MAP " +
                "ON RETAILER_LOCATION._id=OFFER_RETAILER_LOCATION_MAP.retailer_location_id " +
                "WHERE OFFER_RETAILER_LOCATION_MAP._id IS NULL " +
                "AND RETAILER_LOCATION.server_id IS NOT NULL " +
                "AND RETAILER_LOCATION.wants_geo_fence=0;";
    }

    // Deletes from the RETAILER_LOCATION table the records whose _id is selected by this view,
    // since records cannot be deleted through the view itself.
    @Override
    public int delete(final NotifyContext notifyContext,
                      final String selection,
                      final String[] selectionArgs) {

        String tableName = "RETAILER_LOCATION";
        // viewWhere has no placeholders, so selectionArgs bind only to the caller's selection.
        // concatenateWhere returns the other clause when one is empty; otherwise it joins both in
        // parentheses with AND.
        String viewWhere = "_id" +
                " IN (SELECT _id FROM " + getName() + ")";
        String updatedWhere =
                DatabaseUtils.concatenateWhere(viewWhere, selection);
        // Returns the number of RETAILER_LOCATION rows deleted.
        return notifyContext.database.delete(tableName, updatedWhere, selectionArgs);
    }

    // Overridden so that no URIs are added for notification.
    @Override
    public void afterDelete(NotifyContext notifyContext, Uri uri,
                                    Set<Uri> notifyUris) {
        // do nothing
    }

    /**
     * Like addNotifyUrisForUri, this adds nothing, so changes made through this view report no
     * URIs.
     */
    @Override
    public void afterDeleteWhere(final NotifyContext notifyContext,
                              final Uri uri,
                              final String selection,
                              final String[] selectionArgs,
                              Set<Uri> notifyUris) {
        // do nothing
    }
}
