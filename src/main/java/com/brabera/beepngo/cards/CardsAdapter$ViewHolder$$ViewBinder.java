/*
 * Binds the three views of a card grid item into a CardsAdapter.ViewHolder and clears them again.
 * bind looks up each required view by id in the source and casts it into the matching holder
 * field; unbind sets those fields back to null.
 */
package com.brabera.beepngo.cards;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

public class CardsAdapter$ViewHolder$$ViewBinder<T extends CardsAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the id is absent from the item layout, and the quoted field name
    // goes into that error message, so each id must exist in every layout bound through this
    // holder.
    view = finder.findRequiredView(source, R.id.card_display_name_text_view, "field 'title'");
    target.title = finder.castView(view, R.id.card_display_name_text_view, "field 'title'");
    view = finder.findRequiredView(source, R.id.card_image_view, "field 'cardImage'");
    target.cardImage = finder.castView(view, R.id.card_image_view, "field 'cardImage'");
    view = finder.findRequiredView(source, R.id.checkbox_card, "field 'checkbox'");
    target.checkbox = finder.castView(view, R.id.checkbox_card, "field 'checkbox'");
  }

  @Override
  public void unbind(T target) {
    // Clearing all three references lets the holder drop its views; any use of the fields after
    // unbind will find null.
    target.title = null;
    target.cardImage = null;
    target.checkbox = null;
  }
}
