/*
 * Base for singleton list views that join each offer row from a main table or view with its
 * retailer, card, brand, geo-distance and do-not-geofence data. Subclasses fix the main source and
 * the allOffers flag in their constructors. The dependency lists, getColumns and getJoinClause
 * describe the select the base assembles, and query only supplies a default sort before
 * delegating.
 */
package com.brabera.beepngo.provider.views;

import android.database.Cursor;
import android.net.Uri;

import com.brabera.beepngo.provider.FtsDefinition;
import com.brabera.beepngo.provider.NotifyContext;
import com.brabera.beepngo.provider.ViewDefinition;

public abstract class CardOfferJoinView extends ViewDefinition {
  /**
   * Name of the offer source every join starts from; it is a table when allOffers is true and a
   * view otherwise, as the dependency lists show.
   */
  protected final String mainTable;
  protected final boolean allOffers;

  private final FtsDefinition fullTextSearch;

  protected CardOfferJoinView(String viewName, String dirMimeType, String itemMimeType, Uri contentUri, String mainTable, boolean allOffers) {
    super(viewName, dirMimeType, itemMimeType, contentUri);
    this.mainTable = mainTable;
    this.allOffers = allOffers;
    // Built once from the view name and returned on every call.
    this.fullTextSearch = new FtsDefinition("OFFER_FTS", viewName, "_id");
  }

  @Override
  public String[] getTableNames() {
    // The main source is listed here only when it is a table (allOffers true); otherwise
    // getViewNames lists it.
    return allOffers ? new String[] {
      "OFFER_RETAILER_LOCATION_MAP",
      "RETAILER",
      "CARD",
      "BRAND",
      "DO_NOT_GEOFENCE_OFFER",
      mainTable
    } : new String[] {
      "OFFER_RETAILER_LOCATION_MAP",
      "RETAILER",
      "CARD",
      "BRAND",
      "DO_NOT_GEOFENCE_OFFER"
   };
  }

  @Override
  public String[] getViewNames() {
    return allOffers ? new String[] { "RETAILER_LOCATION_GEO_DISTANCE_VIEW"} : new String[] { "RETAILER_LOCATION_GEO_DISTANCE_VIEW", mainTable };
  }

  @Override
  protected FtsDefinition getFullTextSearch() {
    return fullTextSearch;
  }

  @Override
  protected ColumnDefinition[] getColumns(int version) {
    // Main-source columns come through unaliased, and the others get prefixes so same-named
    // columns such as RETAILER.logo_url and BRAND.logo_url stay apart. distance_meters_squared is
    // computed per row, e.g. diffs of 30 and 40 meters give 900+1600=2500, and
    // user_do_not_geofence is 1 when a DO_NOT_GEOFENCE_OFFER row matched, else 0.
    return new ColumnDefinition[] {
      new ColumnMapping(mainTable, "*", null),
      new ColumnMapping("OFFER_RETAILER_LOCATION_MAP", "retailer_id", "retailer_id"),
      new ColumnMapping("RETAILER", "name", "retailer_name"),
      new ColumnMapping("RETAILER", "server_id", "retailer_server_id"),
      new ColumnMapping("RETAILER", "logo_url", "retailer_logo_url"),
      new ColumnMapping("CARD", "_id", "card_id"),
      new ColumnMapping("CARD", "server_id", "card_server_id"),
      new ColumnMapping("CARD", "card_name", "card_name"),
      new ColumnMapping("CARD", "card_color", "card_color"),
      new ColumnMapping("CARD", "image_url", "card_image_url"),
      new ColumnMapping("CARD", "back_image_url", "card_back_image_url"),
      new ColumnMapping("CARD", "image_attrs", "card_image_attrs"),
      new ColumnMapping("BRAND", "logo_url", "brand_logo_url"),
      new ColumnMapping("BRAND", "manufacturer_logo_url", "manufacturer_logo_url"),
      new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "latitude_diff_meters", "latitude_diff_meters"),
      new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "longitude_diff_meters", "longitude_diff_meters"),
      new ColumnMapping(null,
                        "(latitude_diff_meters * latitude_diff_meters) + (longitude_diff_meters * longitude_diff_meters)",
                        "distance_meters_squared"),
      new ColumnMapping(null,
                        "(DO_NOT_GEOFENCE_OFFER.offer_server_id IS NOT NULL)",
                        "user_do_not_geofence")
    };
  }

  @Override
  protected String getJoinClause(int version) {
    // Every join is LEFT, so an offer with no location, retailer, card or brand still appears with
    // NULLs there, while several cards or locations repeat the offer once per match. The geofence
    // join matches the main source's offer_id, not its _id.
    return mainTable +
           " LEFT JOIN OFFER_RETAILER_LOCATION_MAP ON OFFER_RETAILER_LOCATION_MAP.offer_id=" + mainTable + "._id" +
           " LEFT JOIN RETAILER ON RETAILER._id=OFFER_RETAILER_LOCATION_MAP.retailer_id" +
           " LEFT JOIN CARD ON RETAILER._id=CARD.retailer_id" +
           " LEFT JOIN RETAILER_LOCATION_GEO_DISTANCE_VIEW ON RETAILER_LOCATION_GEO_DISTANCE_VIEW._id=OFFER_RETAILER_LOCATION_MAP.retailer_location_id" +
           " LEFT JOIN BRAND ON " + mainTable + ".brand_id=BRAND._id" +
           " LEFT JOIN DO_NOT_GEOFENCE_OFFER ON DO_NOT_GEOFENCE_OFFER.offer_server_id=" + mainTable + ".offer_id";
  }

  @Override
  public Cursor query(NotifyContext context, String[] projection, String selection, String[] selectionArgs, String groupBy, String sortOrder, String having, String limit) {
    if (sortOrder == null) {
      // Without a caller sort, rows are ordered by _id.
      sortOrder = "_id";
    }
    return super.query(context, projection, selection, selectionArgs, groupBy, sortOrder, having, limit);
  }

  @Override
  public boolean supportsVersion(int oldVersion, int newVersion) {
    // True for any old version below 109.
    return oldVersion < 109;
  }
}
