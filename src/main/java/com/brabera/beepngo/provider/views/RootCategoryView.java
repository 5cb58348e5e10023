/*
 * Defines the ROOT_CATEGORY view over CATEGORY_WITH_PARENT_VIEW and
 * AVAILABLE_OFFER_CATEGORY_MAP_VIEW, exposed under the contract's RootCategoryTable URI and MIME
 * types. Each category column is a MergedColumn that pairs the parent's column with the category's
 * own. Grouping uses the same parent_id/_id pairing as the _id column. Offers mapped to either a
 * category or its parent are joined in and feed offer_count. The SQL pieces ignore their version
 * argument.
 */
package com.brabera.beepngo.provider.views;

import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.ViewDefinition;
import com.brabera.beepngo.provider.ViewDefinition.ColumnDefinition;
import com.brabera.beepngo.provider.ViewDefinition.ColumnMapping;
import com.brabera.beepngo.provider.ViewDefinition.MergedColumn;

public class RootCategoryView extends ViewDefinition {
	/**
	 * Returns the instance built when InstanceHolder is first loaded; the constructor is
	 * protected, so subclasses can still create their own instances.
	 */
	public static RootCategoryView getInstance() {
		return InstanceHolder.instance;
	}

	private static class InstanceHolder {
		public static final RootCategoryView instance = new RootCategoryView();
	}

	protected RootCategoryView() {
		super("ROOT_CATEGORY", BeepNGoProviderContract.RootCategoryTable.CONTENT_URI,
				BeepNGoProviderContract.RootCategoryTable.CONTENT_TYPE,
				BeepNGoProviderContract.RootCategoryTable.CONTENT_ITEM_TYPE);
	}

	@Override
	public String[] getViewNames() {
		return new String[] { "AVAILABLE_OFFER_CATEGORY_MAP_VIEW", "CATEGORY_WITH_PARENT_VIEW" };
	}

	@Override
	public String[] getTableNames() {
		// No base tables are named here; the view reads only the two views returned by
		// getViewNames.
		return null;
	}

	@Override
	public boolean supportsVersion(int oldVersion, int newVersion) {
		// The result depends only on oldVersion: 82 yields true, while 83 and above yield false.
		return oldVersion < 83;
	}

	@Override
	protected ColumnDefinition[] getColumns(int version) {
		// Each MergedColumn gives the output name, then the parent_* column, then the category's
		// own column. The final entry pairs the map view's offer_id with the name offer_count and
		// COUNT.
		return new ColumnDefinition[] {
				new MergedColumn("_id", new ColumnMapping("CATEGORY_WITH_PARENT_VIEW",
						"parent_id", null), new ColumnMapping(
						"CATEGORY_WITH_PARENT_VIEW", "_id")),
				new MergedColumn("server_id", new ColumnMapping(
						"CATEGORY_WITH_PARENT_VIEW", "parent_server_id", null),
						new ColumnMapping("CATEGORY_WITH_PARENT_VIEW",
								"server_id")),
				new MergedColumn("name", new ColumnMapping(
						"CATEGORY_WITH_PARENT_VIEW", "parent_name", null),
						new ColumnMapping("CATEGORY_WITH_PARENT_VIEW",
								"name")),
				new MergedColumn("default_name", new ColumnMapping(
						"CATEGORY_WITH_PARENT_VIEW", "parent_default_name"),
						new ColumnMapping("CATEGORY_WITH_PARENT_VIEW",
								"default_name")),
				new MergedColumn("image_url", new ColumnMapping(
						"CATEGORY_WITH_PARENT_VIEW", "parent_image_url", null),
						new ColumnMapping("CATEGORY_WITH_PARENT_VIEW",
								"image_url")),
				new MergedColumn("can_favorite", new ColumnMapping(
						"CATEGORY_WITH_PARENT_VIEW", "parent_can_favorite",
						null), new ColumnMapping("CATEGORY_WITH_PARENT_VIEW",
						"can_favorite")),
				new MergedColumn("is_favorite", new ColumnMapping(
						"CATEGORY_WITH_PARENT_VIEW", "parent_is_favorite", null),
						new ColumnMapping("CATEGORY_WITH_PARENT_VIEW",
								"is_favorite")),
				new MergedColumn("is_favorite_client_only",
						new ColumnMapping("CATEGORY_WITH_PARENT_VIEW",
								"parent_is_favorite_client_only", null),
						new ColumnMapping("CATEGORY_WITH_PARENT_VIEW",
								"is_favorite_client_only")),
				new MergedColumn("browse_timestamp", new ColumnMapping(
						"CATEGORY_WITH_PARENT_VIEW",
						"parent_browse_timestamp"), new ColumnMapping(
						"CATEGORY_WITH_PARENT_VIEW", "browse_timestamp")),
				new ColumnMapping("AVAILABLE_OFFER_CATEGORY_MAP_VIEW",
						"offer_id",
						"offer_count", "COUNT", true) };
	}

	@Override
	protected String getJoinClause(int version) {
		// A map row joins when its category_id equals either the category's parent_id or its own
		// _id. So a map row with category_id X joins the category whose _id is X and also every
		// category whose parent_id is X.
		return new StringBuilder("CATEGORY_WITH_PARENT_VIEW").append(" LEFT JOIN ")
				.append("AVAILABLE_OFFER_CATEGORY_MAP_VIEW").append(" ON ")
				.append("CATEGORY_WITH_PARENT_VIEW").append('.')
				.append("parent_id").append('=')
				.append("AVAILABLE_OFFER_CATEGORY_MAP_VIEW").append('.')
				.append("category_id").append(" OR ")
				.append("CATEGORY_WITH_PARENT_VIEW").append('.').append("_id")
				.append('=').append("AVAILABLE_OFFER_CATEGORY_MAP_VIEW").append('.')
				.append("category_id").toString();
	}

	@Override
	protected String getGroupBy(int version) {
		// Builds the same parent_id/_id MergedColumn as the _id column, but with no output name,
		// and uses its string form as the GROUP BY expression so that grouping matches the _id
		// column.
		return new MergedColumn(null, new ColumnMapping("CATEGORY_WITH_PARENT_VIEW",
				"parent_id", null), new ColumnMapping(
				"CATEGORY_WITH_PARENT_VIEW", "_id")).toString();
	}
}
