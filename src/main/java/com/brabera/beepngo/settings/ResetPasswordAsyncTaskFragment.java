/*
 * Sends a password reset request for one email address on a background task and keeps the outcome
 * for the host to read. newInstance stores the address in the fragment arguments, and createTask
 * builds a task that reads the address from the Bundle it is given, calls the REST API, and then
 * records succeeded and resultMessage before calling deliverResult.
 */
package com.brabera.beepngo.settings;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bridatix.common.android.util.ui.AsyncTaskSupportFragment;
import com.brabera.beepngo.protocol.BraberaRestApi;
import com.brabera.beepngo.protocol.BraberaRestApiFactory;
import com.brabera.beepngo.protocol.BraberaServerErrorException;
import com.brabera.beepngo.protocol.ResetPasswordRequestData;
import com.brabera.beepngo.protocol.SimpleResponseWithMessage;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetPasswordAsyncTaskFragment extends AsyncTaskSupportFragment {
    private static final Logger logger = LoggerFactory.getLogger(ResetPasswordAsyncTaskFragment.class);
    private static final String ARG_EMAIL_ADDRESS =
            "com.brabera.beepngo.settings.ResetPasswordAsyncTaskFragment.ARG_EMAIL_ADDRESS";

    /**
     * Stays null until the task finishes, which tells readers that no outcome exists yet;
     * afterwards it is TRUE or FALSE.
     */
    Boolean succeeded = null;
    String resultMessage = null;

    public static ResetPasswordAsyncTaskFragment newInstance(String emailAddress) {
        final Bundle args = new Bundle();
        args.putString(ARG_EMAIL_ADDRESS, emailAddress);

        ResetPasswordAsyncTaskFragment result = new ResetPasswordAsyncTaskFragment();
        result.setArguments(args);
        return result;
    }

    public String getEmailAddress() {
        String result = null;
        Bundle args = getArguments();
        if (args != null) {
            result = args.getString(ARG_EMAIL_ADDRESS);
        }
        return result;
    }

    public Boolean getSucceeded() {
        return succeeded;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    @Override
    protected AsyncTask<Bundle, ?, ?> createTask() {
        // Requires the fragment to be attached, because getActivity() is dereferenced here before
        // the task is built.
        final Context appContext = getActivity().getApplicationContext();
        return new AsyncTask<Bundle, Object, Object>() {
            @Override
            protected Void doInBackground(Bundle... fetchBundles) {
                BraberaRestApi api = BraberaRestApiFactory.getInstance(appContext);
                // Starts as FALSE, so every path except a "success" status ends as a failure.
                Boolean success = Boolean.FALSE;
                try {
                    ResetPasswordRequestData data = new ResetPasswordRequestData();
                    data.setEmail(fetchBundles[0].getString(ARG_EMAIL_ADDRESS));
                    SimpleResponseWithMessage response = api.resetPassword(data);
                    // A null response leaves the result FALSE and resultMessage unchanged.
                    if (response != null) {
                        logger.info("Reset password status:{} message:{}",
                                response.getStatus(), response.getMessage());
                        final String status = response.getStatus();
                        if ("success".equals(status)) {
                            success = Boolean.TRUE;
                        }
                        // The server message is kept for both success and non-success statuses.
                        resultMessage = response.getMessage();
                    }
                } catch (BraberaServerErrorException e) {
                    logger.error("Unable to reset password.", e);
                    resultMessage = e.errorMessage;
                } catch (IOException e) {
                    logger.error("Unable to reset password.", e);
                }
                // succeeded is assigned only here, after resultMessage, so by the time it is
                // non-null the message has already been set.
                succeeded = success;

                deliverResult();

                return null;
            }
        };
    }
}
