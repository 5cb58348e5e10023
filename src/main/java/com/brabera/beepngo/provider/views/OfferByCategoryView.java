/*
 * Defines the OFFER_BY_CATEGORY_VIEW singleton, which extends each OFFER_LIST_VIEW row with the
 * category it is mapped to through OFFER_CATEGORY_MAP. getColumns and getJoinClause give the
 * SELECT that builds the view. query reads the view back with rows grouped by _id.
 */
package com.brabera.beepngo.provider.views;

import android.database.Cursor;

import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.NotifyContext;
import com.brabera.beepngo.provider.ViewDefinition;

/** Offer list view, joined with category related fields.
 */
public class OfferByCategoryView extends ViewDefinition {

    /*
     * Static initialization
     */
    private static class OfferByCategoryViewHolder {
        /**
         * Created once, when the first getInstance call first initializes the holder class.
         */
        public static final OfferByCategoryView INSTANCE = new OfferByCategoryView();
    }

    public static OfferByCategoryView getInstance() {
            return OfferByCategoryViewHolder.INSTANCE;
    }

    /*
     * Constructor
     */
    protected OfferByCategoryView() {
        super("OFFER_BY_CATEGORY_VIEW",
              BeepNGoProviderContract.OfferByCategoryView.CONTENT_URI,
              BeepNGoProviderContract.OfferByCategoryView.CONTENT_TYPE, BeepNGoProviderContract.OfferByCategoryView.CONTENT_ITEM_TYPE);
    }

    /*
     * Schema definition
     */
    @Override
    public String[] getTableNames() {
        // Lists only the tables the join reads. OFFER_LIST_VIEW is a view, so getViewNames reports
        // it instead.
        return new String[] {
            "OFFER_CATEGORY_MAP",
            "CATEGORY"
        };
    }

    @Override
    public String[] getViewNames() {
        return new String[] {
            "OFFER_LIST_VIEW"
        };
    }

    @Override
    public boolean supportsVersion(int oldVersion, int newVersion) {
        // True only when the old version is below 32: 31 to 40 gives true and 32 to 40 gives
        // false. newVersion is not consulted.
        return oldVersion < 32;
    }

    @Override
    protected ColumnDefinition[] getColumns(int version) {
        // The category columns get category_-prefixed names, e.g. CATEGORY.name becomes
        // category_name, so they can sit beside the columns OFFER_LIST_VIEW.* brings in.
        return new ColumnDefinition[] {
            new ColumnMapping("OFFER_LIST_VIEW", "*", null),
            new ColumnMapping("OFFER_CATEGORY_MAP","category_id", "category_id"),
            new ColumnMapping("OFFER_CATEGORY_MAP","is_featured", "category_is_featured"),
            new ColumnMapping("CATEGORY","name","category_name"),
            new ColumnMapping("CATEGORY","parent_id","category_parent_id"),
            new ColumnMapping("CATEGORY","server_id","category_server_id"),
            new ColumnMapping("CATEGORY","parent_server_id","category_parent_server_id"),
            new ColumnMapping("CATEGORY","image_url","category_image_url")
        };
    }

    @Override
    protected String getJoinClause(int version) {
        // The inner joins keep only offers with at least one category mapping whose category row
        // exists. Before grouping, an offer in two categories yields two rows.
        return "OFFER_LIST_VIEW" +
                " INNER JOIN OFFER_CATEGORY_MAP" +
                " ON OFFER_LIST_VIEW._id=OFFER_CATEGORY_MAP.offer_id" +
                " INNER JOIN CATEGORY" +
                " ON OFFER_CATEGORY_MAP.category_id=CATEGORY._id";
    }

    @Override
    public Cursor query(NotifyContext notifyContext, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder, String groupBy, String having,
                        String limit) {
        // Goes straight to the database and always groups by _id, whatever groupBy the caller
        // passes, so an offer mapped to several categories comes back as one row.
        return notifyContext.database.query(name, projection, selection, selectionArgs,
                "_id", having, sortOrder, limit);
    }
}
