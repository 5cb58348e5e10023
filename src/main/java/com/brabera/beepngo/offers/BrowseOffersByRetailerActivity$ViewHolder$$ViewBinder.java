/*
 * Fills a row holder's icon and two text fields from the row view through the finder, casting each
 * view to its field type. unbind nulls the same three fields.
 */
package com.brabera.beepngo.offers;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

public class BrowseOffersByRetailerActivity$ViewHolder$$ViewBinder<T extends BrowseOffersByRetailerActivity.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    // Every lookup is required, so a row layout without the icon, text1 or text2 id fails here
    // instead of leaving a field null.
    target.mImage = finder.castView(finder.<View>findRequiredView(source, R.id.icon, "field 'mImage'"), R.id.icon, "field 'mImage'");
    target.mTitle = finder.castView(finder.<View>findRequiredView(source, R.id.text1, "field 'mTitle'"), R.id.text1, "field 'mTitle'");
    target.mSubtitle = finder.castView(finder.<View>findRequiredView(source, R.id.text2, "field 'mSubtitle'"), R.id.text2, "field 'mSubtitle'");
  }

  @Override public void unbind(T target) {
    target.mImage = null;
    target.mTitle = null;
    target.mSubtitle = null;
  }
}
