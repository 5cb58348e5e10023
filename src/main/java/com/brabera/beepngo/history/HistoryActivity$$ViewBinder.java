/*
 * Fills HistoryActivity's annotated fields from the inflated views and clears them again.
 * findRequiredView looks up each id in source and fails, quoting the field description, if the
 * view is absent. castView converts the view to the field's type, while the progress panel is kept
 * as a plain View. unbind sets every bound field back to null.
 */
package com.brabera.beepngo.history;

import android.view.View;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

public class HistoryActivity$$ViewBinder<T extends com.brabera.beepngo.history.HistoryActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.list, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.swipe_container, "field 'mSwipeLayout'");
    target.mSwipeLayout = finder.castView(view, R.id.swipe_container, "field 'mSwipeLayout'");
    view = finder.findRequiredView(source, R.id.empty_swipe_container, "field 'mEmptySwipeLayout'");
    target.mEmptySwipeLayout = finder.castView(view, R.id.empty_swipe_container, "field 'mEmptySwipeLayout'");
    view = finder.findRequiredView(source, R.id.progress_panel, "field 'mProgress'");
    target.mProgress = view;
  }

  @Override public void unbind(T target) {
    target.mListView = null;
    target.mSwipeLayout = null;
    target.mEmptySwipeLayout = null;
    target.mProgress = null;
  }
}
