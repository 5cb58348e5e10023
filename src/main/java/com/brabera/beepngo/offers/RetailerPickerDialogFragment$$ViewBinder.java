/*
 * Provides ButterKnife view binding for RetailerPickerDialogFragment: bind looks up the required
 * list view by id and assigns it to the fragment's mListView field, and unbind clears that field
 * again.
 */
package com.brabera.beepngo.offers;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

public class RetailerPickerDialogFragment$$ViewBinder<T extends com.brabera.beepngo.offers.RetailerPickerDialogFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // findRequiredView fails with the quoted field description if the layout has no list_retailers
    // view, and castView converts the result to the field's ListView type.
    target.mListView = finder.castView(finder.<View>findRequiredView(source, R.id.list_retailers, "field 'mListView'"), R.id.list_retailers, "field 'mListView'");
  }

  @Override
  public void unbind(T target) {
    target.mListView = null;
  }
}
