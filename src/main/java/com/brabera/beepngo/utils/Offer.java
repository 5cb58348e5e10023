/*
 * Holds one offer's link, type and barcode counter settings, built either from protocol data or
 * from a row of the provider's offer table. findBy queries that table on any column and keeps the
 * first match. isInvalid then checks the fields for combinations the app cannot use.
 */
package com.brabera.beepngo.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.offers.DirectLinkType;
import com.brabera.beepngo.offers.OfferType;
import com.brabera.beepngo.protocol.Code;
import com.brabera.beepngo.protocol.OfferData;
import com.brabera.beepngo.provider.BeepNGoProviderContract;

public class Offer {

  public final long id;
  public final String extUrl;
  public final DirectLinkType directLinkType;
  public final String title;
  public final String offerId;
  public final OfferType type;
  public final Integer counterStart;
  public final Integer counterEnd;
  public final Integer counterPosition;

  public static Offer findBy(Context context, String columnName, String value) {
    ContentResolver cr = context.getContentResolver();
    // The column name is joined into the selection text, while the value is bound as an argument.
    // The result is null when no row matches or no cursor comes back.
    Cursor cursor = cr.query(BeepNGoProviderContract.OfferTable.CONTENT_URI, new String[] { "_id", "ext_url",
        "direct_link", "title", "offer_id", "offer_type", "barcode_counter_start", "barcode_counter_end",
        "barcode_counter_position" }, columnName + "=?",
        new String[] {value}, null);
    Offer offer = null;
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        offer = new Offer(cursor);
      }
      cursor.close();
    }
    return offer;
  }

  public Offer(long id, OfferData offerData){
    this.id = id;
    this.offerId = offerData.getId();
    this.extUrl = offerData.getExtUrl();
    this.directLinkType = DirectLinkType.fromProtocolValue(offerData.getDirectLink());
    this.title = offerData.getTitle();
    this.type = OfferType.fromProtocolValue(offerData.getType());
    Code code = offerData.getCode();
    // The three counters are set only when a code exists and reports a counter; otherwise all
    // three stay null.
    if (code != null && code.isHasCounter()) {
      this.counterStart = code.getCounterStart();
      this.counterEnd = code.getCounterEnd();
      this.counterPosition = code.getCounterPositionStart();
    } else {
      this.counterStart = null;
      this.counterEnd = null;
      this.counterPosition = null;
    }
  }

  private Offer(Cursor cursor) {
    // Columns are read by name, so the projection order in findBy does not matter here.
    this.id = CursorUtils.getLong(cursor, "_id");
    this.extUrl = CursorUtils.getString(cursor, "ext_url");
    this.directLinkType = DirectLinkType.fromProtocolValue(CursorUtils.getString(cursor, "direct_link"));
    this.title = CursorUtils.getString(cursor, "title");
    this.offerId = CursorUtils.getString(cursor, "offer_id");
    this.type = OfferType.fromProtocolValue(CursorUtils.getString(cursor, "offer_type"));
    // A SQL NULL stays null rather than becoming 0, and isInvalid relies on this for OPENLOOP
    // offers.
    this.counterStart = CursorUtils.isNull(cursor, "barcode_counter_start")? null: CursorUtils.getInt(cursor, "barcode_counter_start");
    this.counterEnd = CursorUtils.isNull(cursor, "barcode_counter_end")? null: CursorUtils.getInt(cursor, "barcode_counter_end");
    this.counterPosition = CursorUtils.isNull(cursor, "barcode_counter_position")? null: CursorUtils.getInt(cursor, "barcode_counter_position");
  }

  public boolean isInvalid() {
    // && binds tighter than ||, so there are two tests. The first fails a direct link type other
    // than NULL with an empty URL. The second fails an OPENLOOP offer whose counters are missing
    // or negative. For example, OPENLOOP with start 0, end 10 and position null is invalid.
    if (this.directLinkType != DirectLinkType.NULL && TextUtils.isEmpty(this.extUrl )
        || this.type == OfferType.OPENLOOP && (
        this.counterStart == null || this.counterEnd == null || this.counterPosition == null ||
            this.counterStart < 0 || this.counterEnd < 0 || this.counterPosition < 0)) {
      return true;
    }
    return false;
  }

}
