/*
 * Binds the standard offer row. After the shared fields it binds the brand logo, title, reward
 * text, type icon, banner, vote count and action row views, each found by ID and cast where its
 * field is typed. Unbind clears the parent's fields first, then these ten.
 */
package com.brabera.beepngo.offers;

import android.view.View;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

public class OfferListAdapter$OfferItemViewHolder$$ViewBinder<T extends OfferListAdapter.OfferItemViewHolder> extends OfferListAdapter$ItemViewHolder$$ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.image_brand_container, "field 'brandImageWrapper'");
    target.brandImageWrapper = view;
    view = finder.findRequiredView(source, R.id.image_brand, "field 'brandImageView'");
    target.brandImageView = finder.castView(view, R.id.image_brand, "field 'brandImageView'");
    // OfferItemViewHolder declares its own couponImageView, which hides the base field of the same
    // name; the parent binder has already filled the base one, and this line fills the subclass
    // one with the same image_coupon view.
    view = finder.findRequiredView(source, R.id.image_coupon, "field 'couponImageView'");
    target.couponImageView = finder.castView(view, R.id.image_coupon, "field 'couponImageView'");
    view = finder.findRequiredView(source, R.id.text_offer_title, "field 'couponNameView'");
    target.couponNameView = finder.castView(view, R.id.text_offer_title, "field 'couponNameView'");
    // The offerReward field gets the view with ID text_retailer_name; the adapter writes the
    // retailer or reward summary into it.
    view = finder.findRequiredView(source, R.id.text_retailer_name, "field 'offerReward'");
    target.offerReward = finder.castView(view, R.id.text_retailer_name, "field 'offerReward'");
    view = finder.findRequiredView(source, R.id.offer_type_icon, "field 'offerTypeIcon'");
    target.offerTypeIcon = finder.castView(view, R.id.offer_type_icon, "field 'offerTypeIcon'");
    view = finder.findRequiredView(source, R.id.layout_offer_banner, "field 'bannerLayout'");
    target.bannerLayout = view;
    view = finder.findRequiredView(source, R.id.offer_vote_up, "field 'voteUpText'");
    target.voteUpText = finder.castView(view, R.id.offer_vote_up, "field 'voteUpText'");
    view = finder.findRequiredView(source, R.id.offer_vote_up_icon, "field 'voteUpIcon'");
    target.voteUpIcon = view;
    view = finder.findRequiredView(source, R.id.action_offer_item, "field 'actionOfferItemView'");
    target.actionOfferItemView = view;
  }

  @Override
  public void unbind(T target) {
    super.unbind(target);

    target.brandImageWrapper = null;
    target.brandImageView = null;
    // This clears the subclass couponImageView; the base one was already cleared in super.unbind.
    target.couponImageView = null;
    target.couponNameView = null;
    target.offerReward = null;
    target.offerTypeIcon = null;
    target.bannerLayout = null;
    target.voteUpText = null;
    target.voteUpIcon = null;
    target.actionOfferItemView = null;
  }
}
