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
              BeepNGoProviderContract.OfferListView.VIEW_NAME,
              BeepNGoProviderContract.OfferListView.CONTENT_URI,
              BeepNGoProviderContract.OfferListView.CONTENT_TYPE,
              "AVAILABLE_OFFER_VIEW",
              false);
    }

    @Override
    public boolean supportsVersion(int oldVersion, int newVersion) {
        // True for upgrades that start below version 33, and also whenever CardOfferJoinView
        // reports support for the upgrade.
        return oldVersion < 33
                || super.supportsVersion(oldVersion, newVersion);
    }
}
