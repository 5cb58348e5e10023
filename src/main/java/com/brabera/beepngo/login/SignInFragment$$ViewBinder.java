/*
 * Binds the sign-in fragment's email field, password field and login button by id, casting each
 * view to its field's type; a missing view makes findRequiredView fail with the quoted field name.
 * No listeners are attached here, because the fragment sets its own. unbind nulls all three
 * fields.
 */
package com.brabera.beepngo.login;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import com.brabera.beepngo.R;

public class SignInFragment$$ViewBinder<T extends SignInFragment> implements ViewBinder<T> {
  @Override public void bind(Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.edit_text_email, "field 'mEmailEditText'");
    target.mEmailEditText = finder.castView(view, R.id.edit_text_email, "field 'mEmailEditText'");
    view = finder.findRequiredView(source, R.id.edit_text_password, "field 'mPasswordEditText'");
    target.mPasswordEditText = finder.castView(view, R.id.edit_text_password, "field 'mPasswordEditText'");
    view = finder.findRequiredView(source, R.id.button_log_in, "field 'mLoginButton'");
    target.mLoginButton = finder.castView(view, R.id.button_log_in, "field 'mLoginButton'");
  }

  /**
   * Nulls every field that bind set.
   */
  @Override public void unbind(T target) {
    target.mEmailEditText = null;
    target.mPasswordEditText = null;
    target.mLoginButton = null;
  }
}
