/*
 * Binds RegisterFragment's email, password and confirm-password fields, and wires the
 * create-account button to onCreateAccount through a debouncing listener. Each lookup is required,
 * so a missing view throws.
 */
package com.brabera.beepngo.login;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brabera.beepngo.R;

public class RegisterFragment$$ViewBinder<T extends RegisterFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.edit_text_email, "field 'mEmailEditText'");
    target.mEmailEditText = finder.castView(view, R.id.edit_text_email, "field 'mEmailEditText'");
    view = finder.findRequiredView(source, R.id.edit_text_password, "field 'mPasswordEditText'");
    target.mPasswordEditText = finder.castView(view, R.id.edit_text_password, "field 'mPasswordEditText'");
    view = finder.findRequiredView(source, R.id.edit_text_confirm_password, "field 'mPasswordConfirmEditText'");
    target.mPasswordConfirmEditText = finder.castView(view, R.id.edit_text_confirm_password, "field 'mPasswordConfirmEditText'");
    view = finder.findRequiredView(source, R.id.button_create_account, "method 'onCreateAccount'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onCreateAccount();
      }
    });
  }

  /**
   * Clears the three fields. The button's listener stays on the view.
   */
  @Override public void unbind(T target) {
    target.mEmailEditText = null;
    target.mPasswordEditText = null;
    target.mPasswordConfirmEditText = null;
  }
}
