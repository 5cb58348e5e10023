/*
 * Defines OFFER_FTS, the full-text search table over offers, along with the statement that fills
 * it from OFFER, OFFER_DETAIL, RETAILER and the offer-retailer map. Its docid equals OFFER._id,
 * which lets OFFER's delete trigger remove the matching search row.
 */
package com.brabera.beepngo.provider.tables;

import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.FtsTable;

public class OfferFtsTable extends FtsTable {
	
	private static class InstanceHolder {
		public static final OfferFtsTable instance = new OfferFtsTable();
	}
	
	public static OfferFtsTable getInstance() {
		return InstanceHolder.instance;
	}

	private OfferFtsTable() {
		super("OFFER_FTS",
				BeepNGoProviderContract.OfferFtsTable.CONTENT_URI,
				BeepNGoProviderContract.OfferFtsTable.CONTENT_TYPE,
				BeepNGoProviderContract.OfferFtsTable.CONTENT_ITEM_TYPE);
	}
	
	@Override
	protected Column[] getColumns() {
		return new Column[]{
				new TextColumn("fts_title", 46),
				new TextColumn("fts_manufacturer_name", 46),
				new TextColumn("fts_brand_name", 46),
				new TextColumn("fts_short_desc", 46),
				new TextColumn("fts_retailer_names", 46),
				new TextColumn("fts_details", 46)
		};
	}

	@Override
	protected String[] getPopulateStatements(int oldVersion, int newVersion) {
		// The same statement is returned whatever versions are passed. The left joins keep offers
		// that have no details or retailers, and those offers get null in the matching columns.
		// GROUP BY then collapses each offer to one row, concatenating its retailer names into one
		// text and its details into another.
		return new String[]{
				"INSERT INTO " + getTableName()
						+ "(docid,fts_title,fts_manufacturer_name,fts_brand_name,fts_short_desc,fts_retailer_names,fts_details) "
						+ "SELECT OFFER._id,title,manufacturer_name,brand_name,short_desc,"
						+ "GROUP_CONCAT(RETAILER.name, '' || x'0a') AS retailer_name,"
						+ "GROUP_CONCAT(OFFER_DETAIL.detail, '' || x'0a') AS details"
						+ " FROM OFFER"
						+ " LEFT JOIN OFFER_DETAIL ON OFFER._id=OFFER_DETAIL.offer_id"
						+ " LEFT JOIN OFFER_RETAILER_LOCATION_MAP ON OFFER._id=OFFER_RETAILER_LOCATION_MAP.offer_id"
						+ " LEFT JOIN RETAILER ON OFFER_RETAILER_LOCATION_MAP.retailer_id=RETAILER._id"
						+ " GROUP BY OFFER._id;"
		};
	}
}
