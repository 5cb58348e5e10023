/*
 * Fills the view fields of AdjustCardImageActivity from its layout and wires its discard and save
 * buttons. bind looks up each view by id through the ButterKnife Finder and casts it to the
 * field's type. The string passed with each lookup names the field or method that needed the view,
 * for the error raised when it is absent. unbind clears the view fields again.
 */
package com.brabera.beepngo.scanner;

import android.view.View;

import com.brabera.beepngo.R;

public class AdjustCardImageActivity$$ViewBinder<T extends AdjustCardImageActivity> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.preview, "field 'mPreviewImageView'");
    target.mPreviewImageView = finder.castView(view, R.id.preview, "field 'mPreviewImageView'");
    view = finder.findRequiredView(source, R.id.scan_card_viewport, "field 'mMaskImageView'");
    target.mMaskImageView = finder.castView(view, R.id.scan_card_viewport, "field 'mMaskImageView'");
    view = finder.findRequiredView(source, R.id.zoom_seek_bar, "field 'mZoomSeekBar'");
    target.mZoomSeekBar = finder.castView(view, R.id.zoom_seek_bar, "field 'mZoomSeekBar'");
    view = finder.findRequiredView(source, R.id.rotate_seek_bar, "field 'mRotateSeekBar'");
    target.mRotateSeekBar = finder.castView(view, R.id.rotate_seek_bar, "field 'mRotateSeekBar'");
    view = finder.findRequiredView(source, R.id.skew_seek_bar, "field 'mSkewSeekBar'");
    target.mSkewSeekBar = finder.castView(view, R.id.skew_seek_bar, "field 'mSkewSeekBar'");
    view = finder.findRequiredView(source, R.id.discard, "method 'onClickCancel'");
    // ButterKnife's debouncing listener drops a click that arrives while a previous one is still
    // being dispatched, so a quick double tap calls each handler once.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClickCancel(v);
      }
    });
    view = finder.findRequiredView(source, R.id.save, "method 'performSaveToFile'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.performSaveToFile();
      }
    });
  }

  /**
   * Only the five view fields are cleared; the click listeners stay attached to their views.
   */
  @Override public void unbind(T target) {
    target.mPreviewImageView = null;
    target.mMaskImageView = null;
    target.mZoomSeekBar = null;
    target.mRotateSeekBar = null;
    target.mSkewSeekBar = null;
  }
}
