/*
 * Looks up the views that every offer row shares by resource ID on the source, casts the typed
 * ones to their field types, and stores them on the holder; unbind nulls the same seven fields so
 * the holder drops its view references. The other offer binders extend this one and call it first.
 */
package com.brabera.beepngo.offers;

import android.view.View;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

public class OfferListAdapter$ItemViewHolder$$ViewBinder<T extends OfferListAdapter.ItemViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // findRequiredView fails with an error naming the quoted field when the ID is absent from the
    // layout, so every row layout must contain all seven IDs.
    view = finder.findRequiredView(source, R.id.image_coupon, "field 'couponImageView'");
    target.couponImageView = finder.castView(view, R.id.image_coupon, "field 'couponImageView'");
    view = finder.findRequiredView(source, R.id.layout_offer_content, "field 'contentLayout'");
    target.contentLayout = view;
    view = finder.findRequiredView(source, R.id.icon_clip, "field 'saveButton'");
    target.saveButton = finder.castView(view, R.id.icon_clip, "field 'saveButton'");
    view = finder.findRequiredView(source, R.id.text_offer_clipped, "field 'savedView'");
    target.savedView = view;
    view = finder.findRequiredView(source, R.id.text_offer_clipped_inner, "field 'savedViewText'");
    target.savedViewText = finder.castView(view, R.id.text_offer_clipped_inner, "field 'savedViewText'");
    view = finder.findRequiredView(source, R.id.offer_days_left, "field 'daysLeftText'");
    target.daysLeftText = finder.castView(view, R.id.offer_days_left, "field 'daysLeftText'");
    view = finder.findRequiredView(source, R.id.anchor_view, "field 'anchorView'");
    target.anchorView = view;
  }

  @Override
  public void unbind(T target) {
    target.couponImageView = null;
    target.contentLayout = null;
    target.saveButton = null;
    target.savedView = null;
    target.savedViewText = null;
    target.daysLeftText = null;
    target.anchorView = null;
  }
}
