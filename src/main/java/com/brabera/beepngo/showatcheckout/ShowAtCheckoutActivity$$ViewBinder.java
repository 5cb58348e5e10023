/*
 * Binds the checkout activity's views and click handlers with ButterKnife. bind looks up each view
 * under source, casts it to the field's declared type and stores it on the target; unbind clears
 * the same fields. Views looked up as required make binding fail when the layout lacks them. Views
 * looked up as optional may leave their field null, which the activity checks before use. Clicks
 * on bound views are forwarded to the target's handler methods.
 */
package com.brabera.beepngo.showatcheckout;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brabera.beepngo.R;
import com.brabera.beepngo.widgets.BarcodeImageView;
import com.brabera.beepngo.widgets.BarcodeView;

/**
 * Typed on T so every subclass of the activity reuses this binder; bind has to run after the
 * content view is set, because all lookups go through source.
 */
public class ShowAtCheckoutActivity$$ViewBinder<T extends ShowAtCheckoutActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the id is absent, so every layout
    // variant this activity inflates must contain each required view.
    view = finder.findRequiredView(source, R.id.image_barcode_container, "field 'mBarcodeViewContainer'");
    target.mBarcodeViewContainer = view;
    view = finder.findRequiredView(source, R.id.beaming_indicator, "field 'mBeamingIndicator'");
    // castView converts the found View to the field's declared type; a different widget class
    // under this id fails here with the same description.
    target.mBeamingIndicator = finder.castView(view, R.id.beaming_indicator, "field 'mBeamingIndicator'");
    view = finder.findRequiredView(source, R.id.beaming_indicator2, "field 'mBeamingIndicator2'");
    target.mBeamingIndicator2 = finder.castView(view, R.id.beaming_indicator2, "field 'mBeamingIndicator2'");
    view = finder.findRequiredView(source, R.id.barcode_image_view, "field 'm1DBarcodeView'");
    target.m1DBarcodeView = finder.castView(view, R.id.barcode_image_view, "field 'm1DBarcodeView'");
    view = finder.findRequiredView(source, R.id.barcode_view, "field 'm2DBarcodeView'");
    target.m2DBarcodeView = finder.castView(view, R.id.barcode_view, "field 'm2DBarcodeView'");
    // A single lookup serves both the field and the click handler, which is why the description
    // names both.
    view = finder.findRequiredView(source, R.id.barcode_data_textview, "field 'mBarcodeDataTextView' and method 'onClickBarcodeDataTextView'");
    target.mBarcodeDataTextView = finder.castView(view, R.id.barcode_data_textview, "field 'mBarcodeDataTextView'");
    // DebouncingOnClickListener drops a click that arrives right after another, so a quick double
    // tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickBarcodeDataTextView(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.non_barcode_data_textview, "field 'mNonBarcodeDataTextView'");
    target.mNonBarcodeDataTextView = finder.castView(view, R.id.non_barcode_data_textview, "field 'mNonBarcodeDataTextView'");
    view = finder.findRequiredView(source, R.id.image, "field 'mImage'");
    target.mImage = finder.castView(view, R.id.image, "field 'mImage'");
    view = finder.findRequiredView(source, R.id.title, "field 'mTitle'");
    target.mTitle = finder.castView(view, R.id.title, "field 'mTitle'");
    view = finder.findRequiredView(source, R.id.subtitle, "field 'mSubtitle'");
    target.mSubtitle = finder.castView(view, R.id.subtitle, "field 'mSubtitle'");
    view = finder.findRequiredView(source, R.id.rotate_button, "field 'mRotateButton' and method 'onClickRotateButton'");
    target.mRotateButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickRotateButton(clickedView);
      }
    });
    // Optional lookups pass a null description and yield null when the layout has no such id;
    // casting a null view below leaves the field null.
    view = finder.findOptionalView(source, R.id.how_to_scan_layout, null);
    target.mHowToScanLayout = view;
    view = finder.findOptionalView(source, R.id.item_container, null);
    target.mItemContainer = view;
    view = finder.findOptionalView(source, R.id.more_info_view_container, null);
    target.mMoreInfoViewContainer = finder.castView(view, R.id.more_info_view_container, "field 'mMoreInfoViewContainer'");
    view = finder.findOptionalView(source, R.id.metadata_header_view_container, null);
    target.mMetadataHeaderViewContainer = finder.castView(view, R.id.metadata_header_view_container, "field 'mMetadataHeaderViewContainer'");
    view = finder.findOptionalView(source, R.id.enable_beaming_button, null);
    target.mEnableBeamingButton = view;
    // The listener is attached only when the button exists, since an optional lookup can return
    // null.
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clickedView) {
          target.onClickEnableBeamingButton(clickedView);
        }
      });
    }
    // The done and did-not-work buttons get listeners but no field, so unbind has nothing to clear
    // for them.
    view = finder.findOptionalView(source, R.id.done_button, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clickedView) {
          target.onClickDoneButton(clickedView);
        }
      });
    }
    view = finder.findOptionalView(source, R.id.did_not_work_button, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clickedView) {
          target.onClickDidNotWorkButton(clickedView);
        }
      });
    }
  }

  /**
   * Clears every field that bind set, so the target no longer refers to the views; listeners
   * already attached to those views are not removed here.
   */
  @Override
  public void unbind(T target) {
    target.mBarcodeViewContainer = null;
    target.mBeamingIndicator = null;
    target.mBeamingIndicator2 = null;
    target.m1DBarcodeView = null;
    target.m2DBarcodeView = null;
    target.mBarcodeDataTextView = null;
    target.mNonBarcodeDataTextView = null;
    target.mImage = null;
    target.mTitle = null;
    target.mSubtitle = null;
    target.mRotateButton = null;
    target.mHowToScanLayout = null;
    target.mItemContainer = null;
    target.mMoreInfoViewContainer = null;
    target.mMetadataHeaderViewContainer = null;
    target.mEnableBeamingButton = null;
  }
}
