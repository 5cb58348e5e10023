/*
 * Outcome of a redeem or a card beam, sent as the event's status param in lowercase.
 */
package com.brabera.beepngo.utils.countly;

import org.apache.http.HttpStatus;

public enum Status {
    SUCCESS,
    FAIL,
    CANCEL;

    String getCountlyValue() {
        switch (this) {
            case SUCCESS:
                return "success";
            case CANCEL:
                return "cancel";
            case FAIL:
                return "fail";
        }
        throw new RuntimeException("Unhandled Status " + this);
    }

    /**
     * HTTP 202 maps to CANCEL and 204 to FAIL. Every other code, error codes included, maps to
     * SUCCESS.
     */
    public static Status fromResponseCode(int responseCode) {
        switch (responseCode) {
            case HttpStatus.SC_ACCEPTED:
                return CANCEL;
            case HttpStatus.SC_NO_CONTENT:
                return FAIL;
            default:
                return SUCCESS;
        }
    }
}
