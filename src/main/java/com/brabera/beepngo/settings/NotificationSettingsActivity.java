/*
 * Shows and edits notification preferences, locked to portrait. onCreate binds the views, shows or
 * hides the offer rows depending on whether the user has offers, and starts three cursor loaders
 * that count retailer locations, cards and geofenced retailers. onLoadFinished stores those counts
 * in fields and refreshes the matching labels and reminder rows. onResume re-checks whether the
 * device location mode is high accuracy and enables or dims the reminder rows to match. The click
 * handlers toggle preferences, and turning a reminder on without high accuracy opens a prompt
 * whose positive answer leads to the system location settings.
 */
package com.brabera.beepngo.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;
import com.brabera.beepngo.fragments.dialogs.BasicDialog;
import com.brabera.beepngo.geofence.GeofenceManager;
import com.brabera.beepngo.geofence.LocationServiceConnectionManager;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.user.UserManager;
import com.brabera.beepngo.utils.Measured;
import com.brabera.beepngo.utils.TimeoutCursorLoader;

@Measured(openEnterAnim = R.anim.activity_slide_in_right,
        openExitAnim = R.anim.activity_scale_out,
        closeEnterAnim = R.anim.activity_scale_in,
        closeExitAnim = R.anim.activity_slide_out_right)
public class NotificationSettingsActivity extends MaterialDesignToolbarActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {

    @Bind(R.id.pref_featured_offers_checkbox)
    ImageView mFeaturedOffersCheckbox;
    @Bind(R.id.pref_nearby_offers_checkbox)
    ImageView mNearbyOffersCheckbox;
    @Bind(R.id.pref_geofence_global_checkbox)
    ImageView mCardRemindersCheckbox;
    @Bind(R.id.pref_nearby_offers)
    View mRetailerRemindersView;
    @Bind(R.id.pref_card_reminders)
    View mCardRemindersView;
    @Bind(R.id.pref_geofence_locations_text)
    TextView mGeofenceLocationsDesc;
    @Bind(R.id.pref_geofenced_card_count)
    TextView mGeofencedCardCountText;
    @Bind(R.id.pref_geofenced_retailer_count)
    TextView mGeofencedRetailerCountText;
    private UserManager userPreferences;
    private GeofenceManager geofenceManager;
    private int locationCount = 0;
    /**
     * Starts at -1 rather than 0 so the card reminders row stays disabled until the card loader
     * reports; updateCardRemindersState needs a count above zero.
     */
    private int cardCount = -1;
    private int geofencedCardCount = 0;
    private int geofencedRetailerCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Portrait is requested before super.onCreate, so the orientation is set before the base
        // activity creates its content.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_settings);

        // Must follow setContentView, since binding looks up the views inside the inflated layout
        // and fails on any missing required id.
        ButterKnife.bind(this);

        userPreferences = UserManager.getInstance(this);
        geofenceManager = GeofenceManager.getInstance(this);

        // Without offers, both offer rows are hidden rather than shown unticked; the nearby row is
        // still updated in onResume even while hidden.
        if (userPreferences.hasOffers()) {
            mFeaturedOffersCheckbox.setActivated(userPreferences.isAllowNotifications());
            mNearbyOffersCheckbox.setActivated(userPreferences.isShowLocalOffers());
        } else {
            findViewById(R.id.pref_featured_offers).setVisibility(View.GONE);
            findViewById(R.id.pref_nearby_offers).setVisibility(View.GONE);
        }

        // Loader ids: geofence location count, card counts, geofenced retailer count
        getSupportLoaderManager().initLoader(
                93283, null, this);
        // Each loader reports back to this activity's onLoadFinished; on recreation initLoader
        // reuses an existing loader with the same id instead of starting a new query.
        getSupportLoaderManager().initLoader(
                93284, null, this);
        getSupportLoaderManager().initLoader(
                93285, null, this);

