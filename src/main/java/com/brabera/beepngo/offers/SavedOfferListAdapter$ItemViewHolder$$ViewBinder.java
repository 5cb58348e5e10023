/*
 * Finds the seven views an ItemViewHolder binds by resource id, stores them in its fields, and
 * nulls those fields again on unbind. Butter Knife's findRequiredView throws when an id is missing
 * from the inflated layout, naming the field given in its description string. castView throws when
 * the view has the wrong class.
 */
package com.brabera.beepngo.offers;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;
import com.brabera.beepngo.widgets.OfferCropImageView;

public class SavedOfferListAdapter$ItemViewHolder$$ViewBinder<T extends SavedOfferListAdapter.ItemViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        // The same id and description go to both calls, so either failure names the field.
        target.couponImageView = (OfferCropImageView) finder.castView((View) finder.findRequiredView(source, R.id.image_coupon, "field 'couponImageView'"), R.id.image_coupon, "field 'couponImageView'");
        target.couponNameView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.text_offer_title, "field 'couponNameView'"), R.id.text_offer_title, "field 'couponNameView'");
        // Fields typed as plain View need no castView check.
        target.contentLayout = (View) finder.findRequiredView(source, R.id.layout_offer_content, "field 'contentLayout'");
        target.savedView = (View) finder.findRequiredView(source, R.id.text_offer_clipped, "field 'savedView'");
        target.savedViewText = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.text_offer_clipped_inner, "field 'savedViewText'"), R.id.text_offer_clipped_inner, "field 'savedViewText'");
        target.daysLeftText = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.offer_days_left, "field 'daysLeftText'"), R.id.offer_days_left, "field 'daysLeftText'");
        target.checkSavedOfferview = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.check_saved_offer, "field 'checkSavedOfferview'"), R.id.check_saved_offer, "field 'checkSavedOfferview'");
    }

    /**
     * Each field set in bind must be cleared here so the holder drops its view references.
     */
    @Override
    public void unbind(T target) {
        target.couponImageView = null;
        target.couponNameView = null;
        target.contentLayout = null;
        target.savedView = null;
        target.savedViewText = null;
        target.daysLeftText = null;
        target.checkSavedOfferview = null;
    }
}
