/*
 * Wires the reset-password fragment to its layout: each required view is looked up by id and
 * stored in the fragment's field. The send button and the sign-up view also get click listeners
 * that call back into the fragment. findRequiredView fails with the quoted field or method
 * description when a view is missing from the layout. unbind clears the same four fields, so the
 * fragment keeps no view references once its views are gone.
 */
package com.brabera.beepngo.login;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;
import butterknife.internal.DebouncingOnClickListener;

import com.brabera.beepngo.R;

/**
 * Only field assignment and listener setup happen here; all behaviour on click lives in
 * ResetPasswordFragment.
 */
public class ResetPasswordFragment$$ViewBinder<T extends ResetPasswordFragment> implements ViewBinder<T> {
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.edit_text_email, "field 'mEmailEditText'");
    target.mEmailEditText = finder.castView(view, R.id.edit_text_email, "field 'mEmailEditText'");
    view = finder.findRequiredView(source, R.id.button_send, "field 'mSendButton' and method 'onClickSendButton'");
    target.mSendButton = view;
    // The debouncing wrapper lets a quick double tap reach onClickSendButton only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onClickSendButton(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.sign_up_view, "field 'mSignUpView' and method 'onClickSignUpView'");
    target.mSignUpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onClickSignUpView(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'mProgressBar'");
    target.mProgressBar = view;
  }

  /**
   * Nulls the fields that bind assigned, in the same order.
   */
  @Override public void unbind(T target) {
    target.mEmailEditText = null;
    target.mSendButton = null;
    target.mSignUpView = null;
    target.mProgressBar = null;
  }
}
