/*
 * Lets the user place a geofence for one card or one retailer by centring the map on a spot and
 * tapping add. onCreate reads two server ids from the intent and starts one loader: the
 * card-retailer view row when a card id is present, otherwise the retailer row. That row fills
 * locationName, cardId or retailerId, the toolbar subtitle and the map tag, and it reveals the add
 * button. When the base class reports the map ready, loadMarkers starts a third loader whose rows
 * are drawn as existing fences. Tapping add sends the map centre to GeofenceManager; error -1
 * opens a dialog, and a confirmed replace moves the existing fence.
 */
package com.brabera.beepngo.geofence;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;

import butterknife.OnClick;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.bridatix.common.android.util.database.CursorUtils;
import com.brabera.beepngo.R;
import com.brabera.beepngo.fragments.dialogs.BasicDialog;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.utils.TextViewHelper;
import com.brabera.beepngo.utils.TimeoutCursorLoader;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddCardGeofenceActivity extends BaseGeofenceMapActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final Logger LOG = LoggerFactory.getLogger(AddCardGeofenceActivity.class);

    /**
     * Keys for the two ids that createIntent writes and onCreate reads back.
     */
    public static final String EXTRA_CARD_SERVER_ID = "com.brabera.beepngo.geofence.AddCardGeofenceActivity.EXTRA_CARD_SERVER_ID";
    public static final String EXTRA_RETAILER_SERVER_ID = "com.brabera.beepngo.geofence.AddCardGeofenceActivity.EXTRA_RETAILER_SERVER_ID";

    /**
     * Three distinct loader ids; onCreateLoader and onLoadFinished branch on them, and any other
     * id yields a null loader.
     */
    private static final int LOADER_CARD = 6828574;
    private static final int LOADER_RETAILER = 6828575;
    private static final int LOADER_MARKERS = 6828576;

    /**
     * Becomes true once a card or retailer row has been read. It gates the add click and the
     * replace dialog, and it keeps later redeliveries of the same loader from popping the tag
     * again.
     */
    private boolean dataLoaded = false;

    private ObjectAnimator tagAnimator = null;
    private final Runnable hideTagRunnable = new Runnable() {
        @Override
        public void run() {
            tagAnimator = ObjectAnimator.ofFloat(mMapTagLayout, "alpha", 1f, 0f);
            tagAnimator.setDuration(300);
            tagAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mMapTagLayout.setAlpha(1f);
                    mMapTagLayout.setVisibility(View.GONE);
                    if (animation == tagAnimator) {
                        tagAnimator = null;
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            tagAnimator.start();
        }
    };

    private String cardServerId;

    /**
     * Starts as the intent value, but the card path overwrites it with the row's
     * retailer_server_id, which may be null. The marker query uses whatever value it holds when
     * that loader is created.
     */
    private String retailerServerId;

    /**
     * Either id may be null, but onCreate throws when both are empty.
     */
    public static Intent createIntent(Context context, String cardServerId, String retailerServerId) {
        Intent intent = new Intent(context, AddCardGeofenceActivity.class);
        intent.putExtra(EXTRA_CARD_SERVER_ID, cardServerId);
        intent.putExtra(EXTRA_RETAILER_SERVER_ID, retailerServerId);
        return intent;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_add_card_geo_fence;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cardServerId = getIntent().getStringExtra(EXTRA_CARD_SERVER_ID);
        retailerServerId = getIntent().getStringExtra(EXTRA_RETAILER_SERVER_ID);

        // isEmpty treats null and "" alike, so the launch fails unless at least one id has text.
        if (StringUtils.isEmpty(cardServerId)
                && StringUtils.isEmpty(retailerServerId)) {
            throw new IllegalArgumentException("Card server ID or Retailer server ID is a required value for this Activity.");
        }

        dataLoaded = false;

        // The card query is used when the card id is not empty; otherwise the retailer
        // row is loaded. The marker loader starts later, from loadMarkers, once the map is
        // ready.
        getSupportLoaderManager().initLoader(StringUtils.isNotEmpty(cardServerId)
                ? LOADER_CARD
                : LOADER_RETAILER,
                null,
                this);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        TimeoutCursorLoader loader = null;

        if (id == LOADER_CARD) {
            loader = new TimeoutCursorLoader(this,
                    BeepNGoProviderContract.CardRetailerView.CONTENT_URI,
                    null,
                    "server_id=?", new String[] { cardServerId },
                    null);

        } else if (id == LOADER_RETAILER) {
            loader = new TimeoutCursorLoader(this,
                    BeepNGoProviderContract.RetailerTable.CONTENT_URI,
                    null,
                    "server_id=?", new String[] { retailerServerId },
                    null);

        } else if (id == LOADER_MARKERS) {
            // Builds an OR of the ids that are present. For example, ids "c1" and "r1" give
            // "card_server_id=? OR retailer_server_id=?" with args [c1, r1], and a retailer id
            // alone gives "retailer_server_id=?". onCreate rejects two empty ids, and
            // retailerServerId is only overwritten when cardServerId is set, so the selection
            // always has at least one term.
            StringBuilder selection = new StringBuilder();

            ArrayList<String> selectionArgs = new ArrayList<>();

            if (!TextUtils.isEmpty(cardServerId)) {
                selection.append("card_server_id")
                        .append("=?");
                selectionArgs.add(cardServerId);
            }
            if (!TextUtils.isEmpty(retailerServerId)) {
                if (selection.length()>0) {
                    selection.append(" OR ");
                }
                selection.append("retailer_server_id")
                        .append("=?");
                selectionArgs.add(retailerServerId);
            }

            loader = new TimeoutCursorLoader(this,
                    BeepNGoProviderContract.GeofenceCardRetailerView.CONTENT_URI,
                    null,
                    selection.toString(),
                    selectionArgs.toArray(new String[selectionArgs.size()]),
                    null);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == LOADER_CARD) {
            if (data != null && data.moveToFirst()) {
                // cardId is the row's _id; the base class holds it alongside retailerId.
                cardId = CursorUtils.getLong(data, "_id");
                String retailerName = CursorUtils.getString(data, "retailer_rec_name");
                // The name falls back from retailer_rec_name to retailer_name, then to card_name.
                // For example, a card with no retailer names but card_name "Gym" shows "Gym".
                if (StringUtils.isEmpty(retailerName)) {
                    retailerName = CursorUtils.getString(data, "retailer_name");
                }
                String cardName = CursorUtils.getString(data, "card_name");

                retailerServerId = CursorUtils.getString(data, "retailer_server_id");
                // Only save the retailer_id if it's not null
                if (!CursorUtils.isNull(data, "retailer_id")) {
                    retailerId = CursorUtils.getLong(data, "retailer_id");
                } else {
                    retailerId = null;
                }
                locationName = StringUtils.isEmpty(retailerName)
                        ? cardName
                        : retailerName;

                toolbar.setSubtitle(TextViewHelper.getLightText(this, locationName));

                mMapTagTitle.setText(locationName);
                // Logo fallback is retailer_logo_url, then image_url. The logo view is hidden when
                // neither is non-empty.
                String logoUrl = CursorUtils.getString(data, "retailer_logo_url");
                if (StringUtils.isEmpty(logoUrl)) {
                    logoUrl = CursorUtils.getString(data, "image_url");
                }
                if (StringUtils.isNotEmpty(logoUrl)) {
                    ImageLoader.getInstance(this).getPicasso().load(logoUrl).into(mMapTagLogo);
                    mMapTagLogo.setVisibility(View.VISIBLE);
                } else {
                    mMapTagLogo.setVisibility(View.GONE);
                }
                // The tag pops up only on the first delivery; later deliveries caused by data
                // changes update the text without flashing it.
                if (!dataLoaded) {
                    showMapTag(true);
                }
                dataLoaded = true;
                mAddButton.setVisibility(View.VISIBLE);
            } else {
                // With no matching row the tag is hidden, and the add button and dataLoaded keep
                // their current state.
                showMapTag(false);
            }
        } else if (loader.getId() == LOADER_RETAILER) {
            if (data != null && data.moveToFirst()) {
                // The retailer path reads only _id, name and logo_url, with no fallbacks.
                retailerId = CursorUtils.getLong(data, "_id");

                locationName = CursorUtils.getString(data, "name");

                toolbar.setSubtitle(TextViewHelper.getLightText(this, locationName));

                mMapTagTitle.setText(locationName);
                String logoUrl = CursorUtils.getString(data, "logo_url");
                if (StringUtils.isNotEmpty(logoUrl)) {
                    ImageLoader.getInstance(this).getPicasso().load(logoUrl).into(mMapTagLogo);
                    mMapTagLogo.setVisibility(View.VISIBLE);
                } else {
                    mMapTagLogo.setVisibility(View.GONE);
                }
                if (!dataLoaded) {
                    showMapTag(true);
                }
                dataLoaded = true;
                mAddButton.setVisibility(View.VISIBLE);
            } else {
                showMapTag(false);
            }
        } else if (loader.getId() == LOADER_MARKERS) {
            // Marker rows go to the base class, which compares them with the markers already on
            // the map by server id.
            updateMarkers(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // A reset only hides the tag; markers already drawn stay on the map.
        mMapTagLayout.setVisibility(View.GONE);
    }

    @Override
    protected String getScreenName() {
        return "add_card_geofence";
    }

    @Override
    protected void loadMarkers() {
        // initLoader reuses a loader that already has this id, so a repeated call reconnects to
        // its cursor instead of creating a new query.
        getSupportLoaderManager().initLoader(LOADER_MARKERS, null, this);
    }

    @OnClick(R.id.add_button)
    public void onClickAddButton() {
        // The centre comes from the map projection and the label from the loaded row, so a tap
        // before both are ready is ignored.
        if (!dataLoaded || map == null) {
            return;
        }

        LatLng center = getCenterLatLng();

        // GeofenceManager reports back through the FenceCallback methods: onSuccess in the base
        // class finishes the screen, and onError is handled below.
        GeofenceManager.getInstance(this)
                .addGeofence(this, center, locationName, cardServerId, retailerServerId, retailerId);

    }

    /**
     * Tag for the replace dialog, and the key under which the fence to replace travels in the
     * dialog arguments.
     */
    protected static final String DIALOG_REPLACE_CURRENT_GEO_LOCATION = "DIALOG_REPLACE_CURRENT_GEO_LOCATION";
    private static final String EXTRA_REPLACE_GEO_LOCATION = "EXTRA_REPLACE_GEO_LOCATION";

    @Override
    public void onDialogResult(DialogInterface dialog, int which, String tag, Bundle extras) {
        if (DIALOG_REPLACE_CURRENT_GEO_LOCATION.equals(tag)) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // replace
                if (dataLoaded && map != null && isResumed()) {
                    GeoLocation currentLocation = (GeoLocation) extras.getParcelable(EXTRA_REPLACE_GEO_LOCATION);
                    if (currentLocation != null) {

                        LatLng center = getCenterLatLng();

                        // The existing fence, found by its request id, is moved to the current map
                        // centre rather than a second fence being added.
                        GeofenceManager.getInstance(this).moveGeofence(this, currentLocation.getRequestId(), center);
                    }
                }
            }
        } else {
            super.onDialogResult(dialog, which, tag, extras);
        }
    }

    @Override
    public void onError(GeoLocation geoLocation, int error) {
        // Only error -1 shows a dialog; every other code is dropped here.
        if (error == -1) {
            // A non-empty server id marks a fence that came from the server, so the user only gets
            // an OK message; a fence without one can be replaced.
            if (!TextUtils.isEmpty(geoLocation.getServerId())) {
                // The covering fence is a store location from the server, which cannot be moved.
                BasicDialog dialog = new BasicDialog();

                dialog.setTitleAndMessage(R.string.add_custom_location, getString(R.string.custom_location_exists_error_msg));
                dialog.setButtonType(BasicDialog.DialogButtonType.OK);
                dialog.show(getSupportFragmentManager());
            } else {
                // ask the user to replace their current location for either this card, or this custom location
                BasicDialog dialog = new BasicDialog();

                dialog.setTitleAndMessage(R.string.add_custom_location, getString(R.string.custom_location_replace_current));
                dialog.setButtonType(BasicDialog.DialogButtonType.YES_NO);

                // The fence is placed in the dialog arguments so that it returns in the extras
                // that onDialogResult reads.
                dialog.getArguments().putParcelable(EXTRA_REPLACE_GEO_LOCATION, geoLocation);

                dialog.showForResult(this, DIALOG_REPLACE_CURRENT_GEO_LOCATION);
            }
        }
    }

    @Override
    protected void startLocationFetch() {

        // When a fix arrives, the camera jumps to it at zoom 16; a null location leaves the camera
        // where onCreate put it. Clearing the field means onDestroy will not stop a fetcher that
        // has already finished.
        locationFetcher = new SingleLocationFetcher(this, 500, TimeUnit.MINUTES.toMillis(2)) {
            @Override
            protected void onLocationReceived(Location location) {

                if (location != null) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 16f));
                }

                locationFetcher = null;
            }
        };

        locationFetcher.startLocating();

    }
}
