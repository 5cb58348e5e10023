/*
 * Checked exception raised when a symbology is unknown or when barcode data fails validation or
 * encoding.
 */
package com.brabera.util.barcode;

public class BarCodeException extends Exception {
    private static final long serialVersionUID = 1L;

    public BarCodeException(String message) {
        super(message);
    }

    public BarCodeException(String message, Throwable cause) {
        super(message, cause);
    }

}
