/*
 * Singleton detail view that runs the offer detail joins over SAVED_OFFER_VIEW and registers under
 * the SavedAllOfferDetailsView contract constants; passing false makes the base list that source
 * as a view dependency.
 */
package com.brabera.beepngo.provider.views;

import com.brabera.beepngo.provider.BeepNGoProviderContract;

public class SavedOfferDetailsView extends OfferJoinView {
  public static SavedOfferDetailsView getInstance() {
    return SavedOfferDetailsView.SingletonHolder.instance;
  }

  private static class SingletonHolder {
    public static final SavedOfferDetailsView instance = new SavedOfferDetailsView();
  }

  private SavedOfferDetailsView() {
    super("SAVED_OFFER_DETAILS_VIEW",
          BeepNGoProviderContract.SavedAllOfferDetailsView.CONTENT_TYPE,
          BeepNGoProviderContract.SavedAllOfferDetailsView.CONTENT_ITEM_TYPE,
          BeepNGoProviderContract.SavedAllOfferDetailsView.CONTENT_URI,
          "SAVED_OFFER_VIEW",
          false);
  }
}
