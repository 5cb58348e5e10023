/*
 * Singleton card-and-retailer list view over SAVED_OFFER_VIEW, which the base lists as a view
 * dependency because false is passed.
 */
package com.brabera.beepngo.provider.views;

import com.brabera.beepngo.provider.BeepNGoProviderContract;

public class SavedOfferListView extends CardOfferJoinView {
  public static SavedOfferListView getInstance() {
    return SingletonHolder.instance;
  }

  private static class SingletonHolder {
    public static final SavedOfferListView instance = new SavedOfferListView();
  }

  private SavedOfferListView() {
    super("SAVED_OFFER_LIST_VIEW",
          BeepNGoProviderContract.SavedOfferListView.CONTENT_TYPE,
          BeepNGoProviderContract.SavedOfferListView.CONTENT_ITEM_TYPE,
          BeepNGoProviderContract.SavedOfferListView.CONTENT_URI,
          "SAVED_OFFER_VIEW",
          false);
  }

  @Override
  public boolean supportsVersion(int oldVersion, int newVersion) {
    // Below 33 this returns true directly; from 33 on the base answers, true only below 109, so 20
    // and 100 give true while 110 gives false.
    if (oldVersion < 33) {
      return true;
    }
    return super.supportsVersion(oldVersion, newVersion);
  }
}
