/*
 * Looks up the list view and the search view in the given source through the finder, casts each to
 * its field type and stores it on the activity. unbind clears both fields so the activity stops
 * holding those views.
 */
package com.brabera.beepngo.offers;

import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

public class BrowseOffersByRetailerActivity$$ViewBinder<T extends BrowseOffersByRetailerActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    target.mListView = finder.castView(finder.<View>findRequiredView(source, android.R.id.list, "field 'mListView'"), android.R.id.list, "field 'mListView'");
    target.mSearchView = finder.castView(finder.<View>findRequiredView(source, R.id.search_view, "field 'mSearchView'"), R.id.search_view, "field 'mSearchView'");
  }

  @Override public void unbind(T target) {
    target.mListView = null;
    target.mSearchView = null;
  }
}
