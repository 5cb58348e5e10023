/*
 * Connects MySavedCouponsActivity's list view and empty view to the fields the activity uses. bind
 * looks up each required view in source and assigns it, and unbind clears both references.
 */
package com.brabera.beepngo.offers;

import android.view.View;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

// Generated code from Butter Knife. Do not modify!
public class MySavedCouponsActivity$$ViewBinder<T extends MySavedCouponsActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with this field description if the layout lacks the id.
    view = finder.findRequiredView(source, android.R.id.list, "field 'mListView'");
    target.mListView = finder.castView(view, android.R.id.list, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.empty_list, "field 'mEmptyView'");
    target.mEmptyView = view;
  }

  @Override public void unbind(final T target) {
    target.mListView = null;
    target.mEmptyView = null;
  }
}
