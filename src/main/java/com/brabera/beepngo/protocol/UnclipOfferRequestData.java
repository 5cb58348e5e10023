/*
 * Request body naming an offer to unclip by its id; the caller sets it before sending and toString
 * echoes it.
 */
package com.brabera.beepngo.protocol;

public class UnclipOfferRequestData {
    @KeepGson
    private String id;

    public UnclipOfferRequestData() {
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "UnclipOfferRequestData(id=" + this.getId() + ")";
    }

    public String getId() {
        return this.id;
    }
}
