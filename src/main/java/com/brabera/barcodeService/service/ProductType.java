package com.brabera.barcodeService.service;

import java.util.Locale;

/**
 * An enum that defines possible product categories.
 *
 */
public enum ProductType {

    /**
     * These lowercase strings are the wire form used by MetaData. Changing one breaks decoding on
     * the other side.
     */
    MEMBER_CARD("member"), OFFER("coupon"), GIFT_CARD("gift"), PAYMENT("payment"), OTHER("other");

    public final String code;

    /**
     * Constructs a product type with its string code.
     *
     * @param code A string code.
     */
    ProductType(String code) {
        this.code = code;
    }

    /**
     * Returns the string code name.
     */
    @Override
    public String toString() {
        return code;
    }

    /**
     * Gets a ProductType from the string code name.
     *
     * If the product type could not be determined, OTHER is returned.
     *
     * @param s String code name for the product type.
     */
    public static ProductType fromCode(String s) {
        if (s != null) {
            // Matching ignores case under a fixed locale, so "COUPON" gives OFFER regardless of
            // the device language.
            s = s.toLowerCase(Locale.US);
            for (ProductType pt : ProductType.values()) {
                if (pt.code.equals(s)) {
                    return pt;
                }
            }
        }
        // Both null and unrecognised codes fall back to OTHER; this method never returns null.
        return OTHER;
    }
}
