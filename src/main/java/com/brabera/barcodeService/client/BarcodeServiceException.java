package com.brabera.barcodeService.client;

import com.brabera.barcodeService.service.BraberaErrorCode;

/**
 * Exception classes that extends {@link Exception} that indicates errors that occurred from
 * the BarCode Service.
 *
 */
public class BarcodeServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Never null in practice: both constructors assign it, and getCode() returns it unchanged.
     */
    private final BraberaErrorCode code;
    /**
     * Stays null unless the code is SERVICE_NOT_COMPATIBLE or SERVICE_NOT_INSTALLED.
     */
    private String redirectUrl;

    /**
     * Constructs a new {@code BarcodeServiceException} that includes the current stack trace.
     */
    public BarcodeServiceException(BraberaErrorCode code) {
        // Uses the class name as the detail message.
        this( "BarcodeServiceException", code);
    }

    /**
     * Constructs a new {@code BarcodeServiceException} with the given detail message and error code.
     * A redirect URL is set when the service is missing or not compatible.
     *
     * @param detailMessage
     *            the detail message for this {@code BarcodeServiceException}.
     */
    public BarcodeServiceException(String detailMessage, BraberaErrorCode code) {
        super(detailMessage);
        this.code = code;
        // These two codes both mean the service app must be installed or upgraded, so only they
        // carry a redirect URL.
        if ((code == BraberaErrorCode.SERVICE_NOT_COMPATIBLE)
                || (code == BraberaErrorCode.SERVICE_NOT_INSTALLED)) {
            redirectUrl = "https://platform.vendor.example/downloads/latest/";
        }
    }

    /**
     * Returns null for every other error code.
     */
    public String getRedirectUrl() {
        return redirectUrl;
    }

    /**
     * Gets a more detailed error code.
     * @return
     *      An error code.
     */
    public BraberaErrorCode getCode() {
        return code;
    }


}
