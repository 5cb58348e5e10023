/*
 * Copies the views of the card-details layout into the matching fields of an
 * EditCardDetailsFragment and attaches click listeners that forward to its handler methods. bind
 * looks up each view by resource id under the given source with findRequiredView, casts it with
 * castView when the field is narrower than View, and assigns it to the target. The description
 * string passed with each lookup names the field and method, and the finder uses it to describe a
 * missing or mismatched view. unbind resets every bound field to null, so the fragment keeps no
 * references to a view hierarchy it no longer shows.
 */
package com.brabera.beepngo.cards;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brabera.beepngo.R;

public class EditCardDetailsFragment$$ViewBinder<T extends EditCardDetailsFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup is required, so a layout that lacks any of these ids fails during binding instead
   * of leaving a null field to be found later. The single local view is reused for each id in
   * turn.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.scroll_view, "field 'mScrollView'");
    target.mScrollView = finder.castView(view, R.id.scroll_view, "field 'mScrollView'");
    view = finder.findRequiredView(source, R.id.image_brand, "field 'mBrandImageView'");
    target.mBrandImageView = finder.castView(view, R.id.image_brand, "field 'mBrandImageView'");
    view = finder.findRequiredView(source, R.id.image_front_card_image, "field 'mFrontCardImageView'");
    target.mFrontCardImageView = finder.castView(view, R.id.image_front_card_image, "field 'mFrontCardImageView'");
    view = finder.findRequiredView(source, R.id.image_back_card_image, "field 'mBackCardImageView'");
    target.mBackCardImageView = finder.castView(view, R.id.image_back_card_image, "field 'mBackCardImageView'");
    view = finder.findRequiredView(source, R.id.text_brand_name, "field 'mBrandName'");
    target.mBrandName = finder.castView(view, R.id.text_brand_name, "field 'mBrandName'");
    view = finder.findRequiredView(source, R.id.text_card_name, "field 'mCardNameTextView'");
    target.mCardNameTextView = finder.castView(view, R.id.text_card_name, "field 'mCardNameTextView'");
    view = finder.findRequiredView(source, R.id.text_membership_id, "field 'mMembershipIdLabel'");
    target.mMembershipIdLabel = finder.castView(view, R.id.text_membership_id, "field 'mMembershipIdLabel'");
    // This view fills a field and also gets a click listener, so its description names both the
    // field and the method.
    view = finder.findRequiredView(source, R.id.text_more_options, "field 'mMoreOptionsTextView' and method 'onClickMoreOptions'");
    target.mMoreOptionsTextView = finder.castView(view, R.id.text_more_options, "field 'mMoreOptionsTextView'");
    // DebouncingOnClickListener ignores further clicks until the main thread has had another pass.
    // A rapid double tap therefore runs the handler once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          // The clicked view is passed through, although onClickMoreOptions works on the
          // fragment's own fields.
          target.onClickMoreOptions(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.edit_other_card_name, "field 'mOtherCardNameEditText'");
    target.mOtherCardNameEditText = finder.castView(view, R.id.edit_other_card_name, "field 'mOtherCardNameEditText'");
    view = finder.findRequiredView(source, R.id.edit_text_card_number, "field 'mCardNumber'");
    target.mCardNumber = finder.castView(view, R.id.edit_text_card_number, "field 'mCardNumber'");
    view = finder.findRequiredView(source, R.id.layout_card_number, "field 'mLayoutCardNumber'");
    // Layout containers are declared as plain View, so they are assigned without a cast.
    target.mLayoutCardNumber = view;
    view = finder.findRequiredView(source, R.id.layout_gift_card, "field 'mLayoutGiftCard'");
    target.mLayoutGiftCard = view;
    view = finder.findRequiredView(source, R.id.layout_gift_card_balance, "field 'mLayoutGiftCardPin'");
    target.mLayoutGiftCardPin = view;
    view = finder.findRequiredView(source, R.id.layout_loyalty_card, "field 'mLayoutBrandLogo'");
    target.mLayoutBrandLogo = view;
    view = finder.findRequiredView(source, R.id.layout_other_card, "field 'mLayoutOtherCard'");
    target.mLayoutOtherCard = view;
    view = finder.findRequiredView(source, R.id.image_front_retake, "field 'mFrontImageRetake'");
    target.mFrontImageRetake = view;
    view = finder.findRequiredView(source, R.id.image_back_retake, "field 'mBackImageRetake'");
    target.mBackImageRetake = view;
    view = finder.findRequiredView(source, R.id.layout_more, "field 'mLayoutMoreOptions'");
    target.mLayoutMoreOptions = finder.castView(view, R.id.layout_more, "field 'mLayoutMoreOptions'");
    view = finder.findRequiredView(source, R.id.gift_card_currency_text, "field 'mGiftCardCurrencyText'");
    target.mGiftCardCurrencyText = finder.castView(view, R.id.gift_card_currency_text, "field 'mGiftCardCurrencyText'");
    // The barcode icon is both a field and a click target; its handler opens the format picker.
    view = finder.findRequiredView(source, R.id.icon_barcode, "field 'mIconBarcode' and method 'onClickBarcodeSymbol'");
    target.mIconBarcode = finder.castView(view, R.id.icon_barcode, "field 'mIconBarcode'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickBarcodeSymbol(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.edit_gift_card_value, "field 'mGiftCardValue'");
    target.mGiftCardValue = finder.castView(view, R.id.edit_gift_card_value, "field 'mGiftCardValue'");
    view = finder.findRequiredView(source, R.id.edit_gift_card_pin, "field 'mGiftCardPin'");
    target.mGiftCardPin = finder.castView(view, R.id.edit_gift_card_pin, "field 'mGiftCardPin'");
    view = finder.findRequiredView(source, R.id.layout_barcode_scan, "field 'mLayoutBarcodeScan' and method 'onClickScanBarcode'");
    target.mLayoutBarcodeScan = view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickScanBarcode(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.barcode_scan_label, "field 'mBarcodeScanLabel'");
    target.mBarcodeScanLabel = finder.castView(view, R.id.barcode_scan_label, "field 'mBarcodeScanLabel'");
    // The save button has no field, so only its listener is bound. onClickSave takes no argument,
    // so the clicked view is dropped.
    view = finder.findRequiredView(source, R.id.button_save, "method 'onClickSave'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickSave();
        }
      });
    // The front and back image containers share onClickCardImage, and the handler tells them apart
    // by the clicked view's id.
    view = finder.findRequiredView(source, R.id.image_front_container, "method 'onClickCardImage'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickCardImage(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.image_back_container, "method 'onClickCardImage'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickCardImage(p0);
        }
      });
  }

  /**
   * Only fields are cleared here. The listeners set in bind stay on the views and still reach the
   * target through the captured reference.
   */
  @Override public void unbind(T target) {
    target.mScrollView = null;
    target.mBrandImageView = null;
    target.mFrontCardImageView = null;
    target.mBackCardImageView = null;
    target.mBrandName = null;
    target.mCardNameTextView = null;
    target.mMembershipIdLabel = null;
    target.mMoreOptionsTextView = null;
    target.mOtherCardNameEditText = null;
    target.mCardNumber = null;
    target.mLayoutCardNumber = null;
    target.mLayoutGiftCard = null;
    target.mLayoutGiftCardPin = null;
    target.mLayoutBrandLogo = null;
    target.mLayoutOtherCard = null;
    target.mFrontImageRetake = null;
    target.mBackImageRetake = null;
    target.mLayoutMoreOptions = null;
    target.mGiftCardCurrencyText = null;
    target.mIconBarcode = null;
    target.mGiftCardValue = null;
    target.mGiftCardPin = null;
    target.mLayoutBarcodeScan = null;
    target.mBarcodeScanLabel = null;
  }
}
