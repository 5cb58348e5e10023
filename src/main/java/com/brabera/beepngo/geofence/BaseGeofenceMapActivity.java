/*
 * Forms the shared base for a screen that places a geofence on a map. onCreate inflates the
 * subclass layout, binds its views, then creates a tagged MapFragment or reuses one that already
 * exists, and requests the map asynchronously. onMapReady stores the map and then calls the
 * subclass hooks startLocationFetch and loadMarkers in that order. Subclasses pass cursor rows to
 * updateMarkers, which syncs drawn markers and circles against the markers map by server id.
 * showMapTag and its fade runnable share one handler and one animator, and getCenterLatLng turns
 * the on-screen centre view into map coordinates for the subclass.
 */
package com.brabera.beepngo.geofence;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.MaterialDesignToolbarActivity;
import com.brabera.beepngo.user.UserManager;

import java.util.HashMap;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class BaseGeofenceMapActivity extends MaterialDesignToolbarActivity implements GoogleMap.OnCameraIdleListener, OnMapReadyCallback,
        GeofenceManager.FenceCallback {
    private static final Logger LOG = LoggerFactory.getLogger(BaseGeofenceMapActivity.class);

    private static final String MAP_FRAGMENT_TAG = "com.brabera.beepngo.geofence.BaseGeofenceMapActivity.MAP_FRAGMENT_TAG";

    @Bind(R.id.pass_through)
    public RelativeLayout mPassThrough;
    @Bind(R.id.map_center)
    public View mMapCenter;
    @Bind(R.id.map_tag_layout)
    public LinearLayout mMapTagLayout;
    @Bind(R.id.map_tag_logo)
    public ImageView mMapTagLogo;
    @Bind(R.id.map_tag_title)
    public TextView mMapTagTitle;
    @Bind(R.id.add_button)
    public FloatingActionButton mAddButton;

    /**
     * Stays null until onMapReady. getCenterLatLng uses it without a check, so its callers test it
     * first.
     */
    protected GoogleMap map;

    protected String locationName;
    protected Long cardId;
    /**
     * Filled by subclasses from loaded rows; it stays null when the row has no retailer.
     */
    protected Long retailerId;

    /**
     * Created in onCreate on the main thread, so the fade runnable posted to it runs there too.
     */
    private Handler handler;

    /**
     * Set by startLocationFetch implementations; onDestroy stops it only while it is still
     * non-null.
     */
    protected SingleLocationFetcher locationFetcher;

    /**
     * Keyed by each fence row's server id; updateMarkers keeps it matched to what is drawn on the
     * map.
     */
    private final HashMap<String, MarkerEntry> markers = new HashMap<>();

    private static class MarkerEntry {
        GeoLocation location;
        Circle circle;
        Marker marker;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutResId());
        ButterKnife.bind(this);

        handler = new Handler();

        // After a configuration change, the fragment manager restores the tagged fragment, so a
        // new one is built only on a first launch. getMapAsync runs in both cases so that the
        // current instance receives onMapReady.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);

        if (mapFragment == null) {
            Location location = LocationServiceConnectionManager.getInstance(this).getLastKnownLocation();
            GoogleMapOptions googleMapOptions = new GoogleMapOptions();

            // Without a last known location, the map opens at its default camera; otherwise it
            // opens at zoom 15 with no tilt or bearing.
            if (location != null) {
                googleMapOptions.camera(new CameraPosition(new LatLng(location.getLatitude(), location.getLongitude()),
                        15f,
                        0f,
                        0f)
                );
            }
            googleMapOptions
                    .rotateGesturesEnabled(false)
                    .zoomGesturesEnabled(true)
                    .mapType(UserManager.getInstance(this).isShowSatelliteOnGeofenceMap()
                                    ? 4
                                    : 1
                    )
                    .tiltGesturesEnabled(false)
                    .scrollGesturesEnabled(true)
                    .mapToolbarEnabled(false)
                    .zOrderOnTop(false);


            mapFragment = MapFragment.newInstance(googleMapOptions);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fragment_holder, mapFragment, MAP_FRAGMENT_TAG);
            fragmentTransaction.commit();
        }

        mapFragment.getMapAsync(this);

    }

    protected abstract int getLayoutResId();

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (locationFetcher != null) {
            locationFetcher.stopLocating();
        }
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_geofence_map, menu);
        // Only one of the two items is shown: the one whose id matches the current state.
        if (UserManager.getInstance(this).isShowSatelliteOnGeofenceMap()) {
            menu.findItem(R.id.menu_item_satellite_off).setVisible(false);
        } else {
            menu.findItem(R.id.menu_item_satellite_on).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_item_satellite_on:
            case R.id.menu_item_satellite_off:
                // The satellite_on item is the one visible while satellite is on, so picking it
                // stores false. For example: satellite on, satellite_on shown, tap, b=false, map
                // type 1. Invalidating the menu reruns onCreateOptionsMenu, which swaps the
                // visible item.
                boolean b = item.getItemId() != R.id.menu_item_satellite_on;
                UserManager.getInstance(this).setShowSatelliteOnGeofenceMap(b);
                if (map != null) {
                    map.setMapType(b ? 4 : 1);
                }
                supportInvalidateOptionsMenu();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        LOG.debug("::onMapReady");

        this.map = googleMap;
        this.map.setOnCameraIdleListener(this);

        if (mPassThrough != null) {
            mPassThrough.bringToFront();
        }

        // Both hooks run only once the map is set, because subclasses move the camera and draw
        // markers on it.
        startLocationFetch();

        loadMarkers();
    }

    protected abstract void startLocationFetch();

    @Override
    public void onCameraIdle() {

    }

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
                    // The identity check stops an older animator's end callback from clearing a
                    // newer animator.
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

    /**
     * A running fade is cancelled first. ObjectAnimator.cancel also fires onAnimationEnd, which
     * sets the layout GONE, so the visibility below has to be set after the cancel. Removing the
     * pending runnable keeps a single timer, so true shows the tag for 2000 ms followed by a 300
     * ms fade.
     */
    protected void showMapTag(boolean value) {
        if (tagAnimator != null) {
            tagAnimator.cancel();
            tagAnimator = null;
        }

        mMapTagLayout.setAlpha(1f);
        handler.removeCallbacks(hideTagRunnable);
        if (value) {
            // show the tag, then fade it out after two seconds
            mMapTagLayout.setVisibility(View.VISIBLE);
            handler.postDelayed(hideTagRunnable, 2000L);
        } else {
            mMapTagLayout.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.map_center_icon)
    public void onClickMapCenterIcon() {
        showMapTag(true);
    }

    /**
     * Needs the map and a finished layout. For example, a centre view at window (500,800) that is
     * 40 px wide, inside a holder at (0,200), gives the point (520,600). The projection then maps
     * that point to a LatLng.
     */
    protected LatLng getCenterLatLng() {

        Projection projection = map.getProjection();

        int[] mapCenterIconLocation = new int[2];
        int[] fragmentLocation = new int[2];

        mMapCenter.getLocationInWindow(mapCenterIconLocation);
        findViewById(R.id.fragment_holder).getLocationInWindow(fragmentLocation);

        // horizontal middle and top edge of the center view, relative to the map fragment
        Point mapCenter = new Point(mapCenterIconLocation[0] - fragmentLocation[0] + mMapCenter.getWidth()/2,
                                    mapCenterIconLocation[1] - fragmentLocation[1]);

        LOG.debug("Saved point:{}", mapCenter);

        return projection.fromScreenLocation(mapCenter);
    }

    @Override
    public void onSuccess(GeoLocation geoLocation) {
        setResult(Activity.RESULT_OK);
        finish();
    }

    protected abstract void loadMarkers();

    /**
     * Exits before touching the map until the map is ready and the activity is started.
     */
    protected void updateMarkers(Cursor data) {
        if (map == null || !isStarted()) return;

        HashSet<String> toRemove = new HashSet<>();
        // Every drawn marker starts as a candidate for removal. Each row whose id is already drawn
        // is taken off the list and skipped, new rows are drawn, and leftovers are erased. For
        // example, with {A,B} drawn and rows B, C: B is kept, C is added, A is removed.
        toRemove.addAll(markers.keySet());

        if (data != null && data.moveToFirst()) {

            GeoLocation.ColumnIndexes indexes = new GeoLocation.ColumnIndexes(data);

            do {
                String serverId = data.getString(indexes.serverIdColumn);

                // markers that are already on the map are kept as they are
                if (toRemove.remove(serverId)) {
                    continue;
                }

                GeoLocation location = GeoLocation.fromCursor(data, indexes);
                MarkerOptions mo = new MarkerOptions();
                mo.title(location.getName());
                mo.position(location.getLatLng());

                CircleOptions co = new CircleOptions();
                co.center(location.getLatLng());
                co.radius(location.getRadius());
                // A translucent white fill, with alpha 0x44 out of 0xff.
                co.fillColor(0x44ffffff);

                Marker marker = map.addMarker(mo);
                // The circle is added only after its marker, so any stored entry always has a
                // marker to remove.
                if (marker != null) {
                    LOG.debug("Added map marker for GeoLocation:{}", location);
                    MarkerEntry markerEntry = new MarkerEntry();
                    markerEntry.location = location;
                    markerEntry.marker = marker;
                    markerEntry.circle = map.addCircle(co);
                    markers.put(serverId, markerEntry);
                }
            } while (data.moveToNext());
        }

        if (toRemove.size() > 0) {
            for (String id : toRemove) {
                MarkerEntry markerEntry = markers.get(id);
                if (markerEntry != null) {
                    markerEntry.marker.remove();
                    if (markerEntry.circle != null) {
                        markerEntry.circle.remove();
                    }
                }
                // The key is removed even when its entry is null.
                markers.remove(id);
            }
        }
    }
}
