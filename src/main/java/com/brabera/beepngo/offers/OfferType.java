/*
 * Maps offer types to the string values used in the protocol and back again. Two helpers group
 * types for callers.
 */
package com.brabera.beepngo.offers;

import java.util.HashMap;
import java.util.Map;

public enum OfferType {
    UNKNOWN("unknown"),
    ONLINE("online"),
    RETAILER("retailer"),
    RETAILER_CODE("retailer-code"),
    RETAILER_BEAM("retailer-barcode"),
    LOCAL("local"),
    MEMBER("member"),
    OPENLOOP("openloop"),
    VOUCHER("voucher"),
    PROMOTION("promotion");

    /**
     * Filled once in the static block with every type except UNKNOWN.
     */
    private static final Map<String, OfferType> typesByProtocolValue = new HashMap<String, OfferType>();

    static {
        typesByProtocolValue.put(ONLINE.protocolValue, ONLINE);
        typesByProtocolValue.put(RETAILER_CODE.protocolValue, RETAILER_CODE);
        typesByProtocolValue.put(MEMBER.protocolValue, MEMBER);
        typesByProtocolValue.put(LOCAL.protocolValue, LOCAL);
        typesByProtocolValue.put(RETAILER.protocolValue, RETAILER);
        typesByProtocolValue.put(RETAILER_BEAM.protocolValue, RETAILER_BEAM);
        typesByProtocolValue.put(OPENLOOP.protocolValue, OPENLOOP);
        typesByProtocolValue.put(VOUCHER.protocolValue, VOUCHER);
        typesByProtocolValue.put(PROMOTION.protocolValue, PROMOTION);
    }

    private final String protocolValue;

    OfferType(String protocolValue) {
        this.protocolValue = protocolValue;
    }

    public String getProtocolValue() {
        return protocolValue;
    }

    /**
     * Returns UNKNOWN for any value that is not in the map, including null and the string
     * "unknown" itself.
     */
    public static OfferType fromProtocolValue(String protocolValue) {
        OfferType type = typesByProtocolValue.get(protocolValue);
        if (type == null) {
            type = UNKNOWN;
        }
        return type;
    }

    /**
     * Returns true for RETAILER_BEAM, OPENLOOP and VOUCHER, and false for any other value,
     * including null.
     */
    public static boolean isBarcodeOrVoucher(OfferType offerType) {
        return RETAILER_BEAM.equals(offerType) || OPENLOOP.equals(offerType) || VOUCHER.equals(offerType);
    }

    public static boolean isOnlineOrPromotion(OfferType offerType) {
        return ONLINE.equals(offerType) || PROMOTION.equals(offerType);
    }
}
