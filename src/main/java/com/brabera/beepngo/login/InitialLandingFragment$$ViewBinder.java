/*
 * Binds InitialLandingFragment's views: it stores the tutorial pager in mViewPager and hooks the
 * sign-in and "just try" layouts to the fragment's handlers through debouncing click listeners.
 * findRequiredView throws if a view is missing from the layout.
 */
package com.brabera.beepngo.login;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brabera.beepngo.R;

public class InitialLandingFragment$$ViewBinder<T extends InitialLandingFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tutorial_view_pager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.tutorial_view_pager, "field 'mViewPager'");
    view = finder.findRequiredView(source, R.id.sign_in_button_layout, "method 'onClickSignInButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClickSignInButton(v);
      }
    });
    view = finder.findRequiredView(source, R.id.just_try_for_now_button_layout, "method 'onClickJustTryForNowButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClickJustTryForNowButton(v);
      }
    });
  }

  /**
   * Only the pager field is cleared. The click listeners stay attached to their views.
   */
  @Override public void unbind(T target) {
    target.mViewPager = null;
  }
}
