/*
 * Request body naming one card to remove by its id; the caller sets the id before sending, and
 * toString echoes it.
 */
package com.brabera.beepngo.protocol;

public class RemoveCardRequestData {
    @KeepGson
    private String id;

    public RemoveCardRequestData() {
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "RemoveCardRequestData(id=" + this.getId() + ")";
    }

    public String getId() {
        return this.id;
    }
}
