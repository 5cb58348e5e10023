/*
 * Singleton card-and-retailer list view built over the OFFER table itself, so the base treats
 * OFFER as a table dependency.
 */
package com.brabera.beepngo.provider.views;

import com.brabera.beepngo.provider.BeepNGoProviderContract;

public class AllOffersListView extends CardOfferJoinView {
  public static AllOffersListView getInstance() {
    return AllOffersListView.SingletonHolder.instance;
  }

  private static class SingletonHolder {
    public static final AllOffersListView instance = new AllOffersListView();
  }

  private AllOffersListView() {
    super("ALL_OFFERS_LIST_VIEW",
          BeepNGoProviderContract.AllOffersListView.CONTENT_TYPE,
          BeepNGoProviderContract.AllOffersListView.CONTENT_ITEM_TYPE,
          BeepNGoProviderContract.AllOffersListView.CONTENT_URI,
          "OFFER",
          true);
  }

  @Override
  public boolean supportsVersion(int oldVersion, int newVersion) {
    // Below 46 this returns true directly; from 46 on the base decides, and it is true only below
    // 109, so 40 and 100 give true while 120 gives false.
    if (oldVersion < 46) {
      return true;
    }
    return super.supportsVersion(oldVersion, newVersion);
  }
}
