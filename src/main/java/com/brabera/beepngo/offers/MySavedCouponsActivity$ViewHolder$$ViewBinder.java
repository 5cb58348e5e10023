/*
 * Fills the icon, title and subtitle fields of a saved-coupon row holder from that row's views. It
 * is reached through ButterKnife.bind(this, view) in the ViewHolder constructor, and unbind sets
 * all three fields back to null.
 */
package com.brabera.beepngo.offers;

import android.view.View;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

// Generated code from Butter Knife. Do not modify!
public class MySavedCouponsActivity$ViewHolder$$ViewBinder<T extends MySavedCouponsActivity.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.icon, "field 'mImage'");
    // castView checks that the found view matches the field's type and reports the field name if
    // it does not.
    target.mImage = finder.castView(view, R.id.icon, "field 'mImage'");
    view = finder.findRequiredView(source, R.id.text1, "field 'mTitle'");
    target.mTitle = finder.castView(view, R.id.text1, "field 'mTitle'");
    view = finder.findRequiredView(source, R.id.text2, "field 'mSubtitle'");
    target.mSubtitle = finder.castView(view, R.id.text2, "field 'mSubtitle'");
  }

  @Override public void unbind(final T target) {
    target.mImage = null;
    target.mTitle = null;
    target.mSubtitle = null;
  }
}
