/*
 * Turns the current cursor row of an offer query into protocol objects: a redeem action, a clip
 * action and a code. Each builder first parses its explicit column with the enum's valueOf. When
 * that column is empty or names no constant, it falls back to defaults derived from offer_type and
 * the raw barcode and code columns. buildRedeemAction takes a Code, usually from buildCode on the
 * same row, so its fallback can choose between opening a URL with or without a code.
 */
package com.brabera.beepngo.offers;

import android.database.Cursor;
import android.text.TextUtils;

import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.protocol.Code;
import com.brabera.beepngo.protocol.OfferData;

/**
 * Utility class for building redeem actions, clip actions and {@code Code} objects from a Cursor.
 */
public class OfferCursorReader {
   /**
    * If redeem_action_action names a constant, the action, code method and must-clip flag come
    * from columns. An unknown action or code-method name throws IllegalArgumentException, which
    * discards the whole partial action and uses the offer-type defaults below.
    */
   public static OfferData.RedeemAction buildRedeemAction(Cursor cursor, Code code) {
      OfferData.RedeemAction redeemAction = null;
      String actionValue = CursorUtils.getString(cursor, "redeem_action_action");
      String codeMethod = CursorUtils.getString(cursor, "code_method");
      if (!TextUtils.isEmpty(actionValue)) {
         try {
            redeemAction = new OfferData.RedeemAction();
            redeemAction.setAction(OfferData.RedeemAction.Action.valueOf(actionValue));
            if (!TextUtils.isEmpty(codeMethod)) {
               redeemAction.setCodeMethod(OfferData.RedeemAction.CodeMethod.valueOf(codeMethod));
            }
            redeemAction.setMustClip(
                  CursorUtils.getBoolean(cursor, "redeem_action_must_clip"));
         } catch (IllegalArgumentException ex) {
            redeemAction = null;
         }
      }
      // Fallback example: an ONLINE offer with a text code gives openURLWithCode. A LOCAL offer
      // with code_method "getcode" and no code gives showCode with codeMethod retailerLocation.
      if (redeemAction == null) {
         redeemAction = new OfferData.RedeemAction();
         String unparsedOfferType = CursorUtils.getString(cursor, "offer_type");
         OfferType offerType = OfferType.fromProtocolValue(unparsedOfferType);

         if (OfferType.ONLINE == offerType ||
               OfferType.PROMOTION == offerType) {
            if (code != null && Code.Type.text == code.getType()) {
               redeemAction.setAction(OfferData.RedeemAction.Action.openURLWithCode);
            } else {
               redeemAction.setAction(OfferData.RedeemAction.Action.openURL);
            }
         } else if (code != null || "getcode".equals(codeMethod)) {
            redeemAction.setAction(OfferData.RedeemAction.Action.showCode);
         } else {
            redeemAction.setAction(OfferData.RedeemAction.Action.none);
         }

         // mustClip is forced on only for OPENLOOP and MEMBER; other types keep the RedeemAction
         // default.
         if (OfferType.OPENLOOP == offerType || OfferType.MEMBER == offerType) {
            redeemAction.setMustClip(true);
         }
         // The code method is set in the fallback only when the raw column equals "getcode"
         // exactly; otherwise it keeps its default.
         if ("getcode".equals(codeMethod)) {
            if (OfferType.VOUCHER == offerType) {
               redeemAction.setCodeMethod(OfferData.RedeemAction.CodeMethod.retailer);
            } else if (OfferType.LOCAL == offerType) {
               redeemAction.setCodeMethod(OfferData.RedeemAction.CodeMethod.retailerLocation);
            } else {
               redeemAction.setCodeMethod(OfferData.RedeemAction.CodeMethod.none);
            }
         }
      }

      return redeemAction;
   }

