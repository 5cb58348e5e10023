/*
 * Looks up each view the base map activity needs by id, casts it into the matching public field,
 * and attaches a debounced click listener that calls onClickMapCenterIcon. unbind sets the same
 * six fields to null, so the activity drops its references to the views.
 */
package com.brabera.beepngo.geofence;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brabera.beepngo.R;

/**
 * findRequiredView throws when an id is missing, so every layout returned by getLayoutResId must
 * contain all of these views.
 */
public class BaseGeofenceMapActivity$$ViewBinder<T extends BaseGeofenceMapActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pass_through, "field 'mPassThrough'");
    target.mPassThrough = finder.castView(view, R.id.pass_through, "field 'mPassThrough'");
    view = finder.findRequiredView(source, R.id.map_center, "field 'mMapCenter'");
    // map_center needs no cast because its field is a plain View.
    target.mMapCenter = view;
    view = finder.findRequiredView(source, R.id.map_tag_layout, "field 'mMapTagLayout'");
    target.mMapTagLayout = finder.castView(view, R.id.map_tag_layout, "field 'mMapTagLayout'");
    view = finder.findRequiredView(source, R.id.map_tag_logo, "field 'mMapTagLogo'");
    target.mMapTagLogo = finder.castView(view, R.id.map_tag_logo, "field 'mMapTagLogo'");
    view = finder.findRequiredView(source, R.id.map_tag_title, "field 'mMapTagTitle'");
    target.mMapTagTitle = finder.castView(view, R.id.map_tag_title, "field 'mMapTagTitle'");
    // add_button is bound to a field here, and the subclass binder, which calls this bind first,
    // attaches its click listener afterwards.
    view = finder.findRequiredView(source, R.id.add_button, "field 'mAddButton'");
    target.mAddButton = finder.castView(view, R.id.add_button, "field 'mAddButton'");
    view = finder.findRequiredView(source, R.id.map_center_icon, "method 'onClickMapCenterIcon'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickMapCenterIcon();
      }
    });
  }

  /**
   * Only field references are cleared; the listener set on map_center_icon stays on that view.
   */
  @Override public void unbind(T target) {
    target.mPassThrough = null;
    target.mMapCenter = null;
    target.mMapTagLayout = null;
    target.mMapTagLogo = null;
    target.mMapTagTitle = null;
    target.mAddButton = null;
  }
}
