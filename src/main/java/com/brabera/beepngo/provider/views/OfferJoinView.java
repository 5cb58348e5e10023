/*
 * Base for singleton detail views that join each offer from a main table or view with its detail
 * lines, video, retailer locations with geo distance, and categories, and that add per-offer
 * counts through aggregate columns. Subclasses pick the main source and the allOffers flag; the
 * dependency lists, column mappings and join clause describe the select the base class builds, and
 * query rewrites the projection before delegating to it. Because the joins fan out, one offer
 * yields a row for each detail, location and category combination, so the counts use
 * COUNT(DISTINCT ...).
 */
package com.brabera.beepngo.provider.views;

import android.database.Cursor;
import android.net.Uri;

import com.brabera.beepngo.provider.FtsDefinition;
import com.brabera.beepngo.provider.NotifyContext;
import com.brabera.beepngo.provider.ViewDefinition;

import org.apache.commons.lang3.ArrayUtils;

/**
 * {@code OfferJoinView} is the base class for views that represent a collection of offers with their details.
 */
public abstract class OfferJoinView extends ViewDefinition {
  /**
   * Name of the offer source every join starts from; listed as a table when allOffers is true,
   * else as a view.
   */
  protected final String mainTable;
  protected final boolean allOffers;

  private final FtsDefinition fullTextSearch;

  protected OfferJoinView(String viewName, String dirMimeType, String itemMimeType, Uri contentUri, String mainTable, boolean allOffers) {
    super(viewName, dirMimeType, itemMimeType, contentUri);
    this.mainTable = mainTable;
    this.allOffers = allOffers;
    this.fullTextSearch = new FtsDefinition("OFFER_FTS", viewName, "_id");
  }

  @Override
  protected FtsDefinition getFullTextSearch() {
    return fullTextSearch;
  }

  @Override
  public String[] getTableNames() {
    // As with the view list, the main source is included only when it is a table, that is when
    // allOffers is true.
    return allOffers ? new String[] {
      "OFFER_DETAIL",
      "OFFER_VIDEO",
      "OFFER_RETAILER_LOCATION_MAP",
      "RETAILER",
      "OFFER_CATEGORY_MAP",
      "CATEGORY",
      mainTable } : new String[] {
      "OFFER_DETAIL",
      "OFFER_VIDEO",
      "OFFER_RETAILER_LOCATION_MAP",
      "RETAILER",
      "OFFER_CATEGORY_MAP",
      "CATEGORY" };
  }

  @Override
  public String[] getViewNames() {
    return allOffers ? new String[] { "RETAILER_LOCATION_GEO_DISTANCE_VIEW"} : new String[] { "RETAILER_LOCATION_GEO_DISTANCE_VIEW", mainTable };
  }

