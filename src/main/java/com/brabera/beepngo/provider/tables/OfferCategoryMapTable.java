package com.brabera.beepngo.provider.tables;

import com.brabera.beepngo.provider.BaseTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.NotifyContext;

import java.util.ArrayList;

public class OfferCategoryMapTable extends BaseTable {

	private static class InstanceHolder {
		public static final OfferCategoryMapTable instance = new OfferCategoryMapTable();
	}

	/**
	 * The key is the offer_id and category_id pair. The two indexes below cover each column
	 * separately, and neither is unique.
	 */
	private static final String[] keyColumns = new String[]{
			"offer_id", "category_id"};

	private OfferCategoryMapTable() {
		super("OFFER_CATEGORY_MAP",
				BeepNGoProviderContract.OfferCategoryMap.CONTENT_URI,
				BeepNGoProviderContract.OfferCategoryMap.CONTENT_TYPE,
				BeepNGoProviderContract.OfferCategoryMap.CONTENT_ITEM_TYPE);
	}

	public static OfferCategoryMapTable getInstance() {
		return InstanceHolder.instance;
	}

	@Override
	protected Column[] getColumns() {
		return new Column[]{
				new IdColumn(4),
				new IntegerColumn("offer_id", 4),
				new IntegerColumn("synced_server", 6, 1L),
				new IntegerColumn("category_id", 4),
				new IntegerColumn("is_featured", 4, 0L)
		};
	}

	@Override
	public String[] getIndexes(int fromVer, int toVer) {
		ArrayList<String> sqlThese = null;

		// Databases at version 4 or later already have both indexes, so toArray receives a null
		// sqlThese for them.
		if(fromVer < 4) {
			// prepare the list of statement for this step
			sqlThese = new ArrayList<String>();

			// add the indexes
			sqlThese.add(createIndex(tableName, "offer_category_map_offer_id_idx", false, new String[]{"offer_id"}));
			sqlThese.add(createIndex(tableName, "offer_category_map_category_id_idx", false, new String[]{"category_id"}));
		}

		return statementsOf(sqlThese);
	}

	@Override
	protected String[] getKeyColumns(NotifyContext notifyWith) {
		return keyColumns;
	}
}
