/*
 * Singleton offer-detail view that joins details, videos, locations and categories directly onto
 * the OFFER table; passing true makes the base list OFFER as a table dependency rather than as a
 * view.
 */
package com.brabera.beepngo.provider.views;

import com.brabera.beepngo.provider.BeepNGoProviderContract;

public class AllOfferDetailsView extends OfferJoinView {
  public static AllOfferDetailsView getInstance() {
    return SingletonHolder.instance;
  }

  private static class SingletonHolder {
    public static final AllOfferDetailsView instance = new AllOfferDetailsView();
  }

  private AllOfferDetailsView() {
    super("ALL_OFFER_DETAILS_VIEW",
          BeepNGoProviderContract.AllOfferDetailsView.CONTENT_TYPE,
          BeepNGoProviderContract.AllOfferDetailsView.CONTENT_ITEM_TYPE,
          BeepNGoProviderContract.AllOfferDetailsView.CONTENT_URI,
          "OFFER",
          true);
  }
}
