/*
 * Lists the ways an offer list can be browsed; each constant carries the lowercase string that
 * addPathParams sends as browse_type.
 */
package com.brabera.beepngo.utils.countly;

public enum OfferBrowsePath {
    NONE("none"),
    ALL("all"),
    HERO("hero"),
    SEARCH("search"),
    RECOMMENDED("recommended"),
    CATEGORIES("categories"),
    SAVED_OFFERS("saved_offers"),
    RETAILER_OFFERS("retailer_offers"),
    RETAILER_SAVED("retailer_saved"),
    LOCAL_BY_DISTANCE("local_by_distance"),
    HISTORY("history"),
    VOUCHER_POPUP("voucher_popup"),
    MMC("mmc"),
    MMC_BEAM_BASKET("mmc_beam_basket");

    public final String countlyValue;

    OfferBrowsePath(String countlyValue) {
        this.countlyValue = countlyValue;
    }
}
