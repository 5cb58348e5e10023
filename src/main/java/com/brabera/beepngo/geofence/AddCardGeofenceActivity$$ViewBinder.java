/*
 * Runs the base binder first, so the shared map views are bound, then gives the add button a
 * debounced click listener that calls onClickAddButton. unbind only defers to the base binder,
 * because nothing here is bound to a field.
 */
package com.brabera.beepngo.geofence;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brabera.beepngo.R;

public class AddCardGeofenceActivity$$ViewBinder<T extends AddCardGeofenceActivity> extends BaseGeofenceMapActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.add_button, "method 'onClickAddButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickAddButton();
      }
    });
  }

  @Override public void unbind(T target) {
    super.unbind(target);

  }
}
