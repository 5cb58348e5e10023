/*
 * Request body that names an offer by id together with a retailer and one of its locations; fields
 * are set one by one, and the class exposes no getters.
 */
package com.brabera.beepngo.protocol;

public class OfferCodeRequestData {
    @KeepGson private String id;
    @KeepGson private String retailerId;
    @KeepGson private String locationId;

    public void setId(String id) {
        this.id = id;
    }

    public void setRetailerId(String retailerId) {
        this.retailerId = retailerId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }
}
