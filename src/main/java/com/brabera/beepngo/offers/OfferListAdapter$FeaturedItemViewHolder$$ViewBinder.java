/*
 * Fills the featured holder's description and sticker layouts from an item view after the shared
 * item fields, and clears them again on unbind.
 */
package com.brabera.beepngo.offers;

import android.view.View;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

public class OfferListAdapter$FeaturedItemViewHolder$$ViewBinder<T extends OfferListAdapter.FeaturedItemViewHolder> extends OfferListAdapter$ItemViewHolder$$ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, T target, Object source) {
    // The parent binder runs first, so the common item fields are set before the two featured-only
    // ones.
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.feature_description_container, "field 'mDescriptionLayout'");
    target.mDescriptionLayout = finder.castView(view, R.id.feature_description_container, "field 'mDescriptionLayout'");
    view = finder.findRequiredView(source, R.id.sticker_container, "field 'mStickerView'");
    target.mStickerView = finder.castView(view, R.id.sticker_container, "field 'mStickerView'");
  }

  @Override
  public void unbind(T target) {
    // The parent's fields are cleared first, then the two featured layouts.
    super.unbind(target);

    target.mDescriptionLayout = null;
    target.mStickerView = null;
  }
}
