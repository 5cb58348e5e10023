/*
 * Server reply pairing an id with an array of RetailerLocationData; toString prints only the id,
 * and getLocations returns the array itself.
 */
package com.brabera.beepngo.protocol;

public class RetailerLocationResponseData {
    @KeepGson
    private String id;
    @KeepGson
    private RetailerLocationData[] locations;

    public RetailerLocationResponseData() {
    }

    @Override
    public String toString() {
        return "RetailerLocationResponseData(id=" + this.getId() + ")";
    }

    public String getId() {
        return this.id;
    }

    public RetailerLocationData[] getLocations() {
        return this.locations;
    }

}
