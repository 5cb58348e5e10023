/*
 * Copies the four views of a list row into a ViewHolder's public fields, looked up by resource id.
 * Each lookup is required and is cast to the field's widget type, with the quoted field name
 * passed along so a missing or wrongly typed view can be reported by field.
 */
package com.brabera.beepngo.settings;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

public class GeofencedCardRetailerActivity$ViewHolder$$ViewBinder<T extends GeofencedCardRetailerActivity.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.checkbox, "field 'mCheckbox'");
    target.mCheckbox = (CheckBox) finder.castView(view, R.id.checkbox, "field 'mCheckbox'");
    view = finder.findRequiredView(source, R.id.text_1, "field 'mText'");
    target.mText = (TextView) finder.castView(view, R.id.text_1, "field 'mText'");
    view = finder.findRequiredView(source, R.id.text_2, "field 'mSubText'");
    target.mSubText = (TextView) finder.castView(view, R.id.text_2, "field 'mSubText'");
    view = finder.findRequiredView(source, R.id.image_card, "field 'mImage'");
    target.mImage = (ImageView) finder.castView(view, R.id.image_card, "field 'mImage'");
  }

  /**
   * Nulls the same four fields that bind set, so the holder keeps no references to the row's
   * views.
   */
  @Override public void unbind(T target) {
    target.mCheckbox = null;
    target.mText = null;
    target.mSubText = null;
    target.mImage = null;
  }
}
