package com.brabera.beepngo.protocol;

/**
 * Data type to hold a referral URI sent to the server.
 */
public class ReferralRequestData {
    @KeepGson
    private String referralUri;

    public ReferralRequestData() {
    }

    /**
     * This is the only way to set the field. There is no getter.
     */
    public void setReferralUri(String referralData) {
        this.referralUri = referralData;
    }

}
