package com.brabera.beepngo.provider.tables;

import com.brabera.beepngo.provider.BaseTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.FtsDefinition;
import com.brabera.beepngo.provider.NotifyContext;

import java.util.ArrayList;

public class OfferTable extends BaseTable {
	/**
	 * Offers match on offer_id, which gets a unique index below. _id is the local row id used by
	 * the FTS table and the delete trigger.
	 */
	private static final String[] keyColumns = new String[]{"offer_id"};
	/**
	 * OFFER_FTS rows use OFFER._id as docid, which matches the populate query and the delete
	 * trigger.
	 */
	private final FtsDefinition ftsDefinition = new FtsDefinition("OFFER_FTS", "OFFER", "_id");

	private static class InstanceHolder {
		public static final OfferTable instance = new OfferTable();
	}

	public static OfferTable getInstance() {
		return InstanceHolder.instance;
	}

	protected OfferTable() {
		super("OFFER",
				BeepNGoProviderContract.OfferTable.CONTENT_URI,
				BeepNGoProviderContract.OfferTable.CONTENT_TYPE,
				BeepNGoProviderContract.OfferTable.CONTENT_ITEM_TYPE);
	}

	@Override
	protected Column[] getColumns() {
		// Each column's number lines up with the version bounds in getIndexes. For example,
		// promo_name carries 71, and its index is made when fromVer < 71.
		return new Column[]{
				new IdColumn("_id", 3),
				new IntegerColumn("synced_server", 6, 1L),
				new TextColumn("offer_id", 3),
				new TextColumn("title", 3),
				new TextColumn("image_url", 3),
				new TextColumn("brand_name", 3),
				new TextColumn("manufacturer_name", 3),
				new TextColumn("short_desc", 3),
				new TextColumn("offer_type", 3),
				new TextColumn("currency_code", 89),
				new TextColumn("reward_type", 3),
				new RealColumn("reward_value", 3),
				new RealColumn("reward_min", 3),
				new RealColumn("reward_max", 3),
				new TextColumn("purchase_type", 3),
				new RealColumn("purchase_value", 3),
				new RealColumn("purchase_min", 3),
				new RealColumn("purchase_max", 3),
				new IntegerColumn("max_use", 3),
				new IntegerColumn("is_featured", 3, 0L),
				new IntegerColumn("feature_position", 3),
				new IntegerColumn("display_begin", 3, 0L),
				new IntegerColumn("display_expiry", 3, Long.MAX_VALUE),
				new IntegerColumn("expiry", 3, Long.MAX_VALUE),
				new IntegerColumn("user_clipped", 3, 0L),
				new IntegerColumn("user_clipped_time", 3),
				new IntegerColumn("user_clipped_card_id", 3),
				new IntegerColumn("local_clipped_time", 22),
				new IntegerColumn("local_user_clipped", 22),
				new IntegerColumn("user_redeemed", 3, 0L),
				new IntegerColumn("user_redeemed_time", 3),
				new IntegerColumn("local_user_redeemed", 111),
				new IntegerColumn("local_user_redeemed_time", 111),
				new IntegerColumn("redeem_time_threshold", 111),
				new TextColumn("barcode_type", 3),
				new TextColumn("barcode_data", 3),
				new IntegerColumn("last_update", 3),
				new TextColumn("offer_code", 3),
				new IntegerColumn("is_hero", 6, 0L),
				new IntegerColumn("is_new", 6, 0L),
				new IntegerColumn("is_recommended", 6, 0L),
				new IntegerColumn("is_active", 6, 1L),
				new TextColumn("hero_image_url", 6),
				new IntegerColumn("rated_up", 6),
				new IntegerColumn("rated_down", 6),
				new IntegerColumn("my_rating", 51),
				new IntegerColumn("local_rating", 22),
				new IntegerColumn("video_id", 6),
				new IntegerColumn("rank", 6),
				new TextColumn("ext_url", 6),
				new TextColumn("code_method", 6),
				new IntegerColumn("is_opened", 19, 0L),
				new TextColumn("issuer_image_url", 29),
				new TextColumn("hd_image_url", 31),
				new IntegerColumn("brand_id", 35),
				new TextColumn("view_html", 39),
				new TextColumn("redeem_html", 39),
				new TextColumn("source", 53),
				new TextColumn("impression_urls", 56),
				new TextColumn("coupon_link", 63),
				new IntegerColumn("barcode_has_counter", 105, 0L),
				new IntegerColumn("barcode_counter_position", 64, -1L),
				new IntegerColumn("barcode_counter_position_end", 105, -1L),
				new IntegerColumn("barcode_counter_start", 64, -1L),
				new IntegerColumn("barcode_counter_end", 64, -1L),
				new IntegerColumn("barcode_counter_current", 65, -1L),
				new TextColumn("barcode_data_display", 67),
				new TextColumn("direct_link", 70),
				new TextColumn("promo_name", 71),
				new TextColumn("layout_type", 84),
				new TextColumn("clip_action", 87),
				new TextColumn("redeem_action_action", 105),
				new IntegerColumn("redeem_action_must_clip", 105, 0L),
				new TextColumn("code_type", 105),
				new IntegerColumn("code_is_hidden", 105, 0L),
				new IntegerColumn("geofence_offer", 108, 0L),
				new TextColumn("promo_link", 110),
				new TextColumn("promo_link_label", 110),
		};
	}