  @Override
  protected ColumnDefinition[] getColumns(int version) {
    // Main-source columns come through as-is and joined ones get prefixes, e.g.
    // OFFER_VIDEO.is_active becomes video_is_active so it does not clash with the offer's own
    // is_active. distance_meters_squared is summed per row, e.g. diffs of 30 and 40 give 2500.
    // These aliases are the names query later wraps in aggregates.
    return new ColumnDefinition[] {
      new ColumnMapping(mainTable, "*", null),
      new ColumnMapping("OFFER_DETAIL", "_id", "detail_id"),
      new ColumnMapping("OFFER_DETAIL", "detail_index", "detail_index"),
      new ColumnMapping("OFFER_DETAIL", "detail", "detail"),
      new ColumnMapping("OFFER_VIDEO", "is_active", "video_is_active"),
      new ColumnMapping("OFFER_VIDEO", "server_id", "video_server_id"),
      new ColumnMapping("OFFER_VIDEO", "short_desc", "video_short_desc"),
      new ColumnMapping("OFFER_VIDEO", "talent_name", "video_talent_name"),
      new ColumnMapping("OFFER_VIDEO", "talent_pic_url", "video_talent_pic_url"),
      new ColumnMapping("OFFER_VIDEO", "title", "video_title"),
      new ColumnMapping("OFFER_VIDEO", "url", "video_url"),
      new ColumnMapping("OFFER_RETAILER_LOCATION_MAP", "retailer_id", "retailer_id"),
      new ColumnMapping("RETAILER", "name", "retailer_name"),
      new ColumnMapping("RETAILER", "server_id", "retailer_server_id"),
      new ColumnMapping("RETAILER", "logo_url", "retailer_logo_url"),
      new ColumnMapping("OFFER_RETAILER_LOCATION_MAP", "retailer_location_id", "retailer_location_id"),
      new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "server_id", "retailer_location_server_id"),
      new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "address", "retailer_location_address"),
      new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "addr", "retailer_location_addr"),
      new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "city", "retailer_location_city"),
      new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "state", "retailer_location_state"),
      new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "zip", "retailer_location_zip"),
      new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "longitude", "retailer_location_longitude"),
      new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "latitude", "retailer_location_latitude"),
      new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "phone", "retailer_location_phone"),
      new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "latitude_diff_meters", "latitude_diff_meters"),
      new ColumnMapping("RETAILER_LOCATION_GEO_DISTANCE_VIEW", "longitude_diff_meters", "longitude_diff_meters"),
      new ColumnMapping(null,
                        "(latitude_diff_meters * latitude_diff_meters) + (longitude_diff_meters * longitude_diff_meters)",
                        "distance_meters_squared"),
      new ColumnMapping("OFFER_RETAILER_LOCATION_MAP", "offer_barcode_data", "retailer_location_offer_barcode_data"),
      new ColumnMapping("OFFER_RETAILER_LOCATION_MAP", "offer_barcode_type", "retailer_location_offer_barcode_type"),
      new ColumnMapping("OFFER_CATEGORY_MAP", "category_id", "category_id"),
      new ColumnMapping("OFFER_CATEGORY_MAP", "is_featured", "category_is_featured"),
      new ColumnMapping("CATEGORY", "parent_id", "category_parent_id"),
    };
  }

  @Override
  protected String getJoinClause(int version) {
    // All joins are LEFT, so an offer without details, video, locations or categories still
    // returns one row with NULLs there, and COUNT(DISTINCT) over a NULL-only column then gives 0.
    return mainTable +
           " LEFT JOIN OFFER_DETAIL ON " + mainTable + "._id=OFFER_DETAIL.offer_id" +
           " LEFT JOIN OFFER_VIDEO ON " + mainTable + ".video_id=OFFER_VIDEO._id" +
           " LEFT JOIN OFFER_RETAILER_LOCATION_MAP ON " + mainTable + "._id=OFFER_RETAILER_LOCATION_MAP.offer_id" +
           " LEFT JOIN RETAILER ON OFFER_RETAILER_LOCATION_MAP.retailer_id=RETAILER._id" +
           " LEFT JOIN RETAILER_LOCATION_GEO_DISTANCE_VIEW ON OFFER_RETAILER_LOCATION_MAP.retailer_location_id=RETAILER_LOCATION_GEO_DISTANCE_VIEW._id" +
           " LEFT JOIN OFFER_CATEGORY_MAP ON OFFER_CATEGORY_MAP.offer_id=" + mainTable + "._id" +
           " LEFT JOIN CATEGORY ON CATEGORY._id=OFFER_CATEGORY_MAP.category_id";
  }

  @Override
  public Cursor query(NotifyContext context, String[] projection, String selection, String[] selectionArgs, String groupBy, String sortOrder, String having, String limit) {
    // Defaults the sort to _id when the caller gives none, so results have a stable order.
    if (sortOrder == null) {
      sortOrder = "_id";
    }
    if (projection == null) {
      // With no projection, every column plus all five aggregates is selected; groupBy is still
      // forwarded exactly as given.
      projection = new String[] {
        "*",
        "COUNT(DISTINCT detail_id) AS detail_count",
        "COUNT(DISTINCT retailer_location_id) AS location_count",
        "COUNT(DISTINCT retailer_id) AS retailer_count",
        "COUNT(DISTINCT retailer_location_offer_barcode_data) AS retailer_location_barcode_count",
        "MIN(distance_meters_squared) AS min_distance_meters_squared"
      };
    } else {
      final String DETAIL_COUNT = "COUNT(DISTINCT detail_id) AS detail_count";
      final String LOCATION_COUNT = "COUNT(DISTINCT retailer_location_id) AS location_count";
      final String STORE_COUNT = "COUNT(DISTINCT retailer_id) AS retailer_count";
      final String LOCATION_BARCODE_COUNT = "COUNT(DISTINCT retailer_location_offer_barcode_data) AS retailer_location_barcode_count";
      final String MIN_DISTANCE_METERS_SQUARED = "MIN(distance_meters_squared) AS min_distance_meters_squared";

      // Bit mask of aggregates already requested: 0x01 detail, 0x02 location, 0x04 retailer, 0x08
      // barcode, 0x10 min distance; 0x1f means all five.
      int have = 0;

      // Copy first so the replacements below do not change the caller's array.
      projection = projection.clone();

      // indexOf returns -1 when the name is absent and finds only its first occurrence, so a
      // repeated name keeps its later copies as plain column references.
      int columnIndex = ArrayUtils.indexOf(projection, "detail_count");
      if (0 <= columnIndex) {
        // transform the column reference to use our aggregate function
        projection[columnIndex] = DETAIL_COUNT;
        have |= 0x01;
      }

      columnIndex = ArrayUtils.indexOf(projection, "location_count");
      if (0 <= columnIndex) {
        // transform the column reference to use our aggregate function
        projection[columnIndex] = LOCATION_COUNT;
        have |= 0x02;
      }

      columnIndex = ArrayUtils.indexOf(projection, "retailer_count");
      if (0 <= columnIndex) {
        // transform the column reference to use our aggregate function
        projection[columnIndex] = STORE_COUNT;
        have |= 0x04;
      }

      columnIndex = ArrayUtils.indexOf(projection, "retailer_location_barcode_count");
      if (0 <= columnIndex) {
        // transform the column reference to use our aggregate function
        projection[columnIndex] = LOCATION_BARCODE_COUNT;
        have |= 0x08;
      }

      columnIndex = ArrayUtils.indexOf(projection, "min_distance_meters_squared");
      if (0 <= columnIndex) {
        // transform the column reference to use our aggregate function
        projection[columnIndex] = MIN_DISTANCE_METERS_SQUARED;
        have |= 0x10;
      }

      // Missing aggregates are appended only when "*" was requested; a projection of named columns
      // gets just the ones it asked for.
      if (ArrayUtils.indexOf(projection, "*") >= 0) {
        // "*" only selects the plain columns, so the count/min fields are added to it
        if (have != 0x1f) {
          // add any missing count fields into the projection for the query
          String[] append = new String[Integer.bitCount(have ^ 0x1f)];
          // ii fills the array in the fixed order below and ends equal to its length, because each
          // unset bit adds exactly one entry.
          int ii = 0;
          if ((have & 0x01) == 0) {
            append[ii++] = DETAIL_COUNT;
          }
          if ((have & 0x02) == 0) {
            append[ii++] = LOCATION_COUNT;
          }
          if ((have & 0x04) == 0) {
            append[ii++] = STORE_COUNT;
          }
          if ((have & 0x08) == 0) {
            append[ii++] = LOCATION_BARCODE_COUNT;
          }
          if ((have & 0x10) == 0) {
            append[ii++] = MIN_DISTANCE_METERS_SQUARED;
          }
          // Aggregates go after the caller's columns, so existing entries keep their positions in
          // the projection.
          projection = ArrayUtils.addAll(projection, append);
        }
      }
    }
    return super.query(context, projection, selection, selectionArgs, groupBy, sortOrder, having, limit);
  }

  @Override
  public boolean supportsVersion(int oldVersion, int newVersion) {
    // True for any old version below 94.
    return oldVersion < 94;
  }
}
