/*
 * Connects BarcodeFormatPickerDialogFragment to its layout through ButterKnife. bind looks up the
 * positive button, the list and the negative button in source, stores the first two in the
 * fragment's fields, and attaches listeners that forward to onClickDone, onItemClick and
 * onClickNoBarcode. The click listeners are debouncing ones, so rapid repeat taps are collapsed.
 * unbind clears only the two stored fields, since the negative button has no field.
 */
package com.brabera.beepngo.fragments.dialogs;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brabera.beepngo.R;

public class BarcodeFormatPickerDialogFragment$$ViewBinder<T extends com.brabera.beepngo.fragments.dialogs.BarcodeFormatPickerDialogFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.positive_button, "field 'positiveButton' and method 'onClickDone'");
    target.positiveButton = finder.castView(view, R.id.positive_button, "field 'positiveButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickDone(p0);
      }
    });
    // castParam narrows the plain AdapterView parameter to the adapter-typed AdapterView that
    // onItemClick declares.
    view = finder.findRequiredView(source, R.id.list, "field 'listView' and method 'onItemClick'");
    target.listView = finder.castView(view, R.id.list, "field 'listView'");
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
          target.onItemClick(
            finder.<AdapterView<android.widget.ArrayAdapter<com.google.zxing.BarcodeFormat>>>castParam(p0, "onItemClick", 0, "onItemClick", 0), p1, p2, p3
          );
        }
      });
    // The negative button is looked up only to attach its listener; it is not stored on the
    // target.
    view = finder.findRequiredView(source, R.id.negative_button, "method 'onClickNoBarcode'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickNoBarcode(p0);
      }
    });
  }

  @Override public void unbind(T target) {
    target.positiveButton = null;
    target.listView = null;
  }
}
