/*
 * Synchronizes the local content provider with the server in the background, running one job for
 * each intent action that reaches the wakeful worker. processIntent maps the action string to a
 * job. Upload jobs read pending rows from CardRetailerView, CardTable, BeamCountTable or
 * EventTable, send each row through the lazily created REST API, and then either delete the
 * handled rows or pass the server reply to a response handler. Download jobs fetch cards, brands,
 * retailers, categories, offers, retailer locations or the account, and hand the result to a
 * handler that writes it locally; five of them then post a SyncCompleteEvent on the bus. The
 * volatile destroyed flag, set in onDestroy, lets two upload loops stop early, and any IOException
 * escapes to processIntent, which logs it and drops the rest of that intent's work.
 */
package com.brabera.beepngo.http.sync;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.location.Location;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import org.apache.commons.lang3.StringUtils;
import com.bridatix.common.android.util.database.CursorUtils;
import com.bridatix.common.android.util.service.WakefulIntentService;
import com.brabera.beepngo.EnvironmentManager;
import com.brabera.beepngo.bus.BusProvider;
import com.brabera.beepngo.device.DeviceManager;
import com.brabera.beepngo.geofence.LocationServiceConnectionManager;
import com.brabera.beepngo.offers.OfferLocationManager;
import com.brabera.beepngo.protocol.BaseCardUploadData;
import com.brabera.beepngo.protocol.BeamRequestData;
import com.brabera.beepngo.protocol.BrandData;
import com.brabera.beepngo.protocol.CardData;
import com.brabera.beepngo.protocol.CategoryData;
import com.brabera.beepngo.protocol.LogEventRequestData;
import com.brabera.beepngo.protocol.BraberaErrorCode;
import com.brabera.beepngo.protocol.BraberaRestApi;
import com.brabera.beepngo.protocol.BraberaRestApiFactory;
import com.brabera.beepngo.protocol.BraberaServerErrorException;
import com.brabera.beepngo.protocol.NewCardUploadData;
import com.brabera.beepngo.protocol.OfferBeamRequestData;
import com.brabera.beepngo.protocol.RemoveCardRequestData;
import com.brabera.beepngo.protocol.RetailerData;
import com.brabera.beepngo.protocol.RetailerLocationResponseData;
import com.brabera.beepngo.protocol.UpdateCardUploadData;
import com.brabera.beepngo.protocol.UpdateUserRequestData;
import com.brabera.beepngo.protocol.UserData;
import com.brabera.beepngo.protocol.responsehandler.GetAllBrandsResponseHandler;
import com.brabera.beepngo.protocol.responsehandler.GetAllOffersStreamingResponseHandler;
import com.brabera.beepngo.protocol.responsehandler.GetAllRetailersResponseHandler;
import com.brabera.beepngo.protocol.responsehandler.GetCategoriesResponseHandler;
import com.brabera.beepngo.protocol.responsehandler.GetMyCardsResponseHandler;
import com.brabera.beepngo.protocol.responsehandler.GetRetailerLocationsResponseHandler;
import com.brabera.beepngo.protocol.responsehandler.SingleCardResponseHandler;
import com.brabera.beepngo.provider.BeepNGoProviderContract.BeamCountTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract.CardRetailerView;
import com.brabera.beepngo.provider.BeepNGoProviderContract.CardTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract.CurrentLocationTable;
import com.brabera.beepngo.provider.BeepNGoProviderContract.EventTable;
import com.brabera.beepngo.sync.ApiHttpClient;
import com.brabera.beepngo.user.SyncStatus;
import com.brabera.beepngo.user.UserManager;
import com.brabera.beepngo.utils.CommonUtils;
import com.brabera.beepngo.widgets.WidgetProvider;
import com.brabera.beepngo.widgets.WidgetProviderGrid;
import com.brabera.beepngo.widgets.WidgetProviderShortcut;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.mime.TypedFile;

public class BraberaSyncService extends WakefulIntentService {
	private static final Logger logger = LoggerFactory.getLogger(BraberaSyncService.class);

	/**
	 * Written by onDestroy and read by the worker loops in uploadCardBeams and uploadLogEvents
	 * between rows, so it is volatile and a pending batch can stop once the service is torn down.
	 */
	private volatile boolean destroyed;

