/*
 * Centralizes the provider's addressing for the authority com.brabera.beepngo. Each nested class
 * turns one table or view name into a directory MIME type, an item MIME type and a content URI
 * through three private builders, so callers never assemble these strings by hand. The nested
 * classes hold only constants, set when each class is first used. Two static helpers support
 * writes. applyBatch sends a list of operations to this authority in one call and leaves the list
 * empty afterwards, even when the batch throws. withInsertOrUpdate tags a URI with a query
 * parameter.
 */
package com.brabera.beepngo.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.os.SystemClock;

import java.util.ArrayList;

import org.slf4j.Logger;

public class BeepNGoProviderContract {

      /**
       * Prefixes the platform directory base type, so dirMimeType("event") yields
       * "vnd.android.cursor.dir/vnd.beepngo.event"; the table name is used as given, with no
       * change of case.
       */
      private static String dirMimeType(String table) {
        return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.beepngo." + table;
      }

      /**
       * Same scheme as dirMimeType but with the single-row base type, e.g. itemMimeType("card")
       * gives "vnd.android.cursor.item/vnd.beepngo.card".
       */
      private static String itemMimeType(String table) {
        return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.beepngo." + table;
      }

      private static Uri contentUri(String table) {
        return Uri.parse("content://" + BeepNGoProviderContract.AUTHORITY + "/" + table);
      }

      /**
       * Sends every operation in one ContentResolver.applyBatch call to this authority and logs
       * the count and elapsed time at trace level. Returns null when the list is empty, since no
       * call is made then; otherwise returns the resolver's results. RemoteException and
       * OperationApplicationException propagate to the caller unchanged.
       */
      public static ContentProviderResult[] applyBatch(ContentResolver resolver,
          ArrayList<ContentProviderOperation> ops, Logger log) throws RemoteException,
          OperationApplicationException {
        ContentProviderResult[] results = null;
        final int N = ops.size();
        if (N > 0){
          try {
            // uptimeMillis is monotonic and unaffected by wall-clock changes, so end - start is a
            // steady duration in milliseconds.
            long start = SystemClock.uptimeMillis();
            results = resolver.applyBatch(BeepNGoProviderContract.AUTHORITY, ops);
            long end = SystemClock.uptimeMillis();
            log.trace(
              "Applied {} bulk operations in {} ms.",
              N, (end - start));
          }
          finally {
            // Clearing in finally empties the caller's list whether the batch succeeds or throws,
            // so the same list can be refilled for the next batch without resending old
            // operations.
            ops.clear();
          }
        }
        return results;
      }

      public static Uri withInsertOrUpdate(Uri uri) {
        return uri.buildUpon()
            .appendQueryParameter("insertOrUpdate",
              Boolean.TRUE.toString()).build();
      }

      /**
       * Every CONTENT_URI below and applyBatch use this value as the URI authority.
       */
      public static final String AUTHORITY = "com.brabera.beepngo";

      /**
       * Each nested class fixes one name, and its three fields share it. The MIME types and URI
       * path segment for an endpoint therefore always agree. Example:
       * DoNotGeofenceOfferTable.CONTENT_URI ends in "/do_not_geofence_offer".
       */
      public static class DoNotGeofenceOfferTable {
        public static final String CONTENT_TYPE = dirMimeType("do_not_geofence_offer");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("do_not_geofence_offer");
        public static final Uri CONTENT_URI = contentUri("do_not_geofence_offer");
      }

      public static class NearestCardRetailerOffersView {
        public static final String CONTENT_TYPE = dirMimeType("nearest_card_retailer_offers_view");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("nearest_card_retailer_offers_view");
        public static final Uri CONTENT_URI = contentUri("nearest_card_retailer_offers_view");
      }

      /**
       * Uses the segment history_details_view, so its MIME types are distinct from HistoryTable's
       * even though both names start with history.
       */
      public static class HistoryDetailsView {
        public static final String CONTENT_TYPE = dirMimeType("history_details_view");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("history_details_view");
        public static final Uri CONTENT_URI = contentUri("history_details_view");
      }

