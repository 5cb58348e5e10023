/*
 * Lets the user move one stored geofence, named by the request id in the intent, to the point at
 * the map's center. A card loader reads that fence's row. When it finishes, it fills the map tag,
 * centers the camera once and starts a status loader for the other fences that share the card or
 * retailer, and their rows become markers. The cardLoaded flag holds back the status query and the
 * add action until a row has arrived. Tapping add moves the fence to the map center, and error
 * code -1 opens a yes/no prompt to merge with an existing location.
 */
package com.brabera.beepngo.geofence;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;

import butterknife.OnClick;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.brabera.beepngo.R;
import com.brabera.beepngo.fragments.dialogs.BasicDialog;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.utils.TextViewHelper;
import com.brabera.beepngo.utils.TimeoutCursorLoader;
import com.bridatix.common.android.util.database.CursorUtils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditCardGeofenceActivity extends BaseGeofenceMapActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final Logger logger = LoggerFactory.getLogger(EditCardGeofenceActivity.class);

    /**
     * Intent key for the fence's request id; onCreate rejects a missing or empty value.
     */
    public final static String EXTRA_GEOFENCE_REQUEST_ID =
            "com.brabera.beepngo.geofence.EditCardGeofenceActivity.EXTRA_GEOFENCE_REQUEST_ID";

    /**
     * Two distinct ids let onCreateLoader, onLoadFinished and onLoaderReset tell the card query
     * from the status query.
     */
    private final static int LOADER_ID_CARD = 6828574;
    private final static int LOADER_ID_STATUS = 6828575;

    /**
     * Set once in onCreate from the intent. Both queries and the move calls use it.
     */
    private String requestId;
    /**
     * Becomes true on the first non-empty card result and stays true. loadMarkers and
     * onClickAddButton do nothing until then.
     */
    private boolean cardLoaded = false;
    /**
     * The fence row from the last card load, null until then. The status query's selection is
     * built from it.
     */
    private GeoLocation location;
    /**
     * Keeps the camera from jumping back to the stored position each time the card query delivers
     * again.
     */
    private boolean cameraCentered;

    /**
     * Builds the launch intent, storing remoteId under EXTRA_GEOFENCE_REQUEST_ID, which onCreate
     * requires to be non-empty.
     */
    public static Intent createIntent(Context context, String remoteId) {
        Intent intent = new Intent(context, EditCardGeofenceActivity.class);
        intent.putExtra(EXTRA_GEOFENCE_REQUEST_ID, remoteId);
        return intent;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_add_card_geo_fence;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        requestId = intent.getStringExtra(EXTRA_GEOFENCE_REQUEST_ID);
        // isEmpty covers both null and "", so either one ends the activity with an exception
        // before any loader starts.
        if (StringUtils.isEmpty(requestId)) {
            throw new IllegalArgumentException("Geofence request ID is a required value for this Activity.");
        }
        cardLoaded = false;
        cameraCentered = false;

        // Only the card query starts here. The status query needs the location this one produces
        // and is started from loadMarkers.
        getSupportLoaderManager().initLoader(LOADER_ID_CARD, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        // Selects the view's rows whose fence_request_id equals this screen's id, which gives the
        // single fence being edited.
        if (id == LOADER_ID_CARD) {
            loader = new TimeoutCursorLoader(this,
                    BeepNGoProviderContract.GeofenceCardRetailerView.CONTENT_URI,
                    null,
                    "fence_request_id=?",
                    new String[] {requestId},
                    null);
        } else if (id == LOADER_ID_STATUS) {
            // Builds a selection for the other fences that share this one's card or retailer,
            // leaving this fence out. With both ids present it becomes "(card_server_id=? OR
            // retailer_server_id=?) AND fence_request_id!=?" with three arguments. With only a
            // retailer id it becomes "(retailer_server_id=?) AND fence_request_id!=?".
            StringBuilder selSb = new StringBuilder();
            java.util.List<String> selArgs = new ArrayList<>();
            // Before the card row is known there is nothing to match on, so the selection tests
            // _id for null and takes no arguments.
            if (location == null) {
                selSb.append("_id").append(" IS NULL");
            } else {
                if (!TextUtils.isEmpty(location.getCardServerId())) {
                    selSb.append("card_server_id").append("=?");
                    selArgs.add(location.getCardServerId());
                }
                if (!TextUtils.isEmpty(location.getRetailerServerId())) {
                    if (selSb.length() > 0) {
                        selSb.append(" OR ");
                    }
                    // The opening parenthesis goes at the very front so it also wraps the card
                    // test, keeping the OR apart from the AND added below.
                    selSb.insert(0, '(');
                    selSb.append("retailer_server_id").append("=?)");
                    selArgs.add(location.getRetailerServerId());
                }
                // With neither id the OR part is empty, so a null test on _id takes its place to
                // keep the selection well formed before the exclusion is appended.
                if (selSb.length() == 0) {
                    selSb.append("_id").append(" IS NULL");
                }
                selSb.append(" AND ").append("fence_request_id")
                        .append("!=?");
                // Added last so the argument order matches the placeholders: card id, retailer id,
                // then this request id.
                selArgs.add(requestId);
            }
            loader = new TimeoutCursorLoader(this,
                    BeepNGoProviderContract.GeofenceCardRetailerView.CONTENT_URI,
                    null,
                    selSb.toString(),
                    selArgs.toArray(new String[selArgs.size()]),
                    null);
        }

        // Null for any other id.
        return loader;
    }

    @Override
    protected void startLocationFetch() {
        // Centers the camera on the stored fence at zoom 16 instead of fetching the device's
        // position. While the map or the location is still missing it returns without moving, so a
        // later call can still center it. After one move it never moves again.
        if (map != null && location != null && !cameraCentered) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(location.getLatLng().latitude, location.getLatLng().longitude), 16.0F));
            cameraCentered = true;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == LOADER_ID_CARD) {
            if (data != null && data.moveToFirst()) {

                // Column indexes are resolved once for this cursor and shared by fromCursor and
                // the name reads below.
                final GeoLocation.ColumnIndexes gcix = new GeoLocation.ColumnIndexes(data);
                location = GeoLocation.fromCursor(data, gcix);

                // Uses the same fallback as GeoLocation.fromCursor: the retailer name, then the
                // card's retailer name, then the card name.
                String name = data.getString(gcix.retailerNameColumn);
                if (StringUtils.isEmpty(name)) {
                    name = data.getString(gcix.cardRetailerNameColumn);
                    if (StringUtils.isEmpty(name)) {
                        name = data.getString(gcix.cardNameColumn);
                    }
                }
                toolbar.setSubtitle(TextViewHelper.getLightText(this, name));
                mMapTagTitle.setText(name);

                // Prefers the retailer logo and falls back to the card image. With neither, the
                // logo view is hidden so no earlier image stays on screen.
                String imageUrl = CursorUtils.getString(data, "retailer_logo_url");
                if (StringUtils.isEmpty(imageUrl)) {
                    imageUrl = CursorUtils.getString(data, "card_image_url");
                }
                if (StringUtils.isNotEmpty(imageUrl)) {
                    ImageLoader.getInstance(this).getPicasso()
                            .load(imageUrl)
                            .into(mMapTagLogo);
                    mMapTagLogo.setVisibility(View.VISIBLE);
                } else {
                    mMapTagLogo.setVisibility(View.GONE);
                }

                // Shows the tag only on the first successful load, so later reloads of the same
                // row don't show it again.
                if (!cardLoaded) {
                    showMapTag(true);
                }

                cardLoaded = true;
                mAddButton.setVisibility(View.VISIBLE);

                // location was just set, so this centers the camera now if the map is ready.
                startLocationFetch();

                // Runs after cardLoaded and location are set, because loadMarkers checks the flag
                // and the status selection reads the location.
                loadMarkers();
            } else {
                // An empty or null result hides the tag and the add button; cardLoaded keeps
                // whatever value it had.
                showMapTag(false);
                mAddButton.setVisibility(View.GONE);
            }
        } else if (loader.getId() == LOADER_ID_STATUS) {
            // Rows from the status query become the markers for the other fences.
            updateMarkers(data);
        }
    }

    @Override
    protected void loadMarkers() {
        // Does nothing until the card row is loaded, because the selection depends on it. The
        // first call creates the status loader. Later calls restart it so the selection is rebuilt
        // from the current location, since initLoader would reuse the existing loader and its old
        // query.
        if (cardLoaded) {
            LoaderManager mgr = getSupportLoaderManager();
            Loader statusLoader = mgr.getLoader(LOADER_ID_STATUS);
            if (statusLoader == null) {
                mgr.initLoader(LOADER_ID_STATUS, null, this);
            } else {
                mgr.restartLoader(LOADER_ID_STATUS, null, this);
            }
        }
    }

    @OnClick(R.id.add_button)
    public void onClickAddButton() {
        // Needs both the loaded row and a map, because the new position is the map's center.
        if (cardLoaded && map != null) {
            GeofenceManager.getInstance(this).moveGeofence(this, requestId, getCenterLatLng());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Hides the tag when the card cursor goes away and clears the markers when the status
        // cursor does.
        if (loader.getId() == LOADER_ID_CARD) {
            mMapTagLayout.setVisibility(View.GONE);
        } else if (loader.getId() == LOADER_ID_STATUS) {
            updateMarkers(null);
        }
    }

    @Override
    protected String getScreenName() {
        return "edit_card_geofence";
    }

    @Override
    public void onError(GeoLocation location, int errorCode) {
        // Only error code -1 with a location leads to a prompt. The location is stored in the
        // dialog arguments so onDialogResult can read it back under the same key.
        if (errorCode == -1 && location != null) {
            BasicDialog dialog = new BasicDialog();
            dialog.setContent(0, R.string.custom_location_merge_current);
            dialog.setButtonType(BasicDialog.DialogButtonType.YES_NO);
            dialog.getArguments().putParcelable("DIALOG_EXTRA_EXISTING_LOCATION", location);
            dialog.show(this, "DIALOG_TAG_MERGE_LOCATION_PROMPT");
        }
    }

    @Override
    public void onDialogResult(DialogInterface dialog, int whichButton, String dialogTag, Bundle extras) {
        if ("DIALOG_TAG_MERGE_LOCATION_PROMPT".equals(dialogTag)) {
            // Acts on yes only while resumed and with a map, because the move uses the map center.
            if (whichButton == DialogInterface.BUTTON_POSITIVE && isResumed() && map != null) {
                GeoLocation existingLoc = extras.getParcelable("DIALOG_EXTRA_EXISTING_LOCATION");
                GeofenceManager manager = GeofenceManager.getInstance(this);
                if (existingLoc != null && location != null) {
                    // Removes this screen's fence by its timestamp, which fromCursor fills from
                    // the row's _id. The existing location is then moved to the map center only
                    // when it has no server id.
                    manager.removeByIds(new Long[] {location.getTimestamp()});
                    if (TextUtils.isEmpty(existingLoc.getServerId())) {
                        manager.moveGeofence(this, existingLoc.getRequestId(), getCenterLatLng());
                    }
                }
            }
        } else {
            // Other dialog tags go to the base class.
            super.onDialogResult(dialog, whichButton, dialogTag, extras);
        }
    }
}
