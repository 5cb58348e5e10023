/*
 * Connects the add button of a GeofenceListActivity. bind looks up the required view, stores it in
 * mAddButton, and sends its clicks to onAddButtonClick through a debouncing listener. unbind
 * clears the field so the activity stops holding the view.
 */
package com.brabera.beepngo.settings;

import android.support.design.widget.FloatingActionButton;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brabera.beepngo.R;

public class GeofenceListActivity$$ViewBinder<T extends com.brabera.beepngo.settings.GeofenceListActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.add_button, "field 'mAddButton' and method 'onAddButtonClick'");
    target.mAddButton = finder.castView(view, R.id.add_button, "field 'mAddButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.onAddButtonClick();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mAddButton = null;
  }
}
