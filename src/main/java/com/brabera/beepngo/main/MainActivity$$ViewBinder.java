/*
 * Looks up the required view with id content through the ButterKnife finder and stores it in the
 * target activity's mFragmentView field; unbind sets that field back to null.
 */
package com.brabera.beepngo.main;

import android.view.View;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.content, "field 'mFragmentView'");
    target.mFragmentView = view;
  }

  @Override public void unbind(T target) {
    target.mFragmentView = null;
  }
}
