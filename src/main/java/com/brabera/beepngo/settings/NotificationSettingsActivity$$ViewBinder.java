/*
 * Binds the notification settings screen's views and click handlers onto a
 * NotificationSettingsActivity. bind looks up each view by id in the given source, stores eight of
 * them in the activity's fields, and attaches click listeners that call six activity methods.
 * unbind clears only the stored fields and leaves the listeners on the views.
 */
package com.brabera.beepngo.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brabera.beepngo.R;

public class NotificationSettingsActivity$$ViewBinder<T extends NotificationSettingsActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from the source, and the quoted description
    // names the field or method that needed it in that failure; castView then converts the plain
    // View to the field's declared type.
    view = finder.findRequiredView(source, R.id.pref_featured_offers_checkbox, "field 'mFeaturedOffersCheckbox'");
    target.mFeaturedOffersCheckbox = finder.castView(view, R.id.pref_featured_offers_checkbox, "field 'mFeaturedOffersCheckbox'");
    view = finder.findRequiredView(source, R.id.pref_nearby_offers_checkbox, "field 'mNearbyOffersCheckbox'");
    target.mNearbyOffersCheckbox = finder.castView(view, R.id.pref_nearby_offers_checkbox, "field 'mNearbyOffersCheckbox'");
    view = finder.findRequiredView(source, R.id.pref_geofence_global_checkbox, "field 'mCardRemindersCheckbox'");
    target.mCardRemindersCheckbox = finder.castView(view, R.id.pref_geofence_global_checkbox, "field 'mCardRemindersCheckbox'");
    view = finder.findRequiredView(source, R.id.pref_nearby_offers, "field 'mRetailerRemindersView' and method 'showLocalOffersLayoutClicked'");
    // This row is stored as a plain View with no cast, because it is both a field and a click
    // target.
    target.mRetailerRemindersView = view;
    // ButterKnife's debouncing listener ignores a second click that arrives before the first one's
    // handling is reset. The final target parameter is captured so the listener can call back into
    // the activity.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showLocalOffersLayoutClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.pref_card_reminders, "field 'mCardRemindersView' and method 'onCardRemindersClicked'");
    target.mCardRemindersView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCardRemindersClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.pref_geofence_locations_text, "field 'mGeofenceLocationsDesc'");
    target.mGeofenceLocationsDesc = finder.castView(view, R.id.pref_geofence_locations_text, "field 'mGeofenceLocationsDesc'");
    view = finder.findRequiredView(source, R.id.pref_geofenced_card_count, "field 'mGeofencedCardCountText'");
    target.mGeofencedCardCountText = finder.castView(view, R.id.pref_geofenced_card_count, "field 'mGeofencedCardCountText'");
    view = finder.findRequiredView(source, R.id.pref_geofenced_retailer_count, "field 'mGeofencedRetailerCountText'");
    target.mGeofencedRetailerCountText = finder.castView(view, R.id.pref_geofenced_retailer_count, "field 'mGeofencedRetailerCountText'");
    // From here on, each view only receives a click handler and is not kept in a field, so unbind
    // has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.pref_featured_offers, "method 'allowNotificationsLayoutClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.allowNotificationsLayoutClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.pref_card_notification_list, "method 'showCardNotificationList'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showCardNotificationList();
      }
    });
    view = finder.findRequiredView(source, R.id.pref_retailer_notification_list, "method 'showRetailerNotificationList'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showRetailerNotificationList();
      }
    });
    view = finder.findRequiredView(source, R.id.pref_geofence_locations, "method 'geoFenceListViewClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.geoFenceListViewClicked();
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Nulls the same eight fields that bind assigned, so the activity stops referencing the views;
    // click listeners set in bind stay attached.
    target.mFeaturedOffersCheckbox = null;
    target.mNearbyOffersCheckbox = null;
    target.mCardRemindersCheckbox = null;
    target.mRetailerRemindersView = null;
    target.mCardRemindersView = null;
    target.mGeofenceLocationsDesc = null;
    target.mGeofencedCardCountText = null;
    target.mGeofencedRetailerCountText = null;
  }
}
