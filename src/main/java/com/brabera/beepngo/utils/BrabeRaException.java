/*
 * Unchecked exception that carries a detail message but no wrapped cause.
 */
package com.brabera.beepngo.utils;

public class BrabeRaException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BrabeRaException(String detailMessage) {
        super(detailMessage);
    }

}
