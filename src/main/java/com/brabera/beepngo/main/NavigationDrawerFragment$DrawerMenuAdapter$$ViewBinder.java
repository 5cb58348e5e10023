/*
 * Fills the adapter's mImageView and mTextView from a row view found in source, and unbind clears
 * both. DrawerMenuAdapter.getView binds each regular row it inflates, so the fields hold the last
 * row bound.
 */
package com.brabera.beepngo.main;

import android.view.View;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

public class NavigationDrawerFragment$DrawerMenuAdapter$$ViewBinder<T extends com.brabera.beepngo.main.NavigationDrawerFragment.DrawerMenuAdapter> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.row_icon, "field 'mImageView'");
    target.mImageView = finder.castView(view, R.id.row_icon, "field 'mImageView'");
    view = finder.findRequiredView(source, R.id.row_title, "field 'mTextView'");
    target.mTextView = finder.castView(view, R.id.row_title, "field 'mTextView'");
  }

  @Override public void unbind(T target) {
    target.mImageView = null;
    target.mTextView = null;
  }
}
