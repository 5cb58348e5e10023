/*
 * Holds the server's reply to rating an offer: an id plus up and down rating values, all kept as
 * strings with no parsing, readable only through getters, and all three printed by toString.
 */
package com.brabera.beepngo.protocol;

/**
 * Data type to hold the response of a server-side offer rating operation
 */
public class RateOfferResponseData {
    @KeepGson
    private String id;
    @KeepGson
    private String ratedUp;
    @KeepGson
    private String ratedDown;

    public RateOfferResponseData() {
    }

    @Override
    public String toString() {
        return "RateOfferResponseData(id=" + this.getId() + ", ratedUp=" + this.getRatedUp()
                + ", ratedDown=" + this.getRatedDown() + ")";
    }

    public String getId() {
        return this.id;
    }

    public String getRatedUp() {
        return this.ratedUp;
    }

    public String getRatedDown() {
        return this.ratedDown;
    }


}
