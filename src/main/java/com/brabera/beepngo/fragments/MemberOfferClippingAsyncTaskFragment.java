/*
 * Clips or unclips member offers against the REST API in a background task and mirrors a
 * successful result into the local content provider. Callers build arguments with newClipArguments
 * or newUnclipArguments. The task reads those arguments and loads the offer's server id from local
 * tables; for clips it also loads the card's server and retailer ids. It then sends the request
 * and, on success, applies one batch that updates the offer row and the clip history. The outcome
 * is stored in the fragment's result, confirmationMessage, cardName, offerType and serverError
 * fields before deliverResult runs, and the getters expose it. Only result survives recreation,
 * and a restored result makes the task skip the request.
 */
package com.brabera.beepngo.fragments;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.bridatix.common.android.util.ui.AsyncTaskSupportFragment;
import com.brabera.beepngo.history.OfferClipHelper;
import com.brabera.beepngo.http.sync.SyncManager;
import com.brabera.beepngo.offers.OfferType;
import com.brabera.beepngo.protocol.CardData;
import com.brabera.beepngo.protocol.ClipMemberOfferRequestData;
import com.brabera.beepngo.protocol.ClipOfferResponseData;
import com.brabera.beepngo.protocol.BraberaRestApi;
import com.brabera.beepngo.protocol.BraberaRestApiFactory;
import com.brabera.beepngo.protocol.BraberaServerErrorException;
import com.brabera.beepngo.protocol.SimpleResponse;
import com.brabera.beepngo.protocol.UnclipOfferRequestData;
import com.brabera.beepngo.protocol.responsehandler.CardProtocolToDatabaseConverter;
import com.brabera.beepngo.provider.BeepNGoProviderContract;
import com.brabera.beepngo.provider.BeepNGoProviderContract.CardRetailerView;
import com.brabera.beepngo.provider.BeepNGoProviderContract.OfferClippedCardRetailerView;
import com.brabera.beepngo.provider.BeepNGoProviderContract.OfferTable;
import com.brabera.beepngo.utils.countly.OfferAnalytics;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemberOfferClippingAsyncTaskFragment extends AsyncTaskSupportFragment {
    private static final Logger LOG = LoggerFactory.getLogger(MemberOfferClippingAsyncTaskFragment.class);

    private static final String ARG_CLIP = "B_CLIP";
    private static final String ARG_OFFER_LOCAL_ID = "L_OFFER_LOCAL_ID";
    /**
     * No builder in this class sets this key; a non-zero single offer id overrides it.
     */
    private static final String ARG_OFFER_LOCAL_IDS = "L_OFFER_LOCAL_IDS";

    private static final String ARG_CARD_LOCAL_ID = "L_CARD_LOCAL_ID";

    /**
     * Only the Boolean result is saved; message, card name, offer type and server error are not
     * restored.
     */
    private static final String SAVE_STATE_RESULT = MemberOfferClippingAsyncTaskFragment.class.getName() + ".SAVE_STATE_RESULT";

    /**
     * Null means no request has finished; a non-null value both reports the outcome and makes a
     * new task return it without sending again.
     */
    private Boolean result = null;
    private String confirmationMessage = null;
    private String cardName = null;
    private OfferType offerType = null;
    private BraberaServerErrorException serverError = null;

    public static Bundle newClipArguments(long offerId) {
        // Card id 0 means no card: the key is left out, and the task reads it back as 0 by
        // default.
        return newClipArguments(offerId, 0l);
    }

    public static Bundle newClipArguments(long offerId, long cardId) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_CLIP, true);
        args.putLong(ARG_OFFER_LOCAL_ID, offerId);
        if (cardId != 0l) {
            args.putLong(ARG_CARD_LOCAL_ID, cardId);
        }

        return args;
    }

    public static Bundle newUnclipArguments(long offerId) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_CLIP, false);
        args.putLong(ARG_OFFER_LOCAL_ID, offerId);
        return args;
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);

        // A null result writes nothing, so onCreate's containsKey check keeps it null after
        // recreation.
        if (result != null) {
            outBundle.putBoolean(SAVE_STATE_RESULT, result);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey(SAVE_STATE_RESULT)) {
            result = savedInstanceState.getBoolean(SAVE_STATE_RESULT);
        }
    }

    @Override
    protected AsyncTask<Bundle, ?, ?> createTask() {
        // The application context is captured on the UI thread for the queries, API factory and
        // analytics run in the background.
        final Context appContext = this.getActivity().getApplicationContext();

        return new AsyncTask<Bundle, Object, Boolean>() {

            // Filled by loadClipData from local tables. This offerId is the server id sent in
            // requests, distinct from the loop's local offerId.
            private String offerId;
            private String cardServerId;
            private Long cardLocalId;
            private String retailerServerId;
            private String cardName;
            private OfferType offerType;

            @Override
            protected Boolean doInBackground(Bundle... params) {
                // A restored or earlier result short-circuits everything: no request, no batch and
                // no deliverResult, just that value returned.
                Boolean result = MemberOfferClippingAsyncTaskFragment.this.result;
                if (result == null) {
                    Bundle bundle = params[0];
                    boolean clip = bundle.getBoolean(ARG_CLIP);
                    long offerLocalId = bundle.getLong(ARG_OFFER_LOCAL_ID);
                    long[] offerLocalIds = bundle.getLongArray(ARG_OFFER_LOCAL_IDS);
                    long cardLocalId = bundle.getLong(ARG_CARD_LOCAL_ID, 0l);

                    try {
                        // Either a non-zero single id or an id array must be supplied; a single id
                        // is wrapped into a one-element array.
                        if (offerLocalId != 0) {
                            offerLocalIds = new long[1];
                            offerLocalIds[0] = offerLocalId;
                        }
                        int numOffers = offerLocalIds.length;
                        // Offers are sent and stored one at a time; result ends up as the last
                        // offer's outcome, and any thrown error stops the remaining offers.
                        for (int i = 0; i < numOffers; i++) {
                            long offerId = offerLocalIds[i];

                            ArrayList<ContentProviderOperation> ops = new ArrayList<>();

                            Long clipTime = null;

                            // Throws if the offer has no server id or a chosen card lacks its
                            // server or retailer id; the generic catch then sets result to false.
                            loadClipData(clip, offerId, cardLocalId);

                            BraberaRestApi api = BraberaRestApiFactory.getInstance(appContext);
                            SimpleResponse response;
                            if (clip) {
                                // The same timestamp goes to the server, the offer row and the
                                // clip history, so they agree.
                                clipTime = System.currentTimeMillis();
                                ClipMemberOfferRequestData clipRequest = new ClipMemberOfferRequestData();
                                // Card and retailer are sent only when a card was found; otherwise
                                // the clip is sent without a card.
                                if (!TextUtils.isEmpty(cardServerId)) {
                                    clipRequest.setCardId(cardServerId);
                                    clipRequest.setRetailerId(retailerServerId);
                                }
                                clipRequest.setId(this.offerId);
                                clipRequest.setClippedAt(clipTime);
                                response = api.clipOffer(clipRequest);
                            }
                            else {
                                UnclipOfferRequestData unclipRequest = new UnclipOfferRequestData();
                                unclipRequest.setId(this.offerId);
                                response = api.unclipOffer(unclipRequest);
                            }
                            MemberOfferClippingAsyncTaskFragment.this.cardName = cardName;
                            MemberOfferClippingAsyncTaskFragment.this.offerType = offerType;
                            // Either status counts as success; any other status leaves local data
                            // unchanged but still reaches the analytics below.
                            result = "success".equals(response.getStatus()) || "successInfo".equals(response.getStatus());
                            if (result) {
                                ContentProviderOperation.Builder opBuilder;

                                ContentValues values = new ContentValues();
                                // On unclip clipTime is null, so user_clipped_time is stored as
                                // null.
                                values.put("user_clipped", clip);
                                values.put("user_clipped_time", clipTime);
                                opBuilder = ContentProviderOperation.newUpdate(OfferTable.CONTENT_URI);

                                if (clip) {
                                    // The cast relies on clipOffer returning a
                                    // ClipOfferResponseData.
                                    ClipOfferResponseData clipResponse = (ClipOfferResponseData) response;
                                    CardData cardData = clipResponse.getCard();
                                    if (cardData != null) {
                                        // Card data returned with the clip becomes extra
                                        // operations in the same batch as the offer update.
                                        CardProtocolToDatabaseConverter.processCardData(
                                            ops, cardData, null);

                                    }
                                    MemberOfferClippingAsyncTaskFragment.this.confirmationMessage = clipResponse.getMessage();
                                    // Example: clipping with card id 42 stores 42; clipping
                                    // without a card stores 0.
                                    values.put("user_clipped_card_id", this.cardLocalId);
                                }
                                else {
                                    values.putNull("user_clipped_card_id");
                                }
                                opBuilder.withValues(values);
                                // The row is matched by the server offer id, not by the local row
                                // id.
                                opBuilder.withSelection("offer_id=?", new String[] {this.offerId});
                                ops.add(opBuilder.build());

                                // History operations join the same list, so offer, card and
                                // history changes go through one applyBatch call.
                                OfferClipHelper.clipOffer(getActivity(), ops, bundle.getLong(ARG_OFFER_LOCAL_ID), clip, clipTime);
                                BeepNGoProviderContract.applyBatch(appContext.getContentResolver(), ops, LOG);
                            }

                            // Analytics fires for every clip that got a response, success or not;
                            // a clip to a card also reports the card id.
                            if (clip) {
                                if (!TextUtils.isEmpty(cardServerId)) {
                                    OfferAnalytics.getInstance(appContext).reportSaveOffer(bundle.getLong(ARG_OFFER_LOCAL_ID), bundle.getLong(ARG_CARD_LOCAL_ID));
                                }
                                else {
                                    OfferAnalytics.getInstance(appContext).reportOfferSave(bundle.getLong(ARG_OFFER_LOCAL_ID));
                                }
                            }

                        }
                    }
                    catch (BraberaServerErrorException e) {
                        // The server error is kept so the host can read it through getServerError.
                        result = false;
                        MemberOfferClippingAsyncTaskFragment.this.serverError = e;

                        // these server error codes trigger a resync of the offers
                        if (e.errorCode >= 6002 && e.errorCode <= 6005) {
                            SyncManager.getInstance(appContext).syncOffers(false);
                        }
                    }
                    catch (RuntimeException e) {
                        // Runtime exceptions escape the task instead of being turned into a false
                        // result.
                        throw e;
                    }
                    catch (Exception e) {
                        LOG.error("Error setting clip of member offer to card.", e);
                        result = false;
                    }
                    // Stored on the fragment before deliverResult, so a host reading getClipResult
                    // then sees it.
                    MemberOfferClippingAsyncTaskFragment.this.result = result;
                    MemberOfferClippingAsyncTaskFragment.this.deliverResult();
                }

                return result;
            }

            // A clip reads the offer id and type from the offer table and the card details from
            // the card-retailer view. An unclip reads the offer id, card name and type from the
            // clipped-offer view. A missing row leaves the fields unchanged.
            private void loadClipData(boolean clip, long offerId, long cardId) throws Exception {
                //query offer only from local DB
                if (clip) {

                    Cursor cursor = appContext.getContentResolver().query(
                        ContentUris.withAppendedId(OfferTable.CONTENT_URI, offerId),
                        new String[]{"offer_id",
                            "offer_type"},
                        null,
                        null,
                        null
                    );
                    if (cursor != null) {
                        if ( cursor.moveToFirst() ) {
                            this.offerId = cursor.getString(0);
                            this.offerType = OfferType.fromProtocolValue(cursor.getString(1));
                        }
                        cursor.close();
                    }
                } else {
                    Cursor cursor = appContext.getContentResolver().query(
                            ContentUris.withAppendedId(OfferClippedCardRetailerView.CONTENT_URI, offerId),
                            new String[]{"offer_id", "card_name", "offer_type"},
                            null,
                            null,
                            null);
                    if (cursor != null) {
                        if ( cursor.moveToFirst() ) {
                            this.offerId = cursor.getString(0);
                            this.cardName = cursor.getString(1);
                            this.offerType = OfferType.fromProtocolValue(cursor.getString(2));
                        }
                        cursor.close();
                    }
                }

                //query card from local DB
                if (clip) {
                    // Card id 0 skips the card lookup, so cardServerId stays empty and the request
                    // goes out without a card.
                    this.cardLocalId = cardId;
                    if (this.cardLocalId != 0) {
                        Cursor cursor = appContext.getContentResolver().query(
                                ContentUris.withAppendedId(CardRetailerView.CONTENT_URI, this.cardLocalId),
                                new String[] { "server_id", "card_name", "retailer_server_id" },
                                null,
                                null,
                                null);
                        if (cursor != null) {
                            if ( cursor.moveToFirst() ) {
                                this.cardServerId = cursor.getString(0);
                                this.cardName = cursor.getString(1);
                                this.retailerServerId = cursor.getString(2);
                            }
                            cursor.close();
                        }
                    }
                }

                // These checks run after the queries, so a missing id stops the request before
                // anything is sent.
                if (TextUtils.isEmpty(this.offerId)){
                    throw new Exception("No Offer server id to send.");
                }

                // Only a chosen card (non-zero id) needs both a server id and a retailer id.
                if (clip && this.cardLocalId != 0 && (TextUtils.isEmpty(this.cardServerId) || TextUtils.isEmpty(this.retailerServerId))){
                    throw new Exception("Card server ID or Retailer server ID is empty.");
                }

                if (clip && this.cardLocalId == null) {
                    throw new Exception("Card local ID is null.");
                }
            }
        };
    }

    /**
     * Null until a request completes or a saved result is restored.
     */
    public Boolean getClipResult() {
        return this.result;
    }

    public String getConfirmationMessage() { return this.confirmationMessage; }

    public String getCardName() { return this.cardName; }

    public OfferType getOfferType() { return this.offerType; }

    /**
     * Read from the arguments, so it answers correctly even before the task has run.
     */
    public boolean isClipRequest() { return this.getArguments().getBoolean(ARG_CLIP, false); }

    public long getOfferLocalId() { return this.getArguments().getLong(ARG_OFFER_LOCAL_ID); }

    public BraberaServerErrorException getServerError() {
        return this.serverError;
    }

}
