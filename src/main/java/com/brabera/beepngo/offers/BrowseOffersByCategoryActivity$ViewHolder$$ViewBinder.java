/*
 * Binds the four views of a category row to the holder by id. The image and the two texts are cast
 * to their field types, and unbind clears all four fields so the holder no longer points at the
 * row's views.
 */
package com.brabera.beepngo.offers;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

public class BrowseOffersByCategoryActivity$ViewHolder$$ViewBinder<T extends BrowseOffersByCategoryActivity.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.icon_container, "field 'mImageContainer'");
    // The icon container is stored as a plain View with no cast; only its visibility is changed.
    target.mImageContainer = view;
    view = finder.findRequiredView(source, R.id.icon, "field 'mImage'");
    target.mImage = finder.castView(view, R.id.icon, "field 'mImage'");
    view = finder.findRequiredView(source, R.id.text1, "field 'mTitle'");
    target.mTitle = finder.castView(view, R.id.text1, "field 'mTitle'");
    view = finder.findRequiredView(source, R.id.text2, "field 'mSubtitle'");
    target.mSubtitle = finder.castView(view, R.id.text2, "field 'mSubtitle'");
  }

  @Override public void unbind(T target) {
    target.mImageContainer = null;
    target.mImage = null;
    target.mTitle = null;
    target.mSubtitle = null;
  }
}
