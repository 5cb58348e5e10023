/*
 * Binds the four views of a recent-browse row to the holder by id. The image and the two texts are
 * cast to their field types, and unbind clears all four fields.
 */
package com.brabera.beepngo.offers;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

public class BaseRecentBrowseAdapter$ViewHolder$$ViewBinder<T extends BaseRecentBrowseAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.icon, "field 'mImageView'");
    target.mImageView = finder.castView(view, R.id.icon, "field 'mImageView'");
    view = finder.findRequiredView(source, R.id.text1, "field 'mTitle'");
    target.mTitle = finder.castView(view, R.id.text1, "field 'mTitle'");
    view = finder.findRequiredView(source, R.id.text2, "field 'mSubtitle'");
    target.mSubtitle = finder.castView(view, R.id.text2, "field 'mSubtitle'");
    view = finder.findRequiredView(source, R.id.button_remove_recent_browse, "field 'mRemoveButton'");
    // The remove button is kept as a plain View, so no cast is needed; only its click listener is
    // used.
    target.mRemoveButton = view;
  }

  @Override public void unbind(T target) {
    target.mImageView = null;
    target.mTitle = null;
    target.mSubtitle = null;
    target.mRemoveButton = null;
  }
}