	/**
	 * Cached REST client, filled on first use by getRestApi and reused by every job this service
	 * instance runs.
	 */
	private BraberaRestApi restApi;
    /**
     * Entry point for other components: builds an explicit intent for this service with the given
     * action and starts it through startWakefulService, which takes a wake lock for the intent so
     * the device can stay awake while the work is handed over. The action must be one of the
     * strings processIntent matches, or the intent does nothing.
     */
    public static void startSync(Context context, String action) {
		Intent intent = new Intent(context, BraberaSyncService.class);
		intent.setAction(action);
		WakefulBroadcastReceiver.startWakefulService(context, intent);
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy, so the location connection manager has
	 * a listener that asks for updates for as long as the service lives; every callback body is
	 * empty.
	 */
	private final LocationServiceConnectionManager.LocationListener connectionListener = new LocationServiceConnectionManager.LocationListener() {
		@Override
		public void onConnected(LocationServiceConnectionManager connectionManager) {
		}
		@Override
		public boolean wantsLocationUpdates() {
			return true;
		}
		@Override
		public void onLocationChanged(LocationServiceConnectionManager connectionManager, Location location) { }
		@Override
		public void onDisconnected(LocationServiceConnectionManager connectionManager) { }
		@Override
		public void onSuspended(LocationServiceConnectionManager connectionManager) { }
	};

	public BraberaSyncService() {
		super("BraberaSyncService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Registration happens once per service instance, and onDestroy removes the same listener
		// object, so the two calls stay paired.
		LocationServiceConnectionManager.getInstance(this).register(connectionListener);
	}

	@Override
	public void onDestroy() {
		// Set before the listener is unregistered and the superclass tears down, so a loop that is
		// still running sees the flag and stops at its next row.
		this.destroyed = true;
        LocationServiceConnectionManager.getInstance(this).unregister(connectionListener);
		super.onDestroy();
	}

	@Override
	protected void processIntent(Intent intent) {
		logger.debug("onHandleIntentInner: {}", CommonUtils.describeIntent(intent));
		// A null intent or an intent without an action is only logged and otherwise ignored.
		String action = intent != null ? intent.getAction() : null;
		if(action != null) {
			// Stays at -1 for any action string not listed below, and the second switch has no
			// case for -1, so unknown actions are silently skipped.
			int actionNum = -1;
			try {
				switch (action) {
					case "com.brabera.beepngo.ACTION_SYNC_UPDATES":
						actionNum = 0;
						break;
					case "com.brabera.beepngo.ACTION_SYNC_BRANDS":
						actionNum = 1;
						break;
					case "com.brabera.beepngo.ACTION_SYNC_CHECKOUT":
						actionNum = 2;
						break;
					case "com.brabera.beepngo.ACTION_SYNC_USER":
						actionNum = 3;
						break;
					case "com.brabera.beepngo.ACTION_SYNC_OFFERS":
						actionNum = 4;
						break;
					case "com.brabera.beepngo.ACTION_SYNC_CATEGORIES":
						actionNum = 5;
						break;
					case "com.brabera.beepngo.ACTION_SYNC_UPLOAD_CARD":
						actionNum = 6;
						break;
					case "com.brabera.beepngo.ACTION_SYNC_UPLOAD_CARD_BEAM":
						actionNum = 7;
						break;
					case "com.brabera.beepngo.ACTION_SYNC_UPLOAD_OFFER_BEAM":
						actionNum = 8;
						break;
					case "com.brabera.beepngo.ACTION_SYNC_UPLOAD_USER":
						actionNum = 9;
						break;
					case "com.brabera.beepngo.ACTION_SYNC_UPLOAD_DELETE_CARD":
						actionNum = 10;
						break;
					case "com.brabera.beepngo.ACTION_SYNC_RETAILERS":
						actionNum = 11;
						break;
					case "com.brabera.beepngo.ACTION_SYNC_LOG_EVENT_NOW":
						actionNum = 12;
						break;
					case "com.brabera.beepngo.ACTION_SYNC_LOG_EVENT":
						actionNum = 13;
						break;
					case "com.brabera.beepngo.ACTION_SYNC_LOCATIONS":
						actionNum = 14;
						break;
				}

				switch (actionNum) {
					case 0:
						// Combined upload pass: the five uploads run in this fixed order on the
						// same thread, so uploadCardBeams reads card rows only after uploadCards
						// has handled them. An IOException from any step skips all later steps.
						uploadCards();
						uploadCardBeams();
						uploadOfferBeams();
						uploadUserDetails();
						deleteCards();
						break;
					case 1:
						syncBrands();
						break;
					case 2:
						syncCards();
						break;
					case 3:
						syncAccount();
						break;
					case 4:
						syncOffers();
						break;
					case 5:
						syncCategories();
						break;
					case 6:
						uploadCards();
						break;
					case 7:
						uploadCardBeams();
						break;
					case 8:
						uploadOfferBeams();
						break;
					case 9:
						uploadUserDetails();
						break;
					case 10:
						deleteCards();
						break;
					case 11:
						syncRetailers();
						break;
					case 12:
						uploadLogEvents(true);
						break;
					case 13:
						uploadLogEvents(false);
						break;
					case 14:
						syncRetailerLocations();
						break;
				}
			} catch(IOException e) {
				logger.error("Network error while completing action:"+action, e);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service does not support binding; work arrives only through intents.
		return null;
	}

	/**
	 * Called by syncAccount after a fresh account fetch. If the registration id stored on the
	 * device differs from the one the server returned, the user is flagged for update and
	 * uploadUserDetails runs at once; StringUtils.equals treats two nulls as equal and a null
	 * against a value as different.
	 */
	private void checkGcmRegistration(UserData userData) throws IOException {
		final DeviceManager deviceManager = DeviceManager.getInstance(this);
		String lastUploadedRegistrationId = deviceManager.getGcmRegistrationId();
        if (!StringUtils.equals(lastUploadedRegistrationId, userData.getGcmRegistrationId())) {
            logger.debug("Upload New Reg Id" );
            // The flag must be set first, because uploadUserDetails does nothing unless
            // isShouldUpdateUser is true.
            UserManager.getInstance(this).setShouldUpdateUser(true);
            uploadUserDetails();
        }
	}

    /**
     * Wraps an image file for a multipart upload, returning null for a null file so the REST call
     * can omit that part.
     */
    private TypedFile createTypedFile(File imageFile) {
        TypedFile typedOutput = null;
        if (imageFile != null) {
            String type  = URLConnection.guessContentTypeFromName(imageFile.getPath());
            // A name that gives no guessable content type falls back to the generic binary type
            // rather than sending an empty type.
            if (TextUtils.isEmpty(type))
                type = "application/octet-stream";
            typedOutput = new TypedFile(type, imageFile);
        }
        return typedOutput;
    }


    /**
     * Uploads every card whose card_sync_status is 1 or 2 from CardRetailerView. Status 1 rows are
     * sent with uploadCard as new cards and status 2 rows with updateCard; each server reply goes
     * to SingleCardResponseHandler, which writes it back to the local card row. Per-card server
     * and batch errors are logged and the loop moves on, while an IOException ends the loop but
     * still runs the finally block.
     */
    private void uploadCards() throws IOException {
		final Cursor cursor = getContentResolver().query(CardRetailerView.CONTENT_URI, null,
				"card_sync_status IN (?,?)",
				new String[]{String.valueOf(1), String.valueOf(2)}
				,null);
        boolean needCardSync = false;
		try {
			if (cursor != null && cursor.moveToFirst()) {
                final BraberaRestApi restApi = this.getRestApi();
                do {
                    // Status 1 selects the new-card path throughout this iteration: the upload
                    // data class, the REST call, the serverId handed to the handler and the
                    // duplicate-card recovery below.
                    boolean newCard = CursorUtils.getInt(cursor, "card_sync_status") == 1;
                    final long id = CursorUtils.getLong(cursor, "_id");
                    final String serverId = CursorUtils.getString(cursor, "server_id");
                    try {
                        // Both data classes read their fields from the current cursor row, so they
                        // must be built before the cursor moves.
                        BaseCardUploadData cardData = newCard ?
                                new NewCardUploadData(cursor) : new UpdateCardUploadData(cursor);
                        CardData uploadedCardData;
                        Map<String, String> map = cardData.getMultiPartParams();
                        final TypedFile frontImageFile = createTypedFile(cardData.getFrontImageFileObject());
                        TypedFile backImageFile = createTypedFile(cardData.getBackImageFileObject());
                        // This JSON copy of the parameters and file paths exists only for the
                        // debug log below; a JSONException while building it is ignored and does
                        // not stop the upload.
                        JSONObject requestObject = new JSONObject();
                        try {
                            for(Map.Entry<String, String> entry : map.entrySet())
                                requestObject.put(entry.getKey(), entry.getValue());
                            if(frontImageFile != null)
                                requestObject.put("imageFile", frontImageFile.file().toString());
                            if(backImageFile != null)
                                requestObject.put("backImageFile", backImageFile.file().toString());
                        } catch(JSONException ignore) { }
                        logger.debug("Uploading card:{}", requestObject.toString());
                        if (newCard)
                            uploadedCardData = restApi.uploadCard(map, frontImageFile, backImageFile);
                        else
                            uploadedCardData = restApi.updateCard(map, frontImageFile, backImageFile);
                        // The handler targets the local row by its _id appended to the card URI;
                        // the serverId is passed only for new cards and is null for updates.
                        new SingleCardResponseHandler(ContentUris.withAppendedId(CardTable.CONTENT_URI, id),
                                newCard ? serverId : null, cardData.getFrontImageFileObject(),
                                cardData.getBackImageFileObject()).processResponse(this, uploadedCardData);
                    } catch(BraberaServerErrorException e) {
                        logger.error("Unable to upload card. Local: "+newCard+" ID:"+serverId, e);
                        // For a new card the server already holds, the local row with this
                        // server_id is deleted and a full card sync is scheduled, so the server
                        // copy replaces the local duplicate. Other server error codes leave the
                        // row in place to be tried again on a later run.
                        if ((e.errorCode == BraberaErrorCode.CARD_ALREADY_ADDED.code) && newCard) {
                            logger.debug("Deleting card after failure to upload. Card was already added to user's account.");
                            getContentResolver().delete(CardTable.CONTENT_URI, "server_id=?",
                                    new String[] { serverId });
                            needCardSync = true;
                        }
                    } catch(RemoteException|OperationApplicationException e) {
                        logger.error("Unable to upload card. Local: "+newCard+" ID:"+serverId, e);
                    }
                } while(cursor.moveToNext());
            }
		} finally {
			if (cursor != null) {
				cursor.close();
			}
            // Widgets are refreshed even if an IOException cut the loop short, so they reflect
            // whatever rows were written before the failure.
            logger.debug("uploadCards : Updating widget");
            WidgetProvider.refreshWidgets(this);
            WidgetProviderGrid.refreshWidgets(this);
            WidgetProviderShortcut.refreshWidgets(this);
            // syncCards runs here, inside finally, so the deleted duplicates are refilled from the
            // server in the same pass.
            if (needCardSync)
                syncCards();
		}
	}

    /**
     * Fetches locations for the retailers of the user's cards. The first row of
     * CurrentLocationTable supplies the coordinates, defaulting to 0,0 when the table is empty;
     * distinct retailer ids and the newest updated value come from CardRetailerView. The result is
     * stored by GetRetailerLocationsResponseHandler, and the position and timestamp used are saved
     * through SyncManager.
     */
    private void syncRetailerLocations() throws IOException {
        double lat = 0;
        double lng = 0;
        Cursor c = getContentResolver().query(CurrentLocationTable.CONTENT_URI, new String[] { "cur_loc_latitude", "cur_loc_longitude" }, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                lat = c.getDouble(0);
                lng = c.getDouble(1);
            }
            c.close();
        }
        // Rows are sorted by retailer_server_id so equal ids are adjacent, which lets the loop
        // below drop duplicates by comparing each id only with the one before it.
        c = getContentResolver().query(CardRetailerView.CONTENT_URI, new String[]{"retailer_server_id", "updated"}, "retailer_server_id IS NOT NULL", null, "retailer_server_id");
        List<String> retailerIds = new ArrayList<>();
        long lastUpdated = 0;
        if (c != null) {
            if (c.moveToFirst()) {
                String last = null;
                do {
                    String id = c.getString(0);
                    // Duplicate removal relies on the sort: for ids A, A, B the list becomes [A,
                    // B].
                    if (last == null || !last.equals(id)) {
                        retailerIds.add(id);
                        last = id;
                    }
                    // Tracked over every row, duplicates included, so for updated values 100, 250
                    // and 180 lastUpdated ends as 250.
                    lastUpdated = Math.max(lastUpdated, c.getLong(1));
                } while (c.moveToNext());
            }
            c.close();
        }
        try {
            // With no retailer ids no request is made and locs stays null; the handler then
            // receives null instead of an empty array.
            List<RetailerLocationResponseData> locs = retailerIds.size() > 0 ? getRestApi().getRetailerLocations(retailerIds, lat, lng) : null;
            new GetRetailerLocationsResponseHandler().processResponse(this, locs != null ? locs.toArray(new RetailerLocationResponseData[locs.size()]) : null);
            // Runs only after the handler returned without an exception, so a failed save is not
            // recorded as a completed location sync.
            SyncManager.getInstance(this).saveLocationSync(new LatLng(lat, lng), lastUpdated);
        } catch (BraberaServerErrorException ee) {
            logger.error("Error syncing retailer locations.", ee);
        } catch (OperationApplicationException | RemoteException ee) {
            logger.error("Error saving retailer locations.", ee);
        }
    }

    /**
     * Sends queued card beams, the BeamCountTable rows with card_type 1. A beam is sent only when
     * its card's server_id belongs to a card whose card_sync_status is not 1. Rows the server
     * accepts, or rejects with INVALID_CARD_ID, are deleted in one batch at the end; other
     * failures stay queued for a later run.
     */
    private void uploadCardBeams() throws IOException {
        HashSet<Long> idsToDelete = null;
        HashSet<String> uploadedCards = new HashSet<>();
        // Builds the set of server ids of cards not at status 1, which decides below which beams
        // may be sent.
        Cursor c = getContentResolver().query(CardTable.CONTENT_URI, new String[]{ "server_id" }, "card_sync_status!=?", new String[] { Integer.toString(1) }, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    uploadedCards.add(c.getString(0));
                } while (c.moveToNext());
            }
            c.close();
        }
        Cursor cursor = getContentResolver().query(BeamCountTable.CONTENT_URI, null, "card_type=?",
                new String[] { Integer.toString(1) }, null);
		try {
			// getCount is used instead of moveToFirst, so the cursor is still before the first row
			// and the while loop's moveToNext reaches row 0.
			if (cursor != null && cursor.getCount()>0) {
                logger.debug("informCardBeamSuccess Cursor count : " + cursor.getCount());
				idsToDelete = new HashSet<>();
                logger.debug("informCardBeamSuccess Cursor position : " + cursor.getPosition());
                final BraberaRestApi restApi = this.getRestApi();
				while(cursor.moveToNext()) {
					// Stops before the next network call once the service is destroyed; rows
					// already sent are still deleted by the finally block.
					if (destroyed) {
						break;
					}
                    // Rows whose card is still at status 1 are skipped and stay queued.
                    if (cursor.getInt(cursor.getColumnIndex("card_sync_status")) == 1) {
                        continue;
                    }
                    logger.debug("Cursor position : " + cursor.getPosition());
                    String id = cursor.getString(cursor.getColumnIndex("server_id"));
                    // A row with a null server_id or one not in the set is neither sent nor
                    // deleted, so it waits for a later run.
                    if (id != null && uploadedCards.contains(id)) {
                        BeamRequestData beamRequestData = new BeamRequestData();
                        beamRequestData.setBeamedAt(CursorUtils.getLong(cursor, "beamed_at"));
                        beamRequestData.setBeamStatus(CursorUtils.getString(cursor, "beam_status"));
                        beamRequestData.setId(id);
                        beamRequestData.setNumberAttempts(CursorUtils.getInt(cursor, "number_attempts"));
                        populateBeamLocation(beamRequestData, cursor);
                        try {
                            // Only an exact "success" status from the server marks the row for
                            // deletion; any other status leaves it queued.
                            if ("success".equals(restApi.beamCard(beamRequestData).getStatus())) {
                                idsToDelete.add(CursorUtils.getLong(cursor, "_id"));
                            }
                        } catch(BraberaServerErrorException e) {
                            logger.error("Unable to send card beam record. CardId:" + id, e);
                            // An invalid card id from the server means this beam can never be
                            // accepted, so its row is dropped rather than retried.
                            if(e.errorCode == BraberaErrorCode.INVALID_CARD_ID.code)
                                idsToDelete.add(CursorUtils.getLong(cursor, "_id"));
                        }
                    }
                }

			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// Deletion happens in finally so beams already accepted are removed even when an
			// IOException ended the loop, and they are not resent on the next run.
			if (idsToDelete != null && idsToDelete.size()>0) {
				getContentResolver().delete(BeamCountTable.CONTENT_URI, buildInClause("_id", idsToDelete), null);
			}
		}
	}

	/**
	 * Copies the beam location from the cursor into the request only when loc_accuracy is not
	 * null; otherwise longitude, latitude, accuracy and age stay unset. It is also called with
	 * offer beam data from uploadOfferBeams.
	 */
	private void populateBeamLocation(BeamRequestData beamRequestData, Cursor cursor) {
		int accuarcyIndex = cursor.getColumnIndex("loc_accuracy");
		if(!cursor.isNull(accuarcyIndex)) {
			beamRequestData.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
			beamRequestData.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
			beamRequestData.setLocationAccuracy(cursor.getDouble(accuarcyIndex));
			beamRequestData.setLocationAge(cursor.getLong(cursor.getColumnIndex("loc_age")));
		}
	}

	/**
	 * Sends queued offer beams, the BeamCountTable rows with card_type 0, each with its barcode,
	 * redeem count and retailer id. Rows the server accepts, or rejects with INVALID_OFFER_ID, are
	 * deleted together in finally; other failures stay queued. Unlike uploadCardBeams, this loop
	 * neither filters on card status nor checks the destroyed flag.
	 */
	private void uploadOfferBeams() throws IOException {
		final Cursor cursor = getContentResolver().query(BeamCountTable.CONTENT_URI, null, "card_type=?",
				new String[] { Integer.toString(0) }, null );
        HashSet<Long> beamCountRowsToDelete = null;
		try {
			// Do this only if we have some thing to beam
			if(cursor != null && cursor.getCount()>0) {
                logger.debug("Cursor count : "+cursor.getCount());

                beamCountRowsToDelete = new HashSet<>();
                final BraberaRestApi restApi = this.getRestApi();
                // The cursor starts before the first row, so moveToNext visits every row from the
                // first.
                while(cursor.moveToNext()) {
                    final OfferBeamRequestData offerBeamRequestDataDTO = new OfferBeamRequestData();
                    final String offerServerId = CursorUtils.getString(cursor, "server_id");
                    offerBeamRequestDataDTO.setId(offerServerId);
                    offerBeamRequestDataDTO.setBeamedAt(CursorUtils.getLong(cursor, "beamed_at"));
                    offerBeamRequestDataDTO.setBeamStatus(CursorUtils.getString(cursor, "beam_status"));
                    offerBeamRequestDataDTO.setNumberAttempts(CursorUtils.getInt(cursor, "number_attempts"));
                    offerBeamRequestDataDTO.setUserRedeemCount(CursorUtils.getInt(cursor, "user_redeem_count"));
                    offerBeamRequestDataDTO.setBarcodeType(CursorUtils.getString(cursor, "barcode_type"));
                    offerBeamRequestDataDTO.setBarcodeData(CursorUtils.getString(cursor, "barcode_data"));
                    offerBeamRequestDataDTO.setRetailerId(CursorUtils.getString(cursor, "retailer_server_id"));
                    populateBeamLocation(offerBeamRequestDataDTO, cursor);
                    try {
                        if ("success".equals(restApi.beamOffer(offerBeamRequestDataDTO).getStatus())) {
                            beamCountRowsToDelete.add(CursorUtils.getLong(cursor, "_id"));
                        }
                    } catch(BraberaServerErrorException e) {
                        logger.error("Unable to upload beam for Offer. id:"+offerServerId, e);
                        // An invalid offer id is dropped so the row is not retried forever; other
                        // error codes keep it queued.
                        if(e.errorCode == BraberaErrorCode.INVALID_OFFER_ID.code)
                            beamCountRowsToDelete.add(CursorUtils.getLong(cursor, "_id"));
                    }

                }
            }
		} finally {
			if(cursor != null) {
				cursor.close();
			}
            // The batch delete runs even after an IOException, removing only the rows already
            // handled.
            if(beamCountRowsToDelete != null && beamCountRowsToDelete.size() > 0) {
                getContentResolver().delete(BeamCountTable.CONTENT_URI, buildInClause("_id", beamCountRowsToDelete), null);
            }
		}
	}

    /**
     * Lazily fetches the REST client from the factory on first call and caches it in the field;
     * the service's jobs run on its worker thread, which they share with this cache.
     */
    private BraberaRestApi getRestApi() {
        if(this.restApi == null) {
            this.restApi = BraberaRestApiFactory.getInstance(this);
        }
        return this.restApi;
    }

	/**
	 * Uploads logged events from EventTable, one request per row, then deletes in one statement
	 * every row the server answered with "success". Rows that fail with a server or JSON error
	 * stay in the table for a later run.
	 */
	private void uploadLogEvents(boolean modifiedItems) throws IOException {
		// True limits the upload to events with type=1, used by ACTION_SYNC_LOG_EVENT_NOW; false
		// sends every stored event.
		final String selection = modifiedItems ? "type=1" : null;
        Cursor cursor = getContentResolver().query(EventTable.CONTENT_URI, null, selection, null, null);
        HashSet<Long> idsToDelete = null;
		try {
			if (cursor != null && cursor.moveToFirst()) {
                boolean continueSendingEvents = true;
                final BraberaRestApi restApi = this.getRestApi();
                idsToDelete = new HashSet<>();
                // LogEventRequestData reads the current row, so a malformed row throws
                // JSONException here and is skipped without stopping the loop.
                do {
                    try {
                        final LogEventRequestData logEventSyncData = new LogEventRequestData(cursor);
                        if ("success".equals(restApi.logEvent(logEventSyncData).getStatus())) {
                            idsToDelete.add(CursorUtils.getLong(cursor, "_id"));
                        }
                    } catch(BraberaServerErrorException e) {
                        logger.error("Could not upload log event.", e);
                    } catch (JSONException e) {
                        logger.error("Could not upload log event.", e);
                    }
                    continueSendingEvents = cursor.moveToNext();
                    // Checked after the cursor advances, so at most the event already in flight is
                    // sent after the service is destroyed.
                    if (this.destroyed) {
                        continueSendingEvents = false;
                    }
                } while (continueSendingEvents);
			}
		} finally {
            if(cursor != null) {
                cursor.close();
            }

			// Only successful uploads are removed, and the delete runs in finally so events sent
			// before an IOException are not sent twice.
			if(idsToDelete != null && idsToDelete.size() > 0) {
                getContentResolver().delete(EventTable.CONTENT_URI, buildInClause("_id", idsToDelete), null);
            }
		}
	}

	/**
	 * Joins the ids into an SQL IN clause with no bind arguments, for example column "_id" with
	 * ids 4 and 9 gives "_id IN (4,9)" in the set's iteration order. Callers only pass non-empty
	 * sets, since an empty one would give "_id IN ()".
	 */
	private String buildInClause(String column, HashSet<Long> ids) {
		final StringBuilder whereClause = new StringBuilder(column).append(" IN (");
		boolean first = true;
		for(Long id : ids) {
			if(first) {
				first = false;
			} else {
				whereClause.append(',');
			}
			// The values are appended as numbers from Long, so only digits and a minus sign can
			// enter the clause text.
			whereClause.append(id.longValue());
		}
		return whereClause.append(')').toString();
	}

    /**
     * Adds the headers needed on raw HTTP requests: gzip encoding always, AUTHTOKEN only when the
     * stored token is non-empty, and the device info JSON always.
     */
    private void addAuthHeaders(HttpUriRequest httpUriRequest) {
        final UserManager userManager = UserManager.getInstance(this);
        final DeviceManager deviceManager = DeviceManager.getInstance(this);

        httpUriRequest.addHeader("Accept-Encoding", "gzip");
        String authToken = userManager.getAuthToken();
        if(!TextUtils.isEmpty(authToken))
            httpUriRequest.addHeader("AUTHTOKEN", authToken);
        httpUriRequest.addHeader("DEVICEINFO", deviceManager.getDeviceInfoJson());
	}

	/**
	 * Downloads all retailers and hands them to GetAllRetailersResponseHandler; a null list
	 * becomes an empty array through toTypedArray. Server and batch errors are logged and the
	 * completion event is still posted, but an IOException leaves the method before the event.
	 */
	private void syncRetailers() throws IOException {
		final BraberaRestApi restApi = this.getRestApi();
        try {
            List<RetailerData> retailerDataList = restApi.getRetailers();
            new GetAllRetailersResponseHandler().processResponse(this, toTypedArray(retailerDataList, RetailerData.class));
        } catch (RemoteException e) {
            logger.error("Unable to sync Retailers.", e);
        } catch (OperationApplicationException e) {
            logger.error("Unable to sync Retailers.", e);
        } catch (BraberaServerErrorException e) {
            logger.error("Unable to sync Retailers.", e);
        }
		// Posted on the bus with the action string so listeners can tell which sync finished, even
		// when the server call failed.
		BusProvider.getInstance().post(new SyncCompleteEvent("com.brabera.beepngo.ACTION_SYNC_RETAILERS"));
	}

	/**
	 * Same flow as syncRetailers, for categories: fetch, store through
	 * GetCategoriesResponseHandler, log server or batch errors, then post the completion event
	 * unless an IOException escaped.
	 */
	private void syncCategories() throws IOException {
		final BraberaRestApi restApi = this.getRestApi();
        try {
            // Passes null as the only argument, which the REST call receives as an empty
            // parameter.
            List<CategoryData> categoryDataList = restApi.getCategories(null);
            new GetCategoriesResponseHandler().processResponse(this, toTypedArray(categoryDataList, CategoryData.class));
        } catch (RemoteException e) {
            logger.error("Unable to sync categories.", e);
        } catch (OperationApplicationException e) {
            logger.error("Unable to sync categories.", e);
        } catch (BraberaServerErrorException e) {
            logger.error("Unable to sync categories.", e);
        }
        BusProvider.getInstance().post(new SyncCompleteEvent("com.brabera.beepngo.ACTION_SYNC_CATEGORIES"));
	}

	/**
	 * Streams the full offer list into the database through GetAllOffersStreamingResponseHandler,
	 * then tells SyncManager which position the offers were fetched for. With OTHER_LOCATION the
	 * stored coordinates go into the URL as query parameters; otherwise the last known device
	 * location is only reported to SyncManager and the URL carries no coordinates.
	 */
	private void syncOffers() throws IOException {
        try {
            LatLng latLng = null;

            OfferLocationManager locationManager = OfferLocationManager.getInstance(this);
            Double latitude = null;
            Double longitude = null;
            // Chooses the coordinates: the user-chosen location, or the last known device
            // location, which may be null and then leaves both values null.
            if(locationManager.getLocationType().equals(OfferLocationManager.LocationType.OTHER_LOCATION)) {
                latitude = locationManager.getOtherLocationLatitude();
                longitude = locationManager.getOtherLocationLongitude();
            } else {
                LocationServiceConnectionManager locationServiceConnectionManager = LocationServiceConnectionManager.getInstance(this);
                final Location lastKnownLocation = locationServiceConnectionManager.getLastKnownLocation();
                if(lastKnownLocation != null) {
                    latitude = lastKnownLocation.getLatitude();
                    longitude = lastKnownLocation.getLongitude();
                }
            }
            String url = EnvironmentManager.getInstance(this).getEnvironment().apiBaseUrl + "/v2/offers/all";
            // For example, a base URL plus "/v2/offers/all?latitude=52.1&longitude=4.3" when the
            // user picked another location.
            if(locationManager.getLocationType().equals(OfferLocationManager.LocationType.OTHER_LOCATION)) {
                url += "?latitude="+latitude+"&longitude="+longitude;
            }
            HttpGet httpGet = new HttpGet(url);
            addAuthHeaders(httpGet);
            long startTime = System.currentTimeMillis();
            // This request goes through ApiHttpClient, not restApi, so the auth headers are
            // added by hand above.
            ApiHttpClient.getInstance(this).executeStreaming(httpGet, new GetAllOffersStreamingResponseHandler(this));
            logger.debug("Stream offers total time: {} ms", System.currentTimeMillis() - startTime);

            // Reports a LatLng only when both coordinates are known; otherwise latLng, which is
            // never assigned, passes null.
            SyncManager.getInstance(this).onOffersLocationUpdated(latitude != null && longitude != null ? new LatLng(latitude, longitude) : latLng);
        } catch (RemoteException e) {
            logger.error("Unable to sync offers.", e);
        } catch (OperationApplicationException e) {
            logger.error("Unable to sync offers.", e);
        } catch (BraberaServerErrorException e) {
            logger.error("Unable to sync offers.", e);
        }
        // Posted after both success and caught errors, but not when an IOException left the
        // method.
        BusProvider.getInstance().post(new SyncCompleteEvent("com.brabera.beepngo.ACTION_SYNC_OFFERS"));
	}

	/**
	 * Same flow as syncRetailers, for brands: fetch, store through GetAllBrandsResponseHandler,
	 * log server or batch errors, then post the completion event.
	 */
	private void syncBrands() throws IOException {
		final BraberaRestApi restApi = this.getRestApi();
        try {
            List<BrandData> brandDataList = restApi.getBrands();
            new GetAllBrandsResponseHandler().processResponse(this, toTypedArray(brandDataList, BrandData.class));
        } catch (RemoteException e) {
            logger.error("Unable to sync brands.", e);
        } catch (OperationApplicationException e) {
            logger.error("Unable to sync brands.", e);
        } catch (BraberaServerErrorException e) {
            logger.error("Unable to sync brands.", e);
        }
		BusProvider.getInstance().post(new SyncCompleteEvent("com.brabera.beepngo.ACTION_SYNC_BRANDS"));
	}

    /**
     * Converts the REST list to an array of the given class for the response handlers, returning
     * an empty array rather than null when the server sent no list.
     */
    private <T> T[] toTypedArray(List<T> list, Class<T> clazz) {
        //noinspection unchecked
        return list == null ? (T[]) Array.newInstance(clazz, 0) : list.toArray((T[]) Array.newInstance(clazz, list.size()));
    }

    /**
     * Downloads the user's cards and stores them through GetMyCardsResponseHandler. On success the
     * status becomes SYNC_DONE and the SyncManager card timer is reset; on a caught failure it
     * stays SYNC_FAILED. Widgets, the stored status and the completion event are updated in both
     * cases.
     */
    private void syncCards() throws IOException {
        BraberaRestApi restApi = this.getRestApi();
        SyncStatus status = SyncStatus.SYNC_FAILED;
        try {
            List<CardData> cardDataList = restApi.getMyCards();
            new GetMyCardsResponseHandler().processResponse(this, toTypedArray(cardDataList, CardData.class));
            status = SyncStatus.SYNC_DONE;
            SyncManager.getInstance(this).resetCardsTimer();
        } catch (RemoteException|IOException|OperationApplicationException e) {
            logger.error("Unable to sync cards.", e);
        }
        WidgetProvider.refreshWidgets(this);
        WidgetProviderGrid.refreshWidgets(this);
        WidgetProviderShortcut.refreshWidgets(this);
        // Stored after the widgets refresh and before the event is posted, so a listener reacting
        // to the event reads the new status.
        UserManager.getInstance(this).setCardsSyncStatus(status);
        BusProvider.getInstance().post(new SyncCompleteEvent("com.brabera.beepngo.ACTION_SYNC_CHECKOUT"));
    }

    /**
     * Fetches the account and applies it through UserManager, then checks whether the device's
     * registration id must be uploaded. A null account is ignored; server errors are logged.
     */
    private void syncAccount() throws IOException {
		final BraberaRestApi restApi = this.getRestApi();

        try {
            final UserManager userManager = UserManager.getInstance(this);
            // The token is taken before the request and handed to updateFromServer along with the
            // reply.
            int token = userManager.nextToken();
            final UserData userData = restApi.getUserAccount(null);
            if (userData != null) {
                userManager.updateFromServer(userData, token);
                checkGcmRegistration(userData);
            }
        } catch (BraberaServerErrorException e) {
            logger.error("Unable to fetch account info.", e);
        }
	}

    /**
     * Uploads user details to server.
     */
    private  void uploadUserDetails() throws IOException {
        // Runs only when the update flag is set, which checkGcmRegistration and other callers do
        // beforehand. It sends the profile fields and the device's current registration id; the
        // flag is cleared only when the server returns user data.
        final UserManager userManager = UserManager.getInstance(this);
        if (userManager.isShouldUpdateUser()) {
            final DeviceManager deviceManager = DeviceManager.getInstance(this);
            final BraberaRestApi restApi = this.getRestApi();
            final String gcmRegistrationId = deviceManager.getGcmRegistrationId();

            UpdateUserRequestData updateUserRequestData = new UpdateUserRequestData();
            updateUserRequestData.setAgeRange(userManager.getAgeRange().name());
            updateUserRequestData.setCountry(userManager.getCountryCode());
            updateUserRequestData.setFirstName(userManager.getFirstName());
            updateUserRequestData.setLastName(userManager.getLastName());
            updateUserRequestData.setPostalCode(userManager.getPostalCode());
            updateUserRequestData.setGender(userManager.getGender().name());
            updateUserRequestData.setGcmRegistrationId(gcmRegistrationId);
            updateUserRequestData.setPhoneNumber(userManager.getPhoneNumber());


            logger.debug("Upload New Registeration Id : " + gcmRegistrationId);
            logger.debug("Upload To User Id : " + userManager.getUserId());

            try {
                // As in syncAccount, the token is taken before the request and passed to
                // updateFromServer with its reply.
                int token = userManager.nextToken();
                UserData data = restApi.updateUser(updateUserRequestData );
                if(data != null) {
                    userManager.updateFromServer(data, token);
                    // Cleared only after a non-null reply, so a failed upload keeps the flag set
                    // and the next run tries again.
                    userManager.setShouldUpdateUser(false);
                }
            } catch(BraberaServerErrorException e) {
                logger.error("Failed up upload user details.", e);
            }
            // Runs after the try block, so the registration id is recorded on the device even when
            // the server returned an error or no data.
            deviceManager.setServerGcmRegistrationId(gcmRegistrationId);
        }
    }

	/**
	 * Removes on the server every card whose card_sync_status is 3, then deletes those rows
	 * locally in one batch. A row is deleted locally when the server answers "success" or reports
	 * INVALID_CARD_ID; other failures keep it at status 3 for a later run.
	 */
	private void deleteCards() throws IOException {
        HashSet<Long> cardsToDelete = null;
        Cursor cursor = getContentResolver().query(CardTable.CONTENT_URI, null, "card_sync_status=?",
                new String[]{String.valueOf(3)}, null);
        try {
            if(cursor != null && cursor.getCount()>0) {
                final BraberaRestApi restApi = this.getRestApi();
                // The column index is looked up once, since it is the same for every row of this
                // cursor.
                final int idColumnIndex = cursor.getColumnIndex("server_id");
                cardsToDelete = new HashSet<>();
                while(cursor.moveToNext()) {
                    final String serverId = cursor.getString(idColumnIndex);
                    RemoveCardRequestData removeCardRequestData = new RemoveCardRequestData();
                    removeCardRequestData.setId(serverId);
                    try {
                        if ("success".equals(restApi.removeCard(removeCardRequestData).getStatus())) {
                            cardsToDelete.add(CursorUtils.getLong(cursor, "_id"));
                        }
                    } catch(BraberaServerErrorException e) {
                        logger.error("Unable to delete card! Server id:" + serverId, e);
                        // The server does not know this card id, so there is nothing left to
                        // remove remotely and the local row is dropped.
                        if (e.errorCode == BraberaErrorCode.INVALID_CARD_ID.code) {
                            cardsToDelete.add(CursorUtils.getLong(cursor, "_id"));
                        }
                    }
                }
            }
        } finally {
            if(cursor != null)
                cursor.close();

            // Runs in finally so cards already removed on the server are also removed locally even
            // if an IOException stopped the loop.
            if(cardsToDelete != null && cardsToDelete.size()>0)
                getContentResolver().delete(CardTable.CONTENT_URI, buildInClause("_id", cardsToDelete), null);
        }
    }
}