	@Override
	protected FtsDefinition getFullTextSearch() {
		return ftsDefinition;
	}

	@Override
	public String[] getIndexes(int fromVer, int toVer) {
		// Steps accumulate. An upgrade from version 2 gets seven index statements. One from 40
		// gets the promo_name index plus the currency copy. One from 89 gets nothing.
		ArrayList<String> sqlThese = null;

		// do we need the indexes?
		if(fromVer < 3) {
			// prepare the list of statement for this step
			sqlThese = new ArrayList<String>();

			// add the indexes
			sqlThese.add(createIndex(tableName, "offer_offer_id_idx", true, new String[]{"offer_id"}));
			sqlThese.add(createIndex(tableName, "offer_display_begin_idx", false, new String[]{"display_begin"}));
			sqlThese.add(createIndex(tableName, "offer_display_expiry_idx", false, new String[]{"display_expiry"}));
			sqlThese.add(createIndex(tableName, "offer_expiry_idx", false, new String[]{"expiry"}));
			sqlThese.add(createIndex(tableName, "offer_clipped_card_id", false, new String[]{"user_clipped_card_id"}));
		}
		// Each later step creates the list only if no earlier step did, because any of them may be
		// the first to apply.
		if(fromVer < 36) {
			if(sqlThese == null) { 
				sqlThese = new ArrayList<String>(); 
			}
			// add the brand_id index
			sqlThese.add(createIndex(tableName, "offer_brand_id_idx", false, new String[]{"brand_id"}));
		}
		if(fromVer < 71) {
			if(sqlThese == null) { 
				sqlThese = new ArrayList<String>(); 
			}
			// add the promo_name index
			sqlThese.add(createIndex(tableName, "offer_promo_name_idx", false, new String[]{"promo_name"}));
		}
		// The currency copy is issued with the index statements here, whereas HistoryTable does it
		// in getUpgradeSql. It fills only rows whose currency_id is set.
		if(fromVer >= 4 && fromVer < 89) {
			if(sqlThese == null) { 
				sqlThese = new ArrayList<String>(); 
			}
			// copy the currency code from the currency table
			sqlThese.add("UPDATE OFFER " +
					"SET currency_code= " +
					"(SELECT code FROM CURRENCY WHERE _id=OFFER.currency_id) " +
					"WHERE OFFER.currency_id IS NOT NULL;" );					
		}

		return statementsOf(sqlThese);
	}

	/**
	 * The trigger is dropped first so the version created here replaces the one from older schemas
	 * instead of clashing with it by name.
	 */
	@Override
	public String[] getTriggers(int oldVersion, int newVersion) {
		ArrayList<String> sqlThese = null;

		// recreate the delete trigger
		if(oldVersion < 47) {
			// prepare the list of statement for this step
			sqlThese = new ArrayList<String>();

			// drop the old trigger and create the new one
			sqlThese.add(dropTrigger("offer_delete_trigger"));
			// Deleting an OFFER row removes its detail, category map, retailer location map and
			// FTS rows, all matched on OLD._id.
			sqlThese.add(createDeleteTrigger(tableName, "offer_delete_trigger",
					"DELETE FROM OFFER_DETAIL WHERE offer_id=OLD._id;",
					"DELETE FROM OFFER_CATEGORY_MAP WHERE offer_id=OLD._id;",
					"DELETE FROM OFFER_RETAILER_LOCATION_MAP WHERE offer_id=OLD._id;",
					"DELETE FROM OFFER_FTS WHERE docid=OLD._id;"));
		}

		return statementsOf(sqlThese);
	}

	@Override
	protected String[] getKeyColumns(NotifyContext notifyWith) {
		return keyColumns;
	}
}
