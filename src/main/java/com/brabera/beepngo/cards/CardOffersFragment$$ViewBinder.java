/*
 * Attaches the views of the card-details header layout to the fields of a CardOffersFragment and
 * wires its click handlers to the fragment's methods. bind looks up each id in the source layout
 * and stores it on the target, casting only where the field has a narrower type than View. unbind
 * clears the same fields. The fragment calls ButterKnife.bind(this, headerView), so source here is
 * that inflated header rather than the fragment's root layout.
 */
package com.brabera.beepngo.cards;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brabera.beepngo.R;

// Generated code from Butter Knife. Do not modify!
public class CardOffersFragment$$ViewBinder<T extends CardOffersFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Looks up ids in the order the fields are declared; the first id missing from source stops
   * binding, leaving later fields unset. The quoted text names the field or method, so that
   * failure says which binding caused it.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.favorite_layout, "field 'mFavoriteLayout' and method 'onClickFavoriteLayout'");
    // Fields declared as plain View take the found view directly, with no castView step.
    target.mFavoriteLayout = view;
    // DebouncingOnClickListener forwards to doClick, so a quick double tap reaches the fragment's
    // handler once rather than twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickFavoriteLayout(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.favorite_icon, "field 'mFavoriteIcon'");
    target.mFavoriteIcon = view;
    view = finder.findRequiredView(source, R.id.favorite_text_view, "field 'mFavoriteTextView'");
    // castView checks the found view against the field's declared type (TextView here) and fails
    // with the same description if it does not match.
    target.mFavoriteTextView = finder.castView(view, R.id.favorite_text_view, "field 'mFavoriteTextView'");
    view = finder.findRequiredView(source, R.id.geo_fence_layout, "field 'mGeoFenceLayout' and method 'onClickGeoFence'");
    target.mGeoFenceLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickGeoFence(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.geo_fence_icon, "field 'mGeoFenceIcon'");
    target.mGeoFenceIcon = view;
    view = finder.findRequiredView(source, R.id.geo_fence_text_view, "field 'mGeoFenceTextView'");
    target.mGeoFenceTextView = finder.castView(view, R.id.geo_fence_text_view, "field 'mGeoFenceTextView'");
    view = finder.findRequiredView(source, R.id.custom_location_layout, "field 'mCustomLocationLayout' and method 'onClickCustomLocation'");
    target.mCustomLocationLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickCustomLocation(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.custom_location_text_view, "field 'mCustomLocationTextView'");
    target.mCustomLocationTextView = finder.castView(view, R.id.custom_location_text_view, "field 'mCustomLocationTextView'");
    view = finder.findRequiredView(source, R.id.text_more_options, "field 'mMoreOptionsTextView'");
    target.mMoreOptionsTextView = finder.castView(view, R.id.text_more_options, "field 'mMoreOptionsTextView'");
    view = finder.findRequiredView(source, R.id.card_image_layout, "field 'mCardImagesLayout'");
    target.mCardImagesLayout = finder.castView(view, R.id.card_image_layout, "field 'mCardImagesLayout'");
    view = finder.findRequiredView(source, R.id.card_front_image_view, "field 'mCardFrontImageView' and method 'onClickImage'");
    target.mCardFrontImageView = finder.castView(view, R.id.card_front_image_view, "field 'mCardFrontImageView'");
    // The front and back image views share onClickImage; the fragment tells them apart by the id
    // of the clicked view.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickImage(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.card_back_image_view, "field 'mCardBackImageView' and method 'onClickImage'");
    target.mCardBackImageView = finder.castView(view, R.id.card_back_image_view, "field 'mCardBackImageView'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickImage(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.notes_linear_layout, "field 'mNotesLinearLayout'");
    target.mNotesLinearLayout = finder.castView(view, R.id.notes_linear_layout, "field 'mNotesLinearLayout'");
    view = finder.findRequiredView(source, R.id.notes_textview, "field 'mNotesTextView'");
    target.mNotesTextView = finder.castView(view, R.id.notes_textview, "field 'mNotesTextView'");
    view = finder.findRequiredView(source, R.id.card_offers_title_text_view, "field 'mOffersTitleTextView'");
    target.mOffersTitleTextView = finder.castView(view, R.id.card_offers_title_text_view, "field 'mOffersTitleTextView'");
    view = finder.findRequiredView(source, R.id.text_balance, "field 'mGiftCardBalance'");
    target.mGiftCardBalance = finder.castView(view, R.id.text_balance, "field 'mGiftCardBalance'");
    view = finder.findRequiredView(source, R.id.balance_layout, "field 'mBalanceLayout'");
    target.mBalanceLayout = view;
    view = finder.findRequiredView(source, R.id.expiry_linear_layout, "field 'mExpiryLinearLayout'");
    target.mExpiryLinearLayout = view;
    view = finder.findRequiredView(source, R.id.expiry_text_view, "field 'mExpiryTextView'");
    target.mExpiryTextView = finder.castView(view, R.id.expiry_text_view, "field 'mExpiryTextView'");
    view = finder.findRequiredView(source, R.id.empty_list, "field 'mEmptyOfferListView'");
    target.mEmptyOfferListView = view;
    // The edit-balance button has a click handler but no field, so unbind has nothing to clear for
    // it.
    view = finder.findRequiredView(source, R.id.button_edit_balance, "method 'onEditBalanceClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onEditBalanceClicked(p0);
      }
    });
  }

  /**
   * Nulls all 20 fields that bind assigned, so the fragment keeps no references to header views
   * once unbound. Listeners set in bind stay on the views themselves.
   */
  @Override public void unbind(T target) {
    target.mFavoriteLayout = null;
    target.mFavoriteIcon = null;
    target.mFavoriteTextView = null;
    target.mGeoFenceLayout = null;
    target.mGeoFenceIcon = null;
    target.mGeoFenceTextView = null;
    target.mCustomLocationLayout = null;
    target.mCustomLocationTextView = null;
    target.mMoreOptionsTextView = null;
    target.mCardImagesLayout = null;
    target.mCardFrontImageView = null;
    target.mCardBackImageView = null;
    target.mNotesLinearLayout = null;
    target.mNotesTextView = null;
    target.mOffersTitleTextView = null;
    target.mGiftCardBalance = null;
    target.mBalanceLayout = null;
    target.mExpiryLinearLayout = null;
    target.mExpiryTextView = null;
    target.mEmptyOfferListView = null;
  }
}
