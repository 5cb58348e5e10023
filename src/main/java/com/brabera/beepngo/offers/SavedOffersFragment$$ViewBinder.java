/*
 * Connects the fragment's views once its layout is inflated. It finds the multiple-beam button and
 * the basket indicator, stores each in the target's public field, and sends their clicks to the
 * target's handlers through debouncing listeners. unbind clears both fields.
 */
package com.brabera.beepngo.offers;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brabera.beepngo.R;

public class SavedOffersFragment$$ViewBinder<T extends SavedOffersFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from the layout, and the description string
    // names the field and method that needed it.
    view = finder.findRequiredView(source, R.id.multiple_beam_button, "field 'mMultipleBeamButton' and method 'onMultipleBeamButtonClicked'");
    target.mMultipleBeamButton = finder.castView(view, R.id.multiple_beam_button, "field 'mMultipleBeamButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onMultipleBeamButtonClicked(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.basket_indicator, "field 'mBasketIndicator' and method 'launchBasketActivity'");
    target.mBasketIndicator = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.launchBasketActivity(clickedView);
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Only the field references are dropped here; the click listeners set in bind stay on the
    // views.
    target.mMultipleBeamButton = null;
    target.mBasketIndicator = null;
  }
}