        // Renders labels from the field defaults (zero counts) so the screen has text before any
        // loader delivers.
        updateGeofenceLocationsDesc();
        updateGeofencedCardCount();
        updateGeofencedRetailerCount();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the system location settings re-evaluates both
        // reminder rows against the current mode.
        Boolean locationModeHighAccuracy =
                LocationServiceConnectionManager.isLocationModeHighAccuracy(this);
        updateCardRemindersState(locationModeHighAccuracy);
        updateRetailerRemindersState(locationModeHighAccuracy);
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    /**
     * A null argument makes this method query the location mode itself. Example: cardCount 3, high
     * accuracy true and card reminders off gives an enabled, fully opaque row with an unticked
     * box; cardCount 0 or -1 gives a disabled row at half opacity, unticked whatever the
     * preference says.
     */
    private void updateCardRemindersState(Boolean locationModeHighAccuracy) {
        if (locationModeHighAccuracy == null) {
            locationModeHighAccuracy =
                    LocationServiceConnectionManager.isLocationModeHighAccuracy(this);
        }
        boolean cardRemindersAvailable = (cardCount > 0 && locationModeHighAccuracy);
        boolean cardRemindersActive =
                userPreferences.isCardReminders() && cardRemindersAvailable;
        mCardRemindersCheckbox.setActivated(cardRemindersActive);
        mCardRemindersView.setEnabled(cardRemindersAvailable);
        mCardRemindersView.setAlpha(cardRemindersAvailable ? 1.f : 0.5f);
    }

