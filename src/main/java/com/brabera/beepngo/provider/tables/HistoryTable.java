/*
 * Describes the HISTORY table and the SQL that upgrades it. It holds the column list, adds a
 * unique index on server_id for databases older than 12, and copies currency codes once for
 * databases from 17 up to 88. getInstance hands out one shared instance, and server_id is the key
 * column reported whatever NotifyContext is passed.
 */
package com.brabera.beepngo.provider.tables;

import android.database.sqlite.SQLiteDatabase;

import com.brabera.beepngo.provider.BaseTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.NotifyContext;

import java.util.ArrayList;

public class HistoryTable extends BaseTable {
	/**
	 * server_id is the only key column, and it is also the column of the unique index built in
	 * getIndexes, so once that index exists no two rows can share a server id.
	 */
	private static final String[] keyColumns = new String[]{
		"server_id"};
		
	protected HistoryTable() {
		super("HISTORY",
				BeepNGoProviderContract.HistoryTable.CONTENT_URI,
				BeepNGoProviderContract.HistoryTable.CONTENT_TYPE,
				BeepNGoProviderContract.HistoryTable.CONTENT_ITEM_TYPE);
	}
	
	private static class InstanceHolder {
		public static final HistoryTable instance = new HistoryTable();
	}
	
	public static HistoryTable getInstance() {
		return InstanceHolder.instance;
	}

	@Override
	protected Column[] getColumns() {
		return new Column[]{
				new IdColumn(17),
				new IntegerColumn("synced_server", 17, 1L),
				new TextColumn("server_id", 17),
				new IntegerColumn("timestamp", 17, 0L),
				new TextColumn("type", 17),
				new TextColumn("title", 17),
				new TextColumn("action", 17),
				new TextColumn("image_url", 17),
				new TextColumn("currency_code", 89),
				new TextColumn("reward_type", 17),
				new IntegerColumn("history_source", 17, 0L),
				new RealColumn("reward_value", 17),
				new TextColumn("short_desc", 17),
				new TextColumn("retailer_name", 27),
				new TextColumn("offer_id", 41),
				new TextColumn("card_id", 41)
		};

	}

	@Override
	public String[] getIndexes(int fromVer, int toVer) {
		ArrayList<String> sqlThese = null;
		
		if(fromVer < 12) { 
			// prepare the list of statement for this step 
			sqlThese = new ArrayList<String>();
			
			// add the indexes
			sqlThese.add(createIndex(tableName, "history_server_id_idx", true, new String[]{"server_id"}));
		}
		
		return statementsOf(sqlThese);
	}
	
	@Override
	public String[] getRebuildStatements(int fromVer, int toVer, SQLiteDatabase db) {
		ArrayList<String> sqlThese = null;
		
		// Runs only when upgrading from 17 through 88. For example, fromVer 50 yields this single
		// UPDATE, while fromVer 16 or 89 leaves sqlThese null. Each row's currency_code is set to
		// the code of the CURRENCY row matching its currency_id, and rows whose currency_id is
		// null keep their currency_code untouched.
		if(fromVer >= 17 && fromVer < 89) {
			// copy the currency code from the currency table
			sqlThese = new ArrayList<String>();
			sqlThese.add("UPDATE HISTORY " +
					"SET currency_code= " +
					"(SELECT code FROM CURRENCY WHERE _id=HISTORY.currency_id) " +
					"WHERE HISTORY.currency_id IS NOT NULL;" );			
		}
		
		return statementsOf(sqlThese);
	}
	
	@Override
	protected String[] getKeyColumns(NotifyContext notifyWith) {
		return keyColumns;
	}
}
