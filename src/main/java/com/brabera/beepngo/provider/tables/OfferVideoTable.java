/*
 * Describes OFFER_VIDEO, which holds video entries with a server id, title, description, talent
 * name and picture, URL and an active flag. Upgrades from below 6 add a unique index on server_id,
 * and getInstance returns one shared instance.
 */
package com.brabera.beepngo.provider.tables;

import com.brabera.beepngo.provider.BaseTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.NotifyContext;

import java.util.ArrayList;

public class OfferVideoTable extends BaseTable {

	private static class InstanceHolder {
		public static final OfferVideoTable instance = new OfferVideoTable();
	}

	/**
	 * server_id is the key column returned for every notify context. Once getIndexes has added the
	 * unique index, inserting a second row with an existing server_id is rejected by the database
	 * unless the insert resolves the conflict.
	 */
	private static final String[] keyColumns = new String[]{
		"server_id"};

	private OfferVideoTable() {
		super(
				"OFFER_VIDEO",
				BeepNGoProviderContract.OfferVideoTable.CONTENT_URI,
				BeepNGoProviderContract.OfferVideoTable.CONTENT_TYPE,
				BeepNGoProviderContract.OfferVideoTable.CONTENT_ITEM_TYPE);
	}

	public static OfferVideoTable getInstance() {
		return InstanceHolder.instance;
	}

	@Override
	protected Column[] getColumns() {
		return new Column[]{
				new IdColumn(6),
				new IntegerColumn("synced_server", 6),
				new TextColumn("server_id", 6),
				new TextColumn("title", 6),
				new TextColumn("short_desc", 6),
				new TextColumn("talent_name", 6),
				new TextColumn("talent_pic_url", 6),
				new TextColumn("url", 6),
				new IntegerColumn("is_active", 6, 1L),
		};
	}

	@Override
	protected String[] getKeyColumns(NotifyContext notifyWith) {
		return keyColumns;
	}

	@Override
	public String[] getIndexes(int fromVer, int toVer) {
		ArrayList<String> sqlThese = null;

		// do we need the indexes?
		if(fromVer < 6) {
			// prepare the list of statement for this step
			sqlThese = new ArrayList<String>();

			// add the indexes
			sqlThese.add(createIndex(tableName, "offer_video_server_id_idx", true, new String[]{"server_id"}));
		}

		return statementsOf(sqlThese);
	}
}
