/*
 * Binds the five views of the how-to-scan animation (phone, scanner, beep, volume-key glow and the
 * press-volume text) found under a container onto a HelpAnimationBinder, and unbind nulls them
 * again. Each lookup is required and each view is cast to its field type, so a container missing
 * any of these ids, or holding a different widget class under one, fails binding with the quoted
 * field description. The activity only calls this through ButterKnife.bind(this, container) when
 * the container is non-null.
 */
package com.brabera.beepngo.showatcheckout;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brabera.beepngo.R;

public class ShowAtCheckoutActivity$HelpAnimationBinder$$ViewBinder<T extends ShowAtCheckoutActivity.HelpAnimationBinder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.image_phone, "field 'phoneImageView'");
    target.phoneImageView = finder.castView(view, R.id.image_phone, "field 'phoneImageView'");
    view = finder.findRequiredView(source, R.id.image_scanner, "field 'scannerImageView'");
    target.scannerImageView = finder.castView(view, R.id.image_scanner, "field 'scannerImageView'");
    view = finder.findRequiredView(source, R.id.image_beep, "field 'beepImageView'");
    target.beepImageView = finder.castView(view, R.id.image_beep, "field 'beepImageView'");
    view = finder.findRequiredView(source, R.id.image_volume_key_glow, "field 'volumeImageView'");
    target.volumeImageView = finder.castView(view, R.id.image_volume_key_glow, "field 'volumeImageView'");
    view = finder.findRequiredView(source, R.id.text_press_volume, "field 'textView'");
    target.textView = finder.castView(view, R.id.text_press_volume, "field 'textView'");
  }

  @Override
  public void unbind(T target) {
    target.phoneImageView = null;
    target.scannerImageView = null;
    target.beepImageView = null;
    target.volumeImageView = null;
    target.textView = null;
  }
}
