/*
 * Defines the RETAILER_SAVED_COUPON_VIEW view, exposed under the contract's
 * RetailerSavedCouponView URI and MIME types. It joins retailers through
 * OFFER_RETAILER_LOCATION_MAP to SAVED_OFFER_VIEW, keeps only saved offers of type OPENLOOP and
 * groups them to one row per retailer. Each SQL piece ignores its version argument, so every
 * schema version gets the same text.
 */
package com.brabera.beepngo.provider.views;

import com.brabera.beepngo.offers.OfferType;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.ViewDefinition;
import com.brabera.beepngo.provider.ViewDefinition.ColumnDefinition;
import com.brabera.beepngo.provider.ViewDefinition.ColumnMapping;

public class RetailerSavedCouponView extends ViewDefinition {
	/**
	 * Returns the single instance, which the JVM creates when InstanceHolder is first loaded; the
	 * constructor is private, so no other instance can be made outside this class.
	 */
	public static RetailerSavedCouponView getInstance() {
		return InstanceHolder.instance;
	}

	private static class InstanceHolder {
		public static final RetailerSavedCouponView instance = new RetailerSavedCouponView();
	}

	private RetailerSavedCouponView() {
		super("RETAILER_SAVED_COUPON_VIEW",
				BeepNGoProviderContract.RetailerSavedCouponView.CONTENT_URI,
				BeepNGoProviderContract.RetailerSavedCouponView.CONTENT_TYPE,
				BeepNGoProviderContract.RetailerSavedCouponView.CONTENT_ITEM_TYPE);
	}

	@Override
	protected ColumnDefinition[] getColumns(int version) {
		return new ColumnDefinition[] {
				new ColumnMapping("RETAILER", "*"),
				new ColumnMapping("OFFER_RETAILER_LOCATION_MAP",
						"offer_id", "offer_count", "COUNT",
						true),
				new ColumnMapping("SAVED_OFFER_VIEW",
                        "last_update", "max_offer_last_update", "MAX", false) };
	}

	@Override
	protected String getJoinClause(int version) {
		return "RETAILER LEFT JOIN OFFER_RETAILER_LOCATION_MAP"
				+ " ON RETAILER._id=OFFER_RETAILER_LOCATION_MAP.retailer_id"
				+ " LEFT JOIN SAVED_OFFER_VIEW"
				+ " ON OFFER_RETAILER_LOCATION_MAP.offer_id=SAVED_OFFER_VIEW._id";
	}

	@Override
	protected String getWhereClause(int version) {
		// The protocol value is wrapped in single quotes to form a SQL string literal. This
		// equality also drops retailers whose LEFT JOIN found no saved offer, since a NULL
		// offer_type never equals the literal.
		return "SAVED_OFFER_VIEW.offer_type='"
				+ OfferType.OPENLOOP.getProtocolValue()
				+ '\'';
	}

	@Override
	protected String getGroupBy(int version) {
		return "RETAILER._id";
	}

	@Override
	public String[] getTableNames() {
		return new String[] { "RETAILER", "OFFER_RETAILER_LOCATION_MAP" };
	}

	@Override
	public String[] getViewNames() {
		return new String[] { "SAVED_OFFER_VIEW" };
	}

	@Override
	public boolean supportsVersion(int oldVersion, int newVersion) {
        // The result depends only on oldVersion: 103 yields true, while 104 and above yield false.
        return oldVersion < 104;
	}
}
