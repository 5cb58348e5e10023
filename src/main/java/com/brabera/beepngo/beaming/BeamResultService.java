/*
 * Records the outcome of beaming a card or offer to a point of sale. Callers start this as a
 * wakeful service through enqueueResult for cards or enqueueResultWithRetailer for offers.
 * processIntent reads the item's row and builds a beam record; on success it also adds a history
 * entry and updates an offer's local redeem count. It then asks SingleLocationFetcher for a
 * location, and the callback adds coordinates, inserts the beam record through an
 * AsyncQueryHandler and, once that insert completes, starts a card or offer upload sync.
 * processIntent blocks on a latch until that callback has run or two minutes pass.
 */
package com.brabera.beepngo.beaming;

import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.zxing.BarcodeFormat;
import com.bridatix.common.android.util.database.CursorUtils;
import com.bridatix.common.android.util.service.WakefulIntentService;
import com.brabera.beepngo.cards.CardUtils;
import com.brabera.beepngo.geofence.SingleLocationFetcher;
import com.brabera.beepngo.http.sync.SyncManager;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.utils.BarcodeTypes;
import com.brabera.beepngo.utils.CommonUtils;
import com.brabera.beepngo.utils.LocationUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Updates the results of the beaming. This service is an intent service that will update local
 * data and tell the server background service to sync this data up to the server.
 */
public class BeamResultService extends WakefulIntentService {

  private static final String EXTRA_ITEM_ID =
    BeamResultService.class.getName() + "_EXTRA_ITEM_ID";
  private static final String EXTRA_IS_CARD =
    BeamResultService.class.getName() + "_EXTRA_IS_CARD";
  private static final String EXTRA_RESULT_CODE =
    BeamResultService.class.getName() + "_EXTRA_RESULT_CODE";
  private static final String EXTRA_NUMBER_OF_ATTEMPTS =
    BeamResultService.class.getName() + "_EXTRA_NUMBER_OF_ATTEMPTS";
  private static final String EXTRA_BARCODE_DATA =
    BeamResultService.class.getName() + "_EXTRA_BARCODE_DATA";
  private static final String EXTRA_BARCODE_FORMAT =
    BeamResultService.class.getName() + "_EXTRA_BARCODE_FORMAT";
  private static final String EXTRA_REDEEMED_RETAILER_ID =
    BeamResultService.class.getName() + "_EXTRA_REDEEMED_RETAILER_ID";

  /**
   * Whenever a beam is finished it is sent to this service so that it can be
   * processed. The openning of this service should be a wakeful operation.
   *
   * @param context       The context inside which the result will be evaluated
   * @param itemId        The id of the item the was beamed to the pos.
   * @param resultCode    The result code of the beam
   * @param numAttempts   Number of times that the beaming has been attempted
     * @param barcodeData the barcode data
   */
  public static void enqueueResult(final Context context, final long itemId,
                                   final int resultCode,
                                   final int numAttempts,
                                   final String barcodeData,
                                   final BarcodeFormat barcodeFormat) {
    // Always marks the item as a card and sets no retailer id, so processIntent reads the id as 0
    // and skips the retailer lookup.
    Intent intent =
      createIntent(context, itemId, resultCode, numAttempts, true, barcodeData, barcodeFormat);
    WakefulBroadcastReceiver.startWakefulService(context, intent);
  }

  /**
   * Marks the item as an offer and adds the retailer id. processIntent looks up only ids above 0.
   */
  public static void enqueueResultWithRetailer(final Context context, final long itemId,
                                   final int resultCode,
                                   final int numAttempts,
                                   final String barcodeData,
                                   final BarcodeFormat barcodeFormat,
                                   final long redeemedRetailerId) {
    Intent intent =
      createIntent(context, itemId, resultCode, numAttempts, false, barcodeData, barcodeFormat);
    intent.putExtra(EXTRA_REDEEMED_RETAILER_ID, redeemedRetailerId);

    WakefulBroadcastReceiver.startWakefulService(context, intent);
  }

