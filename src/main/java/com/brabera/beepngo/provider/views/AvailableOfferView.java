/*
 * Singleton SQL view over OFFER that keeps offers currently on display, active and not clipped by
 * the user, and adds a local_time column to each row.
 */
package com.brabera.beepngo.provider.views;

import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.SchemaView;

public class AvailableOfferView extends SchemaView {
  public static AvailableOfferView getInstance() {
    return SingletonHolder.instance;
  }

  private static class SingletonHolder {
    public static final AvailableOfferView instance = new AvailableOfferView();
  }

  private AvailableOfferView() {
    super("AVAILABLE_OFFER_VIEW",
          BeepNGoProviderContract.AvailableOfferView.CONTENT_TYPE,
          BeepNGoProviderContract.AvailableOfferView.CONTENT_ITEM_TYPE,
          BeepNGoProviderContract.AvailableOfferView.CONTENT_URI);
  }

  @Override
  public String[] getTableNames() {
    return new String[] { "OFFER" };
  }

  @Override
  public String[] getViewNames() {
    // Reads only the OFFER table, so it returns no view dependencies.
    return null;
  }

  @Override
  public boolean supportsVersion(int oldVersion, int newVersion) {
    return oldVersion < 40;
  }

  @Override
  public String createViewSql(int version) {
    // local_time is epoch seconds shifted by the device's UTC offset through 'localtime'. COALESCE
    // lets local_user_clipped override user_clipped when it is not NULL, so a local 0 with a
    // server 1 still shows the offer.
    return "CREATE VIEW " + getName() + " AS SELECT OFFER.*,CAST(strftime('%s','now','localtime') AS INTEGER) AS local_time FROM OFFER WHERE display_begin<=local_time AND display_expiry>=local_time AND is_active=1 AND COALESCE(local_user_clipped, user_clipped) = 0;";
  }
}
