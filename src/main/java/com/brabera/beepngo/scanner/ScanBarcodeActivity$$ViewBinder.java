/*
 * Connects ScanBarcodeActivity's four annotated view fields to views found by id in the given
 * source. Clicks on the manual entry button go to onClickEnterManually through a debouncing
 * listener. unbind clears the same fields so the activity stops referring to those views.
 */
package com.brabera.beepngo.scanner;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brabera.beepngo.R;

// Generated code from Butter Knife. Do not modify!
public class ScanBarcodeActivity$$ViewBinder<T extends ScanBarcodeActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when an id is missing, so the layout must
    // contain all four ids.
    view = finder.findRequiredView(source, R.id.barcode_scanner, "field 'mBarcodeView'");
    target.mBarcodeView = finder.castView(view, R.id.barcode_scanner, "field 'mBarcodeView'");
    view = finder.findRequiredView(source, R.id.barcode_digits_overlay_text, "field 'mBarcodeTextView'");
    target.mBarcodeTextView = finder.castView(view, R.id.barcode_digits_overlay_text, "field 'mBarcodeTextView'");
    view = finder.findRequiredView(source, R.id.barcode_status_text, "field 'mStatusTextView'");
    target.mStatusTextView = finder.castView(view, R.id.barcode_status_text, "field 'mStatusTextView'");
    view = finder.findRequiredView(source, R.id.enter_barcode_manually_text, "field 'mEnterManuallyButton' and method 'onClickEnterManually'");
    target.mEnterManuallyButton = finder.castView(view, R.id.enter_barcode_manually_text, "field 'mEnterManuallyButton'");
    // The debouncing listener drops clicks that follow too soon after one it has just handled, so
    // a fast double tap triggers onClickEnterManually once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickEnterManually(v);
      }
    });
  }

  @Override public void unbind(T target) {
    target.mBarcodeView = null;
    target.mBarcodeTextView = null;
    target.mStatusTextView = null;
    target.mEnterManuallyButton = null;
  }
}
