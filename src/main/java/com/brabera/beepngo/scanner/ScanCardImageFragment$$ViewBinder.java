/*
 * Connects the fragment's view fields and click handlers to views in its inflated layout, and
 * clears those fields again on unbind. bind looks up each id through the Finder as a required
 * view. Where the field is not a plain View, bind casts the result to the field's type. Four of
 * the views also get a DebouncingOnClickListener that forwards the tap to the matching fragment
 * method. unbind nulls all twelve fields but leaves the listeners on the views.
 */
package com.brabera.beepngo.scanner;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brabera.beepngo.R;

// Generated code from Butter Knife. Do not modify!
public class ScanCardImageFragment$$ViewBinder<T extends ScanCardImageFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup passes a text naming the field or method, which is used in the error raised when
   * the id is missing from the layout.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.preview, "field 'mPreviewFrame'");
    target.mPreviewFrame = finder.castView(view, R.id.preview, "field 'mPreviewFrame'");
    view = finder.findRequiredView(source, R.id.surface_view, "field 'mSurfaceView'");
    target.mSurfaceView = finder.castView(view, R.id.surface_view, "field 'mSurfaceView'");
    view = finder.findRequiredView(source, R.id.layout_scan_area, "field 'mLayoutScanArea'");
    // mLayoutScanArea is declared as a plain View, so it needs no cast.
    target.mLayoutScanArea = view;
    view = finder.findRequiredView(source, R.id.barcode_digits_overlay_text, "field 'mBarcodeDigitsOverlayText'");
    target.mBarcodeDigitsOverlayText = finder.castView(view, R.id.barcode_digits_overlay_text, "field 'mBarcodeDigitsOverlayText'");
    view = finder.findRequiredView(source, R.id.text_capture_side, "field 'mTextCaptureSide'");
    target.mTextCaptureSide = finder.castView(view, R.id.text_capture_side, "field 'mTextCaptureSide'");
    // The same view backs both a field and a click handler, so the error text names both.
    view = finder.findRequiredView(source, R.id.text_skip_photo, "field 'mTextSkipPhoto' and method 'onClickSkip'");
    target.mTextSkipPhoto = finder.castView(view, R.id.text_skip_photo, "field 'mTextSkipPhoto'");
    // The debouncing listener ignores rapid repeat taps, so one press calls onClickSkip only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickSkip(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.layout_image_preview, "field 'mCardImagePreviewLayout'");
    target.mCardImagePreviewLayout = finder.castView(view, R.id.layout_image_preview, "field 'mCardImagePreviewLayout'");
    view = finder.findRequiredView(source, R.id.card_image_preview, "field 'mCardImagePreview'");
    target.mCardImagePreview = finder.castView(view, R.id.card_image_preview, "field 'mCardImagePreview'");
    view = finder.findRequiredView(source, R.id.button_flash, "field 'mFlashButton' and method 'onClickButtonFlash'");
    target.mFlashButton = finder.castView(view, R.id.button_flash, "field 'mFlashButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickButtonFlash(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.text_above_guideline, "field 'mTextAboveGuideline'");
    target.mTextAboveGuideline = finder.castView(view, R.id.text_above_guideline, "field 'mTextAboveGuideline'");
    view = finder.findRequiredView(source, R.id.text_below_guideline, "field 'mTextBelowGuideline'");
    target.mTextBelowGuideline = finder.castView(view, R.id.text_below_guideline, "field 'mTextBelowGuideline'");
    view = finder.findRequiredView(source, R.id.enable_edge_detect, "field 'mSwitchEdgeDetect'");
    target.mSwitchEdgeDetect = finder.castView(view, R.id.enable_edge_detect, "field 'mSwitchEdgeDetect'");
    // The capture and select-photo buttons have no field; they are looked up only so their click
    // handlers can be attached.
    view = finder.findRequiredView(source, R.id.button_capture, "method 'onClickButtonCapture'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickButtonCapture(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.button_select_photo, "method 'onClickSelectPhoto'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickSelectPhoto(p0);
      }
    });
  }

  /**
   * Nulling the fields lets the views be released when the fragment's view is destroyed while the
   * fragment itself lives on.
   */
  @Override public void unbind(T target) {
    target.mPreviewFrame = null;
    target.mSurfaceView = null;
    target.mLayoutScanArea = null;
    target.mBarcodeDigitsOverlayText = null;
    target.mTextCaptureSide = null;
    target.mTextSkipPhoto = null;
    target.mCardImagePreviewLayout = null;
    target.mCardImagePreview = null;
    target.mFlashButton = null;
    target.mTextAboveGuideline = null;
    target.mTextBelowGuideline = null;
    target.mSwitchEdgeDetect = null;
  }
}
