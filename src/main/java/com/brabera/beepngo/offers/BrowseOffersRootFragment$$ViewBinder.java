/*
 * Connects the root fragment to its layout: the recent-retailer container and list are looked up
 * and stored in fields, and five buttons get click listeners that forward to the fragment's
 * matching onClick methods. Each listener extends DebouncingOnClickListener, which drops rapid
 * repeat clicks. unbind clears only the two fields; the button listeners stay attached to their
 * views.
 */
package com.brabera.beepngo.offers;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brabera.beepngo.R;

public class BrowseOffersRootFragment$$ViewBinder<T extends BrowseOffersRootFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    // Reused for each button lookup in turn.
    View view;
    // Stored without a cast because the field's type is View.
    target.mRecentBrowseRetailerContainer = finder.findRequiredView(source, R.id.recent_retailer_container, "field 'mRecentBrowseRetailerContainer'");
    target.mRecentBrowseRetailers = finder.castView(finder.<View>findRequiredView(source, R.id.recent_retailer_list, "field 'mRecentBrowseRetailers'"), R.id.recent_retailer_list, "field 'mRecentBrowseRetailers'");
    // The description names the method, so a missing button id is reported against the handler it
    // was meant to serve.
    view = finder.findRequiredView(source, R.id.browse_offer_search_button, "method 'onClickSearchButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.onClickSearchButton(v);
      }
    });
    // This button is always wired here, even though the fragment may hide it.
    view = finder.findRequiredView(source, R.id.browse_manufactures_coupons_button, "method 'onClickManufacturesCouponsButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.onClickManufacturesCouponsButton(v);
      }
    });
    view = finder.findRequiredView(source, R.id.browse_offer_retailer_button, "method 'onClickBrowseRetailerButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.onClickBrowseRetailerButton(v);
      }
    });
    view = finder.findRequiredView(source, R.id.browse_offer_category_button, "method 'onClickBrowseCategoryButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.onClickBrowseCategoryButton(v);
      }
    });
    view = finder.findRequiredView(source, R.id.browse_offer_local_button, "method 'onClickBrowseOfferLocalButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.onClickBrowseOfferLocalButton(v);
      }
    });
  }

  @Override public void unbind(T target) {
    target.mRecentBrowseRetailerContainer = null;
    target.mRecentBrowseRetailers = null;
  }
}
