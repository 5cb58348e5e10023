/*
 * Defines a SQL view that keeps only the OFFER_CATEGORY_MAP rows whose offer_id matches an _id in
 * AVAILABLE_OFFER_VIEW, so category entries for offers outside that view drop out.
 */
package com.brabera.beepngo.provider.views;

import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.SchemaView;

/**
 * {@code AvailableOfferCategoryMapView} represents a view of the category map entries of the available offers.
 */
public class AvailableOfferCategoryMapView extends SchemaView {

  public static AvailableOfferCategoryMapView getInstance() {
    return SingletonHolder.instance;
  }

  private static class SingletonHolder {
    public static final AvailableOfferCategoryMapView instance = new AvailableOfferCategoryMapView();
  }

  private AvailableOfferCategoryMapView() {
    super("AVAILABLE_OFFER_CATEGORY_MAP_VIEW",
          BeepNGoProviderContract.AvailableOfferCategoryMapView.CONTENT_TYPE,
          BeepNGoProviderContract.AvailableOfferCategoryMapView.CONTENT_ITEM_TYPE,
          BeepNGoProviderContract.AvailableOfferCategoryMapView.CONTENT_URI);
  }

  @Override
  public String[] getTableNames() {
    return new String[] { "OFFER_CATEGORY_MAP" };
  }

  @Override
  public String[] getViewNames() {
    // The inner join reads AVAILABLE_OFFER_VIEW, so that view is listed as a dependency beside the
    // mapped table.
    return new String[] { "AVAILABLE_OFFER_VIEW" };
  }

  @Override
  public boolean supportsVersion(int oldVersion, int newVersion) {
    // True for any old version below 32, whatever the new version is.
    return oldVersion < 32;
  }

  @Override
  public String createViewSql(int version) {
    // Only the map's own columns are selected, so the view has exactly OFFER_CATEGORY_MAP's column
    // set.
    return "CREATE VIEW " + getName() + " AS SELECT OFFER_CATEGORY_MAP.* FROM OFFER_CATEGORY_MAP INNER JOIN AVAILABLE_OFFER_VIEW ON AVAILABLE_OFFER_VIEW._id=OFFER_CATEGORY_MAP.offer_id;";
  }
}