      /**
       * CONTENT_ITEM_TYPE resolves to
       * vnd.android.cursor.item/vnd.beepngo.nearest_card_retailer_locations_view.
       */
      public static class NearestCardRetailerLocationsView {
        public static final String CONTENT_TYPE = dirMimeType("nearest_card_retailer_locations_view");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("nearest_card_retailer_locations_view");
        public static final Uri CONTENT_URI = contentUri("nearest_card_retailer_locations_view");
      }

      /**
       * The segment nearest_retailer_offer_view is singular and has no card part, so it is a
       * separate endpoint from nearest_card_retailer_offers_view.
       */
      public static class NearestRetailerOfferView {
        public static final String CONTENT_TYPE = dirMimeType("nearest_retailer_offer_view");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("nearest_retailer_offer_view");
        public static final Uri CONTENT_URI = contentUri("nearest_retailer_offer_view");
      }

      public static class CurrentLocationTable {
        public static final String CONTENT_TYPE = dirMimeType("current_location");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("current_location");
        public static final Uri CONTENT_URI = contentUri("current_location");
      }

      /**
       * All three values come from the one name retailer_location_geo_distance_view; changing it
       * moves the URI and both MIME types together.
       */
      public static class RetailerLocationGeoDistanceView {
        public static final String CONTENT_TYPE = dirMimeType("retailer_location_geo_distance_view");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("retailer_location_geo_distance_view");
        public static final Uri CONTENT_URI = contentUri("retailer_location_geo_distance_view");
      }

      /**
       * retailer_saved_coupon_view and retailer_saved_offer_view below differ by one word, and
       * each gives its own URI and MIME pair.
       */
      public static class RetailerSavedCouponView {
        public static final String CONTENT_TYPE = dirMimeType("retailer_saved_coupon_view");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("retailer_saved_coupon_view");
        public static final Uri CONTENT_URI = contentUri("retailer_saved_coupon_view");
      }

      public static class RetailerSavedOfferView {
        public static final String CONTENT_TYPE = dirMimeType("retailer_saved_offer_view");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("retailer_saved_offer_view");
        public static final Uri CONTENT_URI = contentUri("retailer_saved_offer_view");
      }

      public static class RetailerAvailableOfferView {
        public static final String CONTENT_TYPE = dirMimeType("retailer_available_offer_view");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("retailer_available_offer_view");
        public static final Uri CONTENT_URI = contentUri("retailer_available_offer_view");
      }

      /**
       * CONTENT_ITEM_TYPE resolves to
       * vnd.android.cursor.item/vnd.beepngo.geofence_card_retailer_view.
       */
      public static class GeofenceCardRetailerView {
        public static final String CONTENT_TYPE = dirMimeType("geofence_card_retailer_view");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("geofence_card_retailer_view");
        public static final Uri CONTENT_URI = contentUri("geofence_card_retailer_view");
      }

      /**
       * Unlike the other names here, recentLocationSearch is camelCase; it is used exactly as
       * written in the URI path and both MIME types, e.g.
       * vnd.android.cursor.dir/vnd.beepngo.recentLocationSearch.
       */
      public static class RecentLocationSearchTable {
        public static final String CONTENT_TYPE = dirMimeType("recentLocationSearch");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("recentLocationSearch");
        public static final Uri CONTENT_URI = contentUri("recentLocationSearch");
      }

      /**
       * Built from orphan_retailer_location_view; the directory type is
       * vnd.android.cursor.dir/vnd.beepngo.orphan_retailer_location_view.
       */
      public static class OrphanRetailerLocationView {
        public static final String CONTENT_TYPE = dirMimeType("orphan_retailer_location_view");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("orphan_retailer_location_view");
        public static final Uri CONTENT_URI = contentUri("orphan_retailer_location_view");
      }

      /**
       * saved_offer_list_view and saved_offer_view below are separate segments, so their URIs and
       * MIME types differ.
       */
      public static class SavedOfferListView {
        public static final String CONTENT_TYPE = dirMimeType("saved_offer_list_view");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("saved_offer_list_view");
        public static final Uri CONTENT_URI = contentUri("saved_offer_list_view");
      }

      public static class SavedOfferView {
        public static final String CONTENT_TYPE = dirMimeType("saved_offer_view");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("saved_offer_view");
        public static final Uri CONTENT_URI = contentUri("saved_offer_view");
      }

