/*
 * Adds a readable message string to the status reply.
 */
package com.brabera.beepngo.protocol;

public class SimpleResponseWithMessage extends SimpleResponse {
    @KeepGson
    private String message;

    public String getMessage() {
        return message;
    }
}
