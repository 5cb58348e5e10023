/*
 * Binds SelectLoyaltyProgramFragment's views. The suggestion_list view is found and cast into
 * mSuggestionListView, and taps on add_unknown_retailer_text_view go through a debouncing listener
 * to onAddUnknownRetailerClicked. Unbinding clears only the list field; the click listener stays
 * on its view.
 */
package com.brabera.beepngo.cards;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brabera.beepngo.R;

public class SelectLoyaltyProgramFragment$$ViewBinder<T extends SelectLoyaltyProgramFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.suggestion_list, "field 'mSuggestionListView'");
    target.mSuggestionListView = finder.castView(view, R.id.suggestion_list, "field 'mSuggestionListView'");
    view = finder.findRequiredView(source, R.id.add_unknown_retailer_text_view, "method 'onAddUnknownRetailerClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onAddUnknownRetailerClicked();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mSuggestionListView = null;
  }
}