      public static class OfferByCategoryView {
        public static final String CONTENT_TYPE = dirMimeType("offer_by_category_view");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("offer_by_category_view");
        public static final Uri CONTENT_URI = contentUri("offer_by_category_view");
      }

      public static class AvailableOfferView {
        public static final String CONTENT_TYPE = dirMimeType("available_offer_view");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("available_offer_view");
        public static final Uri CONTENT_URI = contentUri("available_offer_view");
      }

      /**
       * available_offer_category_map_view extends the name used by AvailableOfferView above, but
       * the two share none of their three values.
       */
      public static class AvailableOfferCategoryMapView {
        public static final String CONTENT_TYPE = dirMimeType("available_offer_category_map_view");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("available_offer_category_map_view");
        public static final Uri CONTENT_URI = contentUri("available_offer_category_map_view");
      }

      /**
       * root_category and category below are distinct segments, giving separate URIs and MIME
       * types.
       */
      public static class RootCategoryTable {
        public static final String CONTENT_TYPE = dirMimeType("root_category");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("root_category");
        public static final Uri CONTENT_URI = contentUri("root_category");
      }

      public static class CategoryWithParentView {
        public static final String CONTENT_TYPE = dirMimeType("category_with_parent_view");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("category_with_parent_view");
        public static final Uri CONTENT_URI = contentUri("category_with_parent_view");
      }

      /**
       * CONTENT_TYPE resolves to
       * vnd.android.cursor.dir/vnd.beepngo.offer_clipped_card_retailer_view.
       */
      public static class OfferClippedCardRetailerView {
        public static final String CONTENT_TYPE = dirMimeType("offer_clipped_card_retailer_view");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("offer_clipped_card_retailer_view");
        public static final Uri CONTENT_URI = contentUri("offer_clipped_card_retailer_view");
      }

      public static class EventTable {
        public static final String CONTENT_TYPE = dirMimeType("event");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("event");
        public static final Uri CONTENT_URI = contentUri("event");
      }

      /**
       * Named without a Table or View suffix, but built the same way from offer_category_map.
       */
      public static class OfferCategoryMap {
        public static final String CONTENT_TYPE = dirMimeType("offer_category_map");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("offer_category_map");
        public static final Uri CONTENT_URI = contentUri("offer_category_map");
      }

      public static class CardRetailerView {
        public static final String CONTENT_TYPE = dirMimeType("card_retailer_view");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("card_retailer_view");
        public static final Uri CONTENT_URI = contentUri("card_retailer_view");
      }

      public static class OfferRetailerCardsView {
        public static final String CONTENT_TYPE = dirMimeType("offer_retailer_cards_view");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("offer_retailer_cards_view");
        public static final Uri CONTENT_URI = contentUri("offer_retailer_cards_view");
      }

      /**
       * CONTENT_TYPE resolves to vnd.android.cursor.dir/vnd.beepngo.card_retailer_fts.
       */
      public static class CardRetailerFtsTable {
        public static final String CONTENT_TYPE = dirMimeType("card_retailer_fts");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("card_retailer_fts");
        public static final Uri CONTENT_URI = contentUri("card_retailer_fts");
      }

      public static class OfferFtsTable {
        public static final String CONTENT_TYPE = dirMimeType("offer_fts");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("offer_fts");
        public static final Uri CONTENT_URI = contentUri("offer_fts");
      }

      /**
       * Like OfferCategoryMap, its class name has no suffix; its segment is
       * offer_retailer_location_map.
       */
      public static class OfferRetailerLocationMap {
        public static final String CONTENT_TYPE = dirMimeType("offer_retailer_location_map");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("offer_retailer_location_map");
        public static final Uri CONTENT_URI = contentUri("offer_retailer_location_map");
      }

      /**
       * Uses the segment offline_offer_acitons exactly as spelled here in all three values, so
       * lookups by that name must match this spelling.
       */
      public static class OfflineOfferActionsTable {
        public static final String CONTENT_TYPE = dirMimeType("offline_offer_acitons");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("offline_offer_acitons");
        public static final Uri CONTENT_URI = contentUri("offline_offer_acitons");
      }

      /**
       * CONTENT_ITEM_TYPE resolves to vnd.android.cursor.item/vnd.beepngo.beam_count.
       */
      public static class BeamCountTable {
        public static final String CONTENT_TYPE = dirMimeType("beam_count");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("beam_count");
        public static final Uri CONTENT_URI = contentUri("beam_count");
      }


