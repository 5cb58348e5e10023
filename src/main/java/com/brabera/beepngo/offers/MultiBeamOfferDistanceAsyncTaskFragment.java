/*
 * Computes, on a background thread, the shortest distance from the device's last known location to
 * any located row of one retailer, for each requested offer. The result is then handed back to the
 * hosting fragment. createArguments builds the Bundle of retailer id and offer ids that
 * computeDistances reads as its first parameter. createTask builds an AsyncTask: doInBackground
 * queries the offer/retailer-location view, and onPostExecute stores the map, sets the loaded flag
 * and calls deliverResult. Callers should check isDistancesLoaded before reading getDistances.
 */
package com.brabera.beepngo.offers;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.bridatix.common.android.util.ui.AsyncTaskSupportFragment;
import com.brabera.beepngo.geofence.GeoUtils;
import com.brabera.beepngo.geofence.LocationServiceConnectionManager;
import com.brabera.beepngo.provider.BeepNGoProviderContract;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment that loads, for each offer of a retailer, the distance from the current location
 * to the nearest location of that retailer.
 */
public class MultiBeamOfferDistanceAsyncTaskFragment extends AsyncTaskSupportFragment {

    public static final String ARG_OFFER_LOCAL_IDS = "com.brabera.beepngo.offers.MultiBeamOfferDistanceAsyncTaskFragment.ARG_OFFER_LOCAL_IDS";
    public static final String ARG_RETAILER_LOCAL_ID = "com.brabera.beepngo.offers.MultiBeamOfferDistanceAsyncTaskFragment.ARG_RETAILER_LOCAL_ID";

    /**
     * Maps offer local id to distance in meters to that offer's nearest retailer location; offers
     * with no located row have no entry. It is null until the task publishes.
     */
    private Map<Long, Double> distances;
    /**
     * Set only in publishDistances, so it stays false while the task is still running.
     */
    private boolean distancesLoaded = false;

    /**
     * Returns null before the task has finished, so check isDistancesLoaded first.
     */
    public Map<Long, Double> getDistances() {
        return this.distances;
    }

    public boolean isDistancesLoaded() {
        return this.distancesLoaded;
    }

    /**
     * The task reads both keys from this Bundle, so each key must be present.
     */
    public static Bundle createArguments(long retailerId, long[] offerIds) {
        final Bundle arguments = new Bundle();
        arguments.putLong(ARG_RETAILER_LOCAL_ID, retailerId);
        arguments.putLongArray(ARG_OFFER_LOCAL_IDS, offerIds);
        return arguments;
    }

    @Override
    protected AsyncTask<Bundle, ?, ?> createTask() {
        // The application context is taken here, on the calling thread, so the background work
        // does not call getActivity later.
        final Context context = getActivity().getApplicationContext();
        return new AsyncTask<Bundle, Object, Object> (){

            @Override
            protected Object doInBackground(Bundle... params) {
                return computeDistances(params);
            }

            @Override
            protected void onPostExecute(Object distances) {
                // The unchecked cast holds because computeDistances always returns a HashMap,
                // empty rather than null.
                publishDistances((Map<Long, Double>)distances);
            }

            // Builds one best distance per offer by scanning every located row of the retailer's
            // offers and keeping the minimum per offer.
            protected Map<Long, Double> computeDistances(Bundle... params) {
                Bundle args = params[0];
                Map<Long, Double> distances;
                LatLng storeLatLng;
                // Returned empty when there is no known location, and still published with the
                // loaded flag set.
                distances = new HashMap<Long, Double>();

                final Location location = LocationServiceConnectionManager.getInstance(context)
                        .getLastKnownLocation();
                if (location != null) {
                    final long[] orderedIds = args.getLongArray(ARG_OFFER_LOCAL_IDS);
                    // Sorting lets binarySearch find each id, and it makes distanceArray's slots
                    // line up with the sorted ids when the map is built.
                    Arrays.sort(orderedIds); // need to sort to binary search on it

                    // Parallel to orderedIds; null means no distance has been found yet for that
                    // offer.
                    final Double[] distanceArray = new Double[orderedIds.length];
                    int index;
                    final StringBuilder selection = new StringBuilder();

                    // The retailer id is a bound argument, while the numeric offer ids are written
                    // straight into the IN list.
                    selection.append("retailer_id").append("=? AND ")
                            .append("retailer_location_server_id").append(" IS NOT NULL AND ")
                            .append("_id").append(" IN (");
                    // Example: ids {7, 3} sort to {3, 7} and give "_id IN (3,7)".
                    for (int i = 0; i < orderedIds.length; i++) {
                        if (i > 0) {
                            selection.append(',');
                        }
                        selection.append(orderedIds[i]);
                    }
                    selection.append(')');
                    // Ordering by _id groups each offer's rows together, so the binary search runs
                    // once per offer rather than once per row.
                    Cursor cursor = context.getContentResolver().query(
                            BeepNGoProviderContract.OfferRetailerLocationView.CONTENT_URI,
                            null,
                            selection.toString(),
                            new String[] { Long.toString(args.getLong(ARG_RETAILER_LOCAL_ID)) },
                            "_id");
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            // -1 never equals a real offer id here, so the first row always
                            // triggers a lookup.
                            long currentOffer = -1L;
                            index = -1;
                            // The scale depends only on the current latitude, so it is built once
                            // for all rows.
                            final GeoUtils.GeoScale scale = GeoUtils.createScale(location.getLatitude());
                            LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                            final int idIndex = cursor.getColumnIndexOrThrow("_id");
                            final int latIndex = cursor.getColumnIndexOrThrow("retailer_location_latitude");
                            final int lonIndex = cursor.getColumnIndexOrThrow("retailer_location_longitude");
                            do {
                                long offerId = cursor.getLong(idIndex);
                                if (offerId != currentOffer) {
                                    currentOffer = offerId;
                                    index = Arrays.binarySearch(orderedIds, currentOffer);
                                }

                                storeLatLng = new LatLng(cursor.getDouble(latIndex), cursor.getDouble(lonIndex));
                                double distance = GeoUtils.distanceMeters(scale, storeLatLng, currentLatLng);
                                // Keeps the minimum; for example, rows at 120 m and then 80 m for
                                // one offer leave 80 m.
                                if ((distanceArray[index] == null ||
                                        distanceArray[index] > distance)) {

                                    distanceArray[index] = distance;

                                }

                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }
                    // Only offers with a distance go into the map.
                    for (int i = 0; i < orderedIds.length; i++ ) {
                        if (distanceArray[i] != null) {
                            distances.put(orderedIds[i], distanceArray[i]);
                        } // else no location was found for the offer
                    }
                }
                return distances;
            }

            // Runs on the main thread through onPostExecute; the flag is set before deliverResult
            // so the receiver sees the loaded state.
            protected void publishDistances(final Map<Long, Double> distances) {
                MultiBeamOfferDistanceAsyncTaskFragment.this.distances = distances;
                MultiBeamOfferDistanceAsyncTaskFragment.this.distancesLoaded = true;
                MultiBeamOfferDistanceAsyncTaskFragment.this.deliverResult();
            }
        };
    }
}
