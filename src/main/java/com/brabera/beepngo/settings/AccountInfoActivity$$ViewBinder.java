/*
 * Binds AccountInfoActivity's two TextView fields to the bottom_action and sign_out_button views
 * found in the given source, requiring both to exist; unbind sets both fields back to null.
 */
package com.brabera.beepngo.settings;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

public class AccountInfoActivity$$ViewBinder<T extends AccountInfoActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    target.mBottomActionTextView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.bottom_action, "field 'mBottomActionTextView'"), R.id.bottom_action, "field 'mBottomActionTextView'");
    target.mSignOutButton = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.sign_out_button, "field 'mSignOutButton'"), R.id.sign_out_button, "field 'mSignOutButton'");
  }

  @Override public void unbind(final T target) {
    target.mBottomActionTextView = null;
    target.mSignOutButton = null;
  }
}