      public static class HistoryTable {
        public static final String CONTENT_TYPE = dirMimeType("history");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("history");
        public static final Uri CONTENT_URI = contentUri("history");
      }

      /**
       * retailer_card is its own segment, distinct from the card and retailer segments below.
       */
      public static class RetailerCardTable {
        public static final String CONTENT_TYPE = dirMimeType("retailer_card");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("retailer_card");
        public static final Uri CONTENT_URI = contentUri("retailer_card");
      }

      public static class CardTable {
        public static final String CONTENT_TYPE = dirMimeType("card");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("card");
        public static final Uri CONTENT_URI = contentUri("card");
      }

      public static class BrandTable {
        public static final String CONTENT_TYPE = dirMimeType("brand");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("brand");
        public static final Uri CONTENT_URI = contentUri("brand");
      }

      public static class OfferTable {
        public final static String CONTENT_TYPE = dirMimeType("offer");
        public final static String CONTENT_ITEM_TYPE = itemMimeType("offer");
        public final static Uri CONTENT_URI = contentUri("offer");
      }

      public static class OfferVideoTable {
        public static final String CONTENT_TYPE = dirMimeType("offer_video");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("offer_video");
        public static final Uri CONTENT_URI = contentUri("offer_video");
      }

      public static class OfferDetailTable {
        public static final String CONTENT_TYPE = dirMimeType("offer_detail");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("offer_detail");
        public static final Uri CONTENT_URI = contentUri("offer_detail");
      }

      public static class CategoryTable {
        public static final String CONTENT_TYPE = dirMimeType("category");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("category");
        public static final Uri CONTENT_URI = contentUri("category");
      }

      /**
       * retailer_location is also the start of retailer_location_geo_distance_view, but the two
       * classes build separate values.
       */
      public static class RetailerLocationTable {
        public static final String CONTENT_TYPE = dirMimeType("retailer_location");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("retailer_location");
        public static final Uri CONTENT_URI = contentUri("retailer_location");
      }

      public static class RetailerTable {
        public static final String CONTENT_TYPE = dirMimeType("retailer");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("retailer");
        public static final Uri CONTENT_URI = contentUri("retailer");
      }

    /**
     * CONTENT_TYPE resolves to vnd.android.cursor.dir/vnd.beepngo.offer_retailer_location_view.
     */
    public static class OfferRetailerLocationView {
        public static final String CONTENT_TYPE = dirMimeType("offer_retailer_location_view");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("offer_retailer_location_view");
        public static final Uri CONTENT_URI = contentUri("offer_retailer_location_view");
    }

    /**
     * saved_all_offer_details_view and all_offer_details_view below differ only by the saved_
     * prefix and yield separate URIs.
     */
    public static class SavedAllOfferDetailsView {
        public static final String CONTENT_TYPE = dirMimeType("saved_all_offer_details_view");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("saved_all_offer_details_view");
        public static final Uri CONTENT_URI = contentUri("saved_all_offer_details_view");
    }

    public static class AllOfferDetailsView {
        public static final String CONTENT_TYPE = dirMimeType("all_offer_details_view");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("all_offer_details_view");
        public static final Uri CONTENT_URI = contentUri("all_offer_details_view");
    }

    public static class OfferDetailsView {
        public static final String CONTENT_TYPE = dirMimeType("offer_details_view");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("offer_details_view");
        public static final Uri CONTENT_URI = contentUri("offer_details_view");
    }

    /**
     * all_offers_list_view and offer_list_view below are separate segments, each with its own MIME
     * types.
     */
    public static class AllOffersListView {
        public static final String CONTENT_TYPE = dirMimeType("all_offers_list_view");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("all_offers_list_view");
        public static final Uri CONTENT_URI = contentUri("all_offers_list_view");
    }

    /**
     * CONTENT_ITEM_TYPE resolves to vnd.android.cursor.item/vnd.beepngo.offer_list_view.
     */
    public static class OfferListView {
        public static final String CONTENT_TYPE = dirMimeType("offer_list_view");
        public static final String CONTENT_ITEM_TYPE = itemMimeType("offer_list_view");
        public static final Uri CONTENT_URI = contentUri("offer_list_view");
    }
}