  private static Intent createIntent(final Context context, final long itemId,
                                     final int resultCode,
                                     final int numAttempts,
                                     final boolean isCard,
                                     final String barcodeData,
                                     final BarcodeFormat barcodeFormat) {
    Intent intent = new Intent(context, BeamResultService.class);
    intent.putExtra(EXTRA_ITEM_ID, itemId);
    intent.putExtra(EXTRA_IS_CARD, isCard);
    intent.putExtra(EXTRA_RESULT_CODE, resultCode);
    intent.putExtra(EXTRA_NUMBER_OF_ATTEMPTS, numAttempts);
    intent.putExtra(EXTRA_BARCODE_DATA, barcodeData);
    // BarcodeFormat is an enum, so it travels as a Serializable extra and is read back with
    // getSerializableExtra.
    intent.putExtra(EXTRA_BARCODE_FORMAT, barcodeFormat);
    return intent;
  }

  public BeamResultService() {
    super("BeamResultService");
  }

  @Override
  protected void processIntent(final Intent intent) {
    if (intent != null) {
      long itemId = intent.getLongExtra(EXTRA_ITEM_ID, 0);
      final boolean isCard = intent.getBooleanExtra(EXTRA_IS_CARD, false);
      // Only a result code of exactly 201 counts as success. When the extra is missing, the
      // default of 201 also counts as success.
      boolean isSuccess =
        intent.getIntExtra(EXTRA_RESULT_CODE, 201) == 201;
      int numberOfAttempts = intent.getIntExtra(EXTRA_NUMBER_OF_ATTEMPTS, 0);
      long redeemedRetailerId = intent.getLongExtra(EXTRA_REDEEMED_RETAILER_ID, 0L);
      final String barcodeData = intent.getStringExtra(EXTRA_BARCODE_DATA);
      final BarcodeFormat barcodeFormat = (BarcodeFormat) intent.getSerializableExtra
        (EXTRA_BARCODE_FORMAT);

      int currentRedeemCount = 0;
      // Card ids are looked up in the card table and all others in the offer table. If no row is
      // found, nothing is written, no sync starts and the method returns at once.
      Uri uri =
        ContentUris.withAppendedId(isCard ? BeepNGoProviderContract.CardTable.CONTENT_URI
                                          : BeepNGoProviderContract.OfferTable.CONTENT_URI, itemId);
      Cursor cursor = getContentResolver().query(uri,
                                                 null,
                                                 null,
                                                 null,
                                                 null);
      long createdHistoryItemId = -1;
      try {
        if (cursor != null && cursor.moveToFirst()) {
          long beamedAt = CommonUtils.currentTimeSeconds();
          final ContentValues beamValues = new ContentValues();
          // A card supplies its server_id column and an offer its offer_id column; both are stored
          // under server_id in the beam record.
          beamValues.put("server_id",
                        CursorUtils.getString(cursor, isCard ? "server_id" : "offer_id"));
          beamValues.put("beamed_at", beamedAt);
          beamValues.put("number_attempts", numberOfAttempts);
          beamValues.put("beam_status",
                         isSuccess ? "success" : "failure");
          beamValues.put("card_type", isCard ? 1 : 0);
          // An offer carries a redeem count: the row's user_redeemed, plus one on success. For
          // example, user_redeemed 2 gives 3 after a successful beam and stays 2 after a failed
          // one. The same number later goes to local_user_redeemed.
          if (!isCard) {
            currentRedeemCount = CursorUtils.getInt(cursor, "user_redeemed");
            if (isSuccess) {
              currentRedeemCount++;
            }
            beamValues.put("user_redeem_count", currentRedeemCount);
          }
          // Barcode columns are written only when data is present, with the format converted by
          // BarcodeTypes.symbologyFor.
          if (StringUtils.isNotEmpty(barcodeData)) {
            beamValues.put("barcode_data", barcodeData);
            beamValues.put("barcode_type", BarcodeTypes.symbologyFor(barcodeFormat));
          }
          // Resolves the local retailer id to its server_id, and leaves the column out if the row
          // is missing. The retailer cursor is closed even if reading fails.
          if (redeemedRetailerId > 0L) {
            Cursor retailerCursor =
              getContentResolver().query(ContentUris.withAppendedId(BeepNGoProviderContract
                                                                      .RetailerTable.CONTENT_URI,
                                                                    redeemedRetailerId),
                                         new String[]{"server_id"}, null, null, null
              );
            try {
              if (retailerCursor != null && retailerCursor.moveToFirst()) {
                beamValues.put("retailer_server_id", retailerCursor.getString(0));
              }
            } finally {
              if (retailerCursor != null) {
                retailerCursor.close();
              }
            }
          }

          // Only a successful beam gets a history row. A card takes its title from CardUtils and
          // its description from notes; an offer uses its own title and short_desc and adds its
          // reward fields.
          if (isSuccess) {
            // Create a new copy of the item beamed in History.
            ContentValues cv = new ContentValues();
            if (isCard) {
              cv.put("card_id", CursorUtils.getString(cursor, "server_id"));
            } else {
              cv.put("offer_id", CursorUtils.getString(cursor, "offer_id"));
            }

            cv.put("timestamp", beamedAt);

            cv.put("action", "beamed");
            cv.put("history_source", 1);

            cv.put("title",
                   isCard ? CardUtils.getCardTitle(cursor) : CursorUtils.getString(cursor, "title")
            );
            cv.put("type", isCard ? "card" : "offer");
            cv.put("image_url", CursorUtils.getString(cursor, "image_url"));
            if (!isCard) {
              cv.put("reward_type",
                     CursorUtils.getString(cursor, "reward_type"));
              cv.put("reward_value",
                     CursorUtils.getString(cursor, "reward_value"));
            }

            cv.put("short_desc",
                   CursorUtils.getString(cursor, isCard ? "notes" : "short_desc"));

            uri = getContentResolver().insert(BeepNGoProviderContract.HistoryTable.CONTENT_URI, cv);
            createdHistoryItemId = ContentUris.parseId(uri);

          }

          // Stays -1 when the beam failed and no history row was created.
          beamValues.put("history_item_ref_id", createdHistoryItemId);

          // An offer's local redeem count and time are set right away, without waiting for the
          // location or the sync.
          if (!isCard && isSuccess) {
            ContentValues offerValues = new ContentValues();
            offerValues.put("local_user_redeemed", currentRedeemCount);
            offerValues.put("local_user_redeemed_time", beamedAt);
            getContentResolver().update(
                ContentUris.withAppendedId(BeepNGoProviderContract.OfferTable.CONTENT_URI, itemId),
                offerValues, null, null);
          }

          // now asynchronously determine the current location for the beam and associate it with
          // the beam
          final CountDownLatch latch = new CountDownLatch(1);
          // beamValues is final so the anonymous callback can add location columns to it. The
          // insert happens only inside onLocationReceived, so the beam record is written only if
          // that callback runs.
          new SingleLocationFetcher(this, 100f, TimeUnit.MINUTES.toMillis(2)) {
            @Override
            protected void onLocationReceived(Location location) {
              try {
                // Location columns are added only for a non-null location that reports an
                // accuracy; otherwise the beam is inserted without them.
                if (location != null && location.hasAccuracy()) {
                  beamValues.put("latitude", location.getLatitude());
                  beamValues.put("longitude", location.getLongitude());
                  beamValues.put("loc_accuracy", location.getAccuracy());
                  beamValues.put("loc_age",
                                 LocationUtils.getAgeSeconds(location));
                }
                // now insert the beam result asynchronously
                new AsyncQueryHandler(context.getContentResolver()) {

                  // The sync action is chosen from isCard. It starts only after the beam row
                  // insert completes, so the upload finds the new row.
                  @Override
                  protected void onInsertComplete(final int token, final Object cookie,
                                                  final Uri uri) {
                    SyncManager.getInstance(context).sync(isCard ?
                              "com.brabera.beepngo.ACTION_SYNC_UPLOAD_CARD_BEAM" :
                              "com.brabera.beepngo.ACTION_SYNC_UPLOAD_OFFER_BEAM");
                  }
                }.startInsert(0, null, BeepNGoProviderContract.BeamCountTable.CONTENT_URI, beamValues);
              } finally {
                // Counted down in finally, so the waiting thread is released even if starting the
                // insert throws.
                latch.countDown();
              }
            }
          }.startLocating();
          // wait (up to 2 minutes) for the location processing to occur
          try {
            // The result of await is ignored. If no location arrives within two minutes,
            // processIntent goes on, and the item cursor is closed in the outer finally.
            latch.await(2, TimeUnit.MINUTES);
          } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it, so code further up can still
            // see the interruption.
            Thread.currentThread().interrupt();
          }
        }
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }
  }
}
