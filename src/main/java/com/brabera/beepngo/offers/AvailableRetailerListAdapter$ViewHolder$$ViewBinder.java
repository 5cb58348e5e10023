/*
 * Binds the two views of an available-retailer row to the holder by id. bind looks up each
 * required view in the source and casts it to the field's type, and unbind clears both fields so
 * the holder no longer points at the row's views.
 */
package com.brabera.beepngo.offers;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

public class AvailableRetailerListAdapter$ViewHolder$$ViewBinder<T extends AvailableRetailerListAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.image_retailer, "field 'retailerImageView'");
    target.retailerImageView = finder.castView(view, R.id.image_retailer, "field 'retailerImageView'");
    view = finder.findRequiredView(source, R.id.text_retailer_name, "field 'retailerNameView'");
    target.retailerNameView = finder.castView(view, R.id.text_retailer_name, "field 'retailerNameView'");
  }

  @Override public void unbind(T target) {
    target.retailerImageView = null;
    target.retailerNameView = null;
  }
}
