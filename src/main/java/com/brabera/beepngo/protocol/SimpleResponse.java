/*
 * Base reply holding only a status string; other responses extend it to add fields.
 */
package com.brabera.beepngo.protocol;

public class SimpleResponse {
    @KeepGson
    public String status;

    @Override
    public String toString() {
        return "SimpleResponse(status=" + this.getStatus() + ")";
    }

    public String getStatus() {
        return this.status;
    }
}
