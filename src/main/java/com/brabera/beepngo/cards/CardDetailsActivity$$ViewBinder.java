/*
 * Binds the card details screen's views to the target activity's fields. Each view is looked up by
 * resource id in the given source, cast to its field's type where needed, and stored on the
 * target. The map button and the card header also get click listeners that forward to the
 * activity's onMapClicked and onBeamButtonClicked. unbind clears the same seven fields so the
 * activity stops holding the views.
 */
package com.brabera.beepngo.cards;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brabera.beepngo.R;

public class CardDetailsActivity$$ViewBinder<T extends CardDetailsActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the field, and for the two clickable views also the method, so
    // a failed required lookup can say which binding it was.
    view = finder.findRequiredView(source, R.id.card_image_view, "field 'mCardFrontImageView'");
    target.mCardFrontImageView = finder.castView(view, R.id.card_image_view, "field 'mCardFrontImageView'");
    view = finder.findRequiredView(source, R.id.card_name_text_view, "field 'mCardNameTextView'");
    target.mCardNameTextView = finder.castView(view, R.id.card_name_text_view, "field 'mCardNameTextView'");
    view = finder.findRequiredView(source, R.id.card_number_text_view, "field 'mCardNumberTextView'");
    target.mCardNumberTextView = finder.castView(view, R.id.card_number_text_view, "field 'mCardNumberTextView'");
    view = finder.findRequiredView(source, R.id.text_pin_code, "field 'mPinCodeTextView'");
    target.mPinCodeTextView = finder.castView(view, R.id.text_pin_code, "field 'mPinCodeTextView'");
    view = finder.findRequiredView(source, R.id.layout_pin_code, "field 'mLayoutPinCode'");
    // The pin layout field is a plain View, so no cast is needed.
    target.mLayoutPinCode = view;
    view = finder.findRequiredView(source, R.id.goto_map_button, "field 'mMapButtonView' and method 'onMapClicked'");
    target.mMapButtonView = finder.castView(view, R.id.goto_map_button, "field 'mMapButtonView'");
    // The debouncing listener ignores rapid repeat clicks, so a double tap on the map button calls
    // onMapClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onMapClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.card_header_layout, "field 'mCardHeaderView' and method 'onBeamButtonClicked'");
    target.mCardHeaderView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        // The clicked header view is passed on, although onBeamButtonClicked only calls
        // openShowAtCheckout.
        target.onBeamButtonClicked(view);
      }
    });
  }

  /**
   * Clears every field bind set, so the views are no longer referenced through the target.
   */
  @Override public void unbind(T target) {
    target.mCardFrontImageView = null;
    target.mCardNameTextView = null;
    target.mCardNumberTextView = null;
    target.mPinCodeTextView = null;
    target.mLayoutPinCode = null;
    target.mMapButtonView = null;
    target.mCardHeaderView = null;
  }
}
