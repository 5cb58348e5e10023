/*
 * Fetches a redemption code for one offer at one retailer location in the background and stores it
 * locally. The task reads the offer's server-side ids from the offer/retailer/location view and
 * asks the REST API for a code. It then writes the code into the offer row and records the outcome
 * in fields that the hosting screen reads through the getters after deliverResult. The three-state
 * success flag is the main shared state: null until an attempt finishes with a matching row, then
 * true or false. It is also the only value that survives a saved instance state.
 */
package com.brabera.beepngo.offers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bridatix.common.android.util.database.CursorUtils;
import com.bridatix.common.android.util.ui.AsyncTaskSupportFragment;
import com.brabera.beepngo.provider.BeepNGoProviderContract.OfferRetailerLocationView;
import com.brabera.beepngo.provider.BeepNGoProviderContract.OfferTable;
import com.brabera.beepngo.protocol.BraberaRestApiFactory;
import com.brabera.beepngo.protocol.BraberaServerErrorException;
import com.brabera.beepngo.protocol.OfferCodeRequestData;
import com.brabera.beepngo.protocol.OfferCodeResponseData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;

public class GetOfferCodeAsyncTaskFragment extends AsyncTaskSupportFragment {
    private static final Logger LOG = LoggerFactory.getLogger(GetOfferCodeAsyncTaskFragment.class);

    private static final String SAVE_STATE_RESULT_KEY = GetOfferCodeAsyncTaskFragment.class.getName() + ".SAVE_STATE_RESULT";
    /**
     * Null means no outcome yet, including when no matching lookup row was found. True only after
     * the code was stored in at least one offer row.
     */
    private Boolean success = null;
    /**
     * Set only on success and not saved in onSaveInstanceState, so after a recreation success may
     * be true while this is still null.
     */
    private String offerCode = null;
    private String unusedText = null;


    /**
     * Set only for BraberaServerErrorException. An IOException fails with this left null.
     */
    private BraberaServerErrorException serverError;

    public Boolean getSuccess() {
        return success;
    }

    public String getOfferCode() {
        return offerCode;
    }

    public BraberaServerErrorException getServerError() {
        return serverError;
    }

    /**
     * The offer id stays a long for building content URIs. Retailer and location ids are stored as
     * strings because they go straight into the query's selection arguments.
     */
    public static GetOfferCodeAsyncTaskFragment newInstance(long offerId, long retailerId, long locationId) {
        GetOfferCodeAsyncTaskFragment result = new GetOfferCodeAsyncTaskFragment();
        Bundle args = new Bundle();

        args.putLong("EXTRA_OFFER_ID", offerId);
        args.putString("EXTRA_RETAILER_ID", Long.toString(retailerId));
        args.putString("EXTRA_LOCATION_ID", Long.toString(locationId));

        result.setArguments(args);
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a finished result is saved. A null success leaves the key absent, which onCreate
        // relies on to keep the field null.
        if (success != null) {
            outState.putBoolean(SAVE_STATE_RESULT_KEY, success);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey(SAVE_STATE_RESULT_KEY)) {
            // restore the success value
            success = savedInstanceState.getBoolean(SAVE_STATE_RESULT_KEY);
        }
    }

    @Override
    protected AsyncTask<Bundle, ?, ?> createTask() {
        // The application context is captured so the background task does not hold the activity,
        // which may be destroyed while the request runs.
        final Context context = getActivity().getApplicationContext();

        return new AsyncTask<Bundle, Void, Boolean> () {
            @Override
            protected Boolean doInBackground(Bundle... params) {
                Bundle args = params[0];

                // The offer id is appended to the view URI, and the retailer and location ids
                // narrow the rows. The first row is therefore the one for this exact offer,
                // retailer and location combination.
                Uri retailerOfferLocationUri = ContentUris.withAppendedId(OfferRetailerLocationView.CONTENT_URI,
                        args.getLong("EXTRA_OFFER_ID"));
                String[] retailerOfferLocationIdArgs = new String[] {
                        args.getString("EXTRA_RETAILER_ID"),
                        args.getString("EXTRA_LOCATION_ID")
                };

                Cursor cursor = context.getContentResolver()
                        .query(retailerOfferLocationUri, null, "retailer_id=? AND retailer_location_id=?",
                                retailerOfferLocationIdArgs, null);
                try {
                    // With no matching row nothing is requested. Success keeps its previous value
                    // (null on a fresh fragment), and the task still delivers and returns that
                    // value.
                    if (cursor != null && cursor.moveToFirst()) {
                        OfferCodeRequestData requestData = new OfferCodeRequestData();
                        // The request uses the server-side ids read from the row, not the local
                        // ids from the arguments.
                        requestData.setId(CursorUtils.getString(cursor, "offer_id"));
                        requestData.setRetailerId(CursorUtils.getString(cursor, "retailer_server_id"));
                        requestData.setLocationId(CursorUtils.getString(cursor, "retailer_location_server_id"));

                        OfferCodeResponseData responseData;
                        try {
                            responseData = BraberaRestApiFactory.getInstance(context).getOfferCode(requestData);

                            ContentValues cvs = new ContentValues();
                            cvs.put("offer_code", responseData.getOfferCode());
                            // The code is stored under the local offer id from the arguments.
                            // Success depends on the update touching a row, so a code that could
                            // not be saved counts as failure and is not exposed through
                            // getOfferCode.
                            int numberOfUpdatedRows = context.getContentResolver()
                                    .update(ContentUris.withAppendedId(OfferTable.CONTENT_URI, args.getLong("EXTRA_OFFER_ID")),
                                            cvs, null, null);

                            if (numberOfUpdatedRows > 0) {
                                offerCode = responseData.getOfferCode();
                                success = true;
                            } else {
                                success = false;
                            }

                        } catch (BraberaServerErrorException e) {
                            e.printStackTrace();
                            // A server error keeps the exception for the caller to inspect. The
                            // IOException branch below fails with serverError left as it was.
                            serverError = e;
                            success = false;
                        } catch (IOException e) {
                            e.printStackTrace();
                            success = false;
                        }
                    }

                    // The result is published from the background thread before returning, and
                    // before the finally block closes the cursor.
                    deliverResult();    // delivering the result during a runInBackground task
                    return success;
                } finally {
                    if (cursor != null) cursor.close();
                }
            }
        };
    }
}
