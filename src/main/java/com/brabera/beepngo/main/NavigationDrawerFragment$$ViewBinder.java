/*
 * Connects a NavigationDrawerFragment to its inflated views. bind finds each required view by id
 * in source and casts it into the target's field. It also sends clicks on the header view to
 * target.onClickUserName through a DebouncingOnClickListener. unbind clears the four view fields
 * again.
 */
package com.brabera.beepngo.main;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brabera.beepngo.R;

public class NavigationDrawerFragment$$ViewBinder<T extends com.brabera.beepngo.main.NavigationDrawerFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_view, "field 'mDrawerListView'");
    target.mDrawerListView = finder.castView(view, R.id.list_view, "field 'mDrawerListView'");
    view = finder.findRequiredView(source, R.id.user_name, "field 'mUserNameTextView'");
    target.mUserNameTextView = finder.castView(view, R.id.user_name, "field 'mUserNameTextView'");
    view = finder.findRequiredView(source, R.id.avatar_icon, "field 'mAvatarIcon'");
    target.mAvatarIcon = finder.castView(view, R.id.avatar_icon, "field 'mAvatarIcon'");
    view = finder.findRequiredView(source, R.id.anonymous_user_header, "field 'mAnonymousUserHeader'");
    // mAnonymousUserHeader is a plain View, so it is stored without a cast.
    target.mAnonymousUserHeader = view;
    // The header view is kept in no field; only its click listener is set, so unbind has nothing
    // to clear for it and leaves the listener in place.
    view = finder.findRequiredView(source, R.id.header, "method 'onClickUserName'");
    ((View) view).setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onClickUserName(view);
      }
    });
  }

  @Override public void unbind(T target) {
    target.mDrawerListView = null;
    target.mUserNameTextView = null;
    target.mAvatarIcon = null;
    target.mAnonymousUserHeader = null;
  }
}
