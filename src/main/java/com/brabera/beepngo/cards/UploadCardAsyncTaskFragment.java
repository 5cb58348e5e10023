/*
 * Uploads one card's data and its front and back images to the server on a background task hosted
 * by an AsyncTaskSupportFragment. A NewCardUploadData is sent as a new card, and any other
 * BaseCardUploadData as an update. A non-null reply is stored locally by
 * SingleCardResponseHandler, which supplies the server and local ids. The outcome, the ids and any
 * upload error are kept in fields, and the host reads them through the getters once deliverResult
 * has been called.
 */
package com.brabera.beepngo.cards;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.bridatix.common.android.util.ui.AsyncTaskSupportFragment;
import com.brabera.beepngo.protocol.BaseCardUploadData;
import com.brabera.beepngo.protocol.CardData;
import com.brabera.beepngo.protocol.BraberaRestApi;
import com.brabera.beepngo.protocol.BraberaRestApiFactory;
import com.brabera.beepngo.protocol.BraberaServerErrorException;
import com.brabera.beepngo.protocol.NewCardUploadData;
import com.brabera.beepngo.protocol.responsehandler.SingleCardResponseHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;

import retrofit.mime.TypedFile;

public class UploadCardAsyncTaskFragment extends AsyncTaskSupportFragment {
    private static final Logger logger = LoggerFactory.getLogger(UploadCardAsyncTaskFragment.class);

    private static final String ARG_CARD_UPLOAD_DATA = "com.brabera.beepngo.cards.UploadNewCardAsyncTaskFragment.ARG_CARD_UPLOAD_DATA";
    private String serverId;
    private Long localId;
    /**
     * Null until the task has finished, then true only if the server replied and the reply was
     * stored.
     */
    private Boolean uploadSucceeded = null;
    /**
     * Set only for server errors and IOExceptions; a failure while storing the reply leaves it
     * null with the upload marked failed.
     */
    private Throwable error;

    public Boolean getUploadSucceeded() {
        return uploadSucceeded;
    }

    public Throwable getError() {
        return error;
    }

    public String getServerId() {
        return serverId;
    }

    public Long getLocalId() {
        return localId;
    }

    /**
     * The card data travels as a Parcelable under ARG_CARD_UPLOAD_DATA, the key the task reads
     * from its first Bundle parameter.
     */
    public static UploadCardAsyncTaskFragment newInstance(BaseCardUploadData data) {
        Bundle args = new Bundle();

        args.putParcelable(ARG_CARD_UPLOAD_DATA, data);

        UploadCardAsyncTaskFragment fragment = new UploadCardAsyncTaskFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected AsyncTask<Bundle, ?, ?> createTask() {

        final Context context = getActivity().getApplicationContext();

        return new AsyncTask<Bundle, Void, Void>() {
            @Override
            protected Void doInBackground(Bundle... params) {
                return uploadCardInBackground(params);
            }

            protected Void uploadCardInBackground(Bundle... params) {

                boolean succeeded = false;
                // params[0] must be a non-null Bundle; a missing parcelable skips the upload and
                // reports failure.
                BaseCardUploadData cardData = params[0].getParcelable(ARG_CARD_UPLOAD_DATA);
                if (cardData != null) {

                    BraberaRestApi restApi = BraberaRestApiFactory.getInstance(context);
                    try {
                        CardData response = null;
                        TypedFile frontImageFile = BaseCardUploadData.getTypedFile(cardData.getFrontImageFileObject());
                        TypedFile backImageFile = BaseCardUploadData.getTypedFile(cardData.getBackImageFileObject());
                        if (cardData instanceof NewCardUploadData) {
                            response = restApi.uploadCard(cardData.getMultiPartParams(), frontImageFile, backImageFile);
                        } else {
                            response = restApi.updateCard(cardData.getMultiPartParams(), frontImageFile, backImageFile);
                        }

                        // A null reply counts as a failure without setting error.
                        if (response != null) {

                            SingleCardResponseHandler responseHandler = new SingleCardResponseHandler(null, null, cardData.getFrontImageFileObject(), cardData.getBackImageFileObject());
                            responseHandler.processResponse(context, response);
                            serverId = responseHandler.getServerId();
                            localId = responseHandler.getLocalId();
                            succeeded = true;
                        }
                    } catch (RemoteException e) {
                        logger.error("Unable to process card upload response.", e);
                    } catch (OperationApplicationException e) {
                        logger.error("Unable to process card upload response.", e);
                    } catch (BraberaServerErrorException e) {
                        logger.error("Unable to upload card.", e);
                        error = e;
                    } catch (IOException e) {
                        logger.error("Unable to upload card.", e);
                        error = e;
                    }
                }

                // Fields are set before deliverResult so the host reads the finished state through
                // the getters.
                uploadSucceeded = succeeded;

                deliverResult();

                return null;
            }
        };
    }
}
