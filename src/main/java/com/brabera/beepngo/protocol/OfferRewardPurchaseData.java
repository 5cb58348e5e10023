package com.brabera.beepngo.protocol;

/**
 * An offer's reward or purchase condition: {type, value, min, max}.
 */
public class OfferRewardPurchaseData {
    @KeepGson private String type;
    @KeepGson private Double value;
    @KeepGson private Double min;
    @KeepGson private Double max;

    public String getType() {
        return type;
    }

    public Double getValue() {
        return value;
    }

    public Double getMin() {
        return min;
    }

    public Double getMax() {
        return max;
    }
}
