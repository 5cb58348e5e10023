/*
 * Describes OFFER_DETAIL, which stores an offer's detail lines as text, one row per offer_id and
 * detail_index. Databases upgraded from below 4 get a non-unique index on offer_id. OFFER's delete
 * trigger removes these rows when their offer is deleted, and the OFFER_FTS populate statement
 * concatenates them per offer.
 */
package com.brabera.beepngo.provider.tables;

import com.brabera.beepngo.provider.BaseTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.NotifyContext;

import java.util.ArrayList;

public class OfferDetailTable extends BaseTable {

	/**
	 * offer_id and detail_index together identify a detail line, so the same detail_index may
	 * recur under different offers.
	 */
	private static final String[] keyColumns = new String[]{
			"offer_id", "detail_index"};

	protected OfferDetailTable() {
		super("OFFER_DETAIL",
				BeepNGoProviderContract.OfferDetailTable.CONTENT_URI,
				BeepNGoProviderContract.OfferDetailTable.CONTENT_TYPE,
				BeepNGoProviderContract.OfferDetailTable.CONTENT_ITEM_TYPE);
	}

	private static class InstanceHolder {
		public static final OfferDetailTable instance = new OfferDetailTable();
	}

	public static OfferDetailTable getInstance() {
		return InstanceHolder.instance;
	}

	@Override
	protected Column[] getColumns() {
		return new Column[]{
				new IdColumn(4),
				new IntegerColumn("offer_id", 4),
				new IntegerColumn("detail_index", 4),
				new TextColumn("detail", 4),
		};
	}

	@Override
	public String[] getIndexes(int fromVer, int toVer) {
		ArrayList<String> sqlThese = null;

		if(fromVer < 4) {
			// prepare the list of statement for this step
			sqlThese = new ArrayList<String>();

			// add the indexes
			sqlThese.add(createIndex(tableName, "offer_detail_offer_id_idx", false, new String[]{"offer_id"}));
		}

		return statementsOf(sqlThese);
	}

	@Override
	protected String[] getKeyColumns(NotifyContext notifyWith) {
		return keyColumns;
	}
}
