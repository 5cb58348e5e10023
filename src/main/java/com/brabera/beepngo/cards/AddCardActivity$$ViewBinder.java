/*
 * Binds AddCardActivity's two view fields to the content frame and the search view found in the
 * given source, using the finder's required lookup and cast. unbind sets both fields back to null,
 * so the activity no longer holds the views.
 */
package com.brabera.beepngo.cards;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.SearchView;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

public class AddCardActivity$$ViewBinder<T extends AddCardActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.content, "field 'mContentView'");
    target.mContentView = finder.castView(view, R.id.content, "field 'mContentView'");
    view = finder.findRequiredView(source, R.id.search_view, "field 'mSearchView'");
    target.mSearchView = finder.castView(view, R.id.search_view, "field 'mSearchView'");
  }

  @Override public void unbind(T target) {
    target.mContentView = null;
    target.mSearchView = null;
  }
}
