/*
 * Binds the views of the card image viewer layout to the fragment's fields and sends four button
 * clicks to the fragment's handler methods. `unbind` clears the fields again.
 */
package com.brabera.beepngo.cards;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brabera.beepngo.R;

public class CardImageViewerFragment$$ViewBinder<T extends CardImageViewerFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup is required, so a layout without one of these ids makes binding fail, and the
    // description string names the field in that error.
    view = finder.findRequiredView(source, R.id.front_view, "field 'mCardFront'");
    // `castView` converts the found `View` to the field's declared type.
    target.mCardFront = finder.castView(view, R.id.front_view, "field 'mCardFront'");
    view = finder.findRequiredView(source, R.id.back_view, "field 'mCardBack'");
    target.mCardBack = finder.castView(view, R.id.back_view, "field 'mCardBack'");
    view = finder.findRequiredView(source, R.id.card_image_edit_button, "field 'mEditButton' and method 'onClickCardImageEditButton'");
    target.mEditButton = finder.castView(view, R.id.card_image_edit_button, "field 'mEditButton'");
    // `DebouncingOnClickListener` drops a second click that arrives right after the first, so a
    // quick double tap runs the handler only once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(  View v) {
          target.onClickCardImageEditButton(v);
        }
      }
    );
    view = finder.findRequiredView(source, R.id.card_image_delete_button, "field 'mDeleteButton' and method 'onClickCardImageDeleteButton'");
    target.mDeleteButton = finder.castView(view, R.id.card_image_delete_button, "field 'mDeleteButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(  View v) {
          target.onClickCardImageDeleteButton(v);
        }
      }
    );
    view = finder.findRequiredView(source, R.id.card_image_retake_button, "field 'mPhotoButton' and method 'onClickCardImageRetakeButton'");
    target.mPhotoButton = finder.castView(view, R.id.card_image_retake_button, "field 'mPhotoButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(  View v) {
          target.onClickCardImageRetakeButton(v);
        }
      }
    );
    view = finder.findRequiredView(source, R.id.image_edit_bar_layout, "field 'mImageEditLayout'");
    // No cast is needed here because `mImageEditLayout` is declared as a plain `View`.
    target.mImageEditLayout = view;
    view = finder.findRequiredView(source, R.id.card_image_flipper, "field 'mCardFlipper'");
    target.mCardFlipper = finder.castView(view, R.id.card_image_flipper, "field 'mCardFlipper'");
    // The flip button gets only a click listener and is not stored in any field.
    view = finder.findRequiredView(source, R.id.card_flipper_button, "method 'onClickCardFlipButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(  View v) {
          target.onClickCardFlipButton(v);
        }
      }
    );
  }

  /**
   * Only the fields are cleared here; the click listeners set in `bind` stay on their views.
   */
  @Override public void unbind(T target) {
    target.mCardFront = null;
    target.mCardBack = null;
    target.mEditButton = null;
    target.mDeleteButton = null;
    target.mPhotoButton = null;
    target.mImageEditLayout = null;
    target.mCardFlipper = null;
  }
}
