/*
 * Finds the holder's card image view and display-name text view in the item layout and stores them
 * in its fields. `unbind` nulls them again. Both lookups are required, so an item layout that
 * lacks either id makes binding fail.
 */
package com.brabera.beepngo.cards;

import android.view.View;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

public class CardListAdapter$ItemViewHolder$$ViewBinder<T extends CardListAdapter.ItemViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.card_image_view, "field 'mCardImageView'");
    target.mCardImageView = finder.castView(view, R.id.card_image_view, "field 'mCardImageView'");
    view = finder.findRequiredView(source, R.id.card_display_name_text_view, "field 'mDisplayNameTextView'");
    target.mDisplayNameTextView = finder.castView(view, R.id.card_display_name_text_view, "field 'mDisplayNameTextView'");
  }

  @Override public void unbind(T target) {
    target.mCardImageView = null;
    target.mDisplayNameTextView = null;
  }
}
