/*
 * Binds the activity's required list, found by the platform list id, to mListView as a ListView;
 * unbind clears the field.
 */
package com.brabera.beepngo.offers;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

public class BrowseOffersByCategoryActivity$$ViewBinder<T extends BrowseOffersByCategoryActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, android.R.id.list, "field 'mListView'");
    target.mListView = finder.castView(view, android.R.id.list, "field 'mListView'");
  }

  @Override public void unbind(T target) {
    target.mListView = null;
  }
}
