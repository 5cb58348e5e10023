/*
 * Defines a view of categories in which each row carries its own columns plus selected columns of
 * its parent category, exposed as a singleton ViewDefinition. The constructor passes the name, URI
 * and MIME types to the superclass. The overrides give the self-join, the aliased columns, the
 * single source table and the version test.
 */
package com.brabera.beepngo.provider.views;

import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.ViewDefinition;

public class CategoryWithParentView extends ViewDefinition {
    public static CategoryWithParentView getInstance() {
        return CategoryWithParentView.InstanceHolder.INSTANCE;
    }

    private CategoryWithParentView() {
        super("CATEGORY_WITH_PARENT_VIEW", BeepNGoProviderContract.CategoryWithParentView.CONTENT_URI, BeepNGoProviderContract.CategoryWithParentView.CONTENT_TYPE, BeepNGoProviderContract.CategoryWithParentView.CONTENT_ITEM_TYPE);
    }

    @Override
    protected ColumnDefinition[] getColumns(int version) {
        // Both sides of the join are CATEGORY, so the parent's columns take a parent_ prefix to
        // stay distinct from A.*; for example B.name becomes parent_name.
        return new ColumnDefinition[]{new ColumnMapping("A", "*", null), new ColumnMapping("B", "name", "parent_name"), new ColumnMapping("B", "default_name", "parent_default_name"), new ColumnMapping("B", "image_url", "parent_image_url"), new ColumnMapping("B", "can_favorite", "parent_can_favorite"), new ColumnMapping("B", "is_favorite", "parent_is_favorite"), new ColumnMapping("B", "is_favorite_client_only", "parent_is_favorite_client_only"), new ColumnMapping("B", "browse_timestamp", "parent_browse_timestamp")};
    }

    // Self join: A is the category, B its parent.
    @Override
    protected String getJoinClause(int version) {
        // LEFT JOIN keeps categories whose parent_id is NULL or unmatched; their parent_ columns
        // come back NULL.
        return "CATEGORY A LEFT JOIN CATEGORY B ON A.parent_id=B._id";
    }

    @Override
    public String[] getTableNames() {
        // CATEGORY is listed once, although the join reads it twice, under A and B.
        return new String[]{"CATEGORY"};
    }

    @Override
    public String[] getViewNames() {
        return null;
    }

    @Override
    public boolean supportsVersion(int oldVersion, int newVersion) {
        // True only for upgrades from below 83; newVersion is ignored.
        return oldVersion < 83;
    }

    // Lazily created singleton.
    private static class InstanceHolder {
        public static final CategoryWithParentView INSTANCE = new CategoryWithParentView();
    }
}
