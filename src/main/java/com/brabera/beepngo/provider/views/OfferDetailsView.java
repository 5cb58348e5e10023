/*
 * Singleton offer-detail view over AVAILABLE_OFFER_VIEW; passing false makes the base list that
 * source as a view dependency, and the protected constructor leaves it open to subclasses.
 */
package com.brabera.beepngo.provider.views;

import com.brabera.beepngo.provider.BeepNGoProviderContract;

public class OfferDetailsView extends OfferJoinView {
  public static OfferDetailsView getInstance() {
    return OfferDetailsView.SingletonHolder.instance;
  }

  private static class SingletonHolder {
    public static final OfferDetailsView instance = new OfferDetailsView();
  }

  protected OfferDetailsView() {
    super("OFFER_DETAILS_VIEW",
          BeepNGoProviderContract.OfferDetailsView.CONTENT_TYPE,
          BeepNGoProviderContract.OfferDetailsView.CONTENT_ITEM_TYPE,
          BeepNGoProviderContract.OfferDetailsView.CONTENT_URI,
          "AVAILABLE_OFFER_VIEW",
          false);
  }
}