    /**
     * Availability here depends only on the location mode, not on any count; the box is ticked
     * only when the mode is high accuracy and local offers are switched on.
     */
    private void updateRetailerRemindersState(Boolean locationModeHighAccuracy) {
        if (locationModeHighAccuracy == null) {
            locationModeHighAccuracy =
                    LocationServiceConnectionManager.isLocationModeHighAccuracy(this);
        }
        boolean retailerRemindersActive =
                locationModeHighAccuracy && userPreferences.isShowLocalOffers();
        mNearbyOffersCheckbox.setActivated(retailerRemindersActive);
        mRetailerRemindersView.setEnabled(locationModeHighAccuracy);
        mRetailerRemindersView.setAlpha(locationModeHighAccuracy ? 1.f : 0.5f);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // The toolbar's home/up item behaves like the back button; every other item is passed to
        // the base class.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * The first locationCount picks the plural form and the second fills the number, so 1 and 5
     * can use different wording.
     */
    private void updateGeofenceLocationsDesc() {
        String text = getResources().getQuantityString(
                R.plurals.pref_geofence_locations_desc, locationCount, locationCount);
        mGeofenceLocationsDesc.setText(text);
    }

    private void updateGeofencedCardCount() {
        // While geofencing is disabled the label shows 0, even if the loader counted geofenced
        // cards.
        final int count = geofenceManager.isGeofencingEnabled() ? geofencedCardCount : 0;
        String text = getResources().getQuantityString(
                R.plurals.plural_geofenced_card_count, count, count);
        mGeofencedCardCountText.setText(text);
    }

    private void updateGeofencedRetailerCount() {
        // With local offers off the label reads 0 regardless of the loaded retailer count.
        final int count = userPreferences.isShowLocalOffers() ? geofencedRetailerCount : 0;
        String text = getResources().getQuantityString(
                R.plurals.plural_geofenced_retailer_count, count, count);
        mGeofencedRetailerCountText.setText(text);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Counts retailer location rows whose server_id is NULL, as a single aggregate row.
        if (id == 93283) {
            return new TimeoutCursorLoader(this, BeepNGoProviderContract.RetailerLocationTable.CONTENT_URI,
                    new String[]{
                            "COUNT(_id) AS _count"
                    },
                    "server_id IS NULL",
                    null, null);
        } else if (id == 93284) {
            // Returns one row with the card count in column 0 and the sum of
            // geofence_all_locations in column 1, skipping rows whose card_sync_status is 3.
            return new TimeoutCursorLoader(this, BeepNGoProviderContract.CardRetailerView.CONTENT_URI,
                    new String[]{
                            "COUNT(_id) AS _count",
                            "SUM(geofence_all_locations) AS geofenced_count"
                    },
                    "card_sync_status!=?",
                    new String[]{String.valueOf(3)},
                    null);
        } else if (id == 93285) {
            // Counts retailers flagged with geofence_offers=1.
            return new TimeoutCursorLoader(this, BeepNGoProviderContract.RetailerTable.CONTENT_URI,
                    new String[]{
                            "COUNT(_id) AS _count"
                    },
                    "geofence_offers=1",
                    null, null);
        }
        // Any other id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int loaderId = loader.getId();

        switch (loaderId) {
            case 93283:
                // A null or empty cursor resets the count to 0 rather than keeping a stale value.
                if (data != null && data.moveToFirst()) {
                    locationCount = data.getInt(0);
                } else {
                    locationCount = 0;
                }
                updateGeofenceLocationsDesc();
                break;

            case 93284:
                // Reads by position, so the order of the projection in onCreateLoader must stay
                // count first, sum second.
                if (data != null && data.moveToFirst()) {
                    cardCount = data.getInt(0);
                    geofencedCardCount = data.getInt(1);
                } else {
                    cardCount = 0;
                    geofencedCardCount = 0;
                }
                // A new cardCount can change whether card reminders are available; null makes the
                // method look up the location mode itself.
                updateCardRemindersState(null);
                updateGeofencedCardCount();
                break;

            case 93285:
                if (data != null && data.moveToFirst()) {
                    geofencedRetailerCount = data.getInt(0);
                } else {
                    geofencedRetailerCount = 0;
                }
                updateGeofencedRetailerCount();
                break;

            default:
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Treating a reset as an empty result sets the affected counts to zero and refreshes their
        // labels.
        onLoadFinished(loader, null);
    }

    @OnClick(R.id.pref_featured_offers)
    public void allowNotificationsLayoutClicked() {
        // The new value is the inverse of the box's current state, saved to preferences and then
        // shown.
        final boolean value = !mFeaturedOffersCheckbox.isActivated();
        userPreferences.setAllowNotifications(value);
        mFeaturedOffersCheckbox.setActivated(value);
    }

    @OnClick(R.id.pref_nearby_offers)
    public void showLocalOffersLayoutClicked() {
        final boolean value = !mNearbyOffersCheckbox.isActivated();
        boolean locationModeHighAccuracy =
                LocationServiceConnectionManager.isLocationModeHighAccuracy(this);
        // Only switching on is blocked without high accuracy; the preference is left unchanged,
        // both rows are refreshed to their unavailable state, and the prompt is shown. Switching
        // off always goes through.
        if (!locationModeHighAccuracy && value) {
            updateCardRemindersState(locationModeHighAccuracy);
            updateRetailerRemindersState(locationModeHighAccuracy);
            BasicDialog dialog = new BasicDialog();
            dialog.setButtonType(BasicDialog.DialogButtonType.OK_CANCEL);
            dialog.setContent(0, R.string.enable_location_svcs_prompt, new String[0]);
            dialog.show(
                    this, "com.brabera.beepngo.settings.NotificationSettingsActivity.DIALOG_PROMPT_ENABLE_LOCATION_SVCS");
        } else {
            userPreferences.setShowLocalOffers(value);
            mNearbyOffersCheckbox.setActivated(value);
        }
    }

    @OnClick(R.id.pref_card_notification_list)
    public void showCardNotificationList() {
        startActivity(GeofencedCardRetailerActivity.createCardListIntent(this));
    }

    @OnClick(R.id.pref_retailer_notification_list)
    public void showRetailerNotificationList() {
        startActivity(GeofencedCardRetailerActivity.createRetailerListIntent(this));
    }

    @OnClick(R.id.pref_card_reminders)
    public void onCardRemindersClicked() {
        boolean locationModeHighAccuracy =
                LocationServiceConnectionManager.isLocationModeHighAccuracy(this);
        // The new value comes from the checkbox, but it is saved through the geofence manager,
        // whereas updateCardRemindersState reads the card reminders preference from the user
        // manager.
        final boolean value = !mCardRemindersCheckbox.isActivated();
        // Same rule as the nearby offers row: enabling without high accuracy shows the prompt and
        // changes nothing.
        if (!locationModeHighAccuracy && value) {
            updateCardRemindersState(locationModeHighAccuracy);
            updateRetailerRemindersState(locationModeHighAccuracy);
            BasicDialog dialog = new BasicDialog();
            dialog.setButtonType(BasicDialog.DialogButtonType.OK_CANCEL);
            dialog.setContent(0, R.string.enable_location_svcs_prompt, new String[0]);
            dialog.show(
                    this, "com.brabera.beepngo.settings.NotificationSettingsActivity.DIALOG_PROMPT_ENABLE_LOCATION_SVCS");
        } else {
            mCardRemindersCheckbox.setActivated(value);
            geofenceManager.setGeofencingEnabled(value);
        }
    }

    @OnClick(R.id.pref_geofence_locations)
    public void geoFenceListViewClicked() {
        final Intent intent = new Intent(this, GeofenceListActivity.class);
        startActivity(intent);
    }

    @Override
    public void onDialogResult(
            DialogInterface dialog, int which, String tag, Bundle args) {
        // The tag must match the one passed to dialog.show in both click handlers; other tags go
        // to the base class.
        if ("com.brabera.beepngo.settings.NotificationSettingsActivity.DIALOG_PROMPT_ENABLE_LOCATION_SVCS".equals(tag)) {
            // Only the positive button opens the location settings, and the rows are updated again
            // in onResume when the user comes back.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        } else {
            super.onDialogResult(dialog, which, tag, args);
        }
    }

    @Override
    protected String getScreenName() {
        return "notification_settings";
    }

}
