/*
 * Read-only model of one store, with getters and no setters, so its values come only from the data
 * it is read from.
 */
package com.brabera.beepngo.protocol;

/**
 * One store of a retailer. latitude and longitude are required by the server's contract.
 */
public class RetailerLocationData {
    @KeepGson private String id;
    /**
     * addr and address are separate fields with separate getters; neither falls back to the other
     * here.
     */
    @KeepGson private String addr;
    @KeepGson private String address;
    @KeepGson private String city;
    @KeepGson private String state;
    @KeepGson private String zip;
    @KeepGson private String phone;
    /**
     * Primitive doubles: when unset they read 0.0, never null, so a missing coordinate cannot be
     * told apart from a zero one.
     */
    @KeepGson private double latitude;
    @KeepGson private double longitude;

    public String getId() {
        return id;
    }

    public String getAddr() {
        return addr;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZip() {
        return zip;
    }

    public String getPhone() {
        return phone;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