   /**
    * An empty or unrecognised clip_action falls back by offer type: MEMBER gets saveToCard and
    * every other type, including an unparsed one, gets save.
    */
   public static OfferData.ClipAction buildClipAction(Cursor cursor) {
      OfferData.ClipAction clipAction = null;
      String clipActionValue = CursorUtils.getString(cursor, "clip_action");
      if (!TextUtils.isEmpty(clipActionValue)) {
         try {
            clipAction = OfferData.ClipAction.valueOf(clipActionValue);
         } catch (IllegalArgumentException ex) {
            // get default clip action based on offer type
            clipAction = null;
         }
      }
      if (clipAction == null) {
         String unparsedOfferType = CursorUtils.getString(cursor, "offer_type");
         OfferType offerType = OfferType.fromProtocolValue(unparsedOfferType);
         if (OfferType.MEMBER == offerType) {
            clipAction = OfferData.ClipAction.saveToCard;
         } else {
            clipAction = OfferData.ClipAction.save;
         }
      }
      return clipAction;
   }

   /**
    * Reads the current row of a cursor and builds a {@code Code} object.
    *
    * @param cursor should not be null, and point to the desired row
    * @return a Code object representing the data in the current row
    */
   public static Code buildCode(Cursor cursor) {
      Code code = null;
      String codeType = CursorUtils.getString(cursor, "code_type");
      // With a recognised code_type, a barcode reads data, symbology and counter flag, plus all
      // four counter fields when the flag is set. A text code reads offer_code. Any other type
      // keeps only the hidden flag and display text. An unknown type name nulls the code and
      // triggers the fallback.
      if (!TextUtils.isEmpty(codeType)) {
         code = new Code();
         try {
            code.setType(Code.Type.valueOf(codeType));
            code.setHidden(
                  CursorUtils.getBoolean(cursor, "code_is_hidden"));
            code.setDisplayText(CursorUtils.getString(cursor, "barcode_data_display"));

            if (code.getType() == Code.Type.barcode) {
               code.setData(CursorUtils.getString(cursor, "barcode_data"));
               code.setSymbology(CursorUtils.getString(cursor, "barcode_type"));
               code.setHasCounter(CursorUtils.getBoolean(cursor, "barcode_has_counter"));
               if (code.isHasCounter()) {
                  code.setCounterPositionStart(
                        CursorUtils.getInteger(cursor, "barcode_counter_position"));
                  code.setCounterPositionEnd(
                        CursorUtils.getInteger(cursor, "barcode_counter_position_end"));
                  code.setCounterStart(
                        CursorUtils.getInteger(cursor, "barcode_counter_start"));
                  code.setCounterEnd(
                        CursorUtils.getInteger(cursor, "barcode_counter_end"));
               }
            } else if (code.getType() == Code.Type.text) {
               code.setData(CursorUtils.getString(cursor, "offer_code"));
            }
         } catch (IllegalArgumentException ex) {
            code = null;
         }
      }

      // fall back to the raw barcode or offer code columns
      if (code == null) {
         String barCode = CursorUtils.getString(cursor, "barcode_data");
         String offerCode = CursorUtils.getString(cursor, "offer_code");

         // Barcode data takes precedence over offer_code when both columns are non-empty.
         if (!TextUtils.isEmpty(barCode)) {
            code = new Code();
            code.setData(barCode);
            code.setSymbology(CursorUtils.getString(cursor, "barcode_type"));
            code.setType(Code.Type.barcode);
            String unparsedOfferType = CursorUtils.getString(cursor, "offer_type");
            OfferType offerType = OfferType.fromProtocolValue(unparsedOfferType);
            // Only OPENLOOP barcodes are marked hidden and get counter fields, and only when
            // barcode_counter_position is zero or more.
            if (OfferType.OPENLOOP == offerType) {
               code.setHidden(true);
               Integer counterPosition = CursorUtils.getInteger(cursor,
                     "barcode_counter_position");
               if (counterPosition >= 0) {
                  code.setHasCounter(true);
                  code.setCounterPositionStart(counterPosition);
                  code.setCounterPositionEnd(CursorUtils.getInteger(cursor,
                        "barcode_counter_position_end"));
                  code.setCounterStart(
                        CursorUtils.getInteger(cursor, "barcode_counter_start"));
                  code.setCounterEnd(
                        CursorUtils.getInteger(cursor, "barcode_counter_end"));
               }
            }
         } else if (!TextUtils.isEmpty(offerCode)) {
            // no barcode data, just offer code
            code = new Code();
            code.setData(offerCode);
            code.setType(Code.Type.text);
         }
      }

      // Null when neither code_type nor the raw barcode and offer-code columns yield data.
      return code;
   }
}
