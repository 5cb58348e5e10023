/*
 * Binds the location text view from the inflated action bar layout to the fragment's
 * mActionBarLocationButton field, and unbind clears that field. findRequiredView fails with an
 * error naming the field if the view is missing.
 */
package com.brabera.beepngo.offers;

import android.view.View;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

public class OffersTabFragment$$ViewBinder<T extends com.brabera.beepngo.offers.OffersTabFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.text_action_bar_near_by, "field 'mActionBarLocationButton'");
    target.mActionBarLocationButton = finder.castView(view, R.id.text_action_bar_near_by, "field 'mActionBarLocationButton'");
  }

  @Override
  public void unbind(T target) {
    target.mActionBarLocationButton = null;
  }
}
