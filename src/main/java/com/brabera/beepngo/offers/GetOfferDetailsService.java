/*
 * Downloads the full details of one offer, merges them into the local database, and refreshes
 * geofences if the set of retailer locations changed. Callers queue work through start, and
 * onHandleIntent handles each request on the IntentService worker thread. It resolves the offer's
 * server id from the local row and picks a position from either the user-chosen location or the
 * last known device location. It then calls the REST API and applies the converted rows as one
 * batch. Retailer-location counts taken before and after the batch decide whether geofences need
 * rebuilding, and a refresh event is posted whenever the caller asked for one, even if the fetch
 * failed.
 */
package com.brabera.beepngo.offers;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.location.Location;
import android.os.RemoteException;

import com.brabera.beepngo.bus.BusProvider;
import com.brabera.beepngo.geofence.GeofenceManager;
import com.brabera.beepngo.geofence.LocationServiceConnectionManager;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.BeepNGoProviderContract.OfferTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract.RetailerLocationTable;
import com.brabera.beepngo.protocol.BraberaRestApiFactory;
import com.brabera.beepngo.protocol.BraberaServerErrorException;
import com.brabera.beepngo.protocol.OfferData;
import com.brabera.beepngo.protocol.responsehandler.OfferProtocolToDatabaseConverter;
import com.brabera.beepngo.user.UserManager;
import com.brabera.beepngo.utils.NetworkUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;

import lombok.NonNull;

public class GetOfferDetailsService extends IntentService {
    private static final Logger LOG = LoggerFactory.getLogger(GetOfferDetailsService.class);

    private static final String OFFER_ID_EXTRA = GetOfferDetailsService.class.getName() + ".OFFER_ID";
    private static final String IS_REFRESH_EXTRA = GetOfferDetailsService.class.getName() + ".IS_REFRESH";

    /**
     * The id is appended to the local offer table URI in onHandleIntent, and 0 is treated as
     * missing, so callers must pass a nonzero id. isRefresh controls whether a completion event is
     * posted.
     */
    public static void start(@NonNull Context context, long serverId, boolean isRefresh) {
        if (context ==  null) throw new NullPointerException("context");
        Intent intent = new Intent(context, GetOfferDetailsService.class);
        intent.putExtra(OFFER_ID_EXTRA, serverId);
        intent.putExtra(IS_REFRESH_EXTRA, isRefresh);

        context.startService(intent);
    }

    public GetOfferDetailsService() {
        super("GetOfferDetailsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LOG.debug("onHandleIntent {}", intent);

        OfferData offerData = null;

        // Without a network connection the request is dropped, not retried. No refresh event is
        // posted, even when isRefresh was set.
        if (!NetworkUtils.isConnected(this)) {
            LOG.debug("Ignoring {} because not connected to network", intent);
            return;
        }

        if (intent != null) {
            // 0 doubles as the default for an absent extra.
            long serverId = intent.getLongExtra(OFFER_ID_EXTRA, 0);
            if (serverId == 0) {
                LOG.warn("No offer server id extra in intent {}", intent);
                return;
            }

            // The offer row is looked up by id, and its offer_id column supplies the server-side
            // id sent to the API.
            Cursor offerCursor = getContentResolver().query(ContentUris.withAppendedId(OfferTable.CONTENT_URI, serverId),
                    new String[]{"offer_id", "last_update"}, null, null, null);
            try {
                if (offerCursor != null && offerCursor.moveToFirst()) {
                    String offerServerId = offerCursor.getString(0);
                    offerCursor.getLong(1);

                    OfferLocationManager locationManager = OfferLocationManager.getInstance(this);
                    String latitude, longitude;
                    // If the user picked another location, its stored coordinates are sent.
                    // Otherwise the last known device position is used, and with no fix both
                    // values are null, so the request carries no position.
                    if (locationManager.getLocationType().equals(OfferLocationManager.LocationType.OTHER_LOCATION)) {
                        latitude = String.valueOf(locationManager.getOtherLocationLatitude());
                        longitude = String.valueOf(locationManager.getOtherLocationLongitude());
                    } else {
                        Location current = LocationServiceConnectionManager.getInstance(this).getLastKnownLocation();
                        if (current != null) {
                            latitude = Double.toString(current.getLatitude());
                            longitude = Double.toString(current.getLongitude());
                        } else {
                            latitude = null;
                            longitude = null;
                        }
                    }

                    boolean needsGeofenceRefresh = false;
                    try {
                        offerData = BraberaRestApiFactory.getInstance(this).getOfferDetails(offerServerId, latitude, longitude);
                        if (offerData != null) {
                            ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                            // Counts are taken around the batch so that changes processOfferData
                            // makes to retailer locations can be detected.
                            int[] beforeSync = countOffers(getContentResolver());
                            OfferProtocolToDatabaseConverter.processOfferData(this, operations, offerData, null);
                            BeepNGoProviderContract.applyBatch(getContentResolver(), operations, LOG);
                            int[] afterSync = countOffers(getContentResolver());

                            // Comparing both the count and the highest _id catches replacements as
                            // well as additions and removals. For example, before [3, 10] and
                            // after [3, 12] means one location was dropped and a new one inserted,
                            // so geofences are refreshed although the count is unchanged.
                            if (afterSync[0] != beforeSync[0] || afterSync[1] != beforeSync[1]) {
                                needsGeofenceRefresh = true;
                            }
                        }

                    } catch (BraberaServerErrorException e) {
                        LOG.warn("Trouble getting offer details for {}", serverId, e);
                    } catch (IOException e) {
                        LOG.warn("Trouble getting offer details for {}", serverId, e);
                    } catch (OperationApplicationException e) {
                        LOG.warn("Trouble getting offer details for {}", serverId, e);
                    } catch (RemoteException e) {
                        LOG.warn("Trouble getting offer details for {}", serverId, e);
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                        LOG.warn("Trouble getting offer details for {}", serverId, e);
                    } finally { // send out refreshEvent even when there is an exception

                        // The event carries null offerData when the API call failed or returned
                        // nothing, so subscribers must handle a null payload.
                        if (intent.getBooleanExtra(IS_REFRESH_EXTRA, false)) {
                            BusProvider.getInstance().post(new RefreshOfferCompleteEvent(offerData));
                        }
                    }

                    // Geofences are rebuilt only when locations changed and the user has
                    // location-based offers turned on.
                    if (needsGeofenceRefresh && UserManager.getInstance(this).isLocationOffersEnabled()) {
                        GeofenceManager.getInstance(this).refresh();
                    }
                } else {
                    LOG.warn("Could not find offer record with id {}", serverId);
                }
            } finally {
                if (offerCursor != null) offerCursor.close();
            }
        }
    }

    /**
     * Returns {number of retailer location rows with a server id, largest _id among them}. Both
     * stay 0 when the query returns no cursor or no row.
     */
    private int[] countOffers(ContentResolver contentResolver) {
        int[] counts = new int[2];
        counts[0] = 0;
        counts[1] = 0;

        Cursor counter = contentResolver.query(RetailerLocationTable.CONTENT_URI,
                new String[]{"COUNT(_id) AS _count", "MAX(_id) AS _max"}, "server_id IS NOT NULL", null, null);
        if (counter != null) {
            if (counter.moveToFirst()) {
                counts[0] = counter.getInt(0);
                counts[1] = counter.getInt(1);
            }
            counter.close();
        }
        return counts;
    }
}
