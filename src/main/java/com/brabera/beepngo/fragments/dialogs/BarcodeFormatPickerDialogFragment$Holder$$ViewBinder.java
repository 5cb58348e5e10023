/*
 * Binds a picker row Holder to its row view: looks up the radio marker, barcode preview and label
 * by id and stores them in the holder, while unbind sets all three to null. The radio marker is
 * stored as a plain View without a cast, matching the field's type.
 */
package com.brabera.beepngo.fragments.dialogs;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;
import com.brabera.beepngo.widgets.BarcodeView;

public class BarcodeFormatPickerDialogFragment$Holder$$ViewBinder<T extends com.brabera.beepngo.fragments.dialogs.BarcodeFormatPickerDialogFragment.Holder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.radio_button, "field 'radioButton'");
    target.radioButton = view;
    view = finder.findRequiredView(source, R.id.barcode_image_view, "field 'barcodeImageView'");
    target.barcodeImageView = finder.castView(view, R.id.barcode_image_view, "field 'barcodeImageView'");
    view = finder.findRequiredView(source, R.id.barcode_text_view, "field 'barcodeTextView'");
    target.barcodeTextView = finder.castView(view, R.id.barcode_text_view, "field 'barcodeTextView'");
  }

  @Override public void unbind(T target) {
    target.radioButton = null;
    target.barcodeImageView = null;
    target.barcodeTextView = null;
  }
}
