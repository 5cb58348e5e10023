/*
 * Wires this screen's click handling after the base class's own bindings. The view with id
 * add_button must exist, and each debounced click on it calls the activity's onClickAddButton.
 */
package com.brabera.beepngo.geofence;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brabera.beepngo.R;

public class EditCardGeofenceActivity$$ViewBinder<T extends EditCardGeofenceActivity> extends BaseGeofenceMapActivity$$ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.add_button, "method 'onClickAddButton'");
    ((View) view).setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClickAddButton();
        }
      });
  }

  /**
   * No fields are bound here, so unbinding only needs the base class's step.
   */
  @Override public void unbind(T target) {
    super.unbind(target);

  }
}
