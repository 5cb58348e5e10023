/*
 * Singleton SQL view over OFFER that keeps active, unexpired offers the user has clipped, and adds
 * a local_time column to each row.
 */
package com.brabera.beepngo.provider.views;

import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.SchemaView;

public class SavedOfferView extends SchemaView {
  public static SavedOfferView getInstance() {
    return SingletonHolder.instance;
  }

  private static class SingletonHolder {
    public static final SavedOfferView instance = new SavedOfferView();
  }

  private SavedOfferView() {
    super("SAVED_OFFER_VIEW",
          BeepNGoProviderContract.SavedOfferView.CONTENT_TYPE,
          BeepNGoProviderContract.SavedOfferView.CONTENT_ITEM_TYPE,
          BeepNGoProviderContract.SavedOfferView.CONTENT_URI);
  }

  @Override
  public String[] getTableNames() {
    return new String[] { "OFFER" };
  }

  @Override
  public String[] getViewNames() {
    // Reads only OFFER, so it has no view dependencies.
    return null;
  }

  @Override
  public boolean supportsVersion(int oldVersion, int newVersion) {
    // True for any old version below 33.
    return oldVersion < 33;
  }

  @Override
  public String createViewSql(int version) {
    // Unlike the available-offer view, this checks expiry rather than the display window, and
    // clipped must be 1, taking local_user_clipped when it is not NULL and user_clipped otherwise.
    return "CREATE VIEW " + getName() + " AS SELECT OFFER.*,CAST(strftime('%s','now','localtime') AS INTEGER) AS local_time FROM OFFER WHERE expiry>=local_time AND is_active=1 AND COALESCE(local_user_clipped, user_clipped) = 1;";
  }
}
