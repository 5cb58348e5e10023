/*
 * Defines the EVENT table, with an id plus category, action, timestamp, items, params and type
 * columns, all built with the number 27 and registered under the contract's event URI and MIME
 * types. It adds no indexes, triggers or key columns of its own.
 */
package com.brabera.beepngo.provider.tables;

import com.brabera.beepngo.provider.BaseTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract;

public class EventTable extends BaseTable {
	
	private static class InstanceHolder {
		public static final EventTable instance = new EventTable();
	}
	
	public static EventTable getInstance() {
		return InstanceHolder.instance;
	}
	
	private EventTable() {
		super("EVENT",
				BeepNGoProviderContract.EventTable.CONTENT_URI,
				BeepNGoProviderContract.EventTable.CONTENT_TYPE,
				BeepNGoProviderContract.EventTable.CONTENT_ITEM_TYPE);
	}
	
	
	@Override
	protected Column[] getColumns() {
		return new Column[]{
				new IdColumn(27),
				new TextColumn("category", 27),
				new TextColumn("action", 27),
				new IntegerColumn("timestamp", 27),
				new TextColumn("items", 27),
				new TextColumn("params", 27),
				new IntegerColumn("type", 27)
		};
	}
}
