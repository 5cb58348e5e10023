/*
 * Tracks the progress of a beaming session as one of six states and turns it into readable text
 * for status reports. Callers move the state with the reset and set methods. Each non-error setter
 * clears the stored description, while setError builds one from the exception it is given.
 * getDescription returns a fixed sentence for every state except ERROR, which falls through to
 * that stored text. putStatus copies the state name and description into a shared map.
 */
package com.brabera.beepngo.beaming;

import android.os.RemoteException;
import android.text.TextUtils;

import com.brabera.barcodeService.client.BarcodeServiceException;
import com.brabera.barcodeService.service.BraberaErrorCode;

import java.util.HashMap;

/**
 * Bean which maintains like a state machine, the current state of the status of beaming.
 *
 */
public class BeamingStatus {

    public enum State { NONE, CONNECTING, CONNECTED, BEAM_WAITING, BEAMED_SUCCESS, ERROR }

    /**
     * Starts at NONE and every setter assigns a non-null constant, so getState never returns null.
     */
    private State state = State.NONE;
    /**
     * Holds text only after setError; the other setters set it back to null because getDescription
     * reads it only in the ERROR state.
     */
    private String description;

    public BeamingStatus() {}

    public State getState() {
        return this.state;
    }

    public String getDescription() {
        final String theDescription;
        switch(this.state) {

        case NONE:
            theDescription = "Nothing has been done by this screen.";
            break;

        case CONNECTING:
            theDescription = "Connecting to Larkspur Beaming Service. Waiting for response.";
            break;

        case CONNECTED:
            theDescription = "Connected successfully to Larkspur Beaming Service. No barcodes beaming from this screen.";
            break;

        case BEAM_WAITING:
            theDescription = "A barcode beam request has been sent. Waiting for response.";
            break;

        case BEAMED_SUCCESS:
            theDescription = "The last barcode was successfully beamed.";
            break;

        // Only ERROR reaches here, so the result is whatever setError stored.
        default:
            theDescription = this.description;
            break;
        }

        return theDescription;
    }

    public void reset() {
        this.state = State.NONE;
        this.description = null;
    }

    public void setConnecting() {
        this.state = State.CONNECTING;
        this.description = null;
    }

    public void setConnected() {
        this.state = State.CONNECTED;
        this.description = null;
    }

    public void setBeamedSuccess() {
        this.state = State.BEAMED_SUCCESS;
        this.description = null;
    }

    /**
     * The description becomes the error code name, a colon and an explanation; for example a
     * BarcodeServiceException with code BEAM_IN_PROGRESS gives "BEAM_IN_PROGRESS: Another beam is
     * already in progress.". Exceptions without a code, and types not matched below, fall back to
     * class name and message.
     */
    public void setError(Exception ex) {
        this.state = State.ERROR;

        if (ex instanceof BarcodeServiceException) {
            final BarcodeServiceException bsex = (BarcodeServiceException) ex;
            final BraberaErrorCode code = bsex.getCode();
            if (code != null) {

                String extraMessage = null;
                switch(code) {
                    case NO_ERROR:                      extraMessage = "Exception thrown with errorCode: NO_ERROR"; break;
                    case DEVICE_NOT_CAPABLE:            extraMessage = "Device hardware is not capable of beaming."; break;
                    case SERVICE_NOT_INSTALLED:         extraMessage = "Larkspur Beaming Service is not installed on device."; break;
                    case SERVICE_NOT_COMPATIBLE:        extraMessage = "Larkspur Beaming Service is installed, but not compatible."; break;
                    case SERVICE_NOT_INITIALIZED:       extraMessage = "Larkspur Beaming Service is not initialized."; break;
                    case NETWORK_NOT_AVAILABLE:         extraMessage = "Larkspur Beaming Service needs a data connection to proceed. Network not available."; break;
                    case APP_CREDENTIALS_REVOKED:       extraMessage = "This application no longer has proper credentials to use the Beaming Service."; break;
                    case APP_CREDENTIALS_UNAUTHORIZED:  extraMessage = "This application does not have proper credentials to use the Beaming Service."; break;
                    case BEAM_NOT_STARTED:              extraMessage = "Beam could not start."; break;
                    case BEAM_IN_PROGRESS:              extraMessage = "Another beam is already in progress."; break;
                    case BEAM_PLATFORM_ERROR:           extraMessage = "Platform level beaming error."; break;
                    case BEAM_SECURITY_ERROR:           extraMessage = "Beaming security error."; break;
                    case INVALID_SESSION_ID:            extraMessage = "Invalid session ID."; break;
                    // OTHER_ERROR and any unlisted code use the exception's own message, or
                    // "Unknown error." when that is empty, so an OTHER_ERROR with an empty message
                    // yields "OTHER_ERROR: Unknown error.".
                    case OTHER_ERROR:
                    default:
                        if(TextUtils.isEmpty(extraMessage)) {
                            extraMessage = bsex.getMessage();
                        }
                        if (TextUtils.isEmpty(extraMessage)) extraMessage = "Unknown error.";
                        break;
                }

                if (!TextUtils.isEmpty(extraMessage)) {
                    this.description = code.toString() + ": " + extraMessage;
                } else {
                    this.description = code.toString();
                }

            } else {
                this.description = ex.getClass().getName() + ": " + ex.getMessage();
            }
        } else if (ex instanceof RemoteException || ex instanceof BeamingServiceManager.BeamingServiceUnboundException) {
            this.description = "android.os.RemoteException: Beaming Service process possibly died. Binding was killed.";
        } else if (ex instanceof BeamingServiceManager.BeamingTimeoutException) {
            this.description = "BeamingTimeoutException: Beaming Service never responded to a beaming start request.";
        } else {
            this.description = ex.getClass().getName() + ": " + ex.getMessage();
        }

    }

    /**
     * Returns the same map it was given, adding two entries under fixed labels. If either argument
     * is null nothing is added, so a null map comes back null. The state is stored by its enum
     * name, such as "ERROR".
     */
    public static HashMap<String, Object> putStatus(final BeamingStatus beamingStatus, HashMap<String, Object> allStatuses) {
        if(allStatuses != null && beamingStatus != null) {
            allStatuses.put("Beaming Status State", beamingStatus.getState().toString());
            allStatuses.put("Beaming Status Description", beamingStatus.getDescription());
        }
        return allStatuses;
    }
}
