/*
 * Looks up the edit box and the two lists in the source by id and stores them in the activity's
 * fields; findRequiredView and castView report a missing or mismatched view using the given field
 * name.
 */
package com.brabera.beepngo.location;

import android.view.View;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

public class SelectLocationActivity$$ViewBinder<T extends SelectLocationActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.edit, "field 'editText'");
    target.editText = finder.castView(view, R.id.edit, "field 'editText'");
    view = finder.findRequiredView(source, R.id.autocomplete_list, "field 'autocompleteListView'");
    target.autocompleteListView = finder.castView(view, R.id.autocomplete_list, "field 'autocompleteListView'");
    view = finder.findRequiredView(source, R.id.recent_searches_list, "field 'recentSearchesListView'");
    target.recentSearchesListView = finder.castView(view, R.id.recent_searches_list, "field 'recentSearchesListView'");
  }

  /**
   * Nulls every bound field so the activity no longer holds the views after unbinding.
   */
  @Override public void unbind(T target) {
    target.editText = null;
    target.autocompleteListView = null;
    target.recentSearchesListView = null;
  }
}
