/*
 * Sets the holder's image and title fields from the views with ids item_image and item_title
 * inside the source, failing if either is missing, and clears both fields on unbind.
 */
package com.brabera.beepngo.geofence;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

public class AddGeofenceCardPickerActivity$ViewHolder$$ViewBinder<T extends AddGeofenceCardPickerActivity.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, T target, Object source) {
    target.mImageView = finder.castView(finder.findRequiredView(source, R.id.item_image, "field 'mImageView'"), R.id.item_image, "field 'mImageView'");
    target.mTextView = finder.castView(finder.findRequiredView(source, R.id.item_title, "field 'mTextView'"), R.id.item_title, "field 'mTextView'");
  }

  @Override public void unbind(T target) {
    target.mImageView = null;
    target.mTextView = null;
  }
}
