/*
 * Defines the OFFER_LIST_VIEW singleton on top of CardOfferJoinView, handing it the contract's
 * type strings, the URI, AVAILABLE_OFFER_VIEW and false. Only the version rule is its own.
 */
package com.brabera.beepngo.provider.views;

import com.brabera.beepngo.provider.BeepNGoProviderContract;

public class OfferListView extends CardOfferJoinView {
    /*
     * Static initialization
     */
    private static class OfferListViewHolder {
        public static final OfferListView INSTANCE = new OfferListView();
    }

    public static OfferListView getInstance() {
        return OfferListViewHolder.INSTANCE;
    }

    /*
     * Constructor
     */
    protected OfferListView() {
        super("OFFER_LIST_VIEW",
              BeepNGoProviderContract.OfferListView.CONTENT_TYPE,
              BeepNGoProviderContract.OfferListView.CONTENT_ITEM_TYPE,
              BeepNGoProviderContract.OfferListView.CONTENT_URI,
              "AVAILABLE_OFFER_VIEW",
              false);
    }

    @Override
    public boolean supportsVersion(int oldVersion, int newVersion) {
        // True when upgrading from below 33, and otherwise whenever CardOfferJoinView's own rule
        // says so.
        return oldVersion < 33
                || super.supportsVersion(oldVersion, newVersion);
    }
}
