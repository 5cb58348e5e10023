/*
 * Connects the settings screen's row and check-icon fields to the views in its inflated layout by
 * id, and sends clicks on five of the rows to the screen's handler methods. bind looks up each id
 * through the Finder. findRequiredView fails when an id is absent, and castView narrows a check
 * icon to ImageView. unbind clears the same eleven fields, so bind has to run after the layout is
 * set and before any field is read.
 */
package com.brabera.beepngo.settings;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brabera.beepngo.R;

public class SettingsActivity$$ViewBinder<T extends com.brabera.beepngo.settings.SettingsActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted description names the field and method that need this id, and it appears in the
    // failure message when the layout lacks the view.
    view = finder.findRequiredView(source, R.id.pref_pin, "field 'mPinLayout' and method 'pinLayoutClicked'");
    target.mPinLayout = view;
    // The debouncing listener drops clicks that arrive in quick succession, so a double tap on
    // this row does not start two passcode screens.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.pinLayoutClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.pref_pin_text, "field 'mPinTextView'");
    target.mPinTextView = view;
    view = finder.findRequiredView(source, R.id.pref_pin_checkbox, "field 'mPinCheckbox'");
    // castView casts the found view to the field's ImageView type, and a view of another type
    // fails with the same description.
    target.mPinCheckbox = finder.castView(view, R.id.pref_pin_checkbox, "field 'mPinCheckbox'");
    view = finder.findRequiredView(source, R.id.pref_vibrate_on_beam_checkbox, "field 'mVibrateOnBeamCheckbox'");
    target.mVibrateOnBeamCheckbox = finder.castView(view, R.id.pref_vibrate_on_beam_checkbox, "field 'mVibrateOnBeamCheckbox'");
    // The rows that take a click keep the plain View type, because only their click and visibility
    // are used. Their check icons are the ImageView fields.
    view = finder.findRequiredView(source, R.id.pref_vibrate_on_beam, "field 'mVibrateOnBeamLayout' and method 'vibrateOnBeamLayoutClicked'");
    target.mVibrateOnBeamLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.vibrateOnBeamLayoutClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.pref_quick_scan_checkbox, "field 'mQuickScanCheckbox'");
    target.mQuickScanCheckbox = finder.castView(view, R.id.pref_quick_scan_checkbox, "field 'mQuickScanCheckbox'");
    view = finder.findRequiredView(source, R.id.pref_quick_scan, "field 'mQuickScanLayout' and method 'quickScanLayoutClicked'");
    target.mQuickScanLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.quickScanLayoutClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.pref_brighten_screen_on_barcode, "field 'mBrightenScreenOnBarcodeLayout' and method 'brightenScreenOnBarcodeClicked'");
    target.mBrightenScreenOnBarcodeLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.brightenScreenOnBarcodeClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.pref_brighten_screen_on_barcode_checkbox, "field 'mBrightenScreenOnBarcodeCheckbox'");
    target.mBrightenScreenOnBarcodeCheckbox = finder.castView(view, R.id.pref_brighten_screen_on_barcode_checkbox, "field 'mBrightenScreenOnBarcodeCheckbox'");
    // The bitmap-barcode row calls switchBarcodeView, which does not follow the "Clicked" naming
    // that the other rows use.
    view = finder.findRequiredView(source, R.id.pref_bitmap_barcodes, "field 'mBitmapBarcodeLayout' and method 'switchBarcodeView'");
    target.mBitmapBarcodeLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.switchBarcodeView();
      }
    });
    view = finder.findRequiredView(source, R.id.pref_bitmap_barcodes_checkbox, "field 'mBitmapBarcodeCheckbox'");
    target.mBitmapBarcodeCheckbox = finder.castView(view, R.id.pref_bitmap_barcodes_checkbox, "field 'mBitmapBarcodeCheckbox'");
  }

  /**
   * Only the field references are cleared here. The click listeners stay attached to the views,
   * and they still point at the target.
   */
  @Override public void unbind(T target) {
    target.mPinLayout = null;
    target.mPinTextView = null;
    target.mPinCheckbox = null;
    target.mVibrateOnBeamCheckbox = null;
    target.mVibrateOnBeamLayout = null;
    target.mQuickScanCheckbox = null;
    target.mQuickScanLayout = null;
    target.mBrightenScreenOnBarcodeLayout = null;
    target.mBrightenScreenOnBarcodeCheckbox = null;
    target.mBitmapBarcodeLayout = null;
    target.mBitmapBarcodeCheckbox = null;
  }
}
