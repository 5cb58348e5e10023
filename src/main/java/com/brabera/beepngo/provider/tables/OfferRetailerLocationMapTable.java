/*
 * Describes OFFER_RETAILER_LOCATION_MAP, which links an offer to a retailer and a retailer
 * location, with optional barcode type and data per link and a sync flag. Upgrades from below 4
 * add three non-unique indexes, one per id column. The three ids together are reported as the key
 * for every notify context. OFFER's delete trigger and the OFFER_FTS populate statement both use
 * offer_id here.
 */
package com.brabera.beepngo.provider.tables;

import com.brabera.beepngo.provider.BaseTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.NotifyContext;

import java.util.ArrayList;

public class OfferRetailerLocationMapTable extends BaseTable {

	private static class InstanceHolder {
		public static final OfferRetailerLocationMapTable instance = new OfferRetailerLocationMapTable();
	}

	/**
	 * All three ids form the key, so two rows that differ only in retailer_location_id count as
	 * different links.
	 */
	private static final String[] keyColumns = new String[]{
			"offer_id",
			"retailer_id",
			"retailer_location_id"};

	private OfferRetailerLocationMapTable() {
		super("OFFER_RETAILER_LOCATION_MAP",
				BeepNGoProviderContract.OfferRetailerLocationMap.CONTENT_URI,
				BeepNGoProviderContract.OfferRetailerLocationMap.CONTENT_TYPE,
				BeepNGoProviderContract.OfferRetailerLocationMap.CONTENT_ITEM_TYPE);
	}

	public static OfferRetailerLocationMapTable getInstance() {
		return InstanceHolder.instance;
	}

	@Override
	protected Column[] getColumns() {
		return new Column[]{
				new IdColumn(4),
				new IntegerColumn(
						"synced_server",
						6,
						1L),
				new IntegerColumn("offer_id", 4),
				new IntegerColumn("retailer_id", 4),
				new IntegerColumn("retailer_location_id", 4),
				new TextColumn("offer_barcode_type", 68),
				new TextColumn("offer_barcode_data", 68),
		};
	}

	@Override
	public String[] getIndexes(int fromVer, int toVer) {
		ArrayList<String> sqlThese = null;

		// Each id gets its own single-column index rather than sharing one composite index, so a
		// lookup by any one id, such as the OFFER_FTS join on retailer_id, has an index on that
		// column.
		if(fromVer < 4) {
			// prepare the list of statement for this step
			sqlThese = new ArrayList<String>();

			// add the indexes
			sqlThese.add(createIndex(
					tableName,
					"offer_retailer_location_map_offer_id_idx",
					false,
					new String[]{"offer_id"}));
			sqlThese.add(createIndex(
					tableName,
					"offer_retailer_location_map_retailer_id_idx",
					false,
					new String[]{"retailer_id"}));
			sqlThese.add(createIndex(
					tableName,
					"offer_retailer_location_map_retailer_location_id_idx",
					false,
					new String[]{"retailer_location_id"}));
		}

		return statementsOf(sqlThese);
	}

	@Override
	protected String[] getKeyColumns(NotifyContext notifyWith) {
		return keyColumns;
	}
}
